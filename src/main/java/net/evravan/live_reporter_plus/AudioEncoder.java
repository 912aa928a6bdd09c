/*
 * Wraps an Android MediaCodec AAC encoder for mono audio, using the array-based buffer API.
 * Callers set the sample rate, bitrate and timeout, then call open, which configures and starts
 * the codec. Next they call dequeueInputBufferInfo once, fill the buffer returned by inputBuffer,
 * and pass inputId with a millisecond timestamp to encodeBuffer. encodeBuffer queues that buffer,
 * loads the next free input slot into the same fields, and drains ready output to the callback.
 * close sets the signal's terminate flag and releases the codec.
 */
package net.evravan.live_reporter_plus;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioEncoder {
    private MediaCodec mMediaCodec;
    private AudioEncoderSignal mSignal;
    private AudioEncoderOutputCallback mAudioEncoderOutputCallback;
    /**
     * Each output dequeue fills this, and the drain loop then reads that buffer's size and
     * presentation time from it.
     */
    private MediaCodec.BufferInfo mBufferInfo = null;

    private final int SAMPLE_RATE = 44100;
    private final int AUDIO_BIT_RATE = 64 * 1000;
    private final int INIT_TIMEOUT_US = 500 * 1000;
    /**
     * Only open reads these, so setSampleRate and setAudioBitrate must be called before open to
     * take effect.
     */
    private int mSampleRate = SAMPLE_RATE;
    private int mAudioBitrate = AUDIO_BIT_RATE;
    /**
     * Microsecond wait used only for input dequeues; output dequeues never wait.
     */
    private int mTimeoutUs = INIT_TIMEOUT_US;
    /**
     * When false, encoded output is released without reaching the callback.
     */
    private boolean mIsSetupAudioComponent = false;

    /**
     * Index and buffer of the current free input slot, set by dequeueInputBufferInfo and by
     * encodeBuffer.
     */
    private int mInputId;
    private ByteBuffer[] mInputBuffers;
    private ByteBuffer mInputBuffer;
    private ByteBuffer[] mOutputBuffers;

    public AudioEncoder() {

    }

    public void setIsSetupAudioComponent(boolean isSetupAudioComponent) {
        mIsSetupAudioComponent = isSetupAudioComponent;
    }

    public void setAudioBitrate(int bitrate) {
        mAudioBitrate = bitrate;
    }

    /**
     * Values outside 30 to 10000 ms are ignored; 200 becomes 200000 microseconds.
     */
    public void setTimeoutMs(int timeoutMs) {
        if (timeoutMs >= 30 && timeoutMs <= 10000) {
            mTimeoutUs = timeoutMs * 1000;
        }
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    public void setSignal(AudioEncoderSignal signal) {
        mSignal = signal;
    }

    /**
     * Returns the highest valid buffer index (length minus one), or -1 before open or after close.
     */
    public int inputBufferNumber() {
        if (mInputBuffers != null && mMediaCodec != null) {
            return mInputBuffers.length - 1;
        } else {
            return -1;
        }
    }

    public int outputBufferNumber() {
        if (mOutputBuffers != null && mMediaCodec != null) {
            return mOutputBuffers.length - 1;
        } else {
            return -1;
        }
    }

    public int inputId() {
        return mInputId;
    }

    public ByteBuffer inputBuffer() {
        return mInputBuffer;
    }

    public void setAudioEncoderOutputCallback(AudioEncoderOutputCallback callback) {
        mAudioEncoderOutputCallback = callback;
    }

    /**
     * Asks for mono AAC LC at the current sample rate and bitrate, starts the codec and caches its
     * buffer arrays; returns false only if the codec cannot be created.
     */
    public boolean open() {
        mMediaCodec = null;
        try {
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        if (mMediaCodec == null) {
            return false;
        }
        mBufferInfo = new MediaCodec.BufferInfo();

        if (mBufferInfo == null) {
            mMediaCodec= null;
            return false;
        }
        MediaFormat format = MediaFormat.createAudioFormat(
        MediaFormat.MIMETYPE_AUDIO_AAC, mSampleRate, 1);

        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
        MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK,
        AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mAudioBitrate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);


        mMediaCodec.configure(format, null, null,
            MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();

        mInputBuffers = mMediaCodec.getInputBuffers();
        mOutputBuffers = mMediaCodec.getOutputBuffers();

        return true;
    }

    public void close() {
        // Runs before any other step, so a signal must be set before close is called.
        mSignal.setTerminate(true);
        if (mInputBuffers != null) {
            mInputBuffers = null;
        }
        if (mOutputBuffers != null) {
            mOutputBuffers = null;
        }

        if (mMediaCodec != null) {
            mMediaCodec.flush();
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }

    /**
     * Waits up to mTimeoutUs for a free input slot; on success its index and buffer can be read
     * through inputId and inputBuffer.
     */
    public boolean dequeueInputBufferInfo() {
        if (mMediaCodec == null || mInputBuffers == null) {
            return false;
        }
        int inputBufferId;
        synchronized (mMediaCodec) {
            inputBufferId = mMediaCodec.dequeueInputBuffer(mTimeoutUs);
        }

        if (inputBufferId >= 0) {
            mInputId = inputBufferId;
            mInputBuffer = mInputBuffers[inputBufferId];
            if (mInputBuffer == null) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Sends the slot's bytes from position 0 up to its limit, so the caller must set the limit to
     * the data length.
     */
    public boolean encodeBuffer(int inputId, long timestamp) {
        int size = mInputBuffers[inputId].limit();
        mInputBuffers[inputId].position(0);

        try {
            // The timestamp comes in milliseconds and is sent in microseconds: 1500 becomes
            // 1500000. A failure to queue is only printed.
            mMediaCodec.queueInputBuffer(inputId, 0, size, timestamp * 1000, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int inputBufferId;
        // Gets the next slot now so the caller can fill it before the next call; if none comes
        // within the timeout, it returns false and drains no output.
        inputBufferId = mMediaCodec.dequeueInputBuffer(mTimeoutUs);
        if (inputBufferId >= 0) {
            mInputId = inputBufferId;
            mInputBuffer = mInputBuffers[inputBufferId];
        } else {
            return false;
        }
        // Drain every ready output buffer without waiting. A buffers-changed signal refreshes the
        // output array; any other negative id ends the drain with true.
        while (true) {
            int outputBufferId = dequeueOutputBuffer();
            if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                mOutputBuffers = mMediaCodec.getOutputBuffers();
                continue;
            }
            if (outputBufferId < 0) {
                return true;
            }
            if (!mIsSetupAudioComponent) {
                mMediaCodec.releaseOutputBuffer(outputBufferId, false);
                continue;
            }
            ByteBuffer buf = mOutputBuffers[outputBufferId];
            // mBufferInfo still holds this buffer's details from the dequeue above.
            buf.limit(mBufferInfo.size);
            buf.position(0);

            // The callback returns the buffer id to release, or -1 to keep it
            if (mAudioEncoderOutputCallback != null) {
                // The presentation time is converted back to milliseconds.
                outputBufferId = mAudioEncoderOutputCallback.
                        audioEncoderOutputCallback(buf, outputBufferId,
                                mBufferInfo.presentationTimeUs / 1000);
            }
            if (outputBufferId != -1) {
                mMediaCodec.releaseOutputBuffer(outputBufferId, false);
            }
        }
    }

    /**
     * With a zero timeout this returns at once, giving a negative code when nothing is ready.
     */
    private int dequeueOutputBuffer() {
        return mMediaCodec.dequeueOutputBuffer(mBufferInfo, 0);
    }
}
