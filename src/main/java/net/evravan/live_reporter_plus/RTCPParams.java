/*
 * Builds a compound RTCP packet, a 28-byte sender report followed by an SDES chunk with CNAME and
 * TOOL items, in a 2048-byte buffer and passes it to the write callback. open records the
 * wall-clock base time. setCurTimestamp moves the report clock by the gap between successive
 * timestamps, and updateRTCPParams adds up packets and octets. write decides whether a report is
 * due and calls writeRTCP. prepareBuffer later fills in the SSRC fields that writeRTCP leaves
 * empty. setCName and setTool must be called before the first send, because writeRTCP reads both
 * strings.
 */
package net.evravan.live_reporter_plus;

import java.nio.ByteBuffer;

public class RTCPParams {
    private final String INIT_CNAME = "127.0.0.1";
    private final String INIT_TOOL = "Live-Reporter";
    private final int RTCP_SR = 200;
    private final int RTCP_RR = 201;
    private final int RTCP_SDES = 202;
    private final int RTCP_BYE = 203;
    private final int RTCP_APP = 204;
    private final int SDES_CNAME = 1;
    private final int SDES_NAME = 2;
    private final int SDES_EMAIL = 3;
    private final int SDES_PHONE = 4;
    private final int SDES_LOC = 5;
    private final int SDES_TOOL = 6;
    private final int SDES_NOTE = 7;
    private final int SDES_PRIV = 8;
    private final int SBUF_SIZE = 2048;
    private final int RTP_VERSION = 2;
    private final long RTCP_TX_RATIO_NUM = 5;
    private final long RTCP_TX_RATIO_DEN = 1000;
    private final long RTCP_SR_SIZE = 28;
    private final long SDES_OFFSET = 36;
    private final long SDES_RTCP_SIZE = 40;
    /**
     * Seconds from the NTP epoch to the Unix epoch; NTP_OFFSET_US is the same gap in microseconds,
     * added when Unix milliseconds are converted to NTP time.
     */
    private final long NTP_OFFSET = 2208988800L;
    private final long NTP_OFFSET_US = (NTP_OFFSET * 1000 * 1000);

    private long mNTPTimestamp;
    private long mTimestamp;
    private long mPacketCount;
    private long mOctetCount;
    private String mCName;
    private String mTool;
    private byte[] mSBuf;
    private ByteBuffer[] mWBuf;
    private WriteCallbackRTCPParams mWriteCallback;
    private long mBaseTime;
    private long mCurTime;
    private long mDeltaTime;
    private long mPrevTime;
    private long mMarkerBit;
    private long mLastOctet;
    private boolean mIsAlreadyInitSend;
    private boolean mIsDebug = false;


