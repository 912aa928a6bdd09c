/*
 * Receives requests to clear or update a preview view.
 */
package net.evravan.live_reporter_plus;

interface VideoCaptureViewClearCallback {
    void viewClearCallback();
    void viewUpdateCallback();
}
