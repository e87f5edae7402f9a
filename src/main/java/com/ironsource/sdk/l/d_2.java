/*
 * Runs file downloads on background threads and writes them into a temp directory under the cache
 * folder named b. A single shared instance comes from the synchronized factory a(...), and its
 * constructor deletes and recreates that temp directory, so building it clears leftovers. Timeouts
 * come either from the arguments or from the configuration's connectionTimeout and readTimeout
 * values, which are in seconds and default to 5. One variant returns an unstarted thread that
 * reports to the caller's handler. The other starts the thread itself, reports to a c_2 built on a
 * looper from a_2, and b() tells whether that last thread is still alive.
 */
package com.ironsource.sdk.l;

import android.os.Handler;
import android.os.Looper;

import com.ironsource.environment.thread.a_2;
import com.ironsource.sdk.utils.IronSourceStorageUtils;

import downloader.DownloadTask;
import downloader.TaskRunnable;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class d_2 {

    public final String b;
    public final JSONObject z;

    public static d_2 k = null;
    public c_2 a;
    public Thread C;

    public d_2(String cacheName, a_2 threadLooperProvider, JSONObject configuration) {
        this.b = cacheName;
        Looper looper = a_2.a();
        a = new c_2(looper);
        this.z = configuration;
        IronSourceStorageUtils.deleteFolder(C());
        IronSourceStorageUtils.makeDir(C());
    }

    /**
     * Returns the existing instance without looking at the new arguments, so only the first call's
     * name and configuration take effect.
     */
    public static synchronized d_2 a(String cacheName, a_2 threadLooperProvider, JSONObject configuration) {
        if (k == null) {
            k = new d_2(cacheName, threadLooperProvider, configuration);
        }

        return k;
    }

    public static Thread z(DownloadTask downloadTask, Handler handler) {

        TaskRunnable taskRunnable = new TaskRunnable(downloadTask, handler);

        Thread thread = new Thread(taskRunnable);

        return thread;
    }

    public final String C() {
        return IronSourceStorageUtils.buildAbsolutePathToDirInCache(b, "temp");
    }

    public Thread a(com.ironsource.sdk.h.c_2 file2download, String serverURL, int connection_timeout_ms,
                                       int read_timeout_ms, Handler handler2){

        // A non-positive argument means the configured value is used; that value is in seconds and
        // is converted below, while a positive argument is already milliseconds and passes through
        // unchanged. For example, 0 with connectionTimeout absent gives 5 s, which becomes 5000
        // ms, while 3000 stays 3000.
        final int cTimeout = connection_timeout_ms <= 0 ? z.optInt("connectionTimeout", 5) : connection_timeout_ms;
        final int rTimeout = read_timeout_ms <= 0 ? z.optInt("readTimeout", 5) : read_timeout_ms;


        final int cTimeout_ms = connection_timeout_ms <= 0 ? (int) TimeUnit.SECONDS.toMillis(cTimeout) : cTimeout;
        final int rTimeout_ms = read_timeout_ms <= 0 ? (int) TimeUnit.SECONDS.toMillis(rTimeout) : rTimeout;
        final String tempDirPath = C();

        DownloadTask downloadTask = new DownloadTask(file2download, serverURL,
                cTimeout_ms, rTimeout_ms, tempDirPath);

        // The thread is returned unstarted, so the caller must call start().
        Thread downloadThread = z(downloadTask, handler2);

        return downloadThread;
    }

    /**
     * Clears the shared instance under the same class lock the factory uses, so the next a(...)
     * call builds a fresh instance and wipes the temp directory again; the handler's a field is
     * also set to null.
     */
    public final synchronized void a() {
        synchronized (d_2.class) {
            k = null;
        }
        if (a != null) {
            a.a = null;
            a = null;
        }
    }

    /** Starts downloading a file on a new thread */
    public final void a(com.ironsource.sdk.h.c_2 file2download, String serverURL) {

        final int cTimeout = z.optInt("connectionTimeout", 5);
        final int rTimeout = z.optInt("readTimeout", 5);


        final int cTimeout_ms = (int) TimeUnit.SECONDS.toMillis(cTimeout);
        final int rTimeout_ms = (int) TimeUnit.SECONDS.toMillis(rTimeout);
        final String tempDirPath = C();

        DownloadTask downloadTask = new DownloadTask(file2download, serverURL,
                cTimeout_ms, rTimeout_ms, tempDirPath);

        // Keeps the thread in C so that b() can report on it; a second call replaces C with the
        // newer thread.
        C = z(downloadTask, a);
        C.start();
    }

    public final boolean b() {
        return(C != null) && C.isAlive();
    }
}
