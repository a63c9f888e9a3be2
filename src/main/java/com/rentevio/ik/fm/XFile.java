/*
 * Represents a file or directory entry identified by its Uri, and takes its name from the Uri's
 * last path segment. Equality and hashing use only the Uri. FileComparator orders directories
 * before files and then orders by name.
 */
package com.rentevio.ik.fm;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.Comparator;

public final class XFile {
    public static class FileComparator implements Comparator<XFile> {
        @Override
        public int compare(XFile lhs, XFile rhs) {
            if (lhs.directory && !rhs.directory) {
                // Only the sign matters: any directory sorts before any file, whatever the names.
                return -1000;
            }
            if (!lhs.directory && rhs.directory) {
                return 1000;
            }
            // Same kind compares by case-sensitive String order, so "B" sorts before "a".
            return lhs.name.compareTo(rhs.name);
        }
    }

    private Uri uri;
    private String name;
    private boolean directory;
    private String uploadSubdirectory;

    public long size;
    public int count;

    public XFile(@NonNull Uri uri, boolean directory) {
        this.uri = uri;
        // For example, a Uri ending in /docs/a.txt gives the name a.txt.
        this.name = uri.getLastPathSegment();
        this.directory = directory;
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

    public String getUploadSubdirectory() {
        return uploadSubdirectory;
    }

    public void setUploadSubdirectory(String uploadSubdirectory) {
        this.uploadSubdirectory = uploadSubdirectory;
    }

    @Override
    public boolean equals(Object obj) {
        // Matches another XFile or a bare Uri with an equal Uri; any other object falls back to
        // identity.
        if (obj instanceof XFile) {
            return ((XFile) obj).uri.equals(uri);
        } else if (obj instanceof Uri) {
            return obj.equals(uri);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since two entries with the same Uri get the same hash.
        return uri.hashCode();
    }
}
