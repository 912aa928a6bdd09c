/*
 * Wraps an Android MediaCodec H.264 encoder that takes raw YUV420 frames and hands the encoded NAL
 * units to a VideoEncoderOutputCallback. The setters fix size, bitrate, frame rate and key-frame
 * interval, and open() then configures and starts the codec with them. A caller either fills the
 * input slot reserved by dequeueEncodeFrameBufferInfo() or by the previous encodeFrameBuffer() and
 * passes its id to encodeFrameBuffer(), which queues it and drains all ready output, or copies a
 * byte array through encodeByteFrame(), which drains nothing. The SPS and PPS are cut once from
 * the first output buffer and sent to the callback ahead of every later IDR frame. close() raises
 * the shared terminate signal and releases the codec.
 */
package net.evravan.live_reporter_plus;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.IllegalSelectorException;

public class VideoEncoder {

    /**
     * Default wait for a free input buffer: 500 ms, kept in microseconds.
     */
    final private int INIT_TIMEOUT_US = 500000;
    private VideoEncoderOutputCallback mVideoEncoderOutputCallback;
    private int mVideoWidth = 320;
    private int mVideoHeight = 240;
    private int mVideoBitrate = 96 * 1000;
    private int mVideoFramerate = 30;
    private int mVideoKeyframe = 30;
    private int mOutputThreadPriority;
    private MediaCodec mMediaCodec;
    private ByteBuffer[] mInputBuffers;
    private ByteBuffer[] mOutputBuffers;
    private MediaCodec.BufferInfo mBufferInfo;
    private int mFrameSize;
    /**
     * Set once SPS and PPS have been cut from the codec's first output; open() clears it so each
     * new codec is parsed again.
     */
    private boolean mIsSetupParamNAL;
    /**
     * Four-byte Annex B start code; parseStartCodePos matches only this form, never the three-byte
     * one.
     */
    final private byte[] START_CODE = new byte[]{0x00, 0x00, 0x00, 0x01};
    /**
     * Number of start codes isReadyParamNAL looks for, one for the SPS and one for the PPS.
     */
    private static final int MAX_PARAM_NAL_STATUS = 2;
    private static final int SEQUENCE_PARAM_NAL_STATUS = 0;
    private static final int PICTURE_PARAM_NAL_STATUS = 1;
    private static final int NAL_AUD_TYPE = 9;
    private static final int NAL_SEI_TYPE = 5;
    private static final int NAL_SPS_TYPE = 7;
    private static final int NAL_PPS_TYPE = 8;
    private static final int NAL_IDR_TYPE = 5;
    private static final int NAL_NIDR_TYPE = 1;
    /**
     * Payload without start code, as given to VideoH264ParamsCallback; mSPSNALByte holds the same
     * bytes behind START_CODE and is sized exactly, so clear() restores the whole unit.
     */
    private byte[] mSPSNALBuf;
    private ByteBuffer mSPSNALByte;
    private byte[] mPPSNALBuf;
    private ByteBuffer mPPSNALByte;
    private VideoEncoderSignal mSignal;
    private VideoH264ParamsCallback mVideoH264ParamsCallback = null;
    /**
     * Input slot reserved for the caller by dequeueEncodeFrameBufferInfo or encodeFrameBuffer,
     * read back through inputBuffer() and inputId().
     */
    private ByteBuffer mInputBuffer;
    private int mTimeoutUs = INIT_TIMEOUT_US;
    private boolean mIsAvailableEncoder = false;
    /**
     * Counts non-IDR output frames since the last IDR frame and is reset to zero on each IDR.
     */
    private int mDebugIDRInterval;
    private int mInputId;

    public VideoEncoder() {

    }

    public void setVideoWidth(int videoWidth) {
        mVideoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        mVideoHeight = videoHeight;
    }

    public void setVideoBitrate(int videoBitrate) {
        mVideoBitrate = videoBitrate;
    }

    public void setVideoFramerate(int videoFramerate) {
        mVideoFramerate = videoFramerate;
    }

    public void setVideoKeyframe(int videoKeyframe) {
        mVideoKeyframe = videoKeyframe;
    }

