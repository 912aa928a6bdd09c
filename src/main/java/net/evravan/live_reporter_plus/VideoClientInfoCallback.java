/*
 * Declares calls to start and end a video client edit, ending with an add or a remove, and setters
 * for the client's RTP and RTCP addresses and SSRC.
 */
package net.evravan.live_reporter_plus;

import java.net.InetSocketAddress;

interface VideoClientInfoCallback {
    boolean editStartVideoClient();
    boolean editEndVideoClientAdd();
    void editEndVideoClientRemove();

    void setVideoClientRTPAddress(InetSocketAddress rtp_client_port);
    void setVideoClientRTCPAddress(InetSocketAddress rtcp_client_port);

    void setVideoClientSSRC(long client_ssrc);
}
