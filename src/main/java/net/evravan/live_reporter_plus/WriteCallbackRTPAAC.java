/*
 * Callback for sending AAC RTP data and reading sequence number and SSRC.
 */
package net.evravan.live_reporter_plus;

import java.nio.ByteBuffer;

interface WriteCallbackRTPAAC {

  public boolean writeCallbackRTPAAC(ByteBuffer[] rtpHeader);

  public int sequenceNumberRTPAAC();

  public long ssrcRTPAAC();

}
