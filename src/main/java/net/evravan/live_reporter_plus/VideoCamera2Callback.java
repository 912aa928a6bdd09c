/*
 * Declares a callback taking and returning an Image, plus completion notice.
 */
package net.evravan.live_reporter_plus;

import android.media.Image;

interface VideoCamera2Callback {
    public Image videoCaptureCallback(Image image);
    public void queuingCompletionCallback();
}
