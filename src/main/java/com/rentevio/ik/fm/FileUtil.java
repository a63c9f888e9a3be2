/*
 * Static helpers for a file browser: size formatting, recursive size totals, extension parsing,
 * and mapping an extension to a MIME type or an icon resource. getFileSuffix feeds getMIMEType and
 * both getMIMETypeIcon overloads. The four SUPPORT_*_TYPE_ARRAY tables serve as fallbacks once the
 * exact-extension checks miss. openFile and openUri build a view intent from the MIME type of the
 * last path segment and start it. Hashing, deletion and media scanning are passed straight to the
 * common utility class of the same name.
 */
package com.rentevio.ik.fm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.rentevio.ik.R;

import java.io.File;
import java.util.Locale;

public final class FileUtil {

    private static final String B_FORMAT = "%d B";
    private static final String KB_FORMAT = "%.1f KB";
    private static final String MB_FORMAT = "%.2f MB";
    private static final String EMPTY = "0 B";

    public static final String EMPTY_STRING = "";

    /**
     * The type tables are compared with exact equals against the lowercase suffixes from
     * getFileSuffix, so entries must stay lowercase and without the dot.
     */
    public static final String[] SUPPORT_IMAGE_TYPE_ARRAY = {"jpg", "png", "bmp", "gif"};

    public static final String[] SUPPORT_AUDIO_TYPE_ARRAY = {"aac", "m4a", "mp3", "wav", "flac", "amr", "ogg", "wma", "ape"};

    public static final String[] SUPPORT_VIDEO_TYPE_ARRAY = {"mp4", "avi", "mkv", "mov", "rmvb", "flv", "wmv", "mpg", "vob", "3gp"};

    public static final String[] SUPPORT_DOCUMENT_TYPE_ARRAY = {"txt", "html", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "rtf", "xps"};

    /**
     * Values above 1048576 show in MB, e.g. 2097152 gives "2.00 MB"; from 1025 up to that bound in
     * KB, e.g. 1536 gives "1.5 KB". Zero and negative sizes give "0 B". Locale.US keeps the
     * decimal point a dot on every device.
     */
    public static String formatFileSize(long size) {
        if (size > 1048576L) {
            return String.format(Locale.US, MB_FORMAT, size / 1024f / 1024f);
        }
        if (size > 1024) {
            return String.format(Locale.US, KB_FORMAT, size / 1024f);
        }
        if (size > 0) {
            // Here size is between 1 and 1024, so the cast to int keeps the whole value.
            return String.format(Locale.US, B_FORMAT, (int) size);
        }
        return EMPTY;
    }

    /**
     * Forwards to the common utility class, as deleteFile and fileScan also do.
     */
    public static String getFileMD5(File file) {
        return com.rentevio.common.utils.FileUtil.getFileMD5(file);
    }

    public static void deleteFile(File file) {
        com.rentevio.common.utils.FileUtil.deleteFile(file);
    }

