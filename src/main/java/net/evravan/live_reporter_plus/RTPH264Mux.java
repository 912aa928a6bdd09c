/*
 * Turns one H.264 NAL unit held in a caller's buffer into RTP packets: a single packet when it
 * fits the payload limit, otherwise a run of FU-A fragments. Each packet goes to the write
 * callback as a two-slot array. Slot 0 is the module's RTP header, plus two FU bytes when
 * fragmenting. Slot 1 is the caller's buffer, narrowed by position and limit to the bytes to send.
 * prepareBuffer later writes the sequence number and SSRC; per NAL, setH264NALBuffer,
 * setNALTypePosition, setTimestamp and setMarkerBit are set after open and before write.
 */
package net.evravan.live_reporter_plus;

import java.nio.ByteBuffer;

public class RTPH264Mux {
    /** WriteCallbackRTPH264Mux */
    private final int RTPH264MUX_SBUFLEN = 2048;
    /**
     * Default payload limit; every FU-A packet body except the last, with indicator and header, is
     * exactly this long.
     */
    private final int MAX_PAYLOAD_LEN = 1388;

    /**
     * Marker for the single packet or the final fragment; earlier fragments always carry 0.
     */
    private long mMarkerBit;

    /** WriteRTPH264Mux */
    private final int RTP_VERSION = 2; // v=2
    private final int PAYLOAD_OFFSET = 12;
    private final int PAYLOAD_TYPE = 0x60; // pt=96
    /**
     * Index of the NAL header byte in the payload buffer; bytes before it are never sent.
     */
    private int mNALTypePosition; // NAL Typeの位置

    /** NALType */
    private final int NAL_NIDR = 0x01;// Non-IDR
    private final int NAL_IDR = 0x05; // IDR
    private final int NAL_SEI = 0x06; // SEI
    private final int NAL_SPS = 0x07; // SPS
    private final int NAL_PPS = 0x08; // PPS
    private final int NAL_AUD = 0x09; // AUD

    /** Bufferフォーマット */
    private final int RTP_HEADER = 0, RTP_PAYLOAD = 1, RTP_MAX_BUF_IDX = 2;

    /** External Callback */
    private WriteCallbackRTPH264 mWriteCallback;
    private RTCPCallbackRTPH264 mRTCPCallback;

    /** WriteBuffer */
    private ByteBuffer[] mWBuf;
    private int mMaxPayloadLen = MAX_PAYLOAD_LEN;

    /** RTP timestamp */
    private long mTimestamp;
    private long mPrevTime;

    /** 設定・取得 */
    public void setTimestamp(long timestampMs) {
        // A zero mPrevTime marks the first call, giving a zero delta.
        if (mPrevTime == 0) {
            mPrevTime = timestampMs;
        }

        long ts = 0;

        boolean isSwapTS = false;
        // A backward time step moves the RTP timestamp back by the same amount instead of forward.
        if (timestampMs < mPrevTime) {
            isSwapTS = true;
        }

        if (isSwapTS) {
            ts = mPrevTime - timestampMs;
        } else {
            ts = timestampMs - mPrevTime;
        }

        // Milliseconds to 90 kHz ticks: a 33 ms step gives 2970.
        ts = (ts * 90);// 90kHzクロック / 1000

        mPrevTime = timestampMs;
        if (!isSwapTS) {
            mTimestamp += ts;
        } else {
            mTimestamp -= ts;
        }
    }

    public long timestamp() {
        return mTimestamp;
    }

    public void setMarkerBit(long marker) {
        mMarkerBit = marker;
    }

    public void setMaxPayloadLength(int length) {
        mMaxPayloadLen = length;
    }

    /** コールバックインターフェース */
    public void setWriteCallback(WriteCallbackRTPH264 callback) {
        mWriteCallback = callback;
    }

    public void setRTCPCallback(RTCPCallbackRTPH264 callback) {
        mRTCPCallback = callback;
    }

    /** Sバッファー設定 */
    public void setH264NALBuffer(ByteBuffer src) {
        // Must follow open, which creates mWBuf. The buffer's limit marks the NAL's end, and write
        // changes its position and limit.
        mWBuf[RTP_PAYLOAD] = src;
    }

    /** NALTypeの位置を設定 */
    public void setNALTypePosition(int position) {
        mNALTypePosition = position;
    }

    /**
     * RTP Muxモジュール初期化
     */
    public boolean open() {
        boolean ret = false;

        /** timestamp計算用 */
        mTimestamp = 0;
        mPrevTime = 0;

        // Only the header buffer is allocated; the payload slot stays null until setH264NALBuffer.
        mWBuf = new ByteBuffer[RTP_MAX_BUF_IDX];
        if (mWBuf != null) {
            mWBuf[RTP_HEADER] = ByteBuffer.allocate(RTPH264MUX_SBUFLEN);
            if (mWBuf[RTP_HEADER] != null) {
                ret = true;
            }
        }
        return ret;
    }

