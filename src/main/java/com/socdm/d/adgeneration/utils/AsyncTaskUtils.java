package com.socdm.d.adgeneration.utils;

import android.os.AsyncTask;

public class AsyncTaskUtils {

    /** Runs the task on the shared thread pool, so tasks don't wait for each other. */
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