    /**
     * Sums the lengths of plain files and recurses into subdirectories. A path that is neither a
     * file nor a directory, such as one that does not exist, gives 0.
     */
    public static long fileSize(File file) {
        long size = 0;
        if (file.isFile()) {
            size += file.length();
        } else if (file.isDirectory()) {
            File files[] = file.listFiles();
            // listFiles returns null when the directory cannot be listed, and then its contents
            // count as 0.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        size += files[i].length();
                    } else if (files[i].isDirectory()) {
                        size += fileSize(files[i]);
                    }
                }
            }
        }
        return size;
    }

    public static void fileScan(Context context, File file) {
        com.rentevio.common.utils.FileUtil.fileScan(context, file);
    }

    /**
     * Takes the text after the last dot and lowercases it: "Photo.JPG" gives "jpg" and "a.tar.gz"
     * gives "gz". "README", null, or a name ending in a dot all give the empty string.
     */
    public static String getFileSuffix(String name) {
        if (name != null) {
            int i = name.lastIndexOf('.');
            if (i != -1) {
                return name.substring(i + 1).toLowerCase();
            }
        }
        return EMPTY_STRING;
    }

    /**
     * The match is exact and case-sensitive, and a null s never equals an element, so it yields
     * false.
     */
    public static boolean contains(String[] array, String s) {
        for (String temp : array) {
            if (temp.equals(s)) return true;
        }
        return false;
    }

    public static String getMIMEType(String name) {
        String end = getFileSuffix(name);
        if (end.equals("apk")) {
            return "application/vnd.android.package-archive";
        }
        if (end.equals("zip")) {
            return "application/zip";
        }
        if (end.equals("rar")) {
            return "application/x-rar-compressed";
        }
        if (end.equals("pdf")) {
            return "application/pdf";
        }
        if (end.equals("xps")) {
            return "application/vnd.ms-xpsdocument";
        }
        if (end.equals("doc") || end.equals("docx")) {
            return "application/msword";
        }
        if (end.equals("ppt") || end.equals("pptx")) {
            return "application/mspowerpoint";
        }
        if (end.equals("xls") || end.equals("xlsx")) {
            return "application/vnd.ms-excel";
        }
        if (end.equals("txt") || end.equals("html")) {
            return "text/plain";
        }
        if (end.equals("rtf")) {
            return "text/rtf";
        }
        if (end.equals("swf")) {
            return "application/x-shockwave-flash";
        }
        if (contains(SUPPORT_VIDEO_TYPE_ARRAY, end)) {
            return "video/*";
        }
        if (contains(SUPPORT_AUDIO_TYPE_ARRAY, end)) {
            return "audio/*";
        }
        if (contains(SUPPORT_IMAGE_TYPE_ARRAY, end)) {
            return "image/*";
        }
        return "*/*";
    }

    /**
     * Directories are checked first, and for files the suffix comes from the URI path. startsWith
     * lets "pptx" and "docx" share the ppt and doc icons. The mp3 and mp4 checks run before the
     * audio and video tables so those two extensions get their own icons.
     */
    public static int getMIMETypeIcon(FileInfo item) {
        if (item.isDirectory()) {
            return R.mipmap.rentevio__icon_folder;
        }
        String end = getFileSuffix(item.getUri().getPath());
        if (end.equals("apk")) {
            return R.mipmap.rentevio__icon_apk;
        }
        if (end.startsWith("ppt")) {
            return R.mipmap.rentevio__icon_ppt;
        }
        if (end.startsWith("doc")) {
            return R.mipmap.rentevio__icon_doc;
        }
        if (end.equals("pdf")) {
            return R.mipmap.rentevio__icon_pdf;
        }
        if (end.equals("txt")) {
            return R.mipmap.rentevio__icon_txt;
        }
        if (end.equals("mp3")) {
            return R.mipmap.rentevio__icon_mp3;
        }
        if (end.equals("mp4")) {
            return R.mipmap.rentevio__icon_mp4;
        }
        if (contains(SUPPORT_VIDEO_TYPE_ARRAY, end)) {
            return R.mipmap.rentevio__icon_video;
        }
        if (contains(SUPPORT_AUDIO_TYPE_ARRAY, end)) {
            return R.mipmap.rentevio__icon_audio;
        }
        if (contains(SUPPORT_IMAGE_TYPE_ARRAY, end)) {
            return R.mipmap.rentevio__icon_image;
        }
        if (contains(SUPPORT_DOCUMENT_TYPE_ARRAY, end)) {
            return R.mipmap.rentevio__icon_document;
        }
        return R.mipmap.rentevio__icon_default;
    }

    /**
     * Uses the same order of checks as the FileInfo overload, minus the directory case. ext must
     * be non-null and lowercase, because equals and startsWith are called on it directly and
     * compared with lowercase values.
     */
    public static int getMIMETypeIcon(String ext) {
        if (ext.equals("apk")) {
            return R.mipmap.rentevio__icon_apk;
        }
        if (ext.startsWith("ppt")) {
            return R.mipmap.rentevio__icon_ppt;
        }
        if (ext.startsWith("doc")) {
            return R.mipmap.rentevio__icon_doc;
        }
        if (ext.equals("pdf")) {
            return R.mipmap.rentevio__icon_pdf;
        }
        if (ext.equals("txt")) {
            return R.mipmap.rentevio__icon_txt;
        }
        if (ext.equals("mp3")) {
            return R.mipmap.rentevio__icon_mp3;
        }
        if (ext.equals("mp4")) {
            return R.mipmap.rentevio__icon_mp4;
        }
        if (contains(SUPPORT_VIDEO_TYPE_ARRAY, ext)) {
            return R.mipmap.rentevio__icon_video;
        }
        if (contains(SUPPORT_AUDIO_TYPE_ARRAY, ext)) {
            return R.mipmap.rentevio__icon_audio;
        }
        if (contains(SUPPORT_IMAGE_TYPE_ARRAY, ext)) {
            return R.mipmap.rentevio__icon_image;
        }
        if (contains(SUPPORT_DOCUMENT_TYPE_ARRAY, ext)) {
            return R.mipmap.rentevio__icon_document;
        }
        return R.mipmap.rentevio__icon_default;
    }

    public static void openUri(Context context, Uri uri) {
        String mimeType = getMIMEType(uri.getLastPathSegment());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(uri, mimeType);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && "file".equals(uri.getScheme())) {
            final String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
            Uri fileUri = FileProvider.getUriForFile(context, authority, new File(uri.getPath()));
            intent.setDataAndType(fileUri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.rentevio__toast_cannot_open, Toast.LENGTH_SHORT).show();
        }
    }

    public static void openFile(Context context, File file) {
        openUri(context, Uri.fromFile(file));
    }

    public static void openFile(Context context, String path) {
        openFile(context, new File(path));
    }
}
