package com.selrato.common.task;

/**
 * The pending result of a job.
 */
public interface Future<T> {
    /** Asks the job to stop; it sees this through JobContext.isCancelled. */
    void cancel();

    boolean isCancelled();

    boolean isDone();

    /** Waits until the job is done and returns its result (null when it failed or was cancelled). */
    T get();

    void waitDone();
}
