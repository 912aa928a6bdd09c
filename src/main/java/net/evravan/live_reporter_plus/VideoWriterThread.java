/*
 * Runs a thread that takes H.264 buffers from a PipeLine, packetizes them with an RTPH264Mux and
 * sends them to the clients of two MultiSock objects, one for RTP and one for RTCP, while
 * RTCPParams handles the RTCP side. open() prepares the client record, its lock, empty
 * BufferHandles handed to the pipe and an internal FIFO, then starts run(); close() raises
 * terminate, joins and releases them. run() creates, wires and opens the four handlers, which call
 * back into this object to send packets and read sequence numbers and SSRCs. Client edits sit
 * between editStartClientInformation and an editEnd call, sharing mClientInfoLock with each write
 * in the loop.
 */
package net.evravan.live_reporter_plus;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class VideoWriterThread implements WriteCallbackRTPH264,
                                   RTCPCallbackRTPH264,
                                   PrepareBufferCallback,
                                   ReadPacketCallback,
                                   WriteCallbackRTCPParams,
                                   Runnable {
  /**
   * Indices into mHandlers; the two socket indices also serve as the object IDs that prepareBuffer
   * uses to route a buffer request.
   */
  private final int MULTISOCK_RTP = 0;
  private final int RTP_H264MUX = 1;
  private final int MULTISOCK_RTCP = 2;
  private final int RTCP_PRAMS = 3;
  private final int WRITER_MOD_MAX = 4;

  /**
   * Default handed to the mux as its maximum payload length unless setMaxPayloadLength replaces it
   * first.
   */
  private final int INIT_MAX_PAYLOAD_LEN = 1388;

  /**
   * Seconds lockInfo waits for mClientInfoLock before giving up.
   */
  private final long LOCK_TIMEOUT = 5;
  /**
   * Default count of BufferHandles allocBuffer hands to the pipe; QUEUE_NUM is the link count
   * given to the internal FIFO.
   */
  private final int VWRT_FIFO_NUM = 8;
  private final int QUEUE_NUM = 30;

  /**
   * Operation codes passed to unlockClientInfo.
   */
  private final int WRITER_CLIENT_ADD = 0;
  private final int WRITER_CLIENT_REMOVE = 1;

  private final int FIFO_OPEN = 0;
  /**
   * Bit set in mOpenObject once mFIFO is open, so close() only closes a FIFO that open() actually
   * opened.
   */
  private int OPEN_OBJECT[] = {
      (1 << MULTISOCK_RTP)
  };

  /**
   * One bit per handler index, recorded in mOpenFlags as each handler opens so closeHandlers
   * closes only those.
   */
  private final int OPEN_FLAGS[] = {
    (1 << MULTISOCK_RTP),
    (1 << RTP_H264MUX),
    (1 << MULTISOCK_RTCP),
    (1 << RTCP_PRAMS)
  };

  private Thread mThread;
  private VideoWriterSignal mSignal;
  private int mMaxPayloadLen = INIT_MAX_PAYLOAD_LEN;
  private String mCName;
  private String mTool;
  private int mMaxClient;
  private int mRTPPortNumber;
  private int mRTCPPortNumber;
  private VideoClientUpdateCallback mInfoUpdateCallback;

  private ClientInformations mClientInfo;
  private ReentrantLock mClientInfoLock;

  private boolean mIsAlive = false;
  /**
   * True only while run() is in its send loop; unlockClientInfo pushes client changes to the
   * sockets only when it is set, because the sockets are open only then.
   */
  private boolean mIsWriteMainLoop = false;
  private FIFOHandle mFIFO = null;
  private int mQueuingNum = VWRT_FIFO_NUM;
  private PipeLine mPipe;
  private int mThreadPriority = Thread.MAX_PRIORITY;

  /**
   * Holds the four handler objects by index; run() itself creates and releases them.
   */
  private Object mHandlers[];
  private int mOpenFlags;
  private int mOpenObject;

  private BufferHandle mBufHandle[];

  /**
   * Read only when open() starts the thread, so it has effect only if set before open().
   */
  public void setThreadPriorityVideoWriter(int priority) {
    mThreadPriority = priority;
  }

  public void setIsAlive(boolean alive) {
    mIsAlive = alive;
  }

  public boolean isAlive() {
    return mIsAlive;
  }

  /**
   * Like the CName, tool, client-limit and port setters below, this is read once by run() while it
   * configures the handlers, so set it before open().
   */
  public void setMaxPayloadLength(int length) {
    mMaxPayloadLen = length;
  }

  public void setCName(String cName) {
    mCName = cName;
  }

  public void setTool(String tool) {
    mTool = tool;
  }

  public void setMaxClient(int maxClient) {
    mMaxClient = maxClient;
  }

  public void setRTPPortNumber(int portNumber) {
    mRTPPortNumber = portNumber;
  }

  public void setRTCPPortNumber(int portNumber) {
    mRTCPPortNumber = portNumber;
  }

  public void setInfoCallback(VideoClientUpdateCallback callback) {
    mInfoUpdateCallback = callback;
  }

  /**
   * The signal is how close() and run() stop each other; run() returns at once when it is null.
   */
  public void setSignal(VideoWriterSignal signal) {
    mSignal = signal;
  }

  /**
   * run() takes filled buffers with FIFOInGet and hands them back with FIFOOutPut.
   */
  public void setPipe(PipeLine pipe) {
    mPipe = pipe;
  }

  /**
   * Takes mClientInfoLock, waiting up to LOCK_TIMEOUT seconds; on true the caller sets the client
   * fields and then calls one of the editEnd methods to apply them and release the lock.
   */
  public boolean editStartClientInformation() {
    return lockInfo();
  }

  /**
   * Returns false on timeout or interrupt, and the lock is then not held.
   */
  private boolean lockInfo() {
    boolean ret = false;
    try {
      if (mClientInfoLock.tryLock(LOCK_TIMEOUT, TimeUnit.SECONDS)) {
        ret = true;
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return ret;
  }

  /**
   * Returns false instead of throwing when the current thread does not hold the lock, for example
   * after lockInfo timed out.
   */
  private boolean unlockInfo() {
    boolean ret = false;
    try {
      mClientInfoLock.unlock();
      ret = true;
    } catch (IllegalMonitorStateException e) {
      e.printStackTrace();
    }
    return ret;
  }

  /**
   * Outside the send loop only the lock is released, so edits made then never reach the sockets.
   * During the loop the stored addresses and SSRC are written into both sockets with sequence
   * number 0 before the add or remove, and the result comes back after the lock is released.
   */
  private boolean unlockClientInfo(int operation) {
    boolean ret = false;
    int clients;
    if (!mIsWriteMainLoop) {
      unlockInfo();
    } else {
      MultiSock rtpSock = (MultiSock)mHandlers[MULTISOCK_RTP];
      rtpSock.setNewAddress(mClientInfo.RTPAddress());
      rtpSock.setNewSSRC(mClientInfo.ssrc());
      rtpSock.setNewSequenceNumber(0);
      MultiSock rtcpSock = (MultiSock)mHandlers[MULTISOCK_RTCP];
      rtcpSock.setNewAddress(mClientInfo.RTCPAddress());
      rtcpSock.setNewSSRC(mClientInfo.ssrc());
      rtcpSock.setNewSequenceNumber(0);
      switch (operation) {
        // An RTP client is kept only if the matching RTCP client was added too, so the two sockets
        // keep the same clients.
        case WRITER_CLIENT_ADD:
          ret = rtpSock.setNewClient();
          if (ret) {
            ret = rtcpSock.setNewClient();
            if (!ret) {
              rtpSock.removeExistClient();
            }
          }
          break;
        case WRITER_CLIENT_REMOVE:
          rtpSock.removeExistClient();
          rtcpSock.removeExistClient();
          ret = true;
          break;
      }
      // A failed add skips the client-count callback.
      if (!ret) {
        unlockInfo();
        ret = false;
      } else {
        // The reported count is capped at mMaxClient; for example 5 RTP clients with a limit of 4
        // reports 4.
        clients = rtpSock.clientCount();
        if (clients > mMaxClient) {
          clients = mMaxClient;
        }
        if (mInfoUpdateCallback != null) {
          mInfoUpdateCallback.clientUpdateInformation(clients);
        }
        ret = unlockInfo();
      }
    }
    return ret;
  }

  /**
   * Returns false when the add failed on either socket or the lock could not be released; outside
   * the send loop it returns false even though the lock is released.
   */
  public boolean editEnd4ClientInfoAdd() {
    return unlockClientInfo(WRITER_CLIENT_ADD);
  }

  public void editEnd4ClientInfoRemove() {
    unlockClientInfo(WRITER_CLIENT_REMOVE);
  }

  /**
   * Only stores the value; nothing reaches the sockets until an editEnd call, so set these between
   * editStartClientInformation and that call.
   */
  public void setClientRTPAddress(InetSocketAddress address) {
    mClientInfo.setRTPAddress(address);
  }

  public void setClientRTCPAddress(InetSocketAddress address) {
    mClientInfo.setRTCPAddress(address);
  }

  public void setClientSSRC(long ssrc) {
    mClientInfo.setSSRC(ssrc);
  }

  public void setQueuingNum(int queuingNum) {
    mQueuingNum = queuingNum;
  }

  /**
   * Creates mQueuingNum empty handles (no buffer, index -1) and gives each to the pipe; if the
   * pipe refuses one, this object drops its references and returns false. mPipe has to be set
   * beforehand.
   */
  private boolean allocBuffer() {
    boolean ret = false;
    int i = 0;
    if (mPipe != null) {
      mBufHandle = new BufferHandle[mQueuingNum];
      if (mBufHandle != null) {
        for (i = 0; i < mQueuingNum; i++) {
          mBufHandle[i] = new BufferHandle();
          mBufHandle[i].setBuffer(null);
          mBufHandle[i].setBufferIndex(-1);
          if (!mPipe.FIFOOutPut(mBufHandle[i])) {
            break;
          }
        }
        if (i < mQueuingNum) {
          deallocBuffer();
        } else {
          ret = true;
        }
      }
    }
    return ret;
  }

  /**
   * Drops this object's references to the handles; it does not ask the pipe for handles already
   * given to it.
   */
  public void deallocBuffer() {
    int i;
    if (mBufHandle != null) {
      for (i = 0; i < mQueuingNum; i++) {
        if (mBufHandle[i] != null) {
          mBufHandle[i].setBuffer(null);
          mBufHandle[i] = null;
        }
      }
      mBufHandle = null;
    }
  }

  /**
   * Steps run in dependency order and each failure calls close() to undo what was prepared; the
   * thread starts only after all succeed, so run() finds mClientInfo, the lock, the buffers and
   * mFIFO in place. mPipe and mSignal have to be set before this call.
   */
  public boolean open() {
    boolean ret = false;
    mOpenObject = 0;

    /* クライアント情報準備 */
    mClientInfo = new ClientInformations();
    if (mClientInfo != null) {

      mClientInfoLock = new ReentrantLock();
      if (mClientInfoLock == null) {
        close();
      } else {

        /* メインループ停止設定 */
        mIsWriteMainLoop = false;

        /* バッファ領域準備 */
        if (!allocBuffer()) {
          close();
        } else {
          mFIFO = new FIFOHandle();
          if (mFIFO == null) {
            close();
          } else {
            mFIFO.setLinkNum(QUEUE_NUM);
            mFIFO.setWaitTimeout(-1);
            if (!mFIFO.open()) {
              close();
            } else {
              mOpenObject |= OPEN_OBJECT[FIFO_OPEN];

              /* 後続処理 */
              mThread = new Thread(this);
              mThread.setPriority(mThreadPriority);
              mThread.start();
              ret = true;
            }
          }
        }
      }
    }
    return ret;
  }

  /**
   * Raising terminate before join lets run() leave its loop; join then waits until run() has
   * closed and released the handlers. open() also uses this as its cleanup path.
   */
  public void close() {
    /* スレッド停止指示 */
    if (mSignal != null) {
      mSignal.setTerminate(true);
    }
    /* スレッド終了待ち */
    if (mThread != null) {
      try {
        mThread.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    if (mClientInfoLock != null) {
      mClientInfoLock = null;
    }
    deallocBuffer();
    if (mFIFO != null) {
      if ((mOpenObject & OPEN_OBJECT[FIFO_OPEN]) != 0) {
        mFIFO.close();
        mOpenObject &= ~(OPEN_OBJECT[FIFO_OPEN]);
      }
      mFIFO = null;
    }
  }

  /**
   * Primes mFIFO with one buffer from the pipe so the loop always has a previous buffer to pair
   * with the next one. The pipe is polled with timeout 0 for this read and, only when a buffer was
   * obtained, its timeout is then set to 1000.
   */
  private boolean setupQueue() {
    boolean ret = false;
    BufferHandle hbuf;
    if ((mFIFO != null) && (mPipe != null)) {
      /* バッファが用意できているようだ。 */
      mPipe.setWaitTimeout(0);
      hbuf = (BufferHandle)mPipe.FIFOInGet();
      if (hbuf != null) {
        mPipe.setWaitTimeout(1000);
        ret = mFIFO.FIFOPut(hbuf);
      }
    }
    return ret;
  }

  private void cleanupDequeue() {
    BufferHandle hbuf;
    for ( ; ; ) {
      hbuf = (BufferHandle)mFIFO.FIFOGet();
      if (hbuf == null) {
        break;
      }
      mPipe.FIFOOutPut(hbuf);
    }
  }

  /**
   * Checks that signal, pipe and FIFO exist, then builds, wires and opens the handlers while
   * holding the client lock so no client edit touches half-configured sockets. Each failure clears
   * mIsAlive and raises terminate so close() and observers see the thread as ended.
   */
  @Override
  public void run() {
    RTPH264Mux rtp264;
    RTCPParams rtcp;
    MultiSock rtpSock;
    MultiSock rtcpSock;
    BufferHandle prvBuf, curBuf;
    long prvTS, curTS, markerBit;

    if (mSignal == null) {
      mIsAlive = false;
    } else
    if (mPipe == null){
      mIsAlive = false;
      mSignal.setTerminate(true);
    } else
    if (mFIFO == null) {
      mIsAlive = false;
      mSignal.setTerminate(true);
    } else {
      lockInfo();
      if (!allocHandlers()) {
        unlockInfo();
        mIsAlive = false;
        mSignal.setTerminate(true);
      } else {
        /* H.264ビデオデータ出力準備 */
        rtp264 = (RTPH264Mux)mHandlers[RTP_H264MUX];
        rtp264.setWriteCallback(this);
        rtp264.setRTCPCallback(this);
        rtp264.setMaxPayloadLength(mMaxPayloadLen);
        rtp264.setNALTypePosition(4);

        /* マルチソケット準備 */
        rtpSock = (MultiSock)mHandlers[MULTISOCK_RTP];
        // The socket calls prepareBuffer with this object ID, which routes RTP buffer requests to
        // the mux.
        rtpSock.setPrepareBufferCallback(this);
        rtpSock.setClient(mMaxClient);
        rtpSock.setPortNumber(mRTPPortNumber);
        rtpSock.setObjectID(MULTISOCK_RTP);

        /* RTCPデータ準備 */
        rtcp = (RTCPParams)mHandlers[RTCP_PRAMS];
        rtcp.setWriteCallback(this);
        rtcp.setCName(mCName);
        rtcp.setTool(mTool);

        /* マルチソケット準備 */
        rtcpSock = (MultiSock)mHandlers[MULTISOCK_RTCP];
        rtcpSock.setPrepareBufferCallback(this);
        rtcpSock.setClient(mMaxClient);
        rtcpSock.setPortNumber(mRTCPPortNumber);
        rtcpSock.setObjectID(MULTISOCK_RTCP);
        // Packets read on the RTCP socket are passed to readPacketBuffer.
        rtcpSock.setReadPacketCallback(this);

        if (!openHandlers()) {
          unlockInfo();
          mIsAlive = false;
          deallocHandlers();
          mSignal.setTerminate(true);
        } else {
          // Set while the lock is still held, so any edit that completes after this applies its
          // change to the now open sockets.
          mIsWriteMainLoop = true;

          /* RTPバッファ処理用キュー充当 */
          setupQueue();
          unlockInfo();

          // Each pass sends the buffer taken on the previous pass and keeps the new one, staying
          // one buffer behind the pipe so the marker bit can look ahead: it is 1 when the next
          // buffer has a different timestamp. For timestamps 100, 100, 200 the first 100 goes out
          // with marker 0 and the second with marker 1.
          for ( ; ; ) {
            if (mSignal.terminate()) {
              break;
            }
            curBuf = (BufferHandle)mPipe.FIFOInGet();
            // A null from the pipe is retried rather than ending the loop, so terminate is checked
            // again first.
            if (curBuf == null) {
              continue;
            }

            prvBuf = (BufferHandle)mFIFO.FIFOGet();
            if (prvBuf == null) {
              break;
            }

            prvTS = prvBuf.timestamp();
            curTS = curBuf.timestamp();
            if (curTS != prvTS) {
              markerBit = 1;
            } else {
              markerBit = 0;
            }
            rtp264.setMarkerBit(markerBit);

            if (!mFIFO.FIFOPut(curBuf)) {
              break;
            }

            rtp264.setTimestamp(prvTS);
            rtp264.setH264NALBuffer(prvBuf.buffer());

            // The lock is held across the RTP and RTCP writes so a client add or remove cannot
            // change the sockets partway through one buffer.
            lockInfo();
            if (!rtp264.write()) {
              unlockInfo();
              break;
            }

            rtcp.setMarkerBit(markerBit);
            rtcp.setCurTimestamp(prvTS);
            // RTCP gets both the buffer's timestamp and the mux's timestamp as read after the
            // write.
            rtcp.setTimestamp(rtp264.timestamp());
            rtcp.write();
            unlockInfo();

            // Handing prvBuf back to the pipe lets it be filled again; a refusal ends the loop.
            if (!mPipe.FIFOOutPut(prvBuf)) {
              break;
            }
          }

          // Every exit path raises terminate and clears mIsWriteMainLoop under the lock, so an edit
          // in progress ends first and later edits only release the lock.
          mSignal.setTerminate(true);
          lockInfo();
          mIsWriteMainLoop = false;
          unlockInfo();
          mIsAlive = false;
          mSignal.setTerminate(true);
          closeHandlers();
          deallocHandlers();
        }
      }
    }
  }

  /**
   * Fills all four slots by index; if a slot stays null the partial set is released and false
   * returned.
   */
  private boolean allocHandlers() {
    boolean ret = false;
    int i;
    mHandlers = new Object[WRITER_MOD_MAX];
    if (mHandlers != null) {
      for (i = 0; i < WRITER_MOD_MAX; i++) {
        mHandlers[i] = null;
      }
      for (i = 0; i < WRITER_MOD_MAX; i++) {
        switch (i) {
          case MULTISOCK_RTP:
            mHandlers[i] = new MultiSock();
            break;
          case RTP_H264MUX:
            mHandlers[i] = new RTPH264Mux();
            break;
          case MULTISOCK_RTCP:
            mHandlers[i] = new MultiSock();
            break;
          case RTCP_PRAMS:
            mHandlers[i] = new RTCPParams();
            break;
          default:
            break;
        }
        if (mHandlers[i] == null) {
          break;
        }
      }
      if (i < WRITER_MOD_MAX) {
        deallocHandlers();
      } else {
        ret = true;
      }
    }
    return ret;
  }

  private void deallocHandlers() {
    int i;
    if (mHandlers != null) {
      for (i = 0; i < WRITER_MOD_MAX; i++) {
        if (mHandlers[i] != null) {
          switch (i) {
            case MULTISOCK_RTP:
              mHandlers[i] = null;
              break;
            case RTP_H264MUX:
              mHandlers[i] = null;
              break;
            case MULTISOCK_RTCP:
              mHandlers[i] = null;
              break;
            case RTCP_PRAMS:
              mHandlers[i] = null;
              break;
            default:
              break;
          }
        }
      }
      mHandlers = null;
    }
  }

  /**
   * Opens handlers in index order, setting each one's bit in mOpenFlags; at the first failure it
   * closes those already open and returns false.
   */
  private boolean openHandlers() {
    boolean ret = false;
    boolean status;
    int i;
    mOpenFlags = 0;
    if ((mHandlers != null)
        &&
        (OPEN_FLAGS.length == WRITER_MOD_MAX)
       ) {
      for (i = 0; i < WRITER_MOD_MAX; i++) {
        status = false;
        if (mHandlers[i] == null) {
          break;
        }
        switch (i) {
          case MULTISOCK_RTP:
            {
              MultiSock sock = (MultiSock)mHandlers[i];
              status = sock.open();
            }
            break;
          case RTP_H264MUX:
            {
              RTPH264Mux rtp264 = (RTPH264Mux)mHandlers[i];
              status = rtp264.open();
            }
            break;
          case MULTISOCK_RTCP:
            {
              MultiSock sock = (MultiSock)mHandlers[i];
              status = sock.open();
            }
            break;
          case RTCP_PRAMS:
            {
              RTCPParams rtcp = (RTCPParams)mHandlers[i];
              status = rtcp.open();
            }
            break;
          default:
            break;
        }
        if (!status) {
          break;
        }
        mOpenFlags |= OPEN_FLAGS[i];
      }
      if (i < WRITER_MOD_MAX) {
        closeHandlers();
      } else {
        ret = true;
      }
    }
    return ret;
  }

  /**
   * Closes only handlers whose bit is set and clears each bit, so a second call closes nothing.
   */
  private void closeHandlers() {
    int i;
    if (mHandlers != null) {
      for (i = 0; i < WRITER_MOD_MAX; i++) {
        if (mHandlers[i] == null) {
          continue;
        }
        if ((mOpenFlags & OPEN_FLAGS[i]) != 0) {
          switch (i) {
            case MULTISOCK_RTP:
              {
                MultiSock sock = (MultiSock)mHandlers[i];
                sock.close();
              }
              break;
            case RTP_H264MUX:
              {
                RTPH264Mux rtp264 = (RTPH264Mux)mHandlers[i];
                rtp264.close();
              }
              break;
            case MULTISOCK_RTCP:
              {
                MultiSock sock = (MultiSock)mHandlers[i];
                sock.close();
              }
              break;
            case RTCP_PRAMS:
              {
                RTCPParams rtcp = (RTCPParams)mHandlers[i];
                rtcp.close();
              }
              break;
            default:
              break;
          }
          mOpenFlags &= ~(OPEN_FLAGS[i]);
        }
      }
    }
  }

  /*
   *  Override Interface
   */

  @Override
  public boolean writeCallbackRTPH264(ByteBuffer[] buffers) {
    // Called by the mux with RTP data to send; the RTP socket's result is returned to the mux.
    MultiSock rtpSock = (MultiSock)mHandlers[MULTISOCK_RTP];
    return rtpSock.write(buffers);
  }

  @Override
  public int sequenceNumberRTPH264() {
    // Sequence number and SSRC come from the RTP socket, which unlockClientInfo resets to 0 and
    // sets from the client record.
    MultiSock rtpSock = (MultiSock)mHandlers[MULTISOCK_RTP];
    return rtpSock.sequenceNumber();
  }

  @Override
  public long ssrcRTPH264() {
    MultiSock rtpSock = (MultiSock)mHandlers[MULTISOCK_RTP];
    return rtpSock.ssrc();
  }

  @Override
  public void updateRTCPParamsRTPH264(long rtpLen) {
    // Forwards the RTP length reported by the mux to the RTCP parameters.
    RTCPParams rtcp = (RTCPParams)mHandlers[RTCP_PRAMS];
    rtcp.updateRTCPParams(rtpLen);
    return;
  }

  @Override
  public void prepareBuffer(ByteBuffer[] buffers, int objectID) {
    // Routes by the object ID each socket was given in run(); other IDs are ignored.
    switch (objectID) {
      case MULTISOCK_RTP:
        {
          RTPH264Mux rtp264 = (RTPH264Mux)mHandlers[RTP_H264MUX];
          rtp264.prepareBuffer(buffers);
        }
        break;
      case MULTISOCK_RTCP:
        {
          RTCPParams rtcp = (RTCPParams)mHandlers[RTCP_PRAMS];
          rtcp.prepareBuffer(buffers);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public boolean writeCallbackRTCPParams(ByteBuffer[] buffers) {
    // RTCP data built by RTCPParams goes out on the RTCP socket.
    MultiSock rtcpSock = (MultiSock)mHandlers[MULTISOCK_RTCP];
    return rtcpSock.write(buffers);
  }

  @Override
  public long ssrcRTCPParams() {
    MultiSock rtcpSock = (MultiSock)mHandlers[MULTISOCK_RTCP];
    return rtcpSock.ssrc();
  }

  @Override
  public boolean readPacketBuffer(ByteBuffer buffer) {
    // Incoming RTCP packets are accepted and their contents not used.
    return true;
  }

  /**
   * Client address pair and SSRC staged between editStartClientInformation and an editEnd call;
   * fields start as null and 0.
   */
  private class ClientInformations {

    private InetSocketAddress mRTPAddr = null;
    private InetSocketAddress mRTCPAddr = null;
    private long mSSRC = 0;

    public ClientInformations() {
    }

    public void setRTPAddress(InetSocketAddress address) {
      mRTPAddr = address;
    }

    public InetSocketAddress RTPAddress() {
      return mRTPAddr;
    }

    public void setRTCPAddress(InetSocketAddress address) {
      mRTCPAddr = address;
    }

    public InetSocketAddress RTCPAddress() {
      return mRTCPAddr;
    }

    public void setSSRC(long ssrc) {
      mSSRC = ssrc;
    }

    public long ssrc() {
      return mSSRC;
    }
  }
}
