/*
 * Hooks for editing video server settings: start and end of an edit, RTP and RTCP addresses, and
 * SSRC.
 */
package net.evravan.live_reporter_plus;

import java.net.InetSocketAddress;

interface VideoServerInfoCalllback {
    boolean editStartVideoServer();
    void editEndVideoServerRemove();
    boolean editEndVideoServerAdd();
    void setVideoServerRTPAddress(InetSocketAddress address);
    void setVideoServerRTCPAddress(InetSocketAddress address);
    void setVideoServerSSRC(long ssrc);
}
