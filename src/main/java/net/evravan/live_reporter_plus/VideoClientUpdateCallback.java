/*
 * Receives a client status update as an int code.
 */
package net.evravan.live_reporter_plus;

interface VideoClientUpdateCallback {
    void clientUpdateInformation(int status);
}
