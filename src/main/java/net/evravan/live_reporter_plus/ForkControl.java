/*
 * Runs a callback on a fixed thread pool and holds the calling thread until the other side signals
 * or a second passes. open() creates the pool, and execFork submits the callback and waits on the
 * instance. releaseParentThreadPending sets the shared mReleased flag and wakes the waiter, and
 * close() shuts the pool down.
 */
package net.evravan.live_reporter_plus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ForkControl {

    private final int INIT_NUM_THREAD_POOL = 4;
    /**
     * Used only by close(), as the time in milliseconds that running tasks get to finish before
     * they are interrupted.
     */
    private final int INIT_AWAIT_TIME = 3000;
    private int mNumThreadPool = INIT_NUM_THREAD_POOL;
    private long mAwaitTime = INIT_AWAIT_TIME;
    private ExecutorService mExecSvs;
    private ForkServiceCallback forkCallback;
    private boolean mReleased;

    /**
     * Read by open(), so it must be set before that call.
     */
    public void setNumThreadPool(int num) {
        this.mNumThreadPool = num;
    }

    public void setForkCallback(ForkServiceCallback cb) {
        this.forkCallback = cb;
    }

    public boolean open() {
        mExecSvs = Executors.newFixedThreadPool(this.mNumThreadPool);
        return true;
    }

    /**
     * shutdown stops new submissions, awaitTermination gives running tasks up to 3000 ms, and
     * shutdownNow then interrupts any task still running.
     */
    public void close() {
        if (mExecSvs != null) {
            mExecSvs.shutdown();
            try {
                mExecSvs.awaitTermination(this.mAwaitTime, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException exp) {
                exp.printStackTrace();
            }
            mExecSvs.shutdownNow();
        }
    }

    /**
     * Requires open() first, since it submits to the pool that open() creates. The callback is
     * read when the task runs, so a null callback makes the task do nothing.
     */
    public void execFork() {
        mReleased = false;
        this.mExecSvs.submit(new Runnable() {
            @Override
            public void run() {
                if (forkCallback != null) {
                    forkCallback.forkServiceCallback();
                }
            }
        });

        // block the caller until the forked task releases it or the wait times out
        synchronized (this) {
            try {
                // A release that came before this wait is not lost.
                if (!mReleased) {
                    // The wait is fixed at 1000 ms whatever mAwaitTime holds. On timeout the
                    // caller simply returns, with no sign of whether the task finished.
                    this.wait(1000);
                }
            }
            catch (InterruptedException exp) {
                exp.printStackTrace();
            }
        }
    }

    public void releaseParentThreadPending() {
        synchronized (this) {
            mReleased = true;
            notify();
        }
    }

}
