/*
 * Polled during a session; returning true asks the wait loop to stop.
 */
package net.evravan.live_reporter_plus;

interface RTSPWaitMainSignal {
    public boolean terminate();
}
