/*
 * Packs AAC frames into RTP packets that use the AU-header layout. write() appends each frame from
 * the input buffer to a shared payload buffer and adds its 2-byte AU header to a 22-byte header
 * buffer. The pair goes to the write callback once four frames are queued or the next frame would
 * pass the payload limit. A frame too large for one packet is split over several packets, and each
 * of them repeats that frame's AU header. The RTP timestamp steps by 1024 per setTimestamp call
 * and is latched from the first frame of each packet, while prepareBuffer fills in the sequence
 * number and SSRC; open must run before write.
 */
package net.evravan.live_reporter_plus;

import java.nio.ByteBuffer;

public class RTPAACMux {

    /**
     * RTPAACモジュール初期化関数パラメータ定数
      */
    private final int RTPAACMUX_HEADER_LEN = 12;// 基本ヘッダ 12byte
    private final int RTPAACMUX_PAYLOAD_LEN = 2048;// ペイロード max 2048byte

    /** WriteCallbackRTPAACのために必要な定数 */
    private final int MAX_PAYLOAD_LEN = 1460;

    /** WriteRTPAACのために必要な定数 */
    private final int RTP_VERSION = 2; // v=2
    private final int PAYLOAD_OFFSET = 12;

    /** ペイロードタイプ 0x61 -> 1100001b
     *             1-100001
     *          マーカビット|ペイロードタイプ
     */
    private final int PAYLOAD_TYPE = 97;

    private final int MAX_FRAMES_PER_PACKET = 4; // 1パケットに4フレーム以下

    private final int AU_HEADER_LEN = 2;
    private final int AU_FRAME_LEN = 2;
    private final int MAX_AU_HEADERS_SIZE = (AU_HEADER_LEN + (AU_FRAME_LEN * MAX_FRAMES_PER_PACKET)); // 10byte

    /** Bufferフォーマット */
    private final int RTP_HEADER = 0, RTP_PAYLOAD = 1, RTP_MAX_BUF_IDX = 2;
    /**
     * Upper bound on AU headers plus audio bytes in one packet; it also decides when a single
     * frame has to be fragmented.
     */
    private int mMaxPayloadLen = MAX_PAYLOAD_LEN;

    /** 外部へデータを渡すコールバック */
    private WriteCallbackRTPAAC mWriteCallback;

    /** 外部へRTCPパラメータを送るコールバック */
    private RTCPCallbackRTPAAC mRTCPCallback;

    /** 書き込みバッファ */
    private ByteBuffer[] mWBuf;

    /** 入力用バッファ */
    private ByteBuffer mInputAACBuffer;

    /** 送信するフレーム数 */
    private int mNumberFrames = 0;

    /** キャリクレーションタイムスタンプ */
    private long mCurTimestamp = 0;

    /** 連続した送信時の保存タイムスタンプ */
    private long mTimestamp;

    /** 時間を代入 */
    private long mPrevTime;

    /** 係数 */
    private long mTsCoefficient;

    /** ペイロード追加位置 */
    private int mCurPayloadPos = 0;

    /** 設定 */
    public void setInputAACBuffer(ByteBuffer src) {
        mInputAACBuffer = src;
    }

    public void setSampleFrequency(int freq) {
        // Nanoseconds per sample: 44100 Hz gives 1000000000 / 44100 = 22675. A frequency of zero
        // throws ArithmeticException, and setTimestamp divides by this value, so this must be
        // called before setTimestamp.
        mTsCoefficient = 1000000000L / freq;
    }

    public void setTimestamp(long timestampMs) {
        // A zero mPrevTime marks the first call, so the first delta is zero.
        if (mPrevTime == 0) {
         mPrevTime = timestampMs;
        }

        long ts = timestampMs - mPrevTime;
        mPrevTime = timestampMs;
        ts = (int)(ts * 1000 * 1000 / mTsCoefficient);
        // The RTP timestamp advances exactly 1024 per call, whatever timestampMs was.
        // timestampMs only updates mPrevTime.
        mCurTimestamp += 1024;
    }

    public long timestamp() {
        // Timestamp of the packet currently being filled, not the running counter that
        // setTimestamp advances.
        return mTimestamp;
    }

    public void setMaxPayloadLength(int length) {
        mMaxPayloadLen = length;
    }

    public void setWriteCallback(WriteCallbackRTPAAC callback) {
        mWriteCallback = callback;
    }

