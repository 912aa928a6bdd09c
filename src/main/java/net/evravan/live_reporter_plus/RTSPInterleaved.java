/*
 * Relays RTP and RTCP between local UDP sockets and one RTSP TCP channel using interleaved
 * framing: a '$' byte, a channel byte, a 16-bit payload length, then the payload. Each datagram
 * read from a local socket is queued in a gather slot with its header, and the slots go out
 * together on the RTSP channel once the slot limit is reached. Bytes read from the RTSP channel
 * are either text requests, which are parsed line by line and answered with a 200 OK reply, or '$'
 * frames, whose payloads are sent by UDP to the address that last sent RTCP to the matching local
 * socket. The expected call order is the constructor, then the setters, then open(), then
 * keepSessionInterleaved() in a loop, then close(). keepSessionInterleaved() drives a SockSelector
 * that calls readableSocketCallback for each ready channel, and the callbacks report back through
 * the shared status field.
 */
package net.evravan.live_reporter_plus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.Random;

public class RTSPInterleaved implements ReadableSockCallback {
    /**
     * Default number of gather slots, and the timeout in seconds that sets the select timeout
     * (times 1000 in open) and the least value setTimeout accepts.
     */
    private final int INIT_GATHER_LIMIT                 = 5;
    private final int INIT_TIMEOUT                      = 5;

    /**
     * Indexes into mLocalSock; INTERLEAVE_MEDIA_MAX is the array length.
     */
    private final int INTERLEAVE_MEDIA_VIDEO                = 0;
    private final int INTERLEAVE_MEDIA_AUDIO                = 1;
    private final int INTERLEAVE_MEDIA_MAX                  = 2;

    /**
     * Integer codes attached to each registered channel so readableSocketCallback can tell which
     * one became readable.
     */
    private final int ACTIVE_RTSPSOCK                       = 0;
    private final int ACTIVE_VIDEORTPSOCK                   = 1;
    private final int ACTIVE_VIDEORTCPSOCK                  = 2;
    private final int ACTIVE_AUDIORTPSOCK                   = 3;
    private final int ACTIVE_AUDIORTCPSOCK                  = 4;
    private final int ACTIVE_SOCKMAX                        = 5;

    /**
     * Results of keepSessionInterleaved.
     */
    public static final int INTERLEAVED_OK                  = 0;
    public static final int INTERLEAVED_TIMEOUT             = 1;
    public static final int INTERLEAVED_CLOSE               = 2;
    public static final int INTERLEAVED_NG                  = -1;

    /**
     * In WAIT mode an idle session is reported as closed; in PUSH mode the idle clock is just
     * restarted.
     */
    public static final int RTSP_MODE_WAIT                  = 0;
    public static final int RTSP_MODE_PUSH                  = 1;

    /**
     * Index both RTSP_REQUEST and RTSP_REPLY_FORMAT; RTSP_REPLY_MAX doubles as the "no reply
     * pending" value of mReplyStatus.
     */
    private final int RTSP_TEARDOWN                         = 0;
    private final int RTSP_GETPARAMETER                     = 1;
    private final int RTSP_SETPARAMETER                     = 2;
    private final int RTSP_REPLY_MAX                        = 3;

    private final int READ_BUFFER_SIZE                      = 2048;

    private final String INIT_SERVER_NAME               = "Live-Reporter";
    /**
     * Template copied into each gather header; bytes 1 to 3 are overwritten per frame with the
     * channel and the length.
     */
    private final byte HEADER_BASE[]                    = { (byte) '$', 0, 0, 0};
    private final int HEADER_SIZE                       = HEADER_BASE.length;
    /**
     * At most 2048 bytes per queued datagram, which always fits the 16-bit length field.
     */
    private final int PAYLOAD_SIZE                      = 2048;

    private final int ACTIVE_RTPSOCK                    = 0;
    private final int ACTIVE_RTCPSOCK                   = 1;

    /**
     * Byte positions within the 4-byte interleaved header.
     */
    private final int MAGIC_OFFSET                      = 0;
    private final int CHANNEL_OFFSET                    = 1;
    private final int LENGTH_OFFSET                     = 2;

    /**
     * Results of parseRead; PARSE_NG is not returned by parseRead.
     */
    private final int PARSE_NG                          = -1;
    private final int PARSE_OK                          = 0;
    private final int PARSE_EOF                         = 1;

    /**
     * Punctuation that, besides letters, digits and space characters, marks a byte as the start of
     * RTSP text.
     */
    private final int CHECK_CHAR[]                      = {'/', '_', ':', '=', '.'};

