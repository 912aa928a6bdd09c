/*
 * Callback that passes one packet length for updating RTCP parameters.
 */
package net.evravan.live_reporter_plus;

interface RTCPCallbackRTPH264 {
    void updateRTCPParamsRTPH264(long rtpLen);
}
