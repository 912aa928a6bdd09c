/*
 * Hooks for editing an audio client entry: start and end markers, where the end either adds or
 * removes the entry, plus setters for its RTP and RTCP addresses and its SSRC.
 */
package net.evravan.live_reporter_plus;

import java.net.InetSocketAddress;

///////////////////////////////////////////////////////////////////////
//
// RTSPWaitAudioInfoCallback
//
///////////////////////////////////////////////////////////////////////
interface RTSPWaitAudioInfoCallback {
	boolean editStartAudioClient();
	boolean editEndAudioClientAdd();
	void    editEndAudioClientRemove();
	void setAudioClientRTPAddress(InetSocketAddress ipSockAddr);
	void setAudioClientRTCPAddress(InetSocketAddress ipSockAddr);
	void setAudioClientSSRC(long ssrc);
}
