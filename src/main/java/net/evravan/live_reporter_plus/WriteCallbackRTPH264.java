/*
 * Callback for sending H.264 RTP data and reading sequence number and SSRC.
 */
package net.evravan.live_reporter_plus;

import java.nio.ByteBuffer;

interface WriteCallbackRTPH264 {

  public boolean writeCallbackRTPH264(ByteBuffer[] rtpHeader);

  public int sequenceNumberRTPH264();

  public long ssrcRTPH264();

}
