/*
 * Stop flag that threads set and poll to end their loops.
 */
package net.evravan.live_reporter_plus;

interface RTSPWaitModuleSignal {
	public void setTerminate(boolean terminate);
	public boolean terminate();
}