    private final String RTSP_REQUEST[]                 = {"TEARDOWN", "GET_PARAMETER", "SET_PARAMETER"};
    private final String CSEQSTR                        = "CSeq: ";
    /**
     * All three formats are the same text, so the reply differs only by the values filled in.
     */
    private final String RTSP_REPLY_FORMAT[]            = {
            "RTSP/1.0 200 OK\r\nServer: %s\r\nDate: %s\r\nSession: %s;timeout=%d\r\nContent-Length: 0\r\nCache-Control: no-cache\r\nCseq: %d\r\n\r\n",
            "RTSP/1.0 200 OK\r\nServer: %s\r\nDate: %s\r\nSession: %s;timeout=%d\r\nContent-Length: 0\r\nCache-Control: no-cache\r\nCseq: %d\r\n\r\n",
            "RTSP/1.0 200 OK\r\nServer: %s\r\nDate: %s\r\nSession: %s;timeout=%d\r\nContent-Length: 0\r\nCache-Control: no-cache\r\nCseq: %d\r\n\r\n",
    };

    /**
     * Gather slot count, the header and payload ByteBuffers for all slots, and the next free slot.
     */
    private int mGatherBufferLimit                      = INIT_GATHER_LIMIT;
    private ByteBuffer mGatherBuffer[];
    private int mGatherBufferIndex;

    private SockSelector mSockSelect                    = null;
    /**
     * Written by readableSocketCallback during doSelect and returned by keepSessionInterleaved.
     */
    private int mInterleavedStatus;
    private LocalSockParams mLocalSock[]                = new LocalSockParams[INTERLEAVE_MEDIA_MAX];
    private SocketChannel mRTSPChannel;
    private byte mReadBuf[];
    private ByteBuffer mReadByte;
    /**
     * Count of unconsumed bytes at the front of mReadBuf; every consumer shifts the remainder down
     * to index 0.
     */
    private int mReadLen;
    private String mRLine;
    /**
     * Scratch array used to shift mReadBuf contents left, since each shift copies out and back.
     */
    private byte mTempBuf[];

    private byte [][] mGatherHeader;
    private byte [][] mGatherPayload;
    private String mSessionNum;
    private String mServerName;
    private String mTimeInfoString;
    /**
     * Session timeout in seconds, sent in replies and used by isIdleOver.
     */
    private long mTimeout;
    private int mRTSPModeType;
    /**
     * Wall-clock seconds of the last activity that keeps the session alive.
     */
    private long mKeepAlive;
    private long mSeqNum;
    /**
     * Which reply writeReply will send next; set by setRequestType and reset to RTSP_REPLY_MAX
     * after each reply.
     */
    private int mReplyStatus;

    /**
     * Per-media state: two UDP sockets (RTP and RTCP), their interleaved channel numbers, their
     * local addresses and the last sender seen on each.
     */
    private class LocalSockParams {
        private final int LOCAL_RTPSOCK                    = 0;
        private final int LOCAL_RTCPSOCK                   = 1;
        private final int LOCAL_SOCKMAX                    = 2;
        /**
         * Interleaved channel numbers for RTP and RTCP; 0 until a setter changes them.
         */
        private int[] mChannel                              = new int[LOCAL_SOCKMAX];
        private DatagramChannel[] mSock;
        /**
         * Last sender address per socket, set by readLocalSock; arrays exist only after open().
         */
        private SocketAddress[] mSrcAdr;
        private SocketAddress[] mSelfAdr;
        private boolean mUse;

        public LocalSockParams() {
            int i;
            for (i = 0; i < LOCAL_SOCKMAX; i++) {
                mChannel[i] = 0;
            }
        }

        public void setUse(boolean flag) {
            mUse = flag;
        }

        public boolean use() {
            return mUse;
        }

        public void setRTPChannel(int channel) {
            mChannel[LOCAL_RTPSOCK] = channel;
        }

        public int RTPChannel() {
            return mChannel[LOCAL_RTPSOCK];
        }

        public void setRTCPChannel(int channel) {
            mChannel[LOCAL_RTCPSOCK] = channel;
        }

        public int RTCPChannel() {
            return mChannel[LOCAL_RTCPSOCK];
        }

        public DatagramChannel RTPSockChannel() {
            return mSock[LOCAL_RTPSOCK];
        }

        public DatagramChannel RTCPSockChannel() {
            return mSock[LOCAL_RTCPSOCK];
        }

        public SocketAddress RTPSelfAddress() {
            return mSelfAdr[LOCAL_RTPSOCK];
        }

        public void setRTPSourceAddress (SocketAddress sockAdr) {
            mSrcAdr[LOCAL_RTPSOCK] = sockAdr;
        }

        public SocketAddress RTPSourceAddress() {
            return mSrcAdr[LOCAL_RTPSOCK];
        }

        public void setRTCPSourceAddress(SocketAddress sockAdr) {
            mSrcAdr[LOCAL_RTCPSOCK] = sockAdr;
        }

        public SocketAddress RTCPSourceAddress() {
            return mSrcAdr[LOCAL_RTCPSOCK];
        }

