package com.rentevio.ik.fm;

import android.net.Uri;

import org.apache.commons.net.ftp.FTPClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Uploads local files and directories to an ftp:// directory. A source's upload subdirectory
 * (set for the folders picked in the media views) is placed between the two. Without overwrite an
 * existing remote name gets a "(n)" suffix.
 */
public class FtpUploadTask extends Task {
    private final List<XFile> sources;
    private final Uri directory;
    private final boolean overwrite;

    public FtpUploadTask(List<XFile> sources, Uri directory, boolean overwrite) {
        this.sources = sources;
        this.directory = directory;
        this.overwrite = overwrite;
    }

    @Override
    protected void execute() throws IOException {
        List<File> locals = new ArrayList<>();
        List<String> remotes = new ArrayList<>();
        long total = 0;
        String base = directory.getPath();
        for (XFile source : sources) {
            String dir = base;
            if (source.getUploadSubdirectory() != null) {
                dir = join(base, source.getUploadSubdirectory());
            }
            total += collect(new File(source.getUri().getPath()), dir, locals, remotes);
        }
        setTotalBytes(total);

        FTPClient ftp = connect(directory);
        try {
            for (int i = 0; i < locals.size() && !isCanceled(); i++) {
                upload(ftp, locals.get(i), remotes.get(i));
            }
        } finally {
            disconnect(ftp);
        }
    }

    private long collect(File file, String remoteDir, List<File> locals, List<String> remotes) {
        long size = 0;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    size += collect(f, join(remoteDir, file.getName()), locals, remotes);
                }
            }
        } else if (file.isFile()) {
            locals.add(file);
            remotes.add(join(remoteDir, file.getName()));
            size = file.length();
        }
        return size;
    }

    private void upload(FTPClient ftp, File local, String remote) throws IOException {
        String dir = remote.substring(0, remote.lastIndexOf('/') + 1);
        makeDirectories(ftp, dir);
        if (!overwrite) {
            String[] names = ftp.listNames(dir);
            List<String> taken = new ArrayList<>();
            if (names != null) {
                // Some servers list full paths: keep the last segment.
                for (String name : Arrays.asList(names)) {
                    taken.add(name.substring(name.lastIndexOf('/') + 1));
                }
            }
            remote = join(dir, uniqueName(local.getName(), taken));
        }
        OutputStream out = ftp.storeFileStream(remote);
        if (out == null) {
            throw new IOException("FTP上传失败：" + ftp.getReplyString());
        }
        boolean completed;
        InputStream in = new FileInputStream(local);
        try {
            completed = copy(in, out);
        } finally {
            in.close();
            out.close();
        }
        if (completed && !ftp.completePendingCommand()) {
            throw new IOException("FTP上传失败：" + ftp.getReplyString());
        }
    }

    private static void makeDirectories(FTPClient ftp, String dir) throws IOException {
        String path = "";
        for (String segment : dir.split("/")) {
            if (!segment.isEmpty()) {
                path = path + "/" + segment;
                // Fails harmlessly when the directory is already there.
                ftp.makeDirectory(path);
            }
        }
    }
}
