/*
 * Declares callbacks that hand H.264 SPS and PPS parameter-set bytes to an implementer.
 */
package net.evravan.live_reporter_plus;

interface H264ParamsCallback {

    void H264SetupSPSParams(byte[] buffer);
    void H264SetupPPSParams(byte[] buffer);

}
