package com.veltanex.network;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One HTTP call on a background thread, started when the task is made. At most MAX_RUNNING calls run
 * at once in the process; a task made beyond that doesn't run, and canExecute says so. The answer goes
 * to the listener on the main thread, unless the task was cancelled first.
 */
public class HttpRequestTask {

    private static final int MAX_RUNNING = 4;

    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(0, MAX_RUNNING, 30, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), runnable -> {
                Thread thread = new Thread(runnable, "VeltaNex-http");
                thread.setDaemon(true);
                return thread;
            });

    private Future<?> future;
    private volatile boolean cancelled;

    public HttpRequestTask(final HttpClient.ResponseListener listener, final String url, final HttpClient.HttpMethod method,
                           final JSONObject params, final int connectTimeout, final int readTimeout) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        try {
            future = EXECUTOR.submit(() -> {
                final HttpResponse response = HttpClient.request(url, method, params, connectTimeout, readTimeout);
                mainThread.post(() -> {
                    if (!cancelled) listener.onResponse(response);
                });
            });
        } catch (RejectedExecutionException e) {
            future = null;
        }
    }

    public boolean canExecute() {
        return future != null;
    }

    public void cancel() {
        cancelled = true;
        if (future != null) future.cancel(true);
    }
}
