/*
 * Termination flag with a setter and getter; AudioEncoder.close sets it.
 */
package net.evravan.live_reporter_plus;

interface AudioEncoderSignal {
    public void setTerminate(boolean terminate);
    public boolean terminate();
}
