package net.evravan.live_reporter_plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;

/** The streaming parts that the pull, push and restart jobs rest on, on the plain JVM. */
public class StreamingPartsTest {

    /** Sends AUs through RTPAACMux and returns each packet as header bytes + payload bytes. */
    private static List<byte[]> mux(int... auSizes) {
        List<byte[]> packets = new ArrayList<>();
        RTPAACMux mux = new RTPAACMux();
        mux.setSampleFrequency(44100);
        mux.setWriteCallback(new WriteCallbackRTPAAC() {
            public boolean writeCallbackRTPAAC(ByteBuffer[] b) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (ByteBuffer part : b) {
                    ByteBuffer d = part.duplicate();
                    byte[] bytes = new byte[d.remaining()];
                    d.get(bytes);
                    out.write(bytes, 0, bytes.length);
                }
                packets.add(out.toByteArray());
                return true;
            }
            public int sequenceNumberRTPAAC() { return 0; }
            public long ssrcRTPAAC() { return 0; }
        });
        assertTrue(mux.open());
        for (int i = 0; i < auSizes.length; i++) {
            byte[] au = new byte[auSizes[i]];
            Arrays.fill(au, (byte) (i + 1));
            mux.setTimestamp(i + 1);
            mux.setInputAACBuffer(ByteBuffer.wrap(au));
            mux.write();
        }
        return packets;
    }

    @Test
    public void groupedAACPacketHoldsHeadersThenAUs() {
        // The third AU no longer fits, so the first two go out in one packet.
        byte[] p = mux(600, 600, 600).get(0);
        assertEquals(12 + 2 + 4 + 1200, p.length);
        assertEquals(2, p[0] >> 6 & 3);
        byte[] auHeader = {(byte) (600 >> 5), (byte) ((600 & 31) << 3)};
        assertArrayEquals(new byte[] {0, 32, auHeader[0], auHeader[1], auHeader[0], auHeader[1]}, Arrays.copyOfRange(p, 12, 18));
        assertEquals(1, p[18]);
        assertEquals(2, p[18 + 600]);
    }

    @Test
    public void fragmentedAACCarriesEveryByte() {
        List<byte[]> packets = mux(3000);
        int payload = 0;
        for (byte[] p : packets) {
            assertArrayEquals(new byte[] {0, 16, (byte) (3000 >> 5), (byte) ((3000 & 31) << 3)}, Arrays.copyOfRange(p, 12, 16));
            payload += p.length - 16;
            assertEquals(1, p[p.length - 1]);
        }
        assertTrue(packets.size() > 1);
        assertEquals(3000, payload);
        assertEquals(0x80 | 97, packets.get(packets.size() - 1)[1] & 0xff);
    }

    @Test(timeout = 10000)
    public void acceptGivesUpAfterTheTimeout() {
        ServerSockControl server = new ServerSockControl();
        server.setBindPort(0);
        server.setTimeout(200);
        assertTrue(server.open());
        assertFalse(server.accept());
        server.close();
    }

    @Test
    public void forkCloseLetsRunningTasksFinish() {
        AtomicBoolean finished = new AtomicBoolean();
        ForkControl fork = new ForkControl();
        fork.setForkCallback(() -> {
            fork.releaseParentThreadPending();
            try {
                Thread.sleep(1500);
                finished.set(true);
            } catch (InterruptedException e) {
                // cut short by shutdownNow
            }
        });
        fork.open();
        fork.execFork();
        fork.close();
        assertTrue(finished.get());
    }

    @Test
    public void signalCloseTakesBackItsHook() {
        SignalControl signal = new SignalControl();
        signal.open();
        signal.close();
        assertFalse(signal.terminate());
    }
}
