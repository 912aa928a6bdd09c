/*
 * Receives captured frames as byte arrays or Images, plus a queuing completion signal.
 */
package net.evravan.live_reporter_plus;

import android.media.Image;

interface VideoCaptureCallback {
    void videoCaptureCallback(byte[] image_data, long timestamp);
    Image videoCaptureCallback(Image image);
    void queuingCompletionCallback();
}
