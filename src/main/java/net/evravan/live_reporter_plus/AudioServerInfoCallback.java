/*
 * Callbacks that start, add or remove audio server edits and set its SSRC and its RTP and RTCP
 * addresses.
 */
package net.evravan.live_reporter_plus;

import java.net.InetSocketAddress;

interface AudioServerInfoCallback {
    boolean editStartAudioServer();
    boolean editEndAudioServerAdd();
    void editEndAudioServerRemove();
    public void setAudioServerSSRC(long ssrc);
    public void setAudioServerRTPAddress(InetSocketAddress address);
    public void setAudioServerRTCPAddress(InetSocketAddress address);
}
