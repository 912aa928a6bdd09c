/*
 * A termination flag that the session polls and its owner can set.
 */
package net.evravan.live_reporter_plus;

interface RTSPAnnounceSessionSignal {
	 boolean terminate();
	 void setTerminate(boolean terminate);
}
