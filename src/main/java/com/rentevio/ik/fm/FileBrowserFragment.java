/*
 * Browses storage through AbsBrowserFragment and adds four pseudo-paths (image, video, audio,
 * document). Instead of reading a real directory, these pseudo-paths list the folders that hold
 * such files, found through MediaStore queries. For a pseudo-path, getFiles returns one directory
 * FileInfo per parent folder with a count of matching files. Ordinary paths go to the superclass
 * listing. createFileFilter picks a suffix filter for each pseudo-path. For pseudo-paths,
 * getSelectedItems expands each selected folder into its matching files and tags each file with
 * the folder name. Loading is synchronous and favorites are enabled.
 */
package com.rentevio.ik.fm;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * <pre>
 *     内外部存储设备
 * </pre>
 */
public class FileBrowserFragment extends AbsBrowserFragment {

    /**
     * These are pseudo-paths, not filesystem paths; they do not start with File.separator, and
     * getSelectedItems relies on that to tell them apart from real directories.
     */
    public static final String PATH_IMAGE = "image/*";
    public static final String PATH_VIDEO = "video/*";
    public static final String PATH_AUDIO = "audio/*";
    public static final String PATH_DOCUMENT = "document/*";
    // 媒体文件类型
    private static final int MEDIA_TYPE_IMAGE = 0;
    private static final int MEDIA_TYPE_VIDEO = 1;
    private static final int MEDIA_TYPE_AUDIO = 2;
    private static final int MEDIA_TYPE_DOCUMENT = 3;
    private static final String DOT = ".";

    @Override
    protected FileFilter createFileFilter(String path) {
        MyFileFilter fileFilter;
        // For a pseudo-path, the filter accepts only files whose suffix is in that type's list and
        // rejects directories. Any other path gets a filter that accepts every visible file and
        // directory.
        if (PATH_IMAGE.equals(path)) {
            fileFilter = new MyFileFilter(FileUtil.SUPPORT_IMAGE_TYPE_ARRAY);
            fileFilter.setExcludeDirectory(true);
        } else if (PATH_AUDIO.equals(path)) {
            fileFilter = new MyFileFilter(FileUtil.SUPPORT_AUDIO_TYPE_ARRAY);
            fileFilter.setExcludeDirectory(true);
        } else if (PATH_VIDEO.equals(path)) {
            fileFilter = new MyFileFilter(FileUtil.SUPPORT_VIDEO_TYPE_ARRAY);
            fileFilter.setExcludeDirectory(true);
        } else if (PATH_DOCUMENT.equals(path)) {
            fileFilter = new MyFileFilter(FileUtil.SUPPORT_DOCUMENT_TYPE_ARRAY);
            fileFilter.setExcludeDirectory(true);
        } else {
            fileFilter = new MyFileFilter();
        }
        return fileFilter;
    }

    @Override
    protected boolean enableAsyncLoad() {
        return false;
    }

    @Override
    protected boolean enableFavorites() {
        return true;
    }

    @Override
    protected List<FileInfo> getFiles(String dir) {
        // Records whether the list came from MediaStore grouping, because only then does the
        // single-folder shortcut below apply.
        boolean fromMediaStore = true;
        List<FileInfo> fileInfos;
        Context context = getActivity();
        if (dir.equals(PATH_IMAGE)) {
            fileInfos = getMediaFiles(context, MEDIA_TYPE_IMAGE);
        } else if (dir.equals(PATH_VIDEO)) {
            fileInfos = getMediaFiles(context, MEDIA_TYPE_VIDEO);
        } else if (dir.equals(PATH_AUDIO)) {
            fileInfos = getMediaFiles(context, MEDIA_TYPE_AUDIO);
        } else if (dir.equals(PATH_DOCUMENT)) {
            fileInfos = getMediaFiles(context, MEDIA_TYPE_DOCUMENT);
        } else {
            fileInfos = super.getFiles(dir);
            fromMediaStore = false;
        }
        // When grouping finds exactly one folder, that folder's contents are listed directly
        // instead of a list holding one entry. For example, if every image lives in one camera
        // folder, the image pseudo-path opens straight into that folder's files.
        if (fromMediaStore && fileInfos.size() == 1 && fileInfos.get(0).isDirectory()) {
            fileInfos = super.getFiles(fileInfos.get(0).getUri().getPath());
        }
        return fileInfos;
    }

