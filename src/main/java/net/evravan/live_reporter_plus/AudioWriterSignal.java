/*
 * Termination flag with a setter and a getter.
 */
package net.evravan.live_reporter_plus;

interface AudioWriterSignal {
    void setTerminate(boolean terminate);
    boolean terminate();
}