    public void setRTCPCallback(RTCPCallbackRTPAAC callback) {
        mRTCPCallback = callback;
    }

    public boolean open() {
        boolean ret = false;

        /** 初期化 */
        mNumberFrames = 0;
        // mPrevTime is not reset here, so time deltas carry across a close and reopen.
        mCurTimestamp = 0;
        mCurPayloadPos = 0;

        // Slot 0 holds the RTP header followed by the AU section, slot 1 holds the concatenated
        // AAC frames; both are reused for every packet and passed to the callback as this array.
        mWBuf = new ByteBuffer[RTP_MAX_BUF_IDX];
        if (mWBuf != null) {
            /** RTPヘッダ12byte + AUヘッダ最大10byte */
            mWBuf[RTP_HEADER] = ByteBuffer.allocate(22);
            if (mWBuf[RTP_HEADER] == null) {
                close();
            }
            else {
                mWBuf[RTP_HEADER].clear();
                mWBuf[RTP_HEADER].position(0);

                mWBuf[RTP_PAYLOAD] = ByteBuffer.allocate(RTPAACMUX_PAYLOAD_LEN);
                if (mWBuf[RTP_PAYLOAD] == null) {
                    close();
                }
                else {
                    mWBuf[RTP_PAYLOAD].clear();
                    mWBuf[RTP_PAYLOAD].position(0);

                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * write needs mWBuf, so open must run again before the next write.
     */
    public void close() {
        if (mWBuf != null) {
            for (int i = 0; i < RTP_MAX_BUF_IDX; i++) {
                if (mWBuf[i] != null) {
                    mWBuf[i] = null;
                }
            }
            mWBuf = null;
        }
    }

    private void setRTPHeader(long marker) {
        mWBuf[RTP_HEADER].clear();
        // 0x80 means version 2 with no padding, extension or CSRC; the next byte is payload type
        // 97 with the marker in the top bit. clear() resets position and limit but keeps the bytes
        // at 2-3, 8-11 and the AU section from byte 12.
        mWBuf[RTP_HEADER].put((byte) 0x80);
        mWBuf[RTP_HEADER].put((byte)(PAYLOAD_TYPE | ((marker & 0x01) << 7)));

        /** シーケンス番号はRTSPモジュールで送信直前に設定 */
        mWBuf[RTP_HEADER].position(4);

        mWBuf[RTP_HEADER].put((byte) ((mTimestamp >> 24) & 0xFF));
        mWBuf[RTP_HEADER].put((byte) ((mTimestamp >> 16) & 0xFF));
        mWBuf[RTP_HEADER].put((byte) ((mTimestamp >>  8) & 0xFF));
        mWBuf[RTP_HEADER].put((byte)  (mTimestamp & 0xFF));
    }

    /**
     * RTPデータの再構築
     */
    public boolean write() {

        /** ペイロードサイズ計算 */
        int pl_size = 0;

        /** RTPペイロードサイズ計算
         *
         * AUヘッダ最大長
         *                   + ペイロード(mCurPayloadPos)
         */
        pl_size += MAX_AU_HEADERS_SIZE;
        // Worst-case packet body: all four AU header slots plus the audio already queued.
        pl_size += mCurPayloadPos;

        /** 最大フレーム数かMTU限界値を超えばパケット送信してバッファリング */
        if ((mNumberFrames >=  MAX_FRAMES_PER_PACKET) ||
                (mCurPayloadPos > 0) &&
                ((pl_size + mInputAACBuffer.limit()) > mMaxPayloadLen)) {

            /** AUフレーム払い出し */
            int fr_size = (AU_FRAME_LEN * mNumberFrames);

            /** RTPAACMUXの埋め込み */
            /** AACアクセスユニット先頭に配置 */
            mWBuf[RTP_HEADER].position(0 + PAYLOAD_OFFSET);

            /** AU_HEADER_LENを先頭に挿入最大2048byteまで対応 */
            byte data;
            // AU-headers-length in bits, big-endian: the high part >> 5 and the low five bits << 3
            // together equal fr_size * 8. Three frames (fr_size 6) give the bytes 0x00 0x30.
            data = (byte) ((fr_size >> 5) & 0xFF);
            mWBuf[RTP_HEADER].put(data);
            data = (byte) ((fr_size & 0x1F) << 3);
            mWBuf[RTP_HEADER].put(data);

            /** 先頭から始まるのでオフセットが必要 */
            int rtp_size = fr_size + PAYLOAD_OFFSET + AU_HEADER_LEN;

            // Aggregated packets always carry the marker; setRTPHeader touches only bytes 0-7, so
            // the AU section written above survives.
            setRTPHeader(1);

            /** bytebuffer準備しRTPヘッダーに反映 */
            mWBuf[RTP_HEADER].position(0);
            // Header slice is 12 RTP bytes, 2 length bytes and 2 bytes per frame, e.g. 12 + 2 + 6
            // = 20 for three frames.
            mWBuf[RTP_HEADER].limit(rtp_size);
            mWBuf[RTP_PAYLOAD].position(0);
            mWBuf[RTP_PAYLOAD].limit(mCurPayloadPos);

            if (mWriteCallback != null) {
                mWriteCallback.writeCallbackRTPAAC(mWBuf);
            }

            /** 統計情報更新 */
            rtp_size += mCurPayloadPos;

            // RTCP statistics receive the whole packet size, header section plus queued audio.
            if (mRTCPCallback != null) {
                mRTCPCallback.updateRTCPParamsRTPAAC(rtp_size);
            }

            mWBuf[RTP_HEADER].clear();
            mWBuf[RTP_HEADER].position(0);
            mWBuf[RTP_PAYLOAD].clear();
            mWBuf[RTP_PAYLOAD].position(0);

            /** 作業ポイントを先頭へ */
            mNumberFrames = 0;
            mCurPayloadPos = 0;
        }

        // The timestamp is latched only when a packet's first frame is added, so all frames in a
        // packet share it.
        if (mNumberFrames == 0) {
            // タイムスタンプをセット
            mTimestamp = mCurTimestamp;
        }

        /** AACペイロードサイズが1パケットで送信可能かチェック */
        if (mInputAACBuffer.limit() + AU_HEADER_LEN + AU_FRAME_LEN <= mMaxPayloadLen) {
            /** AU headerを作成RTPヘッダ直後に設定 */

            /** オフセットが必要 */
            int header_pos = (mNumberFrames * AU_FRAME_LEN) + AU_HEADER_LEN + PAYLOAD_OFFSET;
            // The slot index is the frame count before incrementing: the second frame's AU header
            // goes at 12 + 2 + 1 * 2 = 16.
            mNumberFrames++;
            mWBuf[RTP_HEADER].position(header_pos);

            int pl_len = mInputAACBuffer.limit();

            byte data;
            // 13-bit frame size followed by a 3-bit index of zero: a 300-byte frame gives 300 >> 5
            // = 9 and (300 & 0x1F) << 3 = 96, i.e. the bytes 0x09 0x60.
            data = (byte) ((pl_len >> 5) & 0xFF);
            mWBuf[RTP_HEADER].put(data);
            data = (byte) ((pl_len & 0x1F) << 3);
            mWBuf[RTP_HEADER].put(data);

            /** 入力データを追加 */
            mInputAACBuffer.position(0);
            // Appends after earlier frames; put copies the input from 0 to its limit and throws
            // BufferOverflowException if the queue outgrows the 2048-byte buffer.
            mWBuf[RTP_PAYLOAD].position(mCurPayloadPos);

            // AACのペイロードを追加
            mWBuf[RTP_PAYLOAD].put(mInputAACBuffer);

            /** ペイロードに追加したバイト数分カウントアップ */
            mCurPayloadPos += pl_len;
        } else {
            /** ペイロードサイズオーバー */
            /** パケット断片化してAACを送信 */
            int rtp_pl_size = mMaxPayloadLen - (AU_HEADER_LEN + AU_FRAME_LEN);// AUヘッダ4バイト分を除く

            /** AU headerを作成RTPヘッダ直後に設定 */
            /** オフセットは必須先頭から */
            mWBuf[RTP_HEADER].position(PAYLOAD_OFFSET);

            /** 断片化前のAACフレーム全体の長さ */
            int au_size = mInputAACBuffer.limit();

            /** 断片含む電文長を計算 */
            int pl_len = mInputAACBuffer.limit();
            // When this branch runs with audio already queued, that audio was flushed above: one
            // queued byte plus the 10-byte reserve plus a frame longer than the limit minus 4
            // passes the limit.
            int pl_pos = 0;

            byte data;
            data = (byte) ((0) & 0xFF);
            mWBuf[RTP_HEADER].put(data);
            // AU-headers-length of 16 bits, i.e. one AU header per fragment.
            data = (byte) ((2 << 3) & 0xFF);
            mWBuf[RTP_HEADER].put(data);

            // 順次アップロード
            while (pl_len > 0) {
                /** PUTする前にAACペイロードの長さを入力しておく必要あり */
                int aac_size;

                /** 最大パケットペイロードサイズより小さい場合はそのままアップロード */
                if (pl_len < rtp_pl_size) {
                    aac_size = pl_len;
                } else {
                    /** 最大パケットペイロードサイズで分割してアップロード */
                    aac_size = rtp_pl_size;
                }

                // Size for RTCP: 12 RTP bytes, 2 length bytes, 2 AU header bytes and the fragment.
                int rtp_size = aac_size + 16;

                // Every fragment repeats the AU header with the whole frame size au_size, not the
                // fragment size.
                data = (byte) (au_size >> 5 & 0xFF);
                mWBuf[RTP_HEADER].put(data);
                data = (byte) ((au_size & 0x1F) << 3);
                mWBuf[RTP_HEADER].put(data);

                /** マーカービット */
                if (aac_size == pl_len) {
                    // Only the fragment that empties the frame gets the marker. With limit 1460,
                    // rtp_pl_size is 1456, so a 3000-byte frame goes out as 1456, 1456 and 88
                    // bytes with markers 0, 0, 1.
                    setRTPHeader(1);
                } else {
                    setRTPHeader(0);
                }

                /** RTP/AACヘッダを準備
                 *  12 + 2 + 2 = 16byte
                 */
                mWBuf[RTP_HEADER].position(0);
                // Header slice is 16 bytes: RTP header, length field and one AU header.
                mWBuf[RTP_HEADER].limit(16);

                mWBuf[RTP_PAYLOAD].position(0);
                mInputAACBuffer.position(pl_pos);
                // Narrowing the input limit makes put copy only this fragment; after the last one
                // the limit ends at the frame's end again.
                mInputAACBuffer.limit(pl_pos + aac_size);

                // AACのペイロードを追加
                mWBuf[RTP_PAYLOAD].put(mInputAACBuffer);
                // flip leaves position 0 and limit equal to the fragment length for the callback.
                mWBuf[RTP_PAYLOAD].flip();

                /** パケットアップロード */
                if (mWriteCallback != null) {
                    mWriteCallback.writeCallbackRTPAAC(mWBuf);
                }

                mWBuf[RTP_PAYLOAD].clear();
                mWBuf[RTP_PAYLOAD].position(0);

                pl_pos += aac_size;
                pl_len -= aac_size;

                if (mRTCPCallback != null) {
                    mRTCPCallback.updateRTCPParamsRTPAAC(rtp_size);
                }
            }
            /** 送信完了 */
        }
        // Always true; callback results are not checked here.
        return true;
    }

    /**
     * RTPヘッダーを準備
     *
     * @param buffers
     *            : RTPヘッダーのシーケンス番号とSSRCを設定
     */
    public void prepareBuffer(ByteBuffer[] buffers) {
        // Fills the fields setRTPHeader leaves open, sequence number at bytes 2-3 and SSRC at
        // 8-11, big-endian from the callback, then rewinds to 0 without changing the limit. With
        // no write callback the buffer is untouched.
        if (mWriteCallback != null) {
            /** writeCallbackSSRCを使う */
            long ssrc = mWriteCallback.ssrcRTPAAC();
            int seq = mWriteCallback.sequenceNumberRTPAAC();

            /** 現在のシーケンス番号をセット */
            buffers[0].position(2);
            buffers[0].put((byte) ((seq >> 8) & 0xFF));
            buffers[0].put((byte) ((seq) & 0xFF));

            /** 現在のSSRC番号をセット */
            buffers[0].position(8);
            buffers[0].put((byte) ((ssrc >> 24) & 0xFF));
            buffers[0].put((byte) ((ssrc >> 16) & 0xFF));
            buffers[0].put((byte) ((ssrc >>  8) & 0xFF));
            buffers[0].put((byte)  (ssrc & 0xFF));
            buffers[0].position(0);
        }
    }
}
