/*
 * Two hooks, each given a BufferHandle and returning a boolean result.
 */
package net.evravan.live_reporter_plus;

interface VideoFrameConvertCallback {
    boolean videoFrameConvertCallback(BufferHandle bufferHandle);

    boolean outputVideoFrameQueuing(BufferHandle bufferHandle);
}
