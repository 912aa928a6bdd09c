/*
 * VideoCamera calls these: clear on pauseCamera, update on resumeCamera.
 */
package net.evravan.live_reporter_plus;

interface VideoCameraViewClearCallback {
    public void viewClearCallback();
    public void viewUpdateCallback();
}
