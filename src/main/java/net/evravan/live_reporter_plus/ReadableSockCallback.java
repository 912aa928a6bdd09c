/*
 * Called with a channel and an untyped buffer object when data is readable.
 */
package net.evravan.live_reporter_plus;

import java.nio.channels.SelectableChannel;

interface ReadableSockCallback {
	abstract void readableSocketCallback(SelectableChannel channel, Object readBufferObj);
}
