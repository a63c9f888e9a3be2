package com.rentevio.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * File helpers shared by the app's packages.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Copies src over dest, creating dest's directory when needed.
     *
     * @return false when src is not a readable file or any step fails
     */
    public static boolean copyFileTo(File src, File dest) {
        if (src == null || dest == null || !src.isFile() || !makeParent(dest)) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IOUtil.close(in);
            IOUtil.close(out);
        }
    }

    public static boolean bytes2File(File file, byte[] bytes) {
        return bytes != null && bytes2File(file, bytes, 0, bytes.length);
    }

    /**
     * Writes length bytes from offset over the file, creating its directory when needed.
     */
    public static boolean bytes2File(File file, byte[] bytes, int offset, int length) {
        if (file == null || bytes == null || !makeParent(file)) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes, offset, length);
            out.flush();
            return true;
        } catch (IOException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;
        } finally {
            IOUtil.close(out);
        }
    }

    /**
     * The whole file; null when it is missing or unreadable.
     */
    public static byte[] file2Bytes(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n == -1) {
                    break;
                }
                read += n;
            }
            if (read < bytes.length) {
                byte[] shorter = new byte[read];
                System.arraycopy(bytes, 0, shorter, 0, read);
                bytes = shorter;
            }
            return bytes;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtil.close(in);
        }
    }

    /**
     * The file's text in the platform charset, as new String(byte[]) reads it; null when the
     * file is missing or unreadable.
     */
    public static String fileToString(File file) {
        byte[] bytes = file2Bytes(file);
        return bytes == null ? null : new String(bytes);
    }

    /**
     * Asks the media scanner to index a file, or every file below a directory.
     */
    public static void fileScan(Context context, File file) {
        if (file.isFile()) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
            context.sendBroadcast(intent);
        } else if (file.isDirectory()) {
            File files[] = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    fileScan(context, files[i]);
                }
            }
        }
    }

    /**
     * A file: Uri is scanned like its File (directories recursively); any other Uri is passed to
     * the media scanner as it is.
     */
    public static void fileScan(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            fileScan(context, new File(uri.getPath()));
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        }
    }

    /**
     * Return values of delete are ignored, so a partial delete is not reported.
     */
    public static void deleteFile(File file) {
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File childFile[] = file.listFiles();
            // A null list means the directory could not be read; deleting it is still attempted.
            if (childFile == null || childFile.length == 0) {
                file.delete();
                return;
            }
            // Children go first because File.delete fails on a non-empty directory.
            for (File f : childFile) {
                deleteFile(f);
            }
            file.delete();
        }
    }

    /**
     * MD5 of the file's content as 32 lowercase hex digits; null when it can't be read.
     */
    public static String getFileMD5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return Util.toHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtil.close(in);
        }
    }

    /**
     * Creates dir (with its parents) and an empty file named name in it, then has the media
     * scanner index it so the directory shows to MTP and file pickers.
     *
     * @return the file, or null when it can't be created
     */
    public static File createEmptyFileRecursive(Context context, File dir, String name) {
        if (!(dir.isDirectory() || dir.mkdirs())) {
            return null;
        }
        File file = new File(dir, name);
        try {
            if (!file.exists() && !file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        fileScan(context, file);
        return file;
    }

    private static boolean makeParent(File file) {
        File dir = file.getAbsoluteFile().getParentFile();
        return dir == null || dir.isDirectory() || dir.mkdirs();
    }
}
