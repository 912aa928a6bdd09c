/*
 * Two no-argument notifications without results, for clearing and updating a view.
 */
package net.evravan.live_reporter_plus;

interface VideoViewClearCallback {
    void viewClearCallback();
    void viewUpdateCallback();
}
