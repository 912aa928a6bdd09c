/*
 * MultiSock.write calls this once per destination before sending, passing the outgoing buffers and
 * its object ID.
 */
package net.evravan.live_reporter_plus;

import java.nio.ByteBuffer;

interface PrepareBufferCallback {
    void prepareBuffer(ByteBuffer[] buf, int objectID);
}
