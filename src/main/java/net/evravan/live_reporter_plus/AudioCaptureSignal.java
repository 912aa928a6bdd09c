/*
 * Stop flag that a capture loop polls and its owner raises to end it.
 */
package net.evravan.live_reporter_plus;

interface AudioCaptureSignal {
	public void setTerminate(boolean term);

	public boolean terminate();
}
