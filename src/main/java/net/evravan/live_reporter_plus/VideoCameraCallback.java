/*
 * Receives each NV21 preview frame and millisecond timestamp from VideoCamera.
 */
package net.evravan.live_reporter_plus;

interface VideoCameraCallback {
    public void videoCaptureCallback(byte[] yuv420sp, long timestamp);
}