    public void close() {
        if (mWBuf != null) {
            if (mWBuf[RTP_HEADER] != null) {
                mWBuf[RTP_HEADER] = null;
            }

            mWBuf = null;
        }
    }

    /**
     * RTPヘッダーを設定
     *
     * @param marker
     *            マーカービット
     */
    private void setRTPHeader(long marker) {
        /** Header version 2 paddingなし extensionなし */
        mWBuf[RTP_HEADER].clear();
        // 0x80 means version 2 with no padding, extension or CSRC; the next byte is payload type
        // 96 with the marker in the top bit. clear() keeps bytes 2-3, 8-11 and the FU bytes at
        // 12-13.
        mWBuf[RTP_HEADER].put((byte) 0x80);
        mWBuf[RTP_HEADER].put((byte)(PAYLOAD_TYPE | ((marker & 0x01) << 7)));
        /** シーケンス番号はRTSPモジュールで送信直前に設定 */
        mWBuf[RTP_HEADER].position(4);

        // 4-7byte=timestamp
        mWBuf[RTP_HEADER].put((byte) ((mTimestamp >> 24) & 0xFF));
        mWBuf[RTP_HEADER].put((byte) ((mTimestamp >> 16) & 0xFF));
        mWBuf[RTP_HEADER].put((byte) ((mTimestamp >>  8) & 0xFF));
        mWBuf[RTP_HEADER].put((byte)  (mTimestamp & 0xFF));
    }

    public boolean write() {
        boolean ret = true;
        mWBuf[RTP_PAYLOAD].position(mNALTypePosition);
        // The low five bits give the NAL type. Only types 1, 5, 6, 7, 8 and 9 are sent; any other
        // type returns true without sending.
        switch (mWBuf[RTP_PAYLOAD].get() & 0x1F) {
            case NAL_NIDR:
                ret = writeRTPH264();
                break;
            case NAL_IDR:
                ret = writeRTPH264();
                break;
            case NAL_SPS:
                ret = writeRTPH264();
                break;
            case NAL_PPS:
                ret = writeRTPH264();
                break;
            case NAL_AUD:
                ret = writeRTPH264();
                break;
            case NAL_SEI:
                ret = writeRTPH264();
                break;
        }
        return ret;
    }

