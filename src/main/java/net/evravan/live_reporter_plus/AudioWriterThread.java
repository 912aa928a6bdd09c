/*
 * Pulls timestamped AAC frames from a PipeLine on its own thread, packs them into RTP through an
 * RTPAACMux, and sends them, with RTCP reports from RTCPParams, through two MultiSock handlers.
 * open() builds the client record, the lock, the pooled BufferHandles and a local FIFO, then
 * starts run(). run() creates, wires and opens the four handlers and loops until the
 * AudioWriterSignal asks it to stop. The handlers reach each other only through this object's
 * callbacks. Client changes go editStartClientInformation(), then the setClient* calls, then
 * editEnd4ClientInfoAdd/Remove, all under mClientInfoLock, which the send loop also takes for each
 * frame.
 */
package net.evravan.live_reporter_plus;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AudioWriterThread implements Runnable,
                                          WriteCallbackRTPAAC,
                                          RTCPCallbackRTPAAC,
                                          PrepareBufferCallback,
                                          WriteCallbackRTCPParams,
                                          ReadPacketCallback
{
    /**
     * Handler slots. Each value is an index into mHandlers, a bit position in OPEN_FLAGS, and the
     * object ID given to a socket so that prepareBuffer can route its callback.
     */
    private final int MULTISOCK_RTP                = 0;
    private final int RTP_AACMUX                 = 1;
    private final int MULTISOCK_RTCP            = 2;
    private final int RTCP_PRAMS                = 3;
    private final int WRITER_MOD_MAX      = 4;

    /**
     * Default for mMaxPayloadLen, handed to the mux when run() sets up the handlers.
     */
    private final int INIT_MAX_PAYLOAD_LEN = 1460;
    /**
     * Seconds lockInfo waits for mClientInfoLock before giving up.
     */
    private final long LOCK_TIMEOUT = 5;
    /**
     * Default count of BufferHandles that allocBuffer creates, unless setQueuingNum changes it
     * first.
     */
    private final int AWRT_FIFO_NUM = 24;
    /**
     * Link count given to the local FIFO in open().
     */
    private final int QUEUE_NUM = 30;

    /**
     * Operation codes that unlockClientInfo uses to pick between adding and removing the staged
     * client.
     */
    private final int WRITER_CLIENT_ADD            = 0;
    private final int WRITER_CLIENT_REMOVE         = 1;


    private final int FIFO_OPEN = 0;
    /**
     * Bit for each object open() opens itself. It is kept in mOpenObject so that close() only
     * closes the FIFO if its open succeeded.
     */
    private int OPEN_OBJECT[] = new int[]{ (1 << FIFO_OPEN) };

    private Thread mThread;
    private String mCName;
    private String mTool;
    private int mMaxClient;
    private int mRTPPortNumber;
    private int mRTCPPortNumber;
    private int mMaxPayloadLen = INIT_MAX_PAYLOAD_LEN;
    private PipeLine mPipe;
    private AudioClientUpdateCallback mInfoUpdateCallback;
    private ClientInformations mClientInfo;
    private int mOpenObject;
    private int mOpenFlags;
    private boolean mIsAlive = false;
    /**
     * Set only while run() has all handlers open. unlockClientInfo reads it under the lock to
     * decide whether the sockets may be touched.
     */
    private boolean mIsWriteMainLoop = false;
    private FIFOHandle mFIFO = null;

    /**
     * Handler objects indexed by the slot constants. They are created in run() and released when
     * run() ends.
     */
    private Object[] mHandlers;
    private ReentrantLock mClientInfoLock;
    private AudioWriterSignal mSignal;
    private int mQueuingNum = AWRT_FIFO_NUM;
    private BufferHandle mBufHandle[];
    private int mThreadPriority = Thread.MAX_PRIORITY;
    private int mSampleFrequency = 44100;

    /**
     * One bit per handler slot, e.g. MULTISOCK_RTCP gives 1 << 2 = 4. openHandlers sets these bits
     * in mOpenFlags and closeHandlers clears them.
     */
    private final int OPEN_FLAGS[] = new int[]{    (1 << MULTISOCK_RTP),
                                                (1 << RTP_AACMUX),
                                                (1 << MULTISOCK_RTCP),
                                                (1 << RTCP_PRAMS)
                                                };


    public AudioWriterThread() {
    }

    /**
     * Read in open() when the thread is created, so a later call does not change the running
     * thread.
     */
    public void setThreadPriorityAudioWriter(int priority)
    {
        mThreadPriority = priority;
    }

    public void setIsAlive(boolean alive)
    {
        mIsAlive = alive;
    }

    public boolean isAlive()
    {
        return mIsAlive;
    }

    /**
     * Payload length, sample frequency, CName, tool, client limit and ports are read once by run()
     * while it sets up the handlers, so later changes do not reach them.
     */
    public void setMaxPayloadLength(int length)
    {
        mMaxPayloadLen = length;
    }

    public void setSampleFrequency(int frequency)
    {
        mSampleFrequency = frequency;
    }

    public void setCName(String cName)
    {
        mCName = cName;
    }

    public void setTool(String tool)
    {
        mTool = tool;
    }

    public void setMaxClient(int maxClient)
    {
        mMaxClient = maxClient;
    }

    public void setRTPPortNumber(int portNumber)
    {
        mRTPPortNumber = portNumber;
    }

    public void setRTCPPortNumber(int portNumber)
    {
        mRTCPPortNumber = portNumber;
    }

    public void setInfoCallback(AudioClientUpdateCallback callback)
    {
        mInfoUpdateCallback = callback;
    }

    public void setSignal(AudioWriterSignal signal)
    {
        mSignal = signal;
    }

    public void setPipe(PipeLine pipe)
    {
        mPipe = pipe;
    }

    /**
     * Waits up to LOCK_TIMEOUT seconds for the client lock. On false the caller does not hold it;
     * on true it must finish with editEnd4ClientInfoAdd or editEnd4ClientInfoRemove.
     */
    public boolean editStartClientInformation()
    {
        return lockInfo();
    }

    private boolean lockInfo()
    {
        boolean result = false;

        try {
            // ReentrantLock lets the writer thread take this lock again for each frame while
            // staying its owner.
            if (mClientInfoLock.tryLock(LOCK_TIMEOUT, TimeUnit.SECONDS)) {
                result = true;
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();;
        }

        return result;
    }

    private boolean unlockInfo()
    {
        boolean result;

        try {
            // unlock throws IllegalMonitorStateException when the calling thread does not hold the
            // lock; that case is reported as false.
            mClientInfoLock.unlock();
            result = true;
        } catch (IllegalMonitorStateException ex) {
            ex.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Ends a client edit. Outside the send loop it only releases the lock and returns false.
     * Inside it, the staged addresses and SSRC go to both sockets with the sequence reset to 0,
     * the add or remove is applied, and listeners get the new count.
     */
    private boolean unlockClientInfo(int operation)
    {
        boolean result;

        if (!mIsWriteMainLoop) {
            unlockInfo();
            result = false;
        } else {
            boolean ret = false;

            MultiSock rtpSock = (MultiSock)mHandlers[MULTISOCK_RTP];
            rtpSock.setNewAddress(mClientInfo.RTPAddress());
            // Both sockets get the same SSRC, so RTP and RTCP for a client share one source ID.
            rtpSock.setNewSSRC(mClientInfo.ssrc());
            rtpSock.setNewSequenceNumber(0);

            MultiSock rtcpSock = (MultiSock)mHandlers[MULTISOCK_RTCP];
            rtcpSock.setNewAddress(mClientInfo.RTCPAddress());
            rtcpSock.setNewSSRC(mClientInfo.ssrc());
            rtcpSock.setNewSequenceNumber(0);

            switch (operation) {
                case WRITER_CLIENT_ADD:
                    // RTP is added first. If the RTCP add then fails, the RTP add is undone, so
                    // both sockets keep the same client set.
                    ret = rtpSock.setNewClient();
                    if (ret) {
                        ret = rtcpSock.setNewClient();
                        if (!ret) {
                            rtpSock.removeExistClient();
                        }
                    }
                    break;
                case WRITER_CLIENT_REMOVE:
                    // Removal always counts as success here, whatever the sockets do.
                    rtpSock.removeExistClient();
                    rtcpSock.removeExistClient();

                    ret = true;
                    break;
            }

            // On a failed add the lock is still released, but no count update is sent.
            if (false == ret) {
                unlockInfo();
                result = false;
            } else {
                // The count comes from the RTP socket, capped at mMaxClient. For example, 5
                // clients with a limit of 4 reports 4.
                int clientCount = rtpSock.clientCount();
                if (clientCount > mMaxClient) {
                    clientCount = mMaxClient;
                }

                if (null != mInfoUpdateCallback) {
                    mInfoUpdateCallback.clientUpdateInformation(clientCount);
                }

                // When the edit itself worked, the result still turns false if the lock was not
                // held by this thread.
                result = unlockInfo();
            }
        }

        return result;
    }

    /**
     * False if the send loop is not running, if either socket rejects the client, or if the unlock
     * fails.
     */
    public boolean editEnd4ClientInfoAdd()
    {
        return unlockClientInfo(WRITER_CLIENT_ADD);
    }

    public void editEnd4ClientInfoRemove()
    {
        unlockClientInfo(WRITER_CLIENT_REMOVE);
    }

    /**
     * These fields are staged only. The sockets see them when editEnd4ClientInfoAdd/Remove copies
     * them, so set them between editStart and editEnd.
     */
    public void setClientRTPAddress(InetSocketAddress address)
    {
        mClientInfo.setRTPAddress(address);
    }

    public void setClientRTCPAddress(InetSocketAddress address)
    {
        mClientInfo.setRTCPAddress(address);
    }

    public void setClientSSRC(long ssrc)
    {
        mClientInfo.setSSRC(ssrc);
    }

    /**
     * allocBuffer sizes the array with this value and deallocBuffer walks that many entries, so
     * set it before open() and leave it until close().
     */
    public void setQueuingNum(int queuingNum)
    {
        mQueuingNum = queuingNum;
    }

    /**
     * Creates mQueuingNum empty handles (no buffer, index -1) and gives each to mPipe.FIFOOutPut.
     * If the pipe refuses any of them, everything is released and false is returned. Needs setPipe
     * first.
     */
    private boolean allocBuffer()
    {
        boolean result = false;

        if (null != mPipe) {
            mBufHandle = new BufferHandle[mQueuingNum];

            if (null != mBufHandle) {
                int i;

                for (i = 0; i < mQueuingNum; i++) {
                    mBufHandle[i] = new BufferHandle();
                    mBufHandle[i].setBuffer(null);
                    mBufHandle[i].setBufferIndex(-1);

                    if (false == mPipe.FIFOOutPut(mBufHandle[i])) {
                        break;
                    }
                }

                // i stops short of mQueuingNum only when FIFOOutPut refused a handle.
                if (i < mQueuingNum) {
                    deallocBuffer();
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Clears each handle's buffer reference and drops the array. A second call does nothing
     * because mBufHandle is then null.
     */
    public void deallocBuffer()
    {
        if (null != mBufHandle) {
            for (int i = 0; i < mQueuingNum; i++) {
                if (null != mBufHandle[i]) {
                    mBufHandle[i].setBuffer(null);
                    mBufHandle[i] = null;
                }
            }

            mBufHandle = null;
        }
    }

    /**
     * Sets up in a fixed order: client record, lock, pooled buffers, then the local FIFO. A
     * failure at any step calls close() and returns false. The thread starts last, so run() finds
     * everything in place.
     */
    public boolean open()
    {
        boolean result = false;

        mOpenObject = 0;

        mClientInfo = new ClientInformations();

        if (null != mClientInfo) {
            mClientInfoLock = new ReentrantLock();

            if (null == mClientInfoLock) {
                close();
            } else {
                mIsWriteMainLoop = false;

                if (false == allocBuffer()) {
                    close();
                } else {
                    mFIFO = new FIFOHandle();

                    if (null == mFIFO) {
                        close();
                    } else {
                        mFIFO.setLinkNum(QUEUE_NUM);
                        mFIFO.setWaitTimeout(-1);

                        if (false == mFIFO.open()) {
                            close();
                        } else {
                            // Records that the FIFO opened, so close() will call mFIFO.close().
                            mOpenObject |= OPEN_OBJECT[FIFO_OPEN];

                            mThread = new Thread(this);
                            mThread.setPriority(mThreadPriority);
                            mThread.start();

                            result = true;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Asks the loop to stop, waits for the thread, then frees the lock, buffers and FIFO. Joining
     * first keeps run() from using the FIFO or buffers while they are torn down.
     */
    public void close()
    {
        // With no signal, run() returns at once, so the join below still finishes.
        if (null != mSignal) {
            mSignal.setTerminate(true);
        }

        // open() calls close() on failure before the thread has been created
        if (null != mThread) {
            try
            {
                mThread.join();
            }
            catch ( InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        if (null != mClientInfoLock) {
            mClientInfoLock = null;
        }

        deallocBuffer();

        if (null != mFIFO) {
            // The FIFO is closed only if its open() succeeded, as shown by the OPEN_OBJECT bit.
            if (0 != (mOpenObject & OPEN_OBJECT[FIFO_OPEN])) {
                mFIFO.close();
                mOpenObject &= ~(OPEN_OBJECT[FIFO_OPEN]);
            }

            mFIFO = null;
        }
    }

    /**
     * Takes one frame from the pipe without waiting (timeout 0). If one is there, it sets the pipe
     * timeout to 1000 and parks the frame in the local FIFO, which the send loop reads first. If
     * none is ready, the pipe timeout stays 0.
     */
    private boolean setupQueue()
    {
        boolean result = false;

        if ((null != mFIFO) && (null != mPipe)) {
            mPipe.setWaitTimeout(0);

            BufferHandle hbuf = (BufferHandle)mPipe.FIFOInGet();

            if (null != hbuf) {
                mPipe.setWaitTimeout(1000);

                result = mFIFO.FIFOPut(hbuf);
            }
        }

        return result;
    }

    /**
     * Moves every handle left in the local FIFO back to the pipe's output side until FIFOGet
     * returns null.
     */
    private void cleanupDequeue()
    {
        BufferHandle hbuf;

        while (true) {
            hbuf = (BufferHandle)mFIFO.FIFOGet();

            if (null == hbuf) {
                break;
            } else {
                mPipe.FIFOOutPut(hbuf);
            }
        }
    }

    /**
     * Writer thread body. It checks its dependencies, sets up the handlers under the client lock,
     * runs the send loop, then tears down under the lock again.
     */
    @Override
    public void run()
    {
        // With no signal the thread just ends. For the other missing pieces it also sets
        // terminate, so the owner sees the writer has stopped.
        if (null == mSignal) {
            mIsAlive = false;
        } else if (null == mPipe) {
            mIsAlive = false;
            mSignal.setTerminate(true);
        } else if (null == mFIFO) {
            mIsAlive = false;
            mSignal.setTerminate(true);
        } else {
            // Held through setup so that any editEnd call blocks until the sockets exist and
            // mIsWriteMainLoop is true.
            lockInfo();

            if (false == allocHandlers()) {
                unlockInfo();
                mIsAlive = false;
                mSignal.setTerminate(true);
            } else {
                // Wiring: the mux writes packets through writeCallbackRTPAAC to the RTP socket and
                // feeds RTCP counts through updateRTCPParamsRTPAAC. Both sockets call
                // prepareBuffer with their object ID.
                RTPAACMux rtpaac = (RTPAACMux)mHandlers[RTP_AACMUX];
                rtpaac.setWriteCallback(this);
                rtpaac.setRTCPCallback(this);
                rtpaac.setMaxPayloadLength(mMaxPayloadLen);
                rtpaac.setSampleFrequency(mSampleFrequency);

                MultiSock rtpSock = (MultiSock)mHandlers[MULTISOCK_RTP];
                rtpSock.setPrepareBufferCallback(this);
                rtpSock.setClient(mMaxClient);
                rtpSock.setPortNumber(mRTPPortNumber);
                rtpSock.setObjectID(MULTISOCK_RTP);

                RTCPParams rtcp = (RTCPParams)mHandlers[RTCP_PRAMS];
                rtcp.setWriteCallback(this);
                rtcp.setCName(mCName);
                rtcp.setTool(mTool);
                rtcp.setMarkerBit(1);

                MultiSock rtcpSock = (MultiSock)mHandlers[MULTISOCK_RTCP];
                rtcpSock.setPrepareBufferCallback(this);
                rtcpSock.setClient(mMaxClient);
                rtcpSock.setPortNumber(mRTCPPortNumber);
                rtcpSock.setObjectID(MULTISOCK_RTCP);
                rtcpSock.setReadPacketCallback(this);

                // The loop flag is set before the lock is released, so client edits made from here
                // on are applied to the sockets.
                if (openHandlers()) {
                    mIsWriteMainLoop = true;
                    setupQueue();
                    unlockInfo();

                    while (!mSignal.terminate()) {
                        // The local FIFO is tried first, since it holds any frame queued by
                        // setupQueue, then the pipe. With nothing from either, the loop checks
                        // terminate again.
                        BufferHandle inputAACBuffer = (BufferHandle)mFIFO.FIFOGet();
                        if (null == inputAACBuffer) {
                            inputAACBuffer = (BufferHandle)mPipe.FIFOInGet();
                        }

                        if (null == inputAACBuffer) {
                            continue;
                        }

                        long timestamp = inputAACBuffer.timestamp();
                        rtpaac.setTimestamp(timestamp);
                        // Rewinds to the start so the mux reads the whole frame, whatever an
                        // earlier reader left in the position.
                        inputAACBuffer.buffer().position(0);
                        rtpaac.setInputAACBuffer(inputAACBuffer.buffer());

                        // Taken for each frame, so a client add or remove cannot change the
                        // sockets while a packet and its RTCP report are being sent.
                        lockInfo();

                        if (!rtpaac.write()) {
                            unlockInfo();
                            break;
                        }

                        // RTCP gets the input frame's timestamp as the current time and the mux's
                        // timestamp as the RTP time.
                        rtcp.setCurTimestamp(timestamp);
                        rtcp.setTimestamp(rtpaac.timestamp());
                        rtcp.write();

                        unlockInfo();

                        // Gives the handle back to the pipe for reuse. If the pipe refuses it, the
                        // loop ends.
                        if (false == mPipe.FIFOOutPut(inputAACBuffer)) {
                            break;
                        }
                    }

                    mSignal.setTerminate(true);

                    // Cleared under the lock before the handlers close, so an edit in progress
                    // finishes on open sockets and later editEnd calls only release the lock.
                    lockInfo();
                    mIsWriteMainLoop = false;

                    mIsAlive = false;
                    mSignal.setTerminate(true);

                    closeHandlers();
                    deallocHandlers();
                    unlockInfo();
                } else {
                    unlockInfo();
                    mIsAlive = false;
                    deallocHandlers();
                    mSignal.setTerminate(true);
                }
            }
        }
    }

    /**
     * Creates one object per slot: two MultiSocks, one RTPAACMux and one RTCPParams. If any slot
     * stays null, the whole array is released and false is returned.
     */
    private boolean allocHandlers()
    {
        boolean result = false;
        int i;

        mHandlers = new Object[WRITER_MOD_MAX];

        if (null != mHandlers) {
            for (i = 0; i < WRITER_MOD_MAX; i++) {
                mHandlers[i] = null;
            }

            for (i = 0; i < WRITER_MOD_MAX; i++) {
                switch (i) {
                    case    MULTISOCK_RTP:
                        mHandlers[i] = new MultiSock();
                        break;
                    case    RTP_AACMUX:
                        mHandlers[i] = new RTPAACMux();
                        break;
                    case    MULTISOCK_RTCP:
                        mHandlers[i] = new MultiSock();
                        break;
                    case    RTCP_PRAMS:
                        mHandlers[i] = new RTCPParams();
                        break;
                }

                if (null == mHandlers[i]) {
                    break;
                }
            }

            if (i < WRITER_MOD_MAX) {
                deallocHandlers();
            } else {
                result = true;
            }
        }

        return result;
    }

    private void deallocHandlers()
    {
        if (null != mHandlers) {
            for (int i = 0; i < WRITER_MOD_MAX; i++) {
                if (null != mHandlers[i]) {
                    switch (i) {
                        case    MULTISOCK_RTP:
                            mHandlers[i] = null;
                            break;
                        case    RTP_AACMUX:
                            mHandlers[i] = null;
                            break;
                        case    MULTISOCK_RTCP:
                            mHandlers[i] = null;
                            break;
                        case    RTCP_PRAMS:
                            mHandlers[i] = null;
                            break;
                    }
                }
            }

            mHandlers = null;
        }
    }

    /**
     * Opens the handlers in slot order: RTP socket, mux, RTCP socket, RTCP params. It stops at the
     * first failure and closes those already opened. For example, if the RTCP socket fails, bits 0
     * and 1 (mask 3) are closed.
     */
    private boolean openHandlers()
    {
        boolean result = false;

        mOpenFlags = 0;

        // A guard that the flag table has exactly one entry per handler slot.
        if ((null != mHandlers) && (OPEN_FLAGS.length == WRITER_MOD_MAX)) {
            int i;

            for (i = 0; i < WRITER_MOD_MAX; i++) {
                if (null == mHandlers[i]) {
                    break;
                } else {
                    boolean status = false;

                    switch (i) {
                        case    MULTISOCK_RTP:
                        {
                            MultiSock sock = (MultiSock)mHandlers[i];
                            status = sock.open();
                            break;
                        }
                        case    RTP_AACMUX:
                        {
                            RTPAACMux rtpaac = (RTPAACMux)mHandlers[i];
                            status = rtpaac.open();
                            break;
                        }
                        case    MULTISOCK_RTCP:
                        {
                            MultiSock sock = (MultiSock)mHandlers[i];
                            status = sock.open();
                            break;
                        }
                        case    RTCP_PRAMS:
                        {
                            RTCPParams rtcp = (RTCPParams)mHandlers[i];
                            status = rtcp.open();
                            break;
                        }
                    }

                    if (false == status) {
                        break;
                    } else {
                        mOpenFlags |= OPEN_FLAGS[i];
                    }
                }
            }

            if (i < WRITER_MOD_MAX) {
                closeHandlers();
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Closes only the handlers whose OPEN_FLAGS bit is set, so it works after a partial open.
     */
    private void closeHandlers()
    {
        if (null != mHandlers) {
            for (int i = 0; i < WRITER_MOD_MAX; i++) {
                if ((null != mHandlers[i])
                    && (0 != (mOpenFlags & OPEN_FLAGS[i]))) {
                    switch (i) {
                        case    MULTISOCK_RTP:
                        {
                            MultiSock sock = (MultiSock)mHandlers[i];
                            sock.close();
                            break;
                        }
                        case    RTP_AACMUX:
                        {
                            RTPAACMux rtpaac = (RTPAACMux)mHandlers[i];
                            rtpaac.close();
                            break;
                        }
                        case    MULTISOCK_RTCP:
                        {
                            MultiSock sock = (MultiSock)mHandlers[i];
                            sock.close();
                            break;
                        }
                        case    RTCP_PRAMS:
                        {
                            RTCPParams rtcp = (RTCPParams)mHandlers[i];
                            rtcp.close();
                            break;
                        }
                    }

                    mOpenFlags &= ~(OPEN_FLAGS[i]);
                }
            }
        }
    }

    /**
     * Called by the mux during rtpaac.write on the writer thread, while the client lock is held.
     * It sends the packet buffers through the RTP socket.
     */
    @Override
    public boolean writeCallbackRTPAAC(ByteBuffer[] buffers)
    {
        MultiSock rtpSock = (MultiSock)mHandlers[MULTISOCK_RTP];

        return rtpSock.write(buffers);
    }

    @Override
    public int sequenceNumberRTPAAC()
    {
        MultiSock rtpSock = (MultiSock)mHandlers[MULTISOCK_RTP];

        return rtpSock.sequenceNumber();
    }

    @Override
    public long ssrcRTPAAC()
    {
        MultiSock rtpSock = (MultiSock)mHandlers[MULTISOCK_RTP];

        return rtpSock.ssrc();
    }

    @Override
    public void updateRTCPParamsRTPAAC(long rtpLen)
    {
        RTCPParams rtcp = (RTCPParams)mHandlers[RTCP_PRAMS];

        rtcp.updateRTCPParams(rtpLen);
    }

    /**
     * Sockets call this with the object ID given by setObjectID. RTP goes to the mux, RTCP goes to
     * RTCPParams, and any other ID is ignored.
     */
    @Override
    public void prepareBuffer(ByteBuffer[] buffers,int objectID)
    {
        switch (objectID) {
            case MULTISOCK_RTP:
            {
                RTPAACMux rtpaac = (RTPAACMux)mHandlers[RTP_AACMUX];

                rtpaac.prepareBuffer(buffers);
                break;
            }
            case MULTISOCK_RTCP:
            {
                RTCPParams rtcp = (RTCPParams)mHandlers[RTCP_PRAMS];

                rtcp.prepareBuffer(buffers);
                break;
            }
        }
    }

    @Override
    public boolean writeCallbackRTCPParams(ByteBuffer[] buffers)
    {
        MultiSock rtcpSock = (MultiSock)mHandlers[MULTISOCK_RTCP];

        return rtcpSock.write(buffers);
    }

    @Override
    public long ssrcRTCPParams()
    {
        MultiSock rtcpSock = (MultiSock)mHandlers[MULTISOCK_RTCP];

        return rtcpSock.ssrc();
    }

    /**
     * Packets read from the RTCP socket are accepted without inspection.
     */
    @Override
    public boolean readPacketBuffer(ByteBuffer buffer)
    {
        return true;
    }

    /**
     * Staging record for one client's RTP/RTCP addresses and SSRC. It is filled by the setClient*
     * calls and copied to the sockets by unlockClientInfo.
     */
    private class ClientInformations
    {
        private InetSocketAddress mRTPAddr = null;
        private InetSocketAddress mRTCPAddr = null;
        private long mSSRC = 0;

        public ClientInformations() { }

        public void setRTPAddress(InetSocketAddress address) { mRTPAddr = address; }
        public InetSocketAddress RTPAddress() { return mRTPAddr; }

        public void setRTCPAddress(InetSocketAddress address) { mRTCPAddr = address; }
        public InetSocketAddress RTCPAddress() { return mRTCPAddr; }

        public void setSSRC(long ssrc) { mSSRC = ssrc; }
        public long ssrc() { return mSSRC; }
    }
}
