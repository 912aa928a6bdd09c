/*
 * Callback through which RTCP parameters send data and obtain the SSRC.
 */
package net.evravan.live_reporter_plus;

import java.nio.ByteBuffer;

interface WriteCallbackRTCPParams {
  boolean writeCallbackRTCPParams(ByteBuffer[] buffers);
  long ssrcRTCPParams();
}
