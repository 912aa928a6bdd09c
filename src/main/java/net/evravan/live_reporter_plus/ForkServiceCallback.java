/*
 * Declares the single task that ForkControl.execFork runs on a pool thread.
 */
package net.evravan.live_reporter_plus;

interface ForkServiceCallback {

    void forkServiceCallback();

}
