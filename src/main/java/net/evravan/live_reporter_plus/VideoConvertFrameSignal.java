/*
 * Holds a terminate flag that can be set and read.
 */
package net.evravan.live_reporter_plus;

interface VideoConvertFrameSignal {
    public void setTerminate(boolean terminate);
    public boolean terminate();
}
