package com.elvovia.ad;

/**
 * A work queue run by worker threads, with a wait and wake per thread so a task can block its own
 * worker.
 */
interface TaskRunner {

    // add one new job to the task at the end of pending job queue.
    void post(Runnable r);

    // add one new job to the task at the beginning of pending job queue.
    void postFirst(Runnable r);

    // starts the worker threads.
    void start();

    // wakes up every worker thread waiting in waitCurrent(), or its next waitCurrent().
    void wakeAll();

    // wakes up the current worker thread, or its next waitCurrent().
    void notifyCurrent();

    // makes the current worker thread wait until notified or timed out.
    void waitCurrent() throws InterruptedException;
}
