package com.selrato.common.task;

import android.os.Process;

import com.selrato.common.util.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs jobs on background worker threads. Each submit gives a Future; the listener, if any, is
 * called on the worker thread once the job is done (also when it failed or was cancelled).
 */
public class ThreadPool {
    private static final String TAG = "ThreadPool";

    public static final int MODE_NONE = 0;
    public static final int MODE_CPU = 1;
    public static final int MODE_NETWORK = 2;

    private static final int CORE_POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = 8;
    private static final int KEEP_ALIVE_SECONDS = 10;

    public interface Job<T> {
        T run(JobContext jc);
    }

    public interface JobContext {
        boolean isCancelled();

        /** The listener is called when the job is cancelled (at once if it already is). */
        void setCancelListener(CancelListener listener);

        /** Declares the kind of resource the job uses next; false when the job is cancelled. */
        boolean setMode(int mode);
    }

    public interface CancelListener {
        void onCancel();
    }

    private final ThreadPoolExecutor mExecutor;

    public ThreadPool() {
        this(CORE_POOL_SIZE, MAX_POOL_SIZE);
    }

    public ThreadPool(int initPoolSize, int maxPoolSize) {
        mExecutor = new ThreadPoolExecutor(initPoolSize, maxPoolSize, KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new WorkerThreadFactory());
    }

    public <T> Future<T> submit(Job<T> job) {
        return submit(job, null);
    }

    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> w = new Worker<T>(job, listener);
        mExecutor.execute(w);
        return w;
    }

    private static class WorkerThreadFactory implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger();

        @Override
        public Thread newThread(final Runnable r) {
            Thread t = new Thread("thread-pool-" + mCount.incrementAndGet()) {
                @Override
                public void run() {
                    try {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable ignored) {
                        // Priorities are a hint only.
                    }
                    r.run();
                }
            };
            t.setDaemon(true);
            return t;
        }
    }

    private static class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        private volatile boolean mIsCancelled;
        private boolean mIsDone;
        // set once the listener has been told too
        private boolean mIsNotified;
        private T mResult;
        private CancelListener mCancelListener;

        Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        @Override
        public void run() {
            T result = null;
            if (!mIsCancelled) {
                try {
                    result = mJob.run(this);
                } catch (Throwable t) {
                    LogUtil.w(TAG, "Exception in running a job", t);
                }
            }
            synchronized (this) {
                mResult = result;
                mIsDone = true;
                notifyAll();
            }
            if (mListener != null) {
                try {
                    mListener.onFutureDone(this);
                } catch (Throwable t) {
                    LogUtil.w(TAG, "Exception in a future listener", t);
                }
            }
            synchronized (this) {
                mIsNotified = true;
                notifyAll();
            }
        }

        @Override
        public void cancel() {
            CancelListener listener;
            synchronized (this) {
                if (mIsCancelled) return;
                mIsCancelled = true;
                listener = mCancelListener;
            }
            if (listener != null) {
                listener.onCancel();
            }
        }

        @Override
        public boolean isCancelled() {
            return mIsCancelled;
        }

        @Override
        public synchronized boolean isDone() {
            return mIsDone;
        }

        @Override
        public synchronized T get() {
            waitFor(false);
            return mResult;
        }

        /**
         * Waits until the job is done and its listener has been told, so that what the listener
         * posts comes before what later jobs post.
         */
        @Override
        public synchronized void waitDone() {
            waitFor(true);
        }

        private void waitFor(boolean notified) {
            while (!(notified ? mIsNotified : mIsDone)) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    LogUtil.w(TAG, "ignore interrupt while waiting", e);
                }
            }
        }

        @Override
        public void setCancelListener(CancelListener listener) {
            boolean callNow;
            synchronized (this) {
                mCancelListener = listener;
                callNow = mIsCancelled && listener != null;
            }
            if (callNow) {
                listener.onCancel();
            }
        }

        @Override
        public boolean setMode(int mode) {
            // No per-mode resource limits here; the mode only gives a chance to stop.
            return !mIsCancelled;
        }
    }
}
