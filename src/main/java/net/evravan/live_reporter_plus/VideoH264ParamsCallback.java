/*
 * Receives the SPS and PPS payloads, without start codes, that VideoEncoder extracts.
 */
package net.evravan.live_reporter_plus;

interface VideoH264ParamsCallback {
    void H264SetupSPSParams(byte[] spsParams);
    void H264SetupPPSParams(byte[] ppsParams);
}
