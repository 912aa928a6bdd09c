/*
 * Calls for editing one audio client: a start call, setters for its RTP and RTCP addresses and
 * SSRC, and end calls to add or remove it.
 */
package net.evravan.live_reporter_plus;

import java.net.InetSocketAddress;

interface AudioClientInfoCallback {
	public boolean editStartAudioClient();
	public void setAudioClientRTPAddress(InetSocketAddress rtpAddress);
	public void setAudioClientRTCPAddress(InetSocketAddress rtcpAddress);
	public void setAudioClientSSRC(long ssrc);
	public boolean editEndAudioClientAdd();
	public void editEndAudioClientRemove();
}
