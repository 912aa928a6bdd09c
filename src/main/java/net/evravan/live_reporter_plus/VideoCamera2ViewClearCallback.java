/*
 * Lets a view be told to clear or update its display.
 */
package net.evravan.live_reporter_plus;

interface VideoCamera2ViewClearCallback {
    public void viewClearCallback();
    public void viewUpdateCallback();
}