        public SocketAddress RTCPSelfAddress() {
            return mSelfAdr[LOCAL_RTCPSOCK];
        }

        /**
         * Opens and binds both datagram channels to ephemeral ports with address reuse, recording
         * each bound address. The loop stops at the first failure, so true means both sockets were
         * opened and bound; sockets opened before a failure stay open until close().
         */
        public boolean open() {
            int i;
            boolean ret = false;

            mSock = new DatagramChannel[LOCAL_SOCKMAX];
            if (mSock != null) {
                mSelfAdr = new SocketAddress[LOCAL_SOCKMAX];
                if (mSelfAdr != null) {
                    mSrcAdr = new SocketAddress[LOCAL_SOCKMAX];
                    if (mSrcAdr != null) {
                        for (i = 0; i < LOCAL_SOCKMAX; i++) {
                            try {
                                mSock[i] = DatagramChannel.open();
                            } catch (IOException e) {
                                e.printStackTrace();
                                break;
                            }
                            try {
                                mSock[i].socket().setReuseAddress(true);
                            } catch (SocketException e) {
                                e.printStackTrace();
                                break;
                            }
                            try {
                                mSock[i].socket().bind(new InetSocketAddress(0));
                            } catch (SocketException e) {
                                e.printStackTrace();
                                break;
                            }
                            mSelfAdr[i] = mSock[i].socket().getLocalSocketAddress();
                        }
                        // i reaches LOCAL_SOCKMAX only when no break happened.
                        if (i >= LOCAL_SOCKMAX) {
                            ret = true;
                        }
                    }
                }
            }

            return ret;
        }