    @Override
    public ArrayList<XFile> getSelectedItems() {
        String dir = getCurrentDirectory();
        // A null directory or a real path keeps the default selection; only pseudo-paths, whose
        // entries are grouped folders, are expanded.
        if (dir == null || dir.startsWith(File.separator)) {
            return super.getSelectedItems();
        }

        ArrayList<XFile> xFiles = new ArrayList<>();
        ArrayList<XFile> tempList = super.getSelectedItems();
        FileFilter fileFilter = getFileFilter();

        for (XFile temp : tempList) {
            if (temp.isDirectory()) {
                // Lists the folder through the current filter, so for the image pseudo-path only
                // files with image suffixes come back; a null result is skipped.
                File[] files = new File(temp.getUri().getPath()).listFiles(fileFilter);
                if (files != null) {
                    for (File file : files) {
                        // The expansion goes only one level deep: entries that are not regular
                        // files are skipped, so nested folders are never descended.
                        if (file.isFile() && file.exists()) {
                            XFile xFile = new XFile(Uri.fromFile(file), false);
                            // The selected folder's name is recorded as the file's upload
                            // subdirectory.
                            xFile.setUploadSubdirectory(temp.getName());
                            xFiles.add(xFile);
                        }
                    }
                }
            } else {
                // Selected plain files pass through unchanged.
                xFiles.add(temp);
            }
        }

        return xFiles;
    }

