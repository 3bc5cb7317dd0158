package com.selrato.common.task;

/**
 * Told when a future is done, on the thread that ran the job.
 */
public interface FutureListener<T> {
    void onFutureDone(Future<T> future);
}
