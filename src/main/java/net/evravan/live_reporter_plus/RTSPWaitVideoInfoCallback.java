/*
 * Receives a video client's RTP and RTCP addresses and SSRC, with calls that start an edit and end
 * it by adding or removing the client.
 */
package net.evravan.live_reporter_plus;

import java.net.InetSocketAddress;

interface RTSPWaitVideoInfoCallback {
	boolean editStartVideoClient();
	void setVideoClientRTPAddress(InetSocketAddress address);
	void setVideoClientRTCPAddress(InetSocketAddress address);
	void setVideoClientSSRC(long ssrc);
	boolean editEndVideoClientAdd();
	void editEndVideoClientRemove();
}