    public void setWriteCallback(WriteCallbackRTCPParams callback) {
        mWriteCallback = callback;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * Shifts mCurTime, in milliseconds, by the absolute gap between this timestamp and the
     * previous one. The first call seeds the previous value with the timestamp itself, so mCurTime
     * starts at the open time. For example, with a base of 1,000,000 and timestamps 500 then 533,
     * mCurTime becomes 1,000,000 and then 1,000,033.
     */
    public void setCurTimestamp(long timestamp) {
        long deltaTS = 0;

        if (mDeltaTime == 0) {
            mDeltaTime = timestamp;
        }

        boolean sign = timestamp < mDeltaTime;

        deltaTS = sign ? (mDeltaTime - timestamp) : (timestamp - mDeltaTime);

        mDeltaTime = timestamp;
        mCurTime = sign ? (mBaseTime - deltaTS) : (mBaseTime + deltaTS);
        mBaseTime = mCurTime;
    }

    public void setMarkerBit(long markerBit) {
        mMarkerBit = markerBit;
    }

    public void setCName(String cname) {
        mCName = cname;
    }

    public void setTool(String tool) {
        mTool = tool;
    }

    public boolean open() {
        mSBuf = new byte[SBUF_SIZE];
        if (mSBuf == null) {
            return false;
        }

        mWBuf = new ByteBuffer[1];
        if (mWBuf == null) {
            return false;
        } else {
            mWBuf[0] = ByteBuffer.wrap(mSBuf);
            if (mWBuf[0] == null) {
                return false;
            }
            mBaseTime = System.currentTimeMillis();
            mIsAlreadyInitSend = false;
        }

        return true;
    }

    public void close() {
        if (mWBuf != null) {
            if (mWBuf[0] != null) {
                mWBuf[0] = null;
            }
            mWBuf = null;
        }

        if (mSBuf != null) {
            mSBuf = null;
        }
    }

    public void setupRecvBuf(ByteBuffer[] buf) {
    }

    /**
     * Octet and packet totals are never reset; only the low 32 bits of each go into the report.
     */
    public void updateRTCPParams(long packetSize) {
        mOctetCount += packetSize;
        mPacketCount++;
    }

    /**
     * Reports are considered only when the marker bit is nonzero. The first report is sent at
     * once. Later reports need at least 5000 ms of report time since the last send and at least
     * 5600 new octets, because (octets × 5 / 1000) must reach 28.
     */
    public void write() {
        long ntpTime = 0;

        if (mPrevTime == 0)
            mPrevTime = mCurTime;

        if (mMarkerBit != 0) {
            boolean sign = mCurTime <= mPrevTime;
            long deltaTime = 0;

            deltaTime = sign ? (mPrevTime - mCurTime) : (mCurTime - mPrevTime);

            if (!mIsAlreadyInitSend ||
                    ((deltaTime >= 5000) &&
                            ((((mOctetCount - mLastOctet) * RTCP_TX_RATIO_NUM / RTCP_TX_RATIO_DEN) >= RTCP_SR_SIZE)))) {
                ntpTime = (mCurTime * 1000 + NTP_OFFSET_US);
                writeRTCP(ntpTime);
                // The RTP timestamp field goes back to 0 after each report, until setTimestamp
                // supplies a new one.
                mTimestamp = 0;
            }
        }
    }

    private void writeRTCP(long ntpTime) {
        // Splits microseconds into whole seconds and a 32-bit binary fraction; for example, a
        // remainder of 500,000 µs gives 0x80000000.
        long ntpTimeSec = ntpTime / (1000 * 1000);
        long ntpTimeLw = ((ntpTime % (1000 * 1000)) << 32) / (1000 * 1000);

        // Version 2 with no report blocks; the length field 6 stands for (6 + 1) × 4 = 28 bytes.
        // Bytes 4 to 7 are left for prepareBuffer to fill with the SSRC.
        mSBuf[0] = (byte) 128;
        mSBuf[1] = (byte) RTCP_SR;
        mSBuf[2] = (byte) 0;
        mSBuf[3] = (byte) 6;
        mSBuf[8] = (byte) ((ntpTimeSec >> 24) & 0xff);
        mSBuf[9] = (byte) ((ntpTimeSec >> 16) & 0xff);
        mSBuf[10] = (byte) ((ntpTimeSec >> 8) & 0xff);
        mSBuf[11] = (byte) (ntpTimeSec & 0xff);
        mSBuf[12] = (byte) ((ntpTimeLw >> 24) & 0xff);
        mSBuf[13] = (byte) ((ntpTimeLw >> 16) & 0xff);
        mSBuf[14] = (byte) ((ntpTimeLw >> 8) & 0xff);
        mSBuf[15] = (byte) (ntpTimeLw & 0xff);
        mSBuf[16] = (byte) ((mTimestamp >> 24) & 0xff);
        mSBuf[17] = (byte) ((mTimestamp >> 16) & 0xff);
        mSBuf[18] = (byte) ((mTimestamp >> 8) & 0xff);
        mSBuf[19] = (byte) (mTimestamp & 0xff);
        mSBuf[20] = (byte) ((mPacketCount >> 24) & 0xff);
        mSBuf[21] = (byte) ((mPacketCount >> 16) & 0xff);
        mSBuf[22] = (byte) ((mPacketCount >> 8) & 0xff);
        mSBuf[23] = (byte) (mPacketCount & 0xff);
        mSBuf[24] = (byte) ((mOctetCount >> 24) & 0xff);
        mSBuf[25] = (byte) ((mOctetCount >> 16) & 0xff);
        mSBuf[26] = (byte) ((mOctetCount >> 8) & 0xff);
        mSBuf[27] = (byte) (mOctetCount & 0xff);
        // SDES header: version 2 with one chunk. Bytes 32 to 35 hold the chunk SSRC, also written
        // by prepareBuffer.
        mSBuf[28] = (byte) 129;
        mSBuf[29] = (byte) RTCP_SDES;

        // Each item is a type byte, a one-byte length, then the string's bytes in the platform's
        // default encoding.
        mSBuf[36] = (byte) SDES_CNAME;
        int cnameLen = mCName.getBytes().length;
        mSBuf[37] = (byte) (cnameLen & 0xff);
        int i;
        for (i = 0; i < cnameLen; ++i) {
            mSBuf[38 + i] = (byte) (mCName.getBytes()[i] & 0xff);
        }

        mSBuf[38 + cnameLen] = (byte) SDES_TOOL;

        int toolLen = mTool.getBytes().length;

        mSBuf[39 + cnameLen] = (byte) (toolLen & 0xff);

        for (i = 0; i < toolLen; ++i) {
            mSBuf[40 + cnameLen + i] = (byte) (mTool.getBytes()[i] & 0xff);
        }

        // A zero type byte ends the chunk's item list.
        mSBuf[40 + cnameLen + toolLen] = (byte) 0;

        // The chunk uses 13 fixed bytes plus both strings; adding 3 more makes the integer
        // division below round up to whole 32-bit words. With 9 and 13 bytes of text, 35 bytes fit
        // in 9 words, and the length field is 8.
        int rtcpSize = cnameLen + toolLen + 8 + 8;

        int lengthValue = (rtcpSize / 4) - 1;

        mSBuf[30] = (byte)((lengthValue >> 8) & 0xff);
        mSBuf[31] = (byte)(lengthValue & 0xff);

        mWBuf[0].position(0);
        // Covers both packets as their length fields declare, the SDES padded to 32 bits. For
        // example, 28 + 36 = 64.
        mWBuf[0].limit((int) (RTCP_SR_SIZE + (lengthValue + 1) * 4));

        if (mWriteCallback != null) {
            mWriteCallback.writeCallbackRTCPParams(mWBuf);
        }

        // The next report's 5000 ms and octet-growth checks are measured from this send.
        mPrevTime = mCurTime;
        mLastOctet = mOctetCount;
        mIsAlreadyInitSend = true;
    }

    /**
     * Writes the SSRC from the callback big-endian at offset 4 in the sender report and at offset
     * 32 in the SDES chunk, then moves the position back to 0 so the send starts at the packet's
     * first byte. Without a write callback the buffer is left unchanged.
     */
    public void prepareBuffer(ByteBuffer[] buf) {
        long ssrc;

        if (mWriteCallback != null) {
            ssrc = mWriteCallback.ssrcRTCPParams();
            buf[0].position(4);
            buf[0].put((byte) ((ssrc >> 24) & 0xff));
            buf[0].put((byte) ((ssrc >> 16) & 0xff));
            buf[0].put((byte) ((ssrc >> 8) & 0xff));
            buf[0].put((byte) (ssrc & 0xff));
            buf[0].position(32);
            buf[0].put((byte) ((ssrc >> 24) & 0xff));
            buf[0].put((byte) ((ssrc >> 16) & 0xff));
            buf[0].put((byte) ((ssrc >> 8) & 0xff));
            buf[0].put((byte) (ssrc & 0xff));

            buf[0].position(0);
        }
    }

    public void setIsDebug(boolean isDebug) {
        mIsDebug = isDebug;
    }

    private void debugOut(String str) {
        if (!mIsDebug) return;
    }
}
