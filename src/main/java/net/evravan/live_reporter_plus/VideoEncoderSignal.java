/*
 * Shared terminate flag; VideoEncoder raises it on codec errors and close.
 */
package net.evravan.live_reporter_plus;

interface VideoEncoderSignal {
    void setTerminate(boolean isTerminate);
    boolean terminate();
}