    public void setVideoEncoderOutputCallback(VideoEncoderOutputCallback videoOutputCallback) {
        mVideoEncoderOutputCallback = videoOutputCallback;
    }

    public void setVideoH264ParamsCallback(VideoH264ParamsCallback videoH264ParamsCallback) {
        mVideoH264ParamsCallback = videoH264ParamsCallback;
    }

    public void setTimeoutMs(int timeoutMs) {
        // Accepts 30 to 10000 ms inclusive and stores microseconds, so 50 gives 50000; any value
        // outside keeps the previous timeout.
        if(timeoutMs >= 30 && timeoutMs <= 10000) {
            mTimeoutUs = timeoutMs * 1000;
        }
    }

    public void setSignal(VideoEncoderSignal signal) {mSignal = signal;}

    public boolean open() {
        boolean ret;
        // Cleared so the first output of the new codec is parsed for SPS and PPS again.
        mIsSetupParamNAL = false;
        mIsAvailableEncoder = false;

        try {
            mMediaCodec = MediaCodec.createEncoderByType("video/avc");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            mMediaCodec = null;
            return false;
        }
        if(mMediaCodec == null) {
            ret = false;
        } else {
            mBufferInfo = new MediaCodec.BufferInfo();
            if(mBufferInfo == null) {
                mMediaCodec = null;
                ret = false;
            } else {
                // YUV420: Y plane plus half-size chroma
                mFrameSize = mVideoWidth * mVideoHeight + (mVideoWidth * mVideoHeight / 2);

                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mVideoWidth, mVideoHeight);
                format.setInteger(MediaFormat.KEY_BIT_RATE, mVideoBitrate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, mVideoFramerate);
                // MediaFormat reads KEY_I_FRAME_INTERVAL in seconds, so the default 30 asks for a
                // key frame every 30 seconds.
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mVideoKeyframe);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

                try {
                    mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                // The buffer arrays are fetched after start(); encodeFrameBuffer refreshes the
                // output array on INFO_OUTPUT_BUFFERS_CHANGED.
                mMediaCodec.start();
                mInputBuffers = mMediaCodec.getInputBuffers();
                mOutputBuffers = mMediaCodec.getOutputBuffers();
                mIsAvailableEncoder = true;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns the highest valid input index, the count minus one, or -1 before open() or after
     * close() has cleared the codec.
     */
    public int inputFrameBufferNumber() {
        int ret = -1;
        if(mInputBuffers == null || mMediaCodec == null) {
            ret = -1;
        } else {
            ret = mInputBuffers.length;
            ret--;
        }
        return ret;
    }

    public int outputFrameBufferNumber() {
        int ret = -1;
        if(mOutputBuffers == null || mMediaCodec == null) {
            ret = -1;
        } else {
            ret = mOutputBuffers.length;
            ret--;
        }
        return ret;
    }

    /**
     * Waits up to mTimeoutUs for a free input buffer and stores it for inputId() and
     * inputBuffer(). It returns false on timeout, on a codec state error or before open(). Call it
     * once before the first encodeFrameBuffer, which reserves every later slot itself.
     */
    public boolean dequeueEncodeFrameBufferInfo() {
        int inputBufferId;
        boolean ret = false;
        if(mMediaCodec == null || mInputBuffers == null) {
        } else {
            try {
                inputBufferId = mMediaCodec.dequeueInputBuffer(mTimeoutUs);
                if(inputBufferId < 0) {
                    return ret;
                }
            } catch (IllegalStateException ise) {
                return ret;
            }
            mInputId = inputBufferId;
            mInputBuffer = mInputBuffers[inputBufferId];
            if(mInputBuffers != null) {
                ret = true;
            }
        }
        return ret;
    }

    public int inputId() {
        return mInputId;
    }

    public ByteBuffer inputBuffer() {
        return mInputBuffer;
    }

    /**
     * Queues slot inputBufferId with mFrameSize bytes and converts pts from milliseconds to
     * microseconds, so 40 gives 40000. It then reserves the next input slot and drains every ready
     * output buffer without waiting. Returns false only when no next slot could be reserved; a
     * failed queue is printed and does not change the result.
     */
    public boolean encodeFrameBuffer(int inputBufferId, long pts) {
        boolean ret = false;
        ByteBuffer outputBuffer;

        ret = true;
        try {
            mMediaCodec.queueInputBuffer(inputBufferId, 0, mFrameSize, pts * 1000, 0);
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            // Reserving the next slot here lets the caller fill inputBuffer() before the following
            // call.
            inputBufferId = mMediaCodec.dequeueInputBuffer(mTimeoutUs);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
            ret = false;
            inputBufferId = -1;
        }
        if(inputBufferId < 0) {
            ret = false;
        } else {
            mInputId = inputBufferId;
            mInputBuffer = mInputBuffers[inputBufferId];
        }

        // Drains until dequeueOutputBuffer gives a negative code other than buffers-changed.
        while(true) {
            int outputBufferId = dequeueOutputBuffer();
            if(outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                mOutputBuffers = mMediaCodec.getOutputBuffers();
            } else if(outputBufferId < 0) {
                break;
            } else {
                outputBuffer = mOutputBuffers[outputBufferId];
                // Limits the buffer to the encoded length from mBufferInfo; the reported offset is
                // not applied.
                outputBuffer.limit(mBufferInfo.size);

                // The first output, which carries SPS and PPS, yields false and is released
                // without reaching the callback. Each later output gets the parameter units sent
                // ahead of it when it is an IDR frame, and is then passed on.
                if(isReadyParamNAL(outputBuffer) == true) {
                    setupParamNAL4IDR(mMediaCodec, outputBuffer, mBufferInfo);
                    if (mVideoEncoderOutputCallback != null) {
                        // The timestamp goes back to milliseconds; the callback returns the id to
                        // release, and -1 skips the release here.
                        outputBufferId =
                                mVideoEncoderOutputCallback.videoEncoderOutputCallback(
                                        outputBuffer,
                                        outputBufferId,
                                        mBufferInfo.presentationTimeUs / 1000
                                );
                    } else {}
                    if (outputBufferId != -1) {
                        mMediaCodec.releaseOutputBuffer(outputBufferId, false);
                    } else {}
                } else {
                    mMediaCodec.releaseOutputBuffer(outputBufferId, false);
                }
            }
        }
        return ret;
    }

    /**
     * Never waits. Any negative result other than INFO_OUTPUT_BUFFERS_CHANGED, which refetches the
     * output buffers, ends the drain loop. A codec state error also raises the terminate signal,
     * so mSignal must be set.
     */
    private int dequeueOutputBuffer() {
        int outputBufferId = -1;
        try {
            outputBufferId = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 0);
        } catch (IllegalStateException ise) {
            mSignal.setTerminate(true);
        }
        return outputBufferId;
    }

    /**
     * Copies a whole frame into a freshly dequeued input buffer and queues it while holding the
     * codec's lock; no output is drained. Returns false before open(), after close() or when no
     * buffer frees within mTimeoutUs. The queued length is always mFrameSize whatever frame.length
     * is, a frame larger than the buffer makes put() throw BufferOverflowException, and a codec
     * state error from dequeueInputBuffer propagates.
     */
    public boolean encodeByteFrame(byte[] frame, long pts) {
        boolean ret = false;

        if(mIsAvailableEncoder == false) {
            // NOP
        } else if(mMediaCodec == null) {
            // NOP
        } else {
            synchronized (mMediaCodec) {
                int inputBufferId = mMediaCodec.dequeueInputBuffer(mTimeoutUs);
                if(inputBufferId >= 0) {
                    ByteBuffer inputBuffer = mInputBuffers[inputBufferId];
                    inputBuffer.clear();
                    inputBuffer.put(frame);
                    mMediaCodec.queueInputBuffer(inputBufferId, 0, mFrameSize, pts * 1000, 0);
                    ret = true;
                } else {
                    // NOP
                }
            }
        }
        return ret;
    }

    // Sends the stored SPS/PPS through the output callback ahead of each IDR frame
    private void setupParamNAL4IDR(MediaCodec mediaCodec, ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
        // The saved position is restored on both branches so the frame is later passed on whole.
        int pos = outputBuffer.position();
        // Reads the NAL header at absolute offset 4, so the frame must begin with a four-byte
        // start code; the low five bits give the type, so 0x65 gives 5, an IDR frame.
        outputBuffer.position(START_CODE.length);
        byte firstByte = outputBuffer.get();
        byte typeNAL = (byte)(firstByte & 0x1f);
        int retOutputBufferId = -1;
        if(typeNAL != NAL_IDR_TYPE) {
            outputBuffer.position(pos);
            mDebugIDRInterval++;
        } else {
            mDebugIDRInterval = 0;
            if (mVideoEncoderOutputCallback != null) {
                // clear() resets position to 0 and limit to the exact capacity, so the full start
                // code plus SPS goes out each time; -1 marks a buffer that has no codec id.
                mSPSNALByte.clear();
                retOutputBufferId =
                        mVideoEncoderOutputCallback.videoEncoderOutputCallback(
                                mSPSNALByte,
                                -1,
                                bufferInfo.presentationTimeUs / 1000
                        );
            } else {}
            // Releases only when the callback hands back a non-negative id.
            if (retOutputBufferId >= 0) {
                mediaCodec.releaseOutputBuffer(retOutputBufferId, false);
            }

            retOutputBufferId = -1;
            if (mVideoEncoderOutputCallback != null) {
                mPPSNALByte.clear();
                retOutputBufferId =
                        mVideoEncoderOutputCallback.videoEncoderOutputCallback(
                                mPPSNALByte,
                                -1,
                                bufferInfo.presentationTimeUs / 1000
                        );
            } else {}
            if (retOutputBufferId >= 0) {
                mediaCodec.releaseOutputBuffer(retOutputBufferId, false);
            }
            outputBuffer.position(pos);
        }
    }

    // Extracts SPS and PPS from the first output buffer; returns true only once they are already set up
    private boolean isReadyParamNAL(ByteBuffer outputBuffer) {
        boolean ret = true;
        if(mIsSetupParamNAL == false) {
            ret = false;
            final int SPS = 0;
            final int PPS = 1;
            int spsPos = -1;
            int ppsPos = -1;
            int i;
            // Expects an SPS after the first start code and a PPS after the second; any other
            // order leaves a position at -1.
            for (i = 0; i < MAX_PARAM_NAL_STATUS; i++) {
                int startCodePos = parseStartCodePos(outputBuffer);
                if(startCodePos == -1) {
                    break;
                } else {
                    int pos = outputBuffer.position();
                    byte firstByte = outputBuffer.get();
                    byte typeNAL = (byte)(firstByte & 0x1f);
                    outputBuffer.position(pos);

                    switch (i) {
                        case SPS:
                            if(typeNAL == NAL_SPS_TYPE) {
                                spsPos = outputBuffer.position();
                            } else {
                                // NOP
                            }
                            break;
                        case PPS:
                            if(typeNAL == NAL_PPS_TYPE) {
                                if(spsPos != -1) {
                                    ppsPos = outputBuffer.position();
                                } else {
                                    // NOP
                                }
                            } else {
                                // NOP
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Fewer than two start codes were found.
            if(i < MAX_PARAM_NAL_STATUS) {
                ret = false;
            } else if (spsPos != -1 && ppsPos != -1) {
                // With 00 00 00 01, ten SPS bytes, 00 00 00 01 and four PPS bytes, spsPos is 4 and
                // ppsPos is 18, so the SPS length is 18 - 4 - 4 = 10 and the PPS length is the
                // limit 22 - 18 = 4.
                mSPSNALBuf = new byte[ppsPos - START_CODE.length - spsPos];
                outputBuffer.position(spsPos);
                outputBuffer.get(mSPSNALBuf);
                mSPSNALByte = ByteBuffer.allocate(START_CODE.length + mSPSNALBuf.length);
                if(mSPSNALByte == null) {
                    ret = false;
                } else {
                    mSPSNALByte.position(0);
                    mSPSNALByte.put(START_CODE);
                    mSPSNALByte.put(mSPSNALBuf);
                    mSPSNALByte.position(0);
                    mSPSNALByte.limit(START_CODE.length + mSPSNALBuf.length);
                    if(mVideoH264ParamsCallback != null) {
                        mVideoH264ParamsCallback.H264SetupSPSParams(mSPSNALBuf);
                    } else {}

                    // The PPS runs up to the buffer limit, so any bytes after it in the same
                    // buffer become part of it.
                    mPPSNALBuf = new byte[outputBuffer.limit() - ppsPos];
                    outputBuffer.position(ppsPos);
                    outputBuffer.get(mPPSNALBuf);
                    mPPSNALByte = ByteBuffer.allocate(START_CODE.length + mPPSNALBuf.length);
                    if (mPPSNALByte == null) {
                        ret = false;
                    } else {
                        mPPSNALByte.position(0);
                        mPPSNALByte.put(START_CODE);
                        mPPSNALByte.put(mPPSNALBuf);
                        mPPSNALByte.position(0);
                        mPPSNALByte.limit(START_CODE.length + mPPSNALBuf.length);
                        if(mVideoH264ParamsCallback != null) {
                            mVideoH264ParamsCallback.H264SetupPPSParams(mPPSNALBuf);
                        } else {}
                        // Set only after both units are stored, yet this buffer still returns
                        // false.
                        mIsSetupParamNAL = true;
                    }
                }
            } else {
                ret = false;
            }
        } else {
            // NOP
        }
        return ret;
    }

    // Scans forward from the current position; returns the position just past the next start code, or -1
    private int parseStartCodePos(ByteBuffer buffer) {
        int ret = -1;
        // Needs more than four bytes; since edgePos is limit - 4, a start code ending exactly at
        // the limit, with no header byte after it, is not matched.
        if(buffer.limit() > START_CODE.length) {
            boolean find = false;
            int edgePos = buffer.limit() - START_CODE.length;
            int pos;
            while(buffer.position() < edgePos) {
                int startPos = buffer.position();
                for(pos = 0; pos < START_CODE.length; pos++) {
                    int c = buffer.get();
                    if(c != START_CODE[pos]) {
                        // The next try starts one byte further on, so a zero byte before a start
                        // code is not taken as part of it.
                        buffer.position(startPos + 1);
                        break;
                    } else {
                        // NOP
                    }
                }
                if(pos >= START_CODE.length) {
                    find = true;
                    break;
                } else {
                    // NOP
                }
            }
            if(find == true) {
                ret = buffer.position();
            } else {
                // NOP
            }
        } else {
            // NOP
        }

        return ret;
    }

    /**
     * Raises the terminate signal before teardown, so mSignal must be set; flush and stop failures
     * are printed and teardown goes on.
     */
    public void close() {
        mIsAvailableEncoder = false;

        mSignal.setTerminate(true);

        if (mMediaCodec != null) {
            try {
                mMediaCodec.flush();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            try {
                mMediaCodec.stop();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
            try {
                mMediaCodec.release();
            } catch (IllegalSelectorException ise) {
                ise.printStackTrace();
            }
            mMediaCodec = null;
        } else {
            // NOP
        }
        // The parameter arrays are dropped, and the next open() clears mIsSetupParamNAL so they
        // are parsed afresh.
        mSPSNALBuf = null;
        mPPSNALBuf = null;
    }

    /**
     * Logs the next five bytes as hex plus the buffer id, then restores the position; at least
     * five bytes must remain.
     */
    private void dumpNALUnit(ByteBuffer nalBuffer, int bufferId) {
        int pos = nalBuffer.position();
        String msg =
                String.format("%02X", nalBuffer.get()) + " " +
                        String.format("%02X", nalBuffer.get()) + " " +
                        String.format("%02X", nalBuffer.get()) + " " +
                        String.format("%02X", nalBuffer.get()) + " " +
                        String.format("%02X", nalBuffer.get()) + " " + bufferId;
        Log.d("RUNNING_DEBUG", msg);
        nalBuffer.position(pos);
    }
}