        public void close() {
            int i;

            for (i = 0; i < LOCAL_SOCKMAX; i++) {
                // A socket that open() never reached is skipped.
                if ((mSock == null) || (mSock[i] == null)) continue;
                try {
                    mSock[i].close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Creates the per-media state and a random 16-hex-digit session id; the timeout starts at 5
     * seconds and the mode at WAIT.
     */
    public RTSPInterleaved() {
        int i;

        for (i = 0; i < INTERLEAVE_MEDIA_MAX; i++) {
            mLocalSock[i] = new LocalSockParams();
            if (mLocalSock[i] == null) break;

        }

        mTimeout = INIT_TIMEOUT;
        mRTSPModeType = RTSP_MODE_WAIT;

        Random rnd = new SecureRandom();
        mSessionNum = "";
        // Four values from 0 to 0xfffe, each formatted as exactly four hex digits, give a
        // 16-character session id.
        for (i = 0; i < 4; i++ ) {
            int val = rnd.nextInt(0xffff);
            mSessionNum += String.format("%04x", val);
        }

    }

    public void setRTSPChannel(SocketChannel rtspChannel) {
        mRTSPChannel = rtspChannel;
    }

    public void setUseVideo(boolean flag) {
        mLocalSock[INTERLEAVE_MEDIA_VIDEO].setUse(flag);
    }

    public void setVideoRTPChannel(int channel) {
        mLocalSock[INTERLEAVE_MEDIA_VIDEO].setRTPChannel(channel);
    }

    public void setVideoRTCPChannel(int channel) {
        mLocalSock[INTERLEAVE_MEDIA_VIDEO].setRTCPChannel(channel);
    }

    public SocketAddress videoRTPSelfAddress() {
        return mLocalSock[INTERLEAVE_MEDIA_VIDEO].RTPSelfAddress();
    }

    public SocketAddress videoRTCPSelfAddress() {
        return mLocalSock[INTERLEAVE_MEDIA_VIDEO].RTCPSelfAddress();
    }

    public void setUseAudio(boolean flag) {
        mLocalSock[INTERLEAVE_MEDIA_AUDIO].setUse(flag);
    }

    public void setAudioRTPChannel(int channel) {
        mLocalSock[INTERLEAVE_MEDIA_AUDIO].setRTPChannel(channel);
    }

    public void setAudioRTCPChannel(int channel) {
        mLocalSock[INTERLEAVE_MEDIA_AUDIO].setRTCPChannel(channel);
    }

    public SocketAddress audioRTPSelfAddress() {
        return mLocalSock[INTERLEAVE_MEDIA_AUDIO].RTPSelfAddress();
    }

    public SocketAddress audioRTCPSelfAddress() {
        return mLocalSock[INTERLEAVE_MEDIA_AUDIO].RTCPSelfAddress();
    }

    /**
     * Values below 5 seconds are ignored and the current timeout is kept.
     */
    public void setTimeout(long timeout) {
        if (timeout >= INIT_TIMEOUT) {
            mTimeout = timeout;
        }
    }

    public void setRTSPMode(int mode) {
        mRTSPModeType = mode;
    }

    public void setSeqNum(long seqnum) {
        mSeqNum = seqnum;
    }

    public void setSessionNumber(String sessionNum) {
        mSessionNum = sessionNum;
    }

    public void setServerName(String serverName) {
        mServerName = serverName;
    }

    public void setTimeInfoString(String timeInfoString) {
        mTimeInfoString = timeInfoString;
    }

    /**
     * The arrays are sized from this value only in open(), so it must be set before open();
     * deallocGatherBuffer also loops over it.
     */
    public void setGatherBufferLimit(int n) {
        mGatherBufferLimit = n;
    }

    /**
     * Builds mGatherBufferLimit header/payload pairs and lays them out alternately, slot i at
     * indexes 2i and 2i+1. With the default limit of 5 there are 10 ByteBuffers.
     */
    private boolean allocGatherBuffer() {
        int i;
        boolean ret = false;

        mGatherHeader = new byte[mGatherBufferLimit][];
        if (mGatherHeader != null) {
            mGatherPayload = new byte[mGatherBufferLimit][];
            if (mGatherPayload != null) {
                for (i = 0; i < mGatherBufferLimit; i++) {
                    mGatherHeader[i] = new byte[HEADER_SIZE];
                    if (mGatherHeader[i] == null) break;
                    System.arraycopy(HEADER_BASE, 0, mGatherHeader[i], 0, mGatherHeader[i].length);
                    mGatherPayload[i] = new byte[PAYLOAD_SIZE];
                    if (mGatherPayload[i] == null) break;
                }
                if (i >= mGatherBufferLimit) {
                    mGatherBufferIndex = 0;
                    // header and payload alternate so one gathering write sends whole frames
                    mGatherBuffer = new ByteBuffer[mGatherBufferLimit * 2];
                    if (mGatherBuffer != null) {
                        for (i = 0; i < mGatherBufferLimit; i++) {
                            mGatherBuffer[i * 2] = ByteBuffer.wrap(mGatherHeader[i]);
                            mGatherBuffer[i * 2 + 1] = ByteBuffer.wrap(mGatherPayload[i]);
                        }
                        ret = true;
                    }
                }
            }
        }

        return ret;
    }

    private void deallocGatherBuffer() {
        int i;

        // Nothing to free when open() never got the buffers or has freed them already.
        if (mGatherBuffer == null) return;
        for (i = 0; i < mGatherBufferLimit * 2; i++) {
            mGatherBuffer[i] = null;
        }

        for (i = 0; i < mGatherBufferLimit; i++) {
            mGatherHeader[i] = null;
            mGatherPayload[i] = null;
        }
        mGatherHeader = null;
        mGatherPayload = null;
        mGatherBuffer = null;
    }

    /**
     * Opens sockets only for media marked in use; true when the loop ran through without a failed
     * open.
     */
    private boolean openSockets() {
        int i;

        i = 0;
        for (i = 0; i < INTERLEAVE_MEDIA_MAX; i++) {
            if (mLocalSock[i].use() == true) {
                if (!mLocalSock[i].open()) {
                    break;
                }
            }
        }

        return (i >= INTERLEAVE_MEDIA_MAX);
    }

    /**
     * Opens the media sockets and gather buffers, then a selector with a 5-second select timeout
     * that reports readable channels back to this object. It registers the RTSP channel and the
     * RTP and RTCP channels of each used media, then sets up the read buffers. Setters for
     * channels and use flags must come before this call, and the self-address getters only work
     * after it.
     */
    public boolean open() {
        boolean ret = false;
        int i;

        // Idle time counts from the moment of opening.
        mKeepAlive = System.currentTimeMillis() / 1000;
        if (openSockets() && allocGatherBuffer()) {
            mSockSelect = new SockSelector();
            if (mSockSelect == null) {
                deallocGatherBuffer();
            }
            else {
                mSockSelect.setSelectTimeout(INIT_TIMEOUT * 1000);
                mSockSelect.setReadableCallback(this);

                if (!mSockSelect.open()) {
                    deallocGatherBuffer();
                }
                else {
                    // Each setAttachObj call comes before the setChannel it labels, and the
                    // Integer reaches readableSocketCallback as attachedObj.
                    mSockSelect.setAttachObj(new Integer(ACTIVE_RTSPSOCK));
                    mSockSelect.setChannel(mRTSPChannel);
                    for (i = 0; i < INTERLEAVE_MEDIA_MAX; i++) {
                        if (mLocalSock[i].use()) {
                            switch (i) {
                                case INTERLEAVE_MEDIA_VIDEO:
                                    mSockSelect
                                            .setAttachObj(new Integer(ACTIVE_VIDEORTPSOCK));
                                    break;
                                case INTERLEAVE_MEDIA_AUDIO:
                                    mSockSelect
                                            .setAttachObj(new Integer(ACTIVE_AUDIORTPSOCK));
                                    break;
                                default:
                                    break;
                            }
                            mSockSelect.setChannel(mLocalSock[i].RTPSockChannel());

                            switch (i) {
                                case INTERLEAVE_MEDIA_VIDEO:
                                    mSockSelect
                                            .setAttachObj(new Integer(
                                                    ACTIVE_VIDEORTCPSOCK));
                                    break;
                                case INTERLEAVE_MEDIA_AUDIO:
                                    mSockSelect
                                            .setAttachObj(new Integer(
                                                    ACTIVE_AUDIORTCPSOCK));
                                    break;
                                default:
                                    break;
                            }
                            mSockSelect.setChannel(mLocalSock[i].RTCPSockChannel());
                        }
                    }

                    mInterleavedStatus = INTERLEAVED_OK;
                    mReadBuf = new byte[READ_BUFFER_SIZE];
                    if (mReadBuf != null) {
                        mReadLen = 0;
                        mReadByte = ByteBuffer.wrap(mReadBuf);
                        // Starting at GET_PARAMETER means the first complete block of text gets a
                        // reply even if it has no recognized request line.
                        mReplyStatus = RTSP_GETPARAMETER;
                        mTempBuf = new byte[READ_BUFFER_SIZE];
                        if (mTempBuf != null) {
                            ret = true;
                        }
                    }
                }
            }
        }
        // A failed open closes the sockets, buffers and selector it got.
        if (!ret) {
            close();
        }

        return ret;
    }

    /**
     * Frees the gather buffers, closes the selector and closes the sockets of used media; it also
     * runs after a failed open(), where each part skips what was never created.
     */
    public void close() {
        deallocGatherBuffer();

        if (mSockSelect != null) {
            mSockSelect.close();
            mSockSelect = null;
        }

        int i;
        for (i = 0; i < INTERLEAVE_MEDIA_MAX; i++) {
            if (mLocalSock[i].use()) mLocalSock[i].close();
        }
    }

    /** True once more than mTimeout + 5 seconds have passed since the last activity. */
    private boolean isIdleOver() {
        return mTimeout + 5 < System.currentTimeMillis() / 1000 - mKeepAlive;
    }

    /**
     * Writes the buffers on the RTSP channel again until the last one is empty, since the
     * non-blocking channel may take only part of them, or until the session's idle time has run out.
     */
    private void writeWhole(ByteBuffer[] buffers) {
        try {
            do {
                mRTSPChannel.write(buffers);
            } while (buffers[buffers.length - 1].hasRemaining() && !isIdleOver());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one select round and reports the session state. Example with mTimeout 60: if the last
     * activity was at 1000 s and now is 1066 s, 66 > 65, so WAIT mode returns INTERLEAVED_CLOSE at
     * once, while PUSH mode restarts the clock and selects as usual.
     */
    public int keepSessionInterleaved() {
        if (isIdleOver()) {
            if (mRTSPModeType == RTSP_MODE_WAIT) {
                return INTERLEAVED_CLOSE;
            }
            else {
                mKeepAlive = System.currentTimeMillis() / 1000;
            }
        }

        mInterleavedStatus = INTERLEAVED_OK;
        // A false doSelect gives TIMEOUT; otherwise the callbacks have left OK or CLOSE in
        // mInterleavedStatus.
        if (!mSockSelect.doSelect()) {
            // timeout or system error
            return INTERLEAVED_TIMEOUT;
        }

        return mInterleavedStatus;
    }

    @Override
    public void readableSocketCallback(SelectableChannel ch,
            Object attachedObj) {
        // Once a callback has set CLOSE, later ready channels in the same select round are
        // ignored. Only RTSP reads can change the status; local socket reads always leave it OK.
        Integer sockType = (Integer) attachedObj;
        boolean ret = true;

        if (mInterleavedStatus == INTERLEAVED_OK) {
            switch (sockType) {
            case ACTIVE_RTSPSOCK:
                ret = readRTSPSock();
                break;
            case ACTIVE_VIDEORTPSOCK:
                readLocalSock(INTERLEAVE_MEDIA_VIDEO, ACTIVE_RTPSOCK);
                break;
            case ACTIVE_VIDEORTCPSOCK:
                readLocalSock(INTERLEAVE_MEDIA_VIDEO, ACTIVE_RTCPSOCK);
                break;
            case ACTIVE_AUDIORTPSOCK:
                readLocalSock(INTERLEAVE_MEDIA_AUDIO, ACTIVE_RTPSOCK);
                break;
            case ACTIVE_AUDIORTCPSOCK:
                readLocalSock(INTERLEAVE_MEDIA_AUDIO, ACTIVE_RTCPSOCK);
                break;
            default:
                break;
            }

            if (ret == false) {
                mInterleavedStatus = INTERLEAVED_CLOSE;
            }
            else {
                mInterleavedStatus = INTERLEAVED_OK;
            }
        }

        return;
    }

    /**
     * Receives one datagram from the chosen local socket into the current payload slot, fills that
     * slot's header with the channel and the payload length, and moves to the next slot.
     */
    private void readLocalSock(int media, int sockType) {
        DatagramChannel sockCh = mLocalSock[media].RTPSockChannel();
        SocketAddress sockAdr;

        switch (sockType) {
        case ACTIVE_RTPSOCK:
            break;
        case ACTIVE_RTCPSOCK:
            sockCh = mLocalSock[media].RTCPSockChannel();
            break;
        }

        // The payload buffer is cleared first so receive writes from offset 0, and its position
        // afterwards equals the datagram length.
        int pylIdx = mGatherBufferIndex * 2 + 1;
        ((Buffer) mGatherBuffer[pylIdx]).clear();
        try {
            // A null address means no datagram was ready, and the slot stays free. A datagram
            // longer than the 2048-byte slot is cut short by receive, as DatagramChannel discards
            // what does not fit.
            sockAdr = sockCh.receive(mGatherBuffer[pylIdx]);
            if (sockAdr == null) return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // The channel byte defaults to the RTP channel and is switched to the RTCP channel below;
        // the sender address is kept so RTCPTransfer can reply to it.
        byte ch = (byte) (mLocalSock[media].RTPChannel() & 0xff);
        switch (sockType) {
        case ACTIVE_RTPSOCK:
            mLocalSock[media].setRTPSourceAddress(sockAdr);
            break;
        case ACTIVE_RTCPSOCK:
            mLocalSock[media].setRTCPSourceAddress(sockAdr);
            ch = (byte) (mLocalSock[media].RTCPChannel() & 0xff);
            break;
        }

        // interleaved header: '$', channel, 16-bit payload length
        int hdrIdx = mGatherBufferIndex * 2;
        ((Buffer) mGatherBuffer[hdrIdx]).position(CHANNEL_OFFSET);
        mGatherBuffer[hdrIdx].put(ch);
        // Length is written big-endian; for a 1200-byte datagram the two bytes are 0x04 and 0xB0.
        ch = (byte) (((mGatherBuffer[pylIdx].position()) >> 8) & 0xff);
        mGatherBuffer[hdrIdx].put(ch);
        ch = (byte) ((mGatherBuffer[pylIdx].position()) & 0xff);
        mGatherBuffer[hdrIdx].put(ch);

        ((Buffer) mGatherBuffer[hdrIdx]).position(MAGIC_OFFSET);
        ((Buffer) mGatherBuffer[hdrIdx]).limit(HEADER_BASE.length);

        ((Buffer) mGatherBuffer[pylIdx]).flip();

        // Before this increment the header is rewound to cover all 4 bytes and the payload is
        // flipped to cover just the received bytes, so a gathering write sends exactly those.
        mGatherBufferIndex += 1;

        // Frames are only queued until mGatherBufferLimit slots are full. Then every header and
        // payload buffer goes out on the RTSP channel, written again until the last byte has gone
        // or the session's idle time has run out, and the slot index restarts at 0. With the
        // default limit of 5, each write carries five frames.
        if (mGatherBufferIndex >= mGatherBufferLimit) {
            writeWhole(mGatherBuffer);

            mGatherBufferIndex = 0;
        }

        return;
    }

    /**
     * Reads from the RTSP channel and handles whatever is buffered: binary frames are forwarded,
     * text lines are parsed and answered. It returns false only when the read gave no bytes, which
     * the callback turns into INTERLEAVED_CLOSE.
     */
    private boolean readRTSPSock() {
        boolean ret = true;
        // feedFromRTSPSock returns 0 for end of stream, an empty read or an I/O error, and
        // otherwise a positive count, so len is never negative.
        int len = feedFromRTSPSock();

        if (len >= 0) {
            switch (len) {
                case 0:
                    ret = false;
                    break;
                default:
                    // A '$' byte is not a text character, so a buffer starting with a frame goes
                    // to the frame path and counts as activity.
                    if (isCharacterCheck(mReadBuf[0]) == false) {
                        mKeepAlive = System.currentTimeMillis() / 1000;
                        readRTCPFromRTSPSock();
                        break;
                    }
                    if (mReadLen > 0) {
                        int parse;

                        // Each complete line is printed, checked for a request name and checked
                        // for a CSeq header, until parseRead has no more complete lines.
                        while ((parse = parseRead()) == PARSE_OK) {
                            System.out.print("TCP...." + mRLine);
                            setRequestType();
                            setSequenceNumber();
                        };

                        if (parse == PARSE_EOF) {
                            writeReply();

                            // Resetting the status means no further reply goes out until a new
                            // request line is recognized.
                            mReplyStatus = RTSP_REPLY_MAX;

                            // A CRLF left in front of the next data is dropped here before the
                            // leftover is checked for frames.
                            if ((mReadLen >= 2) && (mReadBuf[0] == 13) && (mReadBuf[1] == 10)) {
                                mReadLen -= 2;
                                System.arraycopy(mReadBuf, 2, mTempBuf, 0, mReadLen);
                                System.arraycopy(mTempBuf, 0, mReadBuf, 0, mReadLen);
                            }

                            // Bytes left after the text part are forwarded as frames only if more
                            // than a header's worth remains and it does not start with a text
                            // character.
                            if (mReadLen > HEADER_BASE.length) {
                                if (!isCharacterCheck(mReadBuf[0])) {
                                    if (mReadLen > 0) {
                                        mKeepAlive = System.currentTimeMillis() / 1000;
                                        readRTCPFromRTSPSock();
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }

        return ret;
    }

    /**
     * True for letters, digits, space characters and the bytes in CHECK_CHAR. Tab, CR and LF are
     * control characters rather than space characters, so they test false, as do negative byte
     * values.
     */
    private boolean isCharacterCheck(byte ch) {
        boolean ret = true;
        int i;

        for (i = 0; i < CHECK_CHAR.length; i++) {
            if (CHECK_CHAR[i] == ch) {
                break;
            }
        }

        // i equals CHECK_CHAR.length only when no listed character matched.
        if ((i >= CHECK_CHAR.length)
                && !Character.isLetterOrDigit(ch)
                && !Character.isSpaceChar(ch)) {
            ret = false;
        }

        return ret;
    }

    /**
     * Appends newly read bytes after the mReadLen bytes already held, by setting the position
     * there; the limit stays at the buffer's capacity. End of stream (-1), an empty read and an
     * IOException are all reported as 0.
     */
    private int feedFromRTSPSock() {
        int ret = 0;

        ((Buffer) mReadByte).position(mReadLen);

        try {
            ret = mRTSPChannel.read(mReadByte);
            if (ret == 0 || ret < 0) {
                return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

        mReadLen += ret;

        return ret;
    }

    /**
     * Removes one item from the front of mReadBuf: a leading CRLF or LF is dropped and PARSE_EOF
     * is returned, and a complete line ending in LF is moved into mRLine with PARSE_OK. An empty
     * buffer, or text with no LF yet, gives PARSE_EOF. For "CSeq: 2\r\n\r\n" the first call
     * returns "CSeq: 2\r\n" and, since exactly CRLF remains, also clears the buffer, so the next
     * call returns PARSE_EOF.
     */
    private int parseRead() {
        int ret = PARSE_EOF;

        if (mReadLen <= 0) {
            mReadLen = 0;
        } else if (mReadBuf[0] == 13 && mReadBuf[1] == 10) {
            mReadLen -= 2;
            System.arraycopy(mReadBuf, 2, mTempBuf, 0, mReadLen);
            System.arraycopy(mTempBuf, 0, mReadBuf, 0, mReadLen);
        } else if (mReadBuf[0] == 10) {
            mReadLen -= 1;
            System.arraycopy(mReadBuf, 1, mTempBuf, 0, mReadLen);
            System.arraycopy(mTempBuf, 0, mReadBuf, 0, mReadLen);
        } else {
            int i;

            // Searches for the first LF; the line kept includes the LF and any CR before it.
            for (i = 0; i < mReadLen; i++) {
                if (mReadBuf[i] == 10) {
                    break;
                }
            }

            if (i < mReadLen) {
                try {
                    mRLine = new String(mReadBuf, 0, i + 1, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return ret;
                }

                if (mRLine != null) {
                    mReadLen -= (i + 1);
                    System.arraycopy(mReadBuf, i + 1, mTempBuf, 0, mReadLen);
                    System.arraycopy(mTempBuf, 0, mReadBuf, 0, mReadLen);
                    // A lone CRLF or LF left after the line is the blank line that ends the
                    // request, so it is consumed here together with the last header line.
                    if (mReadLen == 2 && (mReadBuf[0] == 13 && mReadBuf[1] == 10)) {
                        mReadLen = 0;
                        ret = PARSE_OK;
                    }
                    else if (mReadLen == 1 && (mReadBuf[0] == 10)) {
                        mReadLen = 0;
                        ret = PARSE_OK;
                    }
                    else {
                        ret = PARSE_OK;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Forwards complete '$' frames from the front of mReadBuf and shifts the rest down, recursing
     * while another frame starts right after. Returns true when at least one frame was complete.
     */
    private boolean readRTCPFromRTSPSock() {
        boolean ret = false;

        // Anything not starting with '$' cannot be framed, so all buffered bytes are discarded.
        if (mReadBuf[0] != HEADER_BASE[0]) {
            mReadLen = 0;
        }

        if (mReadLen >= HEADER_BASE.length) {
            // the length field counts the payload only, not the 4-byte header
            int len = (mReadBuf[LENGTH_OFFSET] & 0xff) << 8;
            len |= (mReadBuf[LENGTH_OFFSET + 1] & 0xff);
            // Example: header '$', 1, 0x00, 0x40 gives len 64, so the frame is complete only once
            // 68 bytes are buffered.
            if (len + HEADER_BASE.length <= mReadLen) {
                RTCPTransfer(len);

                // The frame is removed whether or not RTCPTransfer found a socket for its channel,
                // so frames that match nothing are dropped.
                mReadLen -= len + HEADER_BASE.length;
                System.arraycopy(mReadBuf, len + HEADER_BASE.length, mTempBuf, 0, mReadLen);
                System.arraycopy(mTempBuf, 0, mReadBuf, 0, mReadLen);
                ret = true;
                // A further frame from the same read goes on too; a partial one waits for more
                // bytes.
                if ((mReadLen > 0) && (mReadBuf[0] == HEADER_BASE[0])) {
                    readRTCPFromRTSPSock();
                }
            }
        }

        return ret;
    }

    /**
     * Looks up the used media whose RTCP channel equals the frame's channel byte and sends the
     * frame payload by UDP to the address that last sent to that media's RTCP socket. Nothing is
     * sent until such a datagram has arrived, or when the channel matches no RTCP channel, for
     * example an RTP channel.
     */
    private boolean RTCPTransfer(int len) {
        boolean ret = false;
        int i;

        for (i = 0; i < INTERLEAVE_MEDIA_MAX; i++) {
            // An unused media has no sockets, so its default channel 0 matches nothing.
            if (mLocalSock[i].use()
                    && (mLocalSock[i].RTCPChannel() == mReadBuf[CHANNEL_OFFSET])) {
                break;
            }
        }

        if (i < INTERLEAVE_MEDIA_MAX) {
            if (mLocalSock[i].RTCPSockChannel() != null) {
                if (mLocalSock[i].RTCPSourceAddress() != null) {
                    // The wrapped view covers only the payload, bytes 4 to len + 4, so the
                    // interleaved header is not sent.
                    ByteBuffer wBuf = ByteBuffer.wrap(mReadBuf);
                    ((Buffer) wBuf).position(HEADER_BASE.length);
                    ((Buffer) wBuf).limit(len + HEADER_BASE.length);
                    try {
                        mLocalSock[i].RTCPSockChannel().send(
                                wBuf,
                                mLocalSock[i].RTCPSourceAddress()
                        );
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Matches the first space-separated word of mRLine, ignoring case, against the request names,
     * whose indexes equal the reply constants. A line needs at least two words to be considered.
     */
    private void setRequestType() {
        int i;

        String sRLine[] = mRLine.split(" ");

        if (sRLine != null && sRLine.length > 1) {
            for (i = 0; i < RTSP_REPLY_MAX; i++) {
                if (sRLine[0].compareToIgnoreCase(RTSP_REQUEST[i]) == 0) {
                    break;
                }
            }
            if (i < RTSP_REPLY_MAX) {
                mReplyStatus = i;
                // GET_PARAMETER and SET_PARAMETER count as keep-alives; TEARDOWN only selects the
                // reply.
                switch (mReplyStatus) {
                    case RTSP_SETPARAMETER:
                    case RTSP_GETPARAMETER:
                        mKeepAlive = System.currentTimeMillis() / 1000;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Takes the sequence number from a line that starts with "CSeq: ", ignoring case; other lines
     * leave mSeqNum unchanged.
     */
    private void setSequenceNumber() {
        if (mRLine.length() >= CSEQSTR.length()
                && mRLine.substring(0, CSEQSTR.length()).compareToIgnoreCase(CSEQSTR) == 0) {
            // Removing every non-digit also strips the CRLF, so "CSeq: 12\r\n" gives "12".
            String numStr = mRLine.substring(CSEQSTR.length()).replaceAll("\\D", "");

            if (numStr.length() > 0 && Character.isDigit(numStr.getBytes()[0])) {
                try {
                    // A number too large for an int throws NumberFormatException, which is caught,
                    // so mSeqNum keeps its old value.
                    mSeqNum = Integer.parseInt(numStr, 10);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the pending reply filled with the server name, time string, session id, timeout and
     * last CSeq, using the same retrying write as the frames. Strings never set through their
     * setters are formatted as "null".
     */
    public void writeReply() {
        // RTSP_REPLY_MAX means no reply is pending, so nothing is sent.
        if (mReplyStatus < RTSP_REPLY_MAX) {
            String sReply = String.format(RTSP_REPLY_FORMAT[mReplyStatus],
                    mServerName, mTimeInfoString, mSessionNum, mTimeout, mSeqNum
            );
            writeWhole(new ByteBuffer[] {ByteBuffer.wrap(sReply.getBytes())});
            System.out.println(sReply);
        }
    }
}
