/*
 * Starts FTP download and upload tasks as a process-wide singleton and tracks files opened
 * remotely. The download and upload methods check the URI schemes, build a task, and pass it to
 * checkAndCommit. checkAndCommit prunes finished tasks, rejects a duplicate id and runs the new
 * task on its own thread. The returned id can be looked up with findTask, and 0 means nothing was
 * started. Only the two remote-file methods are synchronized.
 */
package com.rentevio.ik.fm;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class FileManager {
    private static final String TAG = FileManager.class.getSimpleName();
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile FileManager fileManager;
    private List<Task> tasks;
    /**
     * Scratch list reused by checkAndCommit to collect finished tasks, because removing from tasks
     * while iterating it would throw ConcurrentModificationException.
     */
    private List<Task> temp;
    private List<RemoteFile> remoteFiles = new ArrayList<>();
    /**
     * The same kind of scratch list, used by openFileToRemote to collect remote files to drop.
     */
    private List<RemoteFile> tempRemoteFiles = new ArrayList<>();

    public static FileManager getInstance() {
        if (fileManager == null) {
            synchronized (FileManager.class) {
                if (fileManager == null) {
                    fileManager = new FileManager();
                }
            }
        }
        return fileManager;
    }

    private FileManager() {
        tasks = new LinkedList<>();
        temp = new ArrayList<>(4);
    }

    public long downloadFile(Uri source, File directory) {
        List<XFile> sources = new ArrayList<>();
        sources.add(new XFile(source, false));
        return downloadFiles(sources, new XFile(Uri.fromFile(directory), true));
    }

    public long downloadFiles(List<XFile> sources, XFile directory) {
        // 检测数据源
        if (!"ftp".equals(sources.get(0).getUri().getScheme())) {
            Log.e(TAG, "数据源无效!");
            return 0;
        }
        // 检测下载目录
        Uri uri = directory.getUri();
        // The target must be a local file Uri; its path becomes the download directory.
        if (!"file".equals(uri.getScheme())) {
            Log.e(TAG, "下载目录无效!");
            Log.e(TAG, uri.toString());
            return 0;
        }
        Task task = new FtpDownloadTask(sources, new File(uri.getPath()), false);
        checkAndCommit(task);
        return task.getId();
    }

    public long uploadFile(File file, Uri ftpDirectory) {
        List<XFile> sources = new ArrayList<>();
        sources.add(new XFile(Uri.fromFile(file), false));
        return uploadFiles(sources, new XFile(ftpDirectory, true));
    }

    public long uploadFiles(Uri[] uris, Uri ftpDirectory) {
        List<XFile> sources = new ArrayList<>();
        for (Uri uri : uris) {
            // Sources that do not exist are dropped silently; if none exist, the empty list makes
            // uploadFiles return 0.
            File file = new File(uri.getPath());
            if (file.exists()) {
                sources.add(new XFile(uri, file.isDirectory()));
            }
        }
        return uploadFiles(sources, new XFile(ftpDirectory, true));
    }

    public long uploadFiles(List<XFile> sources, XFile directory) {
        // The emptiness test runs first so that get(0) cannot fail; only the first source must use
        // the file scheme, and the target must use the ftp scheme.
        if (sources.isEmpty() || !"file".equals(sources.get(0).getUri().getScheme())) {
            Log.e(TAG, "数据源无效!");
            return 0;
        }
        // 检测上传目录
        Uri uri = directory.getUri();
        if (!"ftp".equals(uri.getScheme())) {
            Log.e(TAG, "上传目录无效!");
            Log.e(TAG, uri.toString());
            return 0;
        }
        Task task = new FtpUploadTask(sources, uri, false);
        checkAndCommit(task);
        return task.getId();

    }

    public Task findTask(long id) {
        for (Task task : tasks) {
            if (task.getId() == id) {
                return task;
            }
        }
        return null;
    }

    public void cancelAllTask() {
        if (tasks.size() == 0) {
            return;
        }
        // Every task is cancelled and then forgotten, so findTask returns null for all of their
        // ids afterwards.
        for (Task task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }

    private void checkAndCommit(Task newTask) {
        // 检查任务栈
        for (Task task : tasks) {
            // Finished tasks are pruned on each commit; otherwise they stay in the list.
            if (task.isDone()) {
                temp.add(task);
            }
        }
        // 清空垃圾任务
        tasks.removeAll(temp);
        temp.clear();
        // 检查新任务是否已经存在
        if (findTask(newTask.getId()) == null) {
            tasks.add(newTask);
            // Each accepted task runs on a thread of its own, with no pool or limit.
            new Thread(newTask).start();
        } else {
            Log.e(getClass().getSimpleName(), String.format("任务(id = %s)重复提交!", String.valueOf(newTask.getId())));
        }
    }

    public synchronized void checkAndOpen(File file) {
        RemoteFile.checkAndOpen(file);
    }

    public synchronized void openFileToRemote(File file) {
        if (!file.exists()) {
            return;
        }
        // The new entry is compared with existing ones by getFileId.
        RemoteFile remoteFile = new RemoteFile(file);
        for (RemoteFile rf : remoteFiles) {
            // 又检测又移除过期文件
            if (rf.isExpired()) {
                tempRemoteFiles.add(rf);
                continue;
            }
            // 找到这个文件
            if (rf.getFileId() == remoteFile.getFileId()) {
                // An existing entry for the same file is closed and dropped, so after this method
                // only the new entry holds that file id.
                rf.close();
                tempRemoteFiles.add(rf);
            }
        }
        // 移除过期的文件
        if (tempRemoteFiles.size() > 0) {
            remoteFiles.removeAll(tempRemoteFiles);
            tempRemoteFiles.clear();
        }
        // 添加新文件
        remoteFiles.add(remoteFile);
        // The entry is added to the list before it is opened.
        remoteFile.open();
    }
}
