/*
 * Callback that passes one packet length for updating RTCP parameters.
 */
package net.evravan.live_reporter_plus;

interface RTCPCallbackRTPAAC {
    void updateRTCPParamsRTPAAC(long rtpLen);
}
