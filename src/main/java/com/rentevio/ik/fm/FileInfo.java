/*
 * Holds one browser entry, identified by its Uri. Its name comes from the Uri's last path segment.
 * It also carries a directory flag, selection state, an optional thumbnail, and public size,
 * dateModified and count fields that callers fill in. Equality and hashing use only the Uri, and
 * equals also matches a bare Uri. FileComparator puts directories first, then the newest first
 * when both dates are set, and otherwise orders by name.
 */
package com.rentevio.ik.fm;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.Comparator;

public final class FileInfo {
    private String name;
    private Uri uri;
    private Uri thumbnail;
    public long size;
    public long dateModified;
    private boolean directory;
    public int count;
    private boolean selected;

    public FileInfo(@NonNull Uri uri, boolean directory) {
        this.uri = uri;
        this.name = uri.getLastPathSegment();
        this.directory = directory;
        // getLastPathSegment returns null for a Uri with no path segments; the empty string keeps
        // the comparator's name compareTo from failing.
        if (name == null) {
            name = "";
        }
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setThumbnail(Uri thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Uri getThumbnail() {
        // Without a separate thumbnail, the file's own Uri is used as its preview source.
        return thumbnail != null ? thumbnail : uri;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FileInfo) {
            return ((FileInfo)o).uri.equals(uri);
        }
        // Lets a list of FileInfo be searched with a plain Uri; the match only works in this
        // direction.
        if (o instanceof Uri) {
            return o.equals(uri);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    public static class FileComparator implements Comparator<FileInfo> {
        @Override
        public int compare(FileInfo file1, FileInfo file2) {
            if (file1.directory && !file2.directory) {
                return -1000;
            }
            if (!file1.directory && file2.directory) {
                return 1000;
            }
            // Dates decide only when both are positive. Dates 200 and 100 give -1000, so the newer
            // file comes first; if either date is 0, name order decides.
            if (file1.dateModified > 0 && file2.dateModified > 0) {
                if (file1.dateModified > file2.dateModified) {
                    return -1000;
                }
                if (file1.dateModified < file2.dateModified) {
                    return 1000;
                }
                return 0;
            }
            return file1.name.compareTo(file2.name);
        }
    }
}
