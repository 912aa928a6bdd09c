/*
 * A single no-argument notification for a progress update.
 */
package net.evravan.live_reporter_plus;

interface OnExecuteProgressUpdate {
    void onExecuteProgressUpdate();
}
