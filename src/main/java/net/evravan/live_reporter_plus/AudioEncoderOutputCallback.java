/*
 * Receives encoded audio buffers with their id and millisecond timestamp.
 */
package net.evravan.live_reporter_plus;

import java.nio.ByteBuffer;

interface AudioEncoderOutputCallback {
    int audioEncoderOutputCallback(ByteBuffer buf, int bufferId, long timestamp);
}
