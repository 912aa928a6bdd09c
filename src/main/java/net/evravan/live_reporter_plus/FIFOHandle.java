/*
 * Implements a bounded, blocking FIFO queue that passes objects between threads, built from a
 * fixed pool of link nodes moved between a free list and a use list. open() fills the free list
 * with mLinkNum nodes. FIFOPut takes the free head, stores the object in it and appends the node
 * to the use list; FIFOGet takes the use head, returns its object and appends the node back to the
 * free list. Put and get lock the instance and, when their list is empty, wait once as
 * mWaitTimeout says; FIFOFlush wakes every waiter. Capacity equals the node count, so setLinkNum
 * must come before open().
 */
package net.evravan.live_reporter_plus;

public class FIFOHandle {

    /**
     * Four nodes and a one-second wait apply unless the setters change them.
     */
    private final int INIT_LINK_NUM = 4;
    private final int INIT_TIMEOUT = 1000;
    private int mLinkNum = INIT_LINK_NUM;
    /**
     * Each list is singly linked from head to tail and is empty when its head is null; put and get
     * also reset the tail to null when they empty a list.
     */
    private LinkEntry mFreeTail = null, mFreeHead = null, mUseTail = null, mUseHead = null;
    /**
     * 0 waits without limit, a positive value waits that many milliseconds, and a negative value
     * never waits.
     */
    private int mWaitTimeout = INIT_TIMEOUT;

    private class LinkEntry {

        private LinkEntry mNext;
        private Object mEntry;

        LinkEntry() {
        }

        public LinkEntry next() {
            return this.mNext;
        }

        public void setNext(LinkEntry next) {
            mNext = next;
        }

        public void setEntry(Object entry) {
            mEntry = entry;
        }

        public Object entry() {
            return this.mEntry;
        }

    }

    public void setLinkNum(int linkNum) {
        this.mLinkNum = linkNum;
    }

    public void setWaitTimeout(int timeout) {
        this.mWaitTimeout = timeout;
    }

    /**
     * Wakes every thread blocked in FIFOPut or FIFOGet. Each then checks its list once more and
     * returns false or null if it is still empty.
     */
    public void FIFOFlush() {
        synchronized (this) {
            notifyAll();
        }
    }

    public synchronized boolean FIFOPut(Object object) {

        LinkEntry next;
        boolean result = true;

        // Waits only once, not in a loop, and the check below decides after a wake-up or timeout.
        // E.g. with 4 nodes all in use and the default 1000 ms, a fifth put returns false if no
        // get frees a node within a second.
        if ((mFreeHead == null) && (mWaitTimeout >= 0)) {
            if (mWaitTimeout == 0) {
                try {
                    wait();
                }
                catch (InterruptedException exp) {
                    // An interrupt ends the wait like a timeout, and the method carries on to the
                    // emptiness check.
                    exp.printStackTrace();
                }
            }
            else {
                try {
                    wait(mWaitTimeout);
                }
                catch (InterruptedException exp) {
                    exp.printStackTrace();
                }
            }
        }

        if (mFreeHead == null) {
            // Prints the current stack as a trace of the failed put; the object is not stored.
            Thread.dumpStack();
            result = false;
        }
        else {

            // next is saved before the node is detached so that the rest of the free list is not
            // lost.
            next = mFreeHead.next();
            mFreeHead.setNext(null);
            mFreeHead.setEntry(object);

            if (mUseTail == null) {
                mUseTail = mFreeHead;
                mUseHead = mUseTail;
            }
            else {
                mUseTail.setNext(mFreeHead);
                mUseTail = mFreeHead;
            }
            mUseTail.setNext(null);
            // Wakes one waiter for each entry put, so two puts wake two waiting consumers.
            notify();

            // When this was the last free node, both ends of the free list become null, so the
            // next put waits and the next get starts the free list afresh.
            mFreeHead = next;
            if (mFreeHead == null) {
                mFreeTail = mFreeHead;
            }

        }

        return result;
    }

    public synchronized Object FIFOGet() {

        LinkEntry next;
        Object object = null;

        // Same single wait as FIFOPut; with a negative timeout, an empty queue returns null at
        // once.
        if ((mUseHead == null) && (mWaitTimeout >= 0)) {
            if (mWaitTimeout == 0) {
                try {
                    wait();
                }
                catch (InterruptedException exp) {
                    exp.printStackTrace();
                }
            }
            else {
                try {
                    wait(mWaitTimeout);
                }
                catch (InterruptedException exp) {
                    exp.printStackTrace();
                }
            }
        }

        if (mUseHead != null) {

            object = mUseHead.entry();
            next = mUseHead.next();
            // The entry is cleared so the freed node no longer refers to the object.
            mUseHead.setEntry(null);

            if (mFreeTail == null) {
                mFreeTail = mUseHead;
                mFreeHead = mFreeTail;
            }
            else {
                mFreeTail.setNext(mUseHead);
                mFreeTail = mUseHead;
            }
            mFreeTail.setNext(null);
            // Likewise one waiting producer for each entry freed.
            notify();

            mUseHead = next;
            if (mUseHead == null) {
                mUseTail = mUseHead;
            }

        }

        return object;
    }

    /**
     * Appends mLinkNum new empty nodes to the free list and always returns true. Calling it again
     * adds that many more nodes, raising capacity.
     */
    public boolean open() {
        int index;
        LinkEntry entry;

        for (index = 0; index < mLinkNum; index++) {

            entry = new LinkEntry();

            switch (index) {
                case 0:
                    if (mFreeTail == null) {
                        mFreeTail = entry;
                        mFreeHead = mFreeTail;
                        break;
                    }
                    // an existing free list is extended like any later entry
                default:
                    mFreeTail.setNext(entry);
                    mFreeTail = entry;
                    break;
                }
                mFreeTail.setNext(null);
                mFreeTail.setEntry(null);

        }
        return true;
    }

    /**
     * Walks both lists from head to end, leaving mFreeHead and mUseHead null. Later puts then find
     * no free node, and gets find no item.
     */
    public void close() {
        LinkEntry next;

        while (mFreeHead != null) {

            next = mFreeHead.next();
            mFreeHead = null;
            mFreeHead = next;

        }

        while (mUseHead != null) {

            next = mUseHead.next();
            mUseHead = null;
            mUseHead = next;

        }
    }

}
