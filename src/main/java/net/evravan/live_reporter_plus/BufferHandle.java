/*
 * Carries one ByteBuffer with its buffer index and timestamp, so a frame and its timing move
 * through the pipe and FIFO queues as a single object.
 */
package net.evravan.live_reporter_plus;

import java.nio.ByteBuffer;

public class BufferHandle
{
    private ByteBuffer mBuffer;
    private int mBufferIndex;
    private long mTimestamp;

    public void setBufferIndex(int index) { mBufferIndex = index; }
    public int bufferIndex() { return mBufferIndex; }

    public void setTimestamp(long timestamp) { mTimestamp = timestamp; }
    public long timestamp() { return mTimestamp; }

    public void setBuffer(ByteBuffer buffer) { mBuffer = buffer; }

    public boolean allocBuffer(int size)
    {
        // A direct buffer of the given size, replacing any buffer held before.
        mBuffer = ByteBuffer.allocateDirect(size);

        return (null != mBuffer) ? true : false;
    }

    public ByteBuffer buffer() { return mBuffer; }

}
