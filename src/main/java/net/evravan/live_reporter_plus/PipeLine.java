/*
 * Pairs two FIFOHandle queues, an input queue and an output queue, that open and close together.
 * Each queue is created with mBufferNum links, so setBufferNum must come before open. mOpenFlags
 * records which queues opened, so close releases only those. mIsFlushed gates access: after flush
 * or close, every get returns null and every put returns false until open runs again.
 */
package net.evravan.live_reporter_plus;

public class PipeLine {
    private final int INPUT_PIPE = 0;
    private final int OUTPUT_PIPE = 1;
    private final int MAX_PIPE = 2;
    private final int INIT_BUFFER_NUM = 16;
    /**
     * One bit per queue index: 1 for the input queue, 2 for the output queue.
     */
    private final int OPEN_FLAGS[] = {1, 2};
    private int mBufferNum = INIT_BUFFER_NUM;
    private FIFOHandle[] mFIFO = new FIFOHandle[MAX_PIPE];
    private int mOpenFlags = 0;
    private boolean mIsFlushed = true;

    public void setBufferNum(int num) {
        mBufferNum = num;
    }

    public void setWaitTimeout(int timeout) {
        int i;

        // The loop stops at the first null entry, so a timeout set before open or after close
        // reaches no queue.
        if (mFIFO != null) {
            for (i = 0; i < mFIFO.length; i++) {
                if (mFIFO[i] == null) {
                    break;
                }
                mFIFO[i].setWaitTimeout(timeout);
            }
        }
    }

    public void flush() {
        int i;

        // Setting the flag first makes gets and puts fail while the queues are emptied.
        mIsFlushed = true;

        for (i = 0; i < MAX_PIPE; i++) {
            if (mFIFO[i] != null) {
                mFIFO[i].FIFOFlush();
            }
        }
    }

    public boolean open() {
        int i;

        mOpenFlags = 0;
        mIsFlushed = false;
        for (i = 0; i < MAX_PIPE; i++) {
            mFIFO[i] = new FIFOHandle();
            if (mFIFO[i] == null)
                break;

            mFIFO[i].setLinkNum(mBufferNum);

            if (!mFIFO[i].open())
                break;

            mOpenFlags |= OPEN_FLAGS[i];
        }

        // close releases only queues whose bit is set. For example, if the output queue fails to
        // open, mOpenFlags is 1 and only the input queue is closed and cleared.
        if (i < MAX_PIPE) {
            close();
            return false;
        }

        return true;
    }

    public void close() {
        mIsFlushed = true;
        for (int i = 0; i < MAX_PIPE; i++) {
            if ((mFIFO[i] != null) &&
                    ((mOpenFlags & OPEN_FLAGS[i]) != 0)) {
                mFIFO[i].close();
                mFIFO[i] = null;
                mOpenFlags &= ~OPEN_FLAGS[i];
            }
        }
    }

    /**
     * All four accessors return null or false after flush or close, without calling into the
     * queue.
     */
    public Object FIFOInGet() {
        if (mIsFlushed)
            return null;

        return mFIFO[INPUT_PIPE].FIFOGet();
    }

    public Object FIFOOutGet() {
        if (mIsFlushed)
            return null;

        return mFIFO[OUTPUT_PIPE].FIFOGet();
    }

    public boolean FIFOInPut(Object object) {
        if (mIsFlushed)
            return false;

        return mFIFO[INPUT_PIPE].FIFOPut(object);
    }

    public boolean FIFOOutPut(Object object) {
        if (mIsFlushed)
            return false;

        return mFIFO[OUTPUT_PIPE].FIFOPut(object);
    }
}
