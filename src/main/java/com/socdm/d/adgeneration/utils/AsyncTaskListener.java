package com.socdm.d.adgeneration.utils;

/** The result of a background task, reported on the main thread. */
public interface AsyncTaskListener<T> {
    void onSuccess(T result);

    void onError(Exception e);
}
