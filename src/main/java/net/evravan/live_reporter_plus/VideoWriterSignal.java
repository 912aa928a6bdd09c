/*
 * Terminate flag with setter and getter, shaped like VideoEncoderSignal.
 */
package net.evravan.live_reporter_plus;

interface VideoWriterSignal {
    void setTerminate(boolean isTerminate);
    boolean terminate();
}
