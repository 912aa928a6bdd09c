/*
 * Exercises the streaming building blocks on the plain JVM: RTP packetizing of AAC and H.264, the
 * interleaved RTSP relay in both directions, socket and FIFO helpers, fork and signal control,
 * digest header parsing and SDP output. The mux helper feeds access units through RTPAACMux and
 * captures each emitted packet as flat bytes, and openRelay wires an RTSPInterleaved relay to one
 * end of a loopback TCP pair with small buffers. Each test builds its own objects and closes them
 * itself, so no state is shared between tests. Timeouts on the network tests turn a hang into a
 * failure.
 */
package net.evravan.live_reporter_plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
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
        // The callback accepts every packet and flattens the header and payload buffers in order;
        // sequence number and SSRC are zero, so the RTP header bytes do not vary between runs.
        mux.setWriteCallback(new WriteCallbackRTPAAC() {
            public boolean writeCallbackRTPAAC(ByteBuffer[] b) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (ByteBuffer part : b) {
                    // Reading through a duplicate leaves the mux's own buffer positions untouched.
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
            // Filling AU i with the value i+1 lets the tests tell, from any payload byte, which AU
            // it came from.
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
        // The expected length is a 12-byte RTP header, a 2-byte AU-headers-length, two 2-byte AU
        // headers, and the two 600-byte AUs.
        assertEquals(12 + 2 + 4 + 1200, p.length);
        // The top two bits of the first byte hold the RTP version, which must be 2.
        assertEquals(2, p[0] >> 6 & 3);
        // An AU header packs a 13-bit size above a 3-bit index: 600 = 18*32 + 24, so the bytes are
        // 18 and 24<<3 = 192.
        byte[] auHeader = {(byte) (600 >> 5), (byte) ((600 & 31) << 3)};
        // The AU-headers-length of {0, 32} counts bits, so 32 means two 16-bit AU headers.
        assertArrayEquals(new byte[] {0, 32, auHeader[0], auHeader[1], auHeader[0], auHeader[1]}, Arrays.copyOfRange(p, 12, 18));
        assertEquals(1, p[18]);
        // At offset 18+600 the second AU begins, and its bytes carry the value 2.
        assertEquals(2, p[18 + 600]);
    }

    @Test
    public void fragmentedAACCarriesEveryByte() {
        List<byte[]> packets = mux(3000);
        int payload = 0;
        for (byte[] p : packets) {
            // Every fragment carries a single AU header (length 16 bits) that gives the whole AU
            // size of 3000, not the size of the fragment.
            assertArrayEquals(new byte[] {0, 16, (byte) (3000 >> 5), (byte) ((3000 & 31) << 3)}, Arrays.copyOfRange(p, 12, 16));
            // Everything after the 16 header bytes is AU payload, so these sums must add up to
            // exactly 3000.
            payload += p.length - 16;
            assertEquals(1, p[p.length - 1]);
        }
        assertTrue(packets.size() > 1);
        assertEquals(3000, payload);
        // On the last fragment the second byte must be the marker bit 0x80 together with payload
        // type 97.
        assertEquals(0x80 | 97, packets.get(packets.size() - 1)[1] & 0xff);
    }

    @Test(timeout = 10000)
    public void acceptGivesUpAfterTheTimeout() {
        ServerSockControl server = new ServerSockControl();
        // Port 0 lets the system choose a free port, so no client can be expected to connect.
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
        // For finished to be true, close must wait out the 1.5-second task and not cut it short.
        fork.close();
        assertTrue(finished.get());
    }

    @Test
    public void signalCloseTakesBackItsHook() {
        SignalControl signal = new SignalControl();
        signal.open();
        signal.close();
        // After close, terminate must report false.
        assertFalse(signal.terminate());
    }

    @Test
    public void serverCloseAfterAFailedBindIsQuiet() throws Exception {
        // Holding this socket open keeps its port taken, so the server's bind is sure to fail.
        try (ServerSocket busy = new ServerSocket(0)) {
            ServerSockControl server = new ServerSockControl();
            server.setBindPort(busy.getLocalPort());
            assertFalse(server.open());
            // Calling close on a server that never opened must not throw.
            server.close();
        }
    }

    @Test(timeout = 10000)
    public void multiSockReadsADatagramAfterOpen() throws Exception {
        int port;
        // The probe socket is opened only to obtain a free UDP port, and it is closed again before
        // MultiSock binds to that port.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        List<Byte> got = new ArrayList<>();
        MultiSock sock = new MultiSock();
        sock.setClient(1);
        sock.setPortNumber(port);
        sock.setReadPacketCallback(b -> {
            // A position above zero means the read placed bytes in the buffer; the first of them
            // is recorded.
            if (b.position() > 0) got.add(b.get(0));
            return true;
        });
        assertTrue(sock.open());
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.send(new DatagramPacket(new byte[] {7}, 1, InetAddress.getLoopbackAddress(), port));
            // The loop keeps polling read until the datagram arrives, and the test timeout limits
            // how long that can take.
            while (got.isEmpty()) {
                sock.read();
                Thread.sleep(10);
            }
        } finally {
            sock.close();
        }
        assertEquals(Arrays.asList((byte) 7), got);
    }

    @Test(timeout = 10000)
    public void twoPutsWakeTwoWaitingConsumers() throws Exception {
        FIFOHandle fifo = new FIFOHandle();
        fifo.setWaitTimeout(0);
        fifo.open();
        List<Object> got = Collections.synchronizedList(new ArrayList<>());
        Thread[] consumers = {new Thread(() -> got.add(fifo.FIFOGet())), new Thread(() -> got.add(fifo.FIFOGet()))};
        for (Thread c : consumers) {
            c.start();
        }
        for (Thread c : consumers) {
            while (c.getState() != Thread.State.WAITING) Thread.sleep(10);
        }
        // Both puts go in before either consumer can run.
        synchronized (fifo) {
            fifo.FIFOPut("a");
            fifo.FIFOPut("b");
        }
        for (Thread c : consumers) {
            c.join(2000);
        }
        // The result is taken before the flush, so the flush cannot change it.
        boolean bothDone = !consumers[0].isAlive() && !consumers[1].isAlive();
        fifo.FIFOFlush();
        assertTrue(bothDone);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(got));
    }

    /** Opens relay for video (channels 0 and 1) on one end of a local TCP pair; returns the player's end. */
    private static Socket openRelay(RTSPInterleaved relay) throws IOException {
        // The listener is closed when this block ends, but the accepted channel stays open and
        // belongs to the relay.
        try (ServerSocketChannel listener = ServerSocketChannel.open()) {
            listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            Socket player = new Socket();
            // The 4096-byte receive and send buffers are small, so a few frames are enough to fill
            // them and the relay's writes are left waiting.
            player.setReceiveBufferSize(4096);
            // A blocking connect completes through the listen backlog even before accept is
            // called.
            player.connect(listener.getLocalAddress());
            SocketChannel channel = listener.accept();
            channel.setOption(StandardSocketOptions.SO_SNDBUF, 4096);
            relay.setRTSPChannel(channel);
            relay.setUseVideo(true);
            relay.setVideoRTCPChannel(1);
            assertTrue(relay.open());
            return player;
        }
    }

    @Test(timeout = 30000)
    public void interleavedRelayKeepsFramesWholeForASlowPlayer() throws Exception {
        int frames = 40;
        int size = 1400;
        RTSPInterleaved relay = new RTSPInterleaved();
        try (Socket player = openRelay(relay); DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The player starts reading only after a while, so the relay's writes meet full buffers.
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            Thread reader = new Thread(() -> {
                try {
                    Thread.sleep(500);
                    player.setSoTimeout(3000);
                    InputStream in = player.getInputStream();
                    byte[] b = new byte[8192];
                    int n;
                    // Reading stops once every framed byte has come in, at end of stream, or when
                    // the 3-second read timeout throws.
                    while (got.size() < frames * (4 + size) && (n = in.read(b)) > 0) {
                        got.write(b, 0, n);
                    }
                } catch (Exception e) {
                    // bytes missing: the checks below fail
                }
            });
            reader.start();
            int port = ((InetSocketAddress) relay.videoRTPSelfAddress()).getPort();
            for (int i = 0; i < frames; i++) {
                byte[] d = new byte[size];
                Arrays.fill(d, (byte) i);
                // 40 frames of 1404 bytes each, 56160 bytes in all, is far more than the two
                // 4096-byte buffers can hold.
                rtp.send(new DatagramPacket(d, size, InetAddress.getLoopbackAddress(), port));
            }
            for (int i = 0; i < frames; i++) {
                // The relay is driven once for each datagram sent.
                relay.keepSessionInterleaved();
            }
            reader.join();
            byte[] b = got.toByteArray();
            assertEquals(frames * (4 + size), b.length);
            for (int i = 0; i < frames; i++) {
                int at = i * (4 + size);
                // Each interleaved frame is '$', channel 0, then the 16-bit length (1400 = 0x0578
                // gives 5 and 0x78), and its first and last payload bytes must both equal i, which
                // proves frames were neither split nor reordered.
                assertArrayEquals(new byte[] {'$', 0, (byte) (size >> 8), (byte) size, (byte) i, (byte) i},
                        new byte[] {b[at], b[at + 1], b[at + 2], b[at + 3], b[at + 4], b[at + 3 + size]});
            }
        } finally {
            relay.close();
        }
    }

    @Test(timeout = 10000)
    public void interleavedRelayForwardsEveryFrameOfOneRead() throws Exception {
        RTSPInterleaved relay = new RTSPInterleaved();
        try (Socket player = openRelay(relay); DatagramSocket rtcp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // A first report from the sender's RTCP socket gives the relay its return address.
            int port = ((InetSocketAddress) relay.videoRTCPSelfAddress()).getPort();
            // The relay learns the RTCP peer address from this 8-byte datagram, and the
            // keepSessionInterleaved call after it processes the datagram.
            rtcp.send(new DatagramPacket(new byte[8], 8, InetAddress.getLoopbackAddress(), port));
            relay.keepSessionInterleaved();
            // Two complete channel-1 frames with 2-byte payloads go out in a single TCP write, so
            // the relay must take both from one read.
            player.getOutputStream().write(new byte[] {'$', 1, 0, 2, 'a', 'b', '$', 1, 0, 2, 'c', 'd'});
            relay.keepSessionInterleaved();
            // The timeout makes a missing datagram fail the test instead of blocking.
            rtcp.setSoTimeout(2000);
            for (String expected : new String[] {"ab", "cd"}) {
                DatagramPacket p = new DatagramPacket(new byte[16], 16);
                rtcp.receive(p);
                assertEquals(expected, new String(p.getData(), 0, p.getLength(), "US-ASCII"));
            }
        } finally {
            relay.close();
        }
    }

    @Test
    public void failedH264FragmentEndsTheNALUnit() {
        // The second of three fragments is not sent: nothing more goes out and only the first counts.
        List<Integer> fuHeaders = new ArrayList<>();
        int[] counted = {0};
        RTPH264Mux mux = new RTPH264Mux();
        mux.setWriteCallback(new WriteCallbackRTPH264() {
            public boolean writeCallbackRTPH264(ByteBuffer[] b) {
                // Byte 13 is the FU header, which follows the 12-byte RTP header and the FU
                // indicator at byte 12.
                fuHeaders.add(b[0].get(13) & 0xff);
                // The second packet is refused, so the fragment that follows it is never produced.
                return fuHeaders.size() != 2;
            }
            public int sequenceNumberRTPH264() { return 0; }
            public long ssrcRTPH264() { return 0; }
        });
        mux.setRTCPCallback(length -> counted[0]++);
        assertTrue(mux.open());
        // Here the NAL unit header comes after a 4-byte start code 00 00 00 01; 0x65 is an IDR
        // slice of type 5.
        mux.setNALTypePosition(4);
        byte[] nal = new byte[4 + 3000];
        nal[3] = 1;
        nal[4] = 0x65;
        mux.setH264NALBuffer(ByteBuffer.wrap(nal));
        assertFalse(mux.write());
        // 0x85 is the start bit combined with type 5, and 0x05 is a middle fragment; no end
        // fragment (0x45) must follow the failure.
        assertEquals(Arrays.asList(0x85, 0x05), fuHeaders);
        // Only the one packet that was accepted counts toward RTCP.
        assertEquals(1, counted[0]);
    }

    @Test
    public void digestHeaderCutShortIsRefused() {
        RTSPWaitAuthorization auth = new RTSPWaitAuthorization();
        auth.setAuthType(RTSPWaitAuthorization.WAITAUTH_DIGEST);
        auth.setUserName("reporter");
        auth.resetAuthStatus();
        // an unterminated value, then a key with nothing after it
        auth.parseAuthHeader("Authorization: Digest username=\"reporter\r\n");
        auth.parseAuthHeader("Authorization: Digest username\n");
        // Neither malformed header may mark the request as authorized.
        assertFalse(auth.authStatus());
    }

    @Test
    public void vp8SdpHoldsItsVideoSection() {
        SDPParams sdp = new SDPParams();
        sdp.setVideoUse();
        sdp.setVideoCodec(SDPParams.SDP_VIDEO_VP8);
        sdp.setSDPParams();
        // The full SDP text is the failure message, so the actual output shows when the check
        // fails.
        assertTrue(sdp.SDPBuf(), sdp.SDPBuf().contains("a=rtpmap:96 VP8/90000\r\n"));
        // The video section has to come last, ending with its track control line.
        assertTrue(sdp.SDPBuf(), sdp.SDPBuf().endsWith("a=control:trackID=0\r\n"));
    }
}
