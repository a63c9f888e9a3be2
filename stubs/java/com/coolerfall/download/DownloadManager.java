// Stand-in for com.coolerfall.download.DownloadManager (a download manager library, not served by
// any registry). Own code written from this project's callers: each added request is fetched with
// okhttp3 on a pool of threadPoolSize threads, written to "<destination>.tmp" and renamed to the
// destination when complete; the request's DownloadCallback hears onStart, onProgress and
// onSuccess or onFailure on the main thread. Cancelled downloads report nothing more.
package com.coolerfall.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class DownloadManager {

    private final ExecutorService executor;
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * Downloads queued or running, by id. Guarded by itself.
     */
    private final Map<Integer, Task> tasks = new HashMap<>();

    private DownloadManager(Builder builder) {
        executor = Executors.newFixedThreadPool(Math.max(1, builder.threadPoolSize));
    }

    /**
     * Queues the request; returns its download id, or -1 when the manager was released.
     */
    public int add(DownloadRequest request) {
        if (executor.isShutdown()) {
            return -1;
        }
        Task task = new Task(nextId.getAndIncrement(), request);
        synchronized (tasks) {
            tasks.put(task.id, task);
        }
        executor.execute(task);
        return task.id;
    }

    /**
     * True while a download of this uri is queued or running.
     */
    public boolean isDownloading(String uri) {
        synchronized (tasks) {
            for (Task task : tasks.values()) {
                if (task.request.uri.toString().equals(uri)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void cancelAll() {
        synchronized (tasks) {
            for (Task task : tasks.values()) {
                task.cancel();
            }
            tasks.clear();
        }
    }

    /**
     * Stops taking requests; downloads still queued or running go on unless cancelled.
     */
    public void release() {
        executor.shutdown();
    }

    private final class Task implements Runnable {
        private final int id;
        private final DownloadRequest request;
        private volatile boolean canceled;
        private volatile Call call;

        Task(int id, DownloadRequest request) {
            this.id = id;
            this.request = request;
        }

        void cancel() {
            canceled = true;
            Call c = call;
            if (c != null) {
                c.cancel();
            }
        }

        @Override
        public void run() {
            File target = new File(request.destinationFilePath);
            File temp = new File(request.destinationFilePath + ".tmp");
            try {
                call = client.newCall(new Request.Builder().url(request.uri.toString()).build());
                if (canceled) {
                    return;
                }
                Response response = call.execute();
                try {
                    if (!response.isSuccessful()) {
                        fail(response.code(), "HTTP " + response.code() + " " + response.message());
                        return;
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        fail(response.code(), "No content");
                        return;
                    }
                    final long total = body.contentLength();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            request.callback.onStart(id, total);
                        }
                    });
                    File dir = target.getParentFile();
                    if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                        fail(0, "Cannot create " + dir);
                        return;
                    }
                    write(body.byteStream(), temp, total);
                } finally {
                    response.close();
                }
                if (canceled) {
                    temp.delete();
                    return;
                }
                if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                    fail(0, "Cannot write " + target);
                    return;
                }
                finish();
                post(new Runnable() {
                    @Override
                    public void run() {
                        request.callback.onSuccess(id, request.destinationFilePath);
                    }
                });
            } catch (IOException | RuntimeException e) {
                temp.delete();
                if (!canceled) {
                    fail(0, String.valueOf(e.getMessage()));
                }
            }
        }

        private void write(InputStream in, File file, final long total) throws IOException {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long written = 0;
                long lastPercent = 0;
                int n;
                while (!canceled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                    if (total > 0 && written * 100 / total > lastPercent) {
                        lastPercent = written * 100 / total;
                        final long done = written;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                request.callback.onProgress(id, done, total);
                            }
                        });
                    }
                }
            } finally {
                out.close();
            }
        }

        private void fail(final int statusCode, final String message) {
            finish();
            post(new Runnable() {
                @Override
                public void run() {
                    request.callback.onFailure(id, statusCode, message);
                }
            });
        }

        private void finish() {
            synchronized (tasks) {
                tasks.remove(id);
            }
        }

        private void post(final Runnable r) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!canceled) {
                        r.run();
                    }
                }
            });
        }
    }

    public static final class Builder {
        private int threadPoolSize = 3;

        /**
         * Kept for callers that pass one; this stand-in needs no context.
         */
        public Builder context(Context context) {
            return this;
        }

        public Builder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
