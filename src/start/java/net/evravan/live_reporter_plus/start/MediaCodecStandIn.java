// Stand-in for a device codec's input buffers, over Robolectric's ShadowMediaCodec (synchronous
// mode, as the app uses it; registered in robolectric.properties). ShadowMediaCodec frees input
// buffer i only when output buffer i is released, so an app that keeps encoded outputs queued runs
// out of inputs; a device codec frees an input as soon as it has taken its data. This shadow gives
// the app inputs of its own, each free again once its data is queued to ShadowMediaCodec.
package net.evravan.live_reporter_plus.start;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class MediaCodecStandIn extends ShadowMediaCodec {
    private static final long QUEUE_TIMEOUT_US = 1000000L;

    private ByteBuffer[] mInputs;
    private final BlockingQueue<Integer> mFreeInputs = new LinkedBlockingQueue<>();

    @Implementation
    @Override
    protected void native_start() {
        super.native_start();
        ByteBuffer[] inputs = super.getBuffers(true);
        mInputs = new ByteBuffer[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            mInputs[i] = ByteBuffer.allocateDirect(inputs[i].capacity());
        }
        freeAllInputs();
    }

    @Implementation
    @Override
    protected void native_flush() {
        super.native_flush();
        freeAllInputs();
    }

    private void freeAllInputs() {
        mFreeInputs.clear();
        for (int i = 0; i < mInputs.length; i++) {
            mFreeInputs.add(i);
        }
    }

    @Implementation
    @Override
    protected ByteBuffer[] getBuffers(boolean input) {
        return input ? mInputs : super.getBuffers(false);
    }

    @Implementation
    @Override
    protected ByteBuffer getBuffer(boolean input, int index) {
        return input ? mInputs[index] : super.getBuffer(false, index);
    }

    @Implementation
    @Override
    protected int native_dequeueInputBuffer(long timeoutUs) {
        try {
            Integer index = timeoutUs < 0 ? mFreeInputs.take()
                    : mFreeInputs.poll(timeoutUs, TimeUnit.MICROSECONDS);
            return index == null ? MediaCodec.INFO_TRY_AGAIN_LATER : index;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
    }

    /** Hands the data on through a free ShadowMediaCodec input; dropped if none frees in time. */
    @Implementation
    @Override
    protected void native_queueInputBuffer(
            int index, int offset, int size, long presentationTimeUs, int flags) {
        int slot = super.native_dequeueInputBuffer(QUEUE_TIMEOUT_US);
        if (slot >= 0) {
            ByteBuffer data = mInputs[index].duplicate();
            data.limit(offset + size).position(offset);
            ByteBuffer target = super.getBuffers(true)[slot];
            target.clear();
            target.put(data);
            super.native_queueInputBuffer(slot, 0, size, presentationTimeUs, flags);
        }
        mFreeInputs.add(index);
    }
}