    /**
     * Queries the MediaStore files table for four document MIME types, largest first, and groups
     * the hits by parent folder. Each folder is then scanned once. Its count is the number of
     * regular, non-hidden files there whose suffix is in the document list, not the number of
     * query hits. Folders whose count stays at zero are dropped.
     */
    private static List<FileInfo> getFiles(Context context) {
        List<FileInfo> mediaList = new ArrayList<FileInfo>();
        Cursor c = context.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.Files.FileColumns.DATA},
                "(" +
                        MediaStore.Files.FileColumns.MIME_TYPE + "='application/pdf'" +
                        " or " + MediaStore.Files.FileColumns.MIME_TYPE + "='application/msword'" +
                        " or " + MediaStore.Files.FileColumns.MIME_TYPE + "='application/mspowerpoint'" +
                        " or " + MediaStore.Files.FileColumns.MIME_TYPE + "='application/vnd.ms-excel'" +
                        ")",
                null,
                MediaStore.Files.FileColumns.SIZE + " DESC");
        if (c != null) {
            HashMap<File, FileInfo> map = new HashMap<>();
            if (c.moveToFirst()) {
                // MediaStore.Images.Media.DATA and MediaStore.Files.FileColumns.DATA name the same
                // column, so this finds the path column that the query projected.
                int dataIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
                do {
                    String path = c.getString(dataIndex);
                    // Inside a do-while, continue jumps to the c.moveToNext() condition, so a null
                    // path skips that row without ending the loop.
                    if (path == null) {
                        continue;
                    }
                    File file = new File(path);
                    if (file.exists()) {
                        File parentDir = file.getParentFile();
                        FileInfo media = map.get(parentDir);
                        // Only the first hit in a folder triggers the directory scan; later hits
                        // in the same folder find the map entry and add nothing.
                        if (media == null) {
                            media = new FileInfo(Uri.fromFile(parentDir), true);
                            map.put(parentDir, media);
                            File[] files = parentDir.listFiles();
                            if (files != null) {
                                for (int i = 0; i < files.length; i++) {
                                    String name = files[i].getName();
                                    if (!files[i].isFile()) {
                                        continue;
                                    }
                                    String end = FileUtil.getFileSuffix(name);
                                    // Names starting with a dot are not counted, even when their
                                    // suffix matches.
                                    if (FileUtil.contains(FileUtil.SUPPORT_DOCUMENT_TYPE_ARRAY, end) && !name.startsWith(DOT)) {
                                        media.count++;
                                    }
                                }
                            }
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();
            Collection<FileInfo> values = map.values();
            for (FileInfo media : values) {
                // A folder can have query hits yet a count of zero if its listing finds no
                // supported suffix; such folders are left out.
                if (media.count > 0) {
                    mediaList.add(media);
                }
            }
            // Every entry is a directory with dateModified still 0, so FileComparator falls back
            // to ordering by folder name.
            Collections.sort(mediaList, new FileInfo.FileComparator());
        }
        return mediaList;
    }

    /**
     * For image, video and audio, the query fetches only the path column from that type's external
     * content table, and parse groups the rows by folder.
     */
    private static List<FileInfo> getMediaFiles(Context context, int mediaType) {
        List<FileInfo> mediaList = new ArrayList<FileInfo>();
        //获取ContentResolver
        ContentResolver cr = context.getContentResolver();
        //查询 查询系统中媒体文件的游标
        Cursor c;
        // 选择类型
        switch (mediaType) {
            case MEDIA_TYPE_IMAGE: {
                c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            }
            break;
            case MEDIA_TYPE_VIDEO: {
                c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
            }
            break;
            case MEDIA_TYPE_AUDIO: {
                c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
            }
            break;
            // Documents, and any unknown type code, return the separately built and already sorted
            // list from getFiles(Context).
            case MEDIA_TYPE_DOCUMENT:
            default:
            {
                return getFiles(context);
            }
        }
        // A null cursor leaves the result empty.
        if (c != null) {
            mediaList.addAll(parse(c));
            Collections.sort(mediaList, new FileInfo.FileComparator());
            c.close();
        }
        return mediaList;
    }

    /**
     * Builds one directory FileInfo per parent folder, whose count is the number of rows whose
     * file still exists there. For example, three rows in /a and one in /b give two entries with
     * counts 3 and 1. HashMap order is unspecified, so the caller sorts the result.
     */
    private static Collection<FileInfo> parse(Cursor c) {
        HashMap<File, FileInfo> map = new HashMap<>();
        if (c.moveToFirst()) {
            int dataIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
            do {
                String path = c.getString(dataIndex);
                if (path == null) {
                    continue;
                }
                File file = new File(path);
                // Rows whose file has disappeared from disk are neither grouped nor counted.
                if (file.exists()) {
                    File parentDir = file.getParentFile();
                    FileInfo media = map.get(parentDir);
                    if (media == null) {
                        media = new FileInfo(Uri.fromFile(parentDir), true);
                        map.put(parentDir, media);
                    }
                    media.count++;
                }
            } while (c.moveToNext());
        }
        return map.values();
    }

    /**
     * Rejects missing and hidden entries, then accepts or rejects directories by excludeDirectory,
     * and accepts files by suffix when a suffix list is set.
     */
    private static class MyFileFilter implements FileFilter {
        private static final String nomedia = ".nomedia";
        private final String[] containSuffix;
        private boolean excludeDirectory;

        public MyFileFilter() {
            this(null);
        }

        /**
         * A null suffix list means any visible file is accepted.
         */
        public MyFileFilter(String[] containSuffix) {
            if (containSuffix != null) {
                this.containSuffix = containSuffix;
            } else {
                this.containSuffix = null;
            }
        }

        public void setExcludeDirectory(boolean excludeDirectory) {
            this.excludeDirectory = excludeDirectory;
        }

        @Override
        public boolean accept(File file) {
            if (!file.exists() || isInvisibleFile(file)) {
                return false;
            }
            if (file.isDirectory()) {
                return !excludeDirectory;
            }
            if (containSuffix != null) {
                String end = FileUtil.getFileSuffix(file.getName());
                if (FileUtil.contains(containSuffix, end)) {
                    return true;
                }
                return false;
            }
            return true;
        }

        /**
         * An entry is treated as invisible if its name starts with a dot, or if it is a directory
         * containing a .nomedia marker file.
         */
        public static boolean isInvisibleFile(File file) {
            if (file.isDirectory() && new File(file, nomedia).exists()) {
                return true;
            }
            return file.getName().startsWith(".");
        }
    }
}
