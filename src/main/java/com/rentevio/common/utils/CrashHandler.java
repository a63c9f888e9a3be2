/*
 * Crash logger installed as the process's default uncaught-exception handler: getInstance gives
 * the single instance, init installs it and remembers the handler before it, and setLogDir picks
 * where logs go. On a crash it writes app, device, thread and stack trace to a new file, then
 * passes the exception on or kills the process.
 */
package com.rentevio.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Writes each uncaught exception to a log file in the directory set with setLogDir, then hands
 * it on to the handler that was installed before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static CrashHandler instance;

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Volatile because it may be set on one thread and read on the crashing thread.
     */
    private volatile File logDir;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skips a second init, which would otherwise make defaultHandler point to this handler and
        // recurse forever.
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void setLogDir(File dir) {
        this.logDir = dir;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any failure while logging is swallowed so the crash is still handed on below.
        try {
            writeLog(thread, ex);
        } catch (Throwable e) {
            Log.e(TAG, "writing the crash log failed", e);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // With no earlier handler the process is ended here, so a crashed app does not stay
            // alive.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    private void writeLog(Thread thread, Throwable ex) throws Exception {
        File dir = logDir;
        // Without a usable directory nothing is written, yet the crash is still forwarded.
        if (dir == null || !(dir.exists() || dir.mkdirs())) {
            return;
        }
        File file = new File(dir, Util.addDateTime("crash_") + ".log");
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        try {
            if (context != null) {
                // A failure here leaves a partly written file; the finally block still closes it.
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                out.println("App: " + context.getPackageName() + " " + info.versionName + " (" + info.versionCode + ")");
            }
            out.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            out.println("Thread: " + thread.getName());
            out.println();
            ex.printStackTrace(out);
        } finally {
            out.close();
        }
    }
}
