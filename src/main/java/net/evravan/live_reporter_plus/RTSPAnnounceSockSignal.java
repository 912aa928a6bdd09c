/*
 * A termination hook for the socket; RTSPAnnounceSession implements it by forwarding to its own
 * signal.
 */
package net.evravan.live_reporter_plus;

interface RTSPAnnounceSockSignal {
	 boolean terminate();
	 void setTerminate(boolean terminate);
}
