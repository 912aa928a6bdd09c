/*
 * Receives each encoded buffer; the returned id is released, -1 skips that.
 */
package net.evravan.live_reporter_plus;

import java.nio.ByteBuffer;

interface VideoEncoderOutputCallback {
    int videoEncoderOutputCallback(ByteBuffer byteBuffer, int inputBufferId, long ptsMsec);
}
