/*
 * Hands a read buffer to a handler that returns a boolean result.
 */
package net.evravan.live_reporter_plus;

import java.nio.ByteBuffer;

interface ReadPacketCallback {
	public boolean readPacketBuffer(ByteBuffer readBuffer);
}
