/*
 * Runs posted tasks on a fixed number of threads that all take from one shared deque, post adding
 * at the tail and postFirst at the head. Tasks may be posted before start(), but they wait in the
 * deque until start() creates the threads. Each thread also has its own lock and signaled flag,
 * through which a task running on it can wait up to a minute and be woken by notifyCurrent or
 * wakeAll.
 */
package com.elvovia.ad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

class WorkerThreadPool implements TaskRunner {

    private static final String TAG = WorkerThreadPool.class.toString();

    private final int threadCount;
    /**
     * Filled by start(); the wake and wait methods do nothing until it holds threadCount workers.
     */
    private final List<Worker> workers = Collections.synchronizedList(new ArrayList<Worker>());
    private final BlockingDeque<Runnable> taskQueue = new LinkedBlockingDeque<>();

    WorkerThreadPool(final int threadCount) {
        this.threadCount = threadCount;
    }

    @Override
    public final void start() {
        for (int i=0; i<this.threadCount; ++i) {

            final Object lock = new Object();

            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        while (true) {
                            // takeFirst blocks until a task is available, so idle workers sleep
                            // here.
                            final Runnable r = taskQueue.takeFirst();
                            r.run();
                        }

                    } catch (InterruptedException e) {
                        // the worker stops when interrupted.
                    }
                }
            });

            thread.start();

            // The worker is registered after its thread starts, so a task can run before the list
            // is full, and waitCurrent or notifyCurrent then return at once.
            this.workers.add(new Worker(thread, lock));
        }
    }

    @Override
    public final void postFirst(Runnable r) {
        this.taskQueue.addFirst(r);
    }

    @Override
    public final void wakeAll() {
        if (this.workers.size() != this.threadCount) {
            return;
        }

        // wake up all threads by notify().
        for (Worker w : this.workers) {
            synchronized (w.lock) {
                // Setting signaled before notify means a worker that is not yet waiting skips its
                // next wait.
                w.signaled = true;
                w.lock.notify();
            }
        }
    }

    @Override
    public final void post(Runnable r) {
        this.taskQueue.addLast(r);
    }

    // must be called from inside of task running thread.
    @Override
    public final void notifyCurrent() {
        if (this.workers.size() != this.threadCount) {
            return;
        }
        for (Worker w : this.workers) {
            // Only the calling thread's worker is signaled; from a thread outside the pool this
            // does nothing.
            if (w.thread == Thread.currentThread()) {
                synchronized (w.lock) {
                    w.signaled = true;
                    w.lock.notify();
                }
            }
        }
    }

    // must be called from inside of task running thread.
    @Override
    public final void waitCurrent() throws InterruptedException {
        if (this.workers.size() != this.threadCount) {
            return;
        }
        for (Worker w : this.workers) {
            if (w.thread == Thread.currentThread()) {
                synchronized (w.lock) {
                    // The wait is bounded at 60000 ms, and a wake sent before the wait is kept in
                    // signaled. A spurious wakeup also returns early.
                    if (!w.signaled) {
                        w.lock.wait(60000L);
                    }
                    w.signaled = false;
                }
            }
        }
    }

    private static final class Worker {
        final Thread thread;
        final Object lock;
        boolean signaled;
        Worker(final Thread thread, final Object lock) {
            this.thread = thread; this.lock = lock;
        }
    }
}
