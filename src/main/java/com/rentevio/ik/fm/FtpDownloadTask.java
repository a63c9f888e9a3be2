package com.rentevio.ik.fm;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Downloads ftp:// files (and directories, with their content) of one server into a local
 * directory. Without overwrite an existing local name gets a "(n)" suffix.
 */
public class FtpDownloadTask extends Task {
    private final List<XFile> sources;
    private final File directory;
    private final boolean overwrite;

    public FtpDownloadTask(List<XFile> sources, File directory, boolean overwrite) {
        this.sources = sources;
        this.directory = directory;
        this.overwrite = overwrite;
    }

    @Override
    protected void execute() throws IOException {
        FTPClient ftp = connect(sources.get(0).getUri());
        try {
            List<String> remotes = new ArrayList<>();
            List<File> locals = new ArrayList<>();
            long total = 0;
            for (XFile source : sources) {
                total += collect(ftp, source.getUri().getPath(), source.isDirectory(), directory, remotes, locals);
            }
            setTotalBytes(total);
            for (int i = 0; i < remotes.size() && !isCanceled(); i++) {
                download(ftp, remotes.get(i), locals.get(i));
            }
        } finally {
            disconnect(ftp);
        }
    }

    private long collect(FTPClient ftp, String path, boolean isDirectory, File localDir, List<String> remotes, List<File> locals) throws IOException {
        String name = new File(path).getName();
        long size = 0;
        if (isDirectory) {
            File dir = new File(localDir, name);
            for (FTPFile f : ftp.listFiles(path)) {
                if (!".".equals(f.getName()) && !"..".equals(f.getName())) {
                    size += collect(ftp, join(path, f.getName()), f.isDirectory(), dir, remotes, locals);
                }
            }
        } else {
            FTPFile[] files = ftp.listFiles(path);
            if (files.length != 1 || !files[0].isFile()) {
                throw new IOException("FTP文件不存在：" + path);
            }
            size = files[0].getSize();
            remotes.add(path);
            locals.add(new File(localDir, name));
        }
        return size;
    }

    private void download(FTPClient ftp, String remote, File local) throws IOException {
        File dir = local.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("无法创建目录：" + dir);
        }
        if (!overwrite && local.exists()) {
            String[] names = dir.list();
            local = new File(dir, uniqueName(local.getName(), Arrays.asList(names != null ? names : new String[0])));
        }
        InputStream in = ftp.retrieveFileStream(remote);
        if (in == null) {
            throw new IOException("FTP下载失败：" + ftp.getReplyString());
        }
        boolean completed;
        OutputStream out = new FileOutputStream(local);
        try {
            completed = copy(in, out);
        } finally {
            out.close();
            in.close();
        }
        if (!completed) {
            // Canceled: the partial file is dropped and the connection closed without waiting.
            local.delete();
        } else if (!ftp.completePendingCommand()) {
            throw new IOException("FTP下载失败：" + ftp.getReplyString());
        }
    }
}
