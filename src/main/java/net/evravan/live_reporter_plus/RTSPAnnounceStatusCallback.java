/*
 * Notification hooks for when an announce connection comes up and when it goes down.
 */
package net.evravan.live_reporter_plus;

///////////////////////////////////////////////////////////////////////
//
// RTSPAnnounceStatusCallback
//
///////////////////////////////////////////////////////////////////////
interface RTSPAnnounceStatusCallback {
	void statusConnectInformation();
	void statusDisconnectInformation();
}