    /**
     * H.264 NALユニットをRTPパケットに分割して送信
     */
    private boolean writeRTPH264() {
        boolean ret = true;

        // NAL length counted from its header byte to the buffer limit.
        int nalen = mWBuf[RTP_PAYLOAD].limit() - mNALTypePosition;// 単体のH264NALUサイズ設定
        if (nalen > mMaxPayloadLen) {
            /** テンポラリ */
            byte temp, nal, nri;

            mWBuf[RTP_PAYLOAD].position(mNALTypePosition);
            temp = (byte) (mWBuf[RTP_PAYLOAD].get() & 0xFF);

            // FU indicator is type 28 (0x1C) with the original NRI bits; the FU header is the
            // original type plus the start bit for the first fragment.
            nal = (byte) (temp & 0x1F);
            nri = (byte) (temp & 0x60);

            mWBuf[RTP_HEADER].clear();
            mWBuf[RTP_HEADER].position(PAYLOAD_OFFSET);
            /** FU_A */
            temp = 0x1C;
            temp |= nri;
            mWBuf[RTP_HEADER].put(temp);
            /** FU-Header */
            temp = nal;
            temp |= 0x80; // set (1<<7) for start sequence
            mWBuf[RTP_HEADER].put(temp);

            /** ペイロードスタートを設定 */
            int startPos = mNALTypePosition + 1; // NALヘッダbyteを飛ばす
            // Fragments skip the original NAL header byte and carry mMaxPayloadLen - 2 bytes each,
            // which with the two FU bytes fills the limit.
            int endPos = mNALTypePosition + mMaxPayloadLen - 1;
            int rtp_size, limit = mWBuf[RTP_PAYLOAD].limit();

            /** バッファオーバーザリミットまでループ */
            while ((limit - startPos) > (mMaxPayloadLen - 2)) {
                /** 始まりはスタートシーケンス */
                setRTPHeader(0);
                // Size for RTCP: 12 header bytes, 2 FU bytes and the fragment.
                rtp_size = PAYLOAD_OFFSET + endPos - startPos + 2;

                mWBuf[RTP_HEADER].position(0);
                // Header slice ends after the FU header; the fragment itself comes from the
                // payload buffer.
                mWBuf[RTP_HEADER].limit(PAYLOAD_OFFSET + 2);

                /** 断片データを設定 */
                mWBuf[RTP_PAYLOAD].position(startPos);
                mWBuf[RTP_PAYLOAD].limit(endPos);

                /** Bufferに設定 */
                ret = true;
                if (mWriteCallback != null) {
                    ret = mWriteCallback.writeCallbackRTPH264(mWBuf);
                }
                // A false callback result stops the NAL at once, leaving the caller's buffer
                // narrowed to that fragment.
                if (!ret) {
                    return false;
                } else {
                    if (mRTCPCallback != null) {
                        mRTCPCallback.updateRTCPParamsRTPH264(rtp_size);
                    }

                    startPos = endPos;
                    endPos += (mMaxPayloadLen - 2);

                    // Clears the start bit so later fragments carry only the type.
                    temp &= 0x7F;

                    mWBuf[RTP_HEADER].position(PAYLOAD_OFFSET + 1);
                    mWBuf[RTP_HEADER].put(temp);
                }
            }

            /** EOSを設定しさらにペイロードを設定 ペイロード種類情報更新 */
            setRTPHeader(mMarkerBit);
            // End bit on the last fragment, which also takes the configured marker.
            temp |= 0x40; // set (1<<6) for end sequence
            mWBuf[RTP_HEADER].position(PAYLOAD_OFFSET + 1);
            mWBuf[RTP_HEADER].put(temp);

            rtp_size = PAYLOAD_OFFSET + limit - startPos + 2;
            mWBuf[RTP_HEADER].position(0);
            mWBuf[RTP_HEADER].limit(PAYLOAD_OFFSET + 2);

            /** 最後の断片データを設定 */
            mWBuf[RTP_PAYLOAD].position(startPos);
            // Restoring the limit to the NAL's end leaves the caller's limit as it was before
            // write.
            endPos = limit;
            mWBuf[RTP_PAYLOAD].limit(endPos);

            /** Bufferに設定 */
            ret = true;
            if (mWriteCallback != null) {
                ret = mWriteCallback.writeCallbackRTPH264(mWBuf);
            }
            if (!ret) {
                return false;
            } else {
                if (mRTCPCallback != null) {
                    mRTCPCallback.updateRTCPParamsRTPH264(rtp_size);
                }
            }
        } else {
            /** 単一NALユニットパケット */
            setRTPHeader(mMarkerBit);

            /** ペイロードを設定 */
            int rtp_size = PAYLOAD_OFFSET + nalen;
            // Single packet: a 12-byte header, then the NAL from its header byte to the buffer
            // limit; with no callback ret stays true.
            mWBuf[RTP_HEADER].position(0);
            mWBuf[RTP_HEADER].limit(PAYLOAD_OFFSET);

            /** ペイロードポジションに移動 */
            mWBuf[RTP_PAYLOAD].position(mNALTypePosition);

            if (mWriteCallback != null) {
                ret = mWriteCallback.writeCallbackRTPH264(mWBuf);
            }

            if (ret && (mRTCPCallback != null)) {
                mRTCPCallback.updateRTCPParamsRTPH264(rtp_size);
            }
        }
        return ret;
    }

    /**
     * RTPヘッダーを準備
     *
     * @param buffers
     *            : RTPヘッダーのシーケンス番号とSSRCを設定
     */
    public void prepareBuffer(ByteBuffer[] buffers) {
        // Writes the sequence number at bytes 2-3 and the SSRC at 8-11 of the header, big-endian,
        // then rewinds to 0 without changing the limit. With no write callback the buffer is
        // untouched.
        if (mWriteCallback != null) {
            /** writeCallbackSSRCを使う */
            long ssrc = mWriteCallback.ssrcRTPH264();
            int seq = mWriteCallback.sequenceNumberRTPH264();

            // 現在のシーケンス番号をセット
            buffers[RTP_HEADER].position(2);
            buffers[RTP_HEADER].put((byte) ((seq >> 8) & 0xFF));
            buffers[RTP_HEADER].put((byte) ((seq) & 0xFF));

            // 現在のSSRC番号をセット
            buffers[RTP_HEADER].position(8);
            buffers[RTP_HEADER].put((byte) ((ssrc >> 24) & 0xFF));
            buffers[RTP_HEADER].put((byte) ((ssrc >> 16) & 0xFF));
            buffers[RTP_HEADER].put((byte) ((ssrc >> 8) & 0xFF));
            buffers[RTP_HEADER].put((byte) (ssrc & 0xFF));
            buffers[RTP_HEADER].position(0);
        }
    }
}
