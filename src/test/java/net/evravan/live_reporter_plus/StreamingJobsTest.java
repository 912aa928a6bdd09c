package net.evravan.live_reporter_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerArray;

import net.evravan.live_reporter_plus.start.AppStart;
import net.evravan.live_reporter_plus.start.MediaCodecStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, pull, push, VIEW-intent and reboot jobs through MainActivity under Robolectric, with
 * ffmpeg/ffprobe as the RTSP peers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingJobsTest {
    private static final int WAIT_PORT = 18554;
    private static final int WEB_PORT = 18080;
    private static final String LIVE = "rtsp://127.0.0.1:" + WAIT_PORT + "/live";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private final List<Process> processes = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        for (Process p : processes) {
            p.destroyForcibly();
        }
        if (controller != null) {
            AppStart.finish(controller);
        }
    }

    // ---- job 1: start ----

    @Test
    public void startOpensComponentsAndShowsStoredPorts() throws Exception {
        launch(launcher(), new String[0]);

        assertTrue(label(R.id.my_address).matches("rtsp://[^/:]+:" + WAIT_PORT));
        assertTrue(label(R.id.httpd_address).matches("http://[^/:]+:" + WEB_PORT));
        assertTrue(accepts(WAIT_PORT));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WEB_PORT + "/").openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(2000);
        assertTrue(c.getResponseCode() > 0);
    }

    // ---- job 2: pull ----

    @Test
    public void pullOverTcpDecodesH264AndCountsTheClient() throws Exception {
        launch(launcher(), new String[0]);
        int[] maxCount = {0};
        String out = run(Duration.ofSeconds(20), () -> {
            try {
                maxCount[0] = Math.max(maxCount[0], Integer.parseInt(label(R.id.client_connect_count_textview)));
            } catch (NumberFormatException e) {
                // not a count yet
            }
        }, "ffmpeg", "-v", "info", "-nostats", "-rtsp_transport", "tcp", "-i", LIVE, "-frames:v", "20", "-f", "null", "-");
        assertTrue(out, out.contains("Video: h264"));
        assertTrue(out, out.matches("(?s).*frame=\\s*20 .*"));
        assertEquals(1, maxCount[0]);
    }

    @Test
    public void pullOverUdpGivesH264() throws Exception {
        launch(launcher(), new String[0]);
        assertEquals("h264", probe("udp", LIVE));
    }

    @Test
    public void digestAuthAcceptsOnlyTheStoredCredentials() throws Exception {
        launch(launcher(), new String[] {"auth"});
        assertEquals("h264", probe("tcp", "rtsp://reporter:s3cret@127.0.0.1:" + WAIT_PORT + "/live"));
        assertEquals("", probe("tcp", "rtsp://reporter:wrong@127.0.0.1:" + WAIT_PORT + "/live"));
        assertEquals("", probe("tcp", LIVE));
    }

    @Test
    public void audioOnGivesAacBesideH264() throws Exception {
        launch(launcher(), new String[] {"audio"});
        String out = run(Duration.ofSeconds(20), null, "ffmpeg", "-v", "info", "-nostats", "-rtsp_transport", "tcp",
                "-i", LIVE, "-t", "2", "-map", "0:a", "-f", "null", "-");
        assertTrue(out, out.contains("Video: h264"));
        assertTrue(out, out.contains("Audio: aac"));
        assertTrue(out, out.matches("(?s).*size=N/A time=00:00:0[12].*"));
    }

    // ---- job 3: push ----

    @Test
    public void pushStreamsH264AndDisconnects() throws Exception {
        int port = 18600;
        launch(launcher(), new String[0]);
        Process ffmpeg = start("ffmpeg", "-v", "info", "-nostats", "-progress", "pipe:1", "-rtsp_flags", "listen",
                "-timeout", "15", "-i", "rtsp://127.0.0.1:" + port + "/live", "-t", "30", "-f", "null", "-");
        assertTrue(AppStart.runUntil(Duration.ofSeconds(5), () -> listening(port)));

        fillPushFields(port);
        Button button = activity.findViewById(R.id.announce_button);
        button.performClick();

        String connected = activity.getString(R.string.announce_connected_success);
        assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> connected.equals(label(R.id.announce_status_view))));
        assertEquals(activity.getString(R.string.announce_button_disconnect), button.getText().toString());
        // ffmpeg decodes H.264 frames; the controls are back after their 4 s guard.
        assertTrue(output(ffmpeg), AppStart.runUntil(Duration.ofSeconds(15),
                () -> decodedFrames(ffmpeg) >= 10 && button.getVisibility() == View.VISIBLE));
        assertTrue(output(ffmpeg).contains("Video: h264"));

        // A second tap disconnects: the server sees the session end.
        button.performClick();
        assertEquals(activity.getString(R.string.announce_not_connected), label(R.id.announce_status_view));
        assertEquals(activity.getString(R.string.announce_button_connect), button.getText().toString());
        assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> !ffmpeg.isAlive()));
    }

    @Test
    public void cancelledPushLoginLeavesThePullServerRunning() throws Exception {
        launch(launcher(), new String[0]);
        try (ServerSocket server = new ServerSocket(18602, 5, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> answerPush(server, true)).start();
            fillPushFields(18602);
            Button button = activity.findViewById(R.id.announce_button);
            AlertDialog[] login = {null};
            for (int round = 0; round < 2; round++) {
                AlertDialog before = login[0];
                button.performClick();
                assertTrue(AppStart.runUntil(Duration.ofSeconds(15), () -> {
                    login[0] = ShadowAlertDialog.getLatestAlertDialog();
                    return login[0] != before && login[0] != null && login[0].isShowing();
                }));
                login[0].getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                AppStart.runUntil(Duration.ofSeconds(2), () -> !login[0].isShowing());
                // The pull server still serves its clients.
                assertEquals("h264", probe("tcp", LIVE));
            }
        }
    }

    private void fillPushFields(int port) {
        ((EditText) activity.findViewById(R.id.announce_address)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.announce_port)).setText("" + port);
        ((EditText) activity.findViewById(R.id.announce_application_name)).setText("live");
    }

    /**
     * A push server that sends each reply in two parts, cut inside its CSeq line. With login it answers OPTIONS
     * with 200 and every other request with a Digest 401; without, it answers all with 200, gives SETUP the
     * session id "ab12cd34" and answers a RECORD with another id with 454.
     */
    private static void answerPush(ServerSocket server, boolean login) {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String request;
                while ((request = in.readLine()) != null) {
                    String cseq = "";
                    String session = "";
                    int length = 0;
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        if (line.startsWith("CSeq:")) cseq = line.substring(5).trim();
                        if (line.startsWith("Session:")) session = line.substring(8).trim();
                        if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                    }
                    in.skip(length);
                    String reply = request.startsWith("OPTIONS") ? "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n"
                            + "Public: OPTIONS, ANNOUNCE, SETUP, RECORD, TEARDOWN\r\n\r\n"
                            : login ? "RTSP/1.0 401 Unauthorized\r\nCSeq: " + cseq + "\r\n"
                            + "WWW-Authenticate: Digest realm=\"push\", nonce=\"0123abcd\"\r\n\r\n"
                            : request.startsWith("RECORD") && !session.equals("ab12cd34")
                            ? "RTSP/1.0 454 Session Not Found\r\nCSeq: " + cseq + "\r\n\r\n"
                            : "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n"
                            + (request.startsWith("SETUP") ? "Session: ab12cd34;timeout=60\r\n\r\n" : "\r\n");
                    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                    int cut = reply.indexOf("CSeq") + 3;
                    s.getOutputStream().write(bytes, 0, cut);
                    // longer than the client's 500 ms between reads, so that it reads the first part alone
                    Thread.sleep(800);
                    s.getOutputStream().write(bytes, cut, bytes.length - cut);
                }
            } catch (java.io.IOException | InterruptedException e) {
                // closed by the client or by the test's end
            }
        }
    }

    // ---- job 4: VIEW intent ----

    @Test
    public void viewIntentPrefillsPushFieldsAndStoresCredentials() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("rtsp://pusher:pa:ss@127.0.0.1:18601/live/cam"));
        launch(view, new String[0]);

        assertEquals("127.0.0.1", label(R.id.announce_address));
        assertEquals("18601", label(R.id.announce_port));
        assertEquals("live/cam", label(R.id.announce_application_name));
        SettingData data = settings();
        data.setSettingKeyString(SettingData.STRING_CONNECT_USERNAME);
        assertEquals("pusher", data.stringData());
        data.setSettingKeyString(SettingData.STRING_CONNECT_PASSWORD);
        assertEquals("pa:ss", data.stringData());
        data.close();
    }

    // ---- job 7: reboot ----

    @Test
    public void rebootReturnsPromptlyAndStreamsAgainWithAudio() throws Exception {
        launch(launcher(), new String[] {"audio"});
        long begin = System.nanoTime();
        View reboot = activity.findViewById(R.id.reboot_control_button);
        reboot.performClick();
        assertTrue(System.nanoTime() - begin < 5_000_000_000L);
        assertEquals(View.INVISIBLE, reboot.getVisibility());
        assertFalse(accepts(WAIT_PORT));
        // The components reopen 2 s later and the controls come back after 5 s.
        assertTrue(AppStart.runUntil(Duration.ofSeconds(8), () -> reboot.getVisibility() == View.VISIBLE));
        assertTrue(label(R.id.my_address).endsWith(":" + WAIT_PORT));

        String out = run(Duration.ofSeconds(20), null, "ffmpeg", "-v", "info", "-nostats", "-rtsp_transport", "tcp",
                "-i", LIVE, "-t", "2", "-f", "null", "-");
        assertTrue(out, out.contains("Video: h264"));
        assertTrue(out, out.contains("Audio: aac"));
        assertTrue(out, out.matches("(?s).*frame=\\s*[1-9][0-9]* .*size=N/A time=00:00:0[12].*"));
    }

    // ---- helpers ----

    private static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private static SettingData settings() {
        SettingData data = new SettingData();
        data.setContext(RuntimeEnvironment.getApplication());
        assertTrue(data.open());
        return data;
    }

    /** Stores the test's ports and options ("audio", "auth") as the settings screen does, then launches. */
    private void launch(Intent intent, String[] options) {
        List<String> opts = Arrays.asList(options);
        SettingData data = settings();
        data.setSettingKeyValue(SettingData.VALUE_NETWORK_WAIT_PORT);
        data.setValueData(WAIT_PORT);
        data.setSettingKeyValue(SettingData.VALUE_NETWORK_WEB_PORT);
        data.setValueData(WEB_PORT);
        data.setSettingKeyBool(SettingData.BOOL_USE_AUDIO);
        data.setBoolData(opts.contains("audio"));
        data.setSettingKeyBool(SettingData.BOOL_USE_RTSP_WAIT_AUTH);
        data.setBoolData(opts.contains("auth"));
        data.setSettingKeyString(SettingData.STRING_USERNAME);
        data.setStringData("reporter");
        data.setSettingKeyString(SettingData.STRING_PASSWORD);
        data.setStringData("s3cret");
        assertTrue(data.write());
        data.close();

        controller = AppStart.launch(intent);
        activity = controller.get();
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The codec names ffprobe reports, one per line ("" when it fails). */
    private String probe(String transport, String url) throws Exception {
        Process p = start("ffprobe", "-v", "error", "-rtsp_transport", transport, "-show_entries", "stream=codec_name",
                "-of", "csv=p=0", url);
        assertTrue(output(p), AppStart.runUntil(Duration.ofSeconds(20), () -> !p.isAlive()));
        return p.exitValue() == 0 ? output(p).trim() : "";
    }

    /** Runs a process to its end while the main looper idles, calling each (may be null) meanwhile. */
    private String run(Duration limit, Runnable each, String... command) throws Exception {
        Process p = start(command);
        boolean ended = AppStart.runUntil(limit, () -> {
            if (each != null) {
                each.run();
            }
            return !p.isAlive();
        });
        assertTrue(output(p), ended);
        return output(p);
    }

    private final List<File> outputs = new ArrayList<>();

    private Process start(String... command) throws Exception {
        File out = File.createTempFile("streaming-jobs", ".txt");
        out.deleteOnExit();
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                .redirectOutput(out).start();
        processes.add(p);
        outputs.add(out);
        return p;
    }

    private String output(Process p) throws Exception {
        return new String(Files.readAllBytes(outputs.get(processes.indexOf(p)).toPath()), StandardCharsets.UTF_8);
    }

    private static boolean accepts(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** The last frame count ffmpeg's -progress reported. */
    private int decodedFrames(Process p) {
        try {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?m)^frame=(\\d+)$").matcher(output(p));
            int n = 0;
            while (m.find()) {
                n = Integer.parseInt(m.group(1));
            }
            return n;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Whether a TCP socket listens on 127.0.0.1:port, read from /proc so that ffmpeg's single accept is kept. */
    private static boolean listening(int port) {
        String local = String.format(":%04X ", port);
        try {
            for (String line : Files.readAllLines(new File("/proc/net/tcp").toPath())) {
                String[] f = line.trim().split("\\s+");
                if (f.length > 3 && (f[1] + " ").endsWith(local) && f[3].equals("0A")) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /** A recorder that fails to set up, as one does when the microphone is refused. */
    @Implements(AudioRecord.class)
    public static class RefusedMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return 4096;
        }

        @Implementation
        protected int native_setup(Object record, Object attributes, int[] rate, int channelMask, int indexMask,
                int format, int size, int[] session, Parcel source, long nativeRecord, int history, int flags) {
            return -1;
        }
    }

    // ---- job 1: start with audio on and the microphone refused ----

    @Test
    @Config(shadows = RefusedMicrophone.class)
    public void refusedMicrophoneClosesTheAudioPartsOpenedBeforeIt() throws Exception {
        launch(launcher(), new String[] {"audio"});
        // The audio writer opened before capture has let its RTP port go again.
        new DatagramSocket(6972, InetAddress.getByName("127.0.0.1")).close();
    }

    // ---- job 2 on a device whose encoder replaces its output buffers ----

    @Test
    @Config(shadows = OutputBuffersChangingCodec.class)
    public void pullGivesH264WhenTheEncoderReplacesItsOutputBuffers() throws Exception {
        launch(launcher(), new String[0]);
        assertEquals("h264", probe("tcp", LIVE));
    }

    /** As on older devices: the output buffers handed out at start are replaced before the first output. */
    @Implements(MediaCodec.class)
    public static class OutputBuffersChangingCodec extends MediaCodecStandIn {
        private boolean mIsChanged;

        @Implementation
        @Override
        protected ByteBuffer[] getBuffers(boolean input) {
            ByteBuffer[] buffers = super.getBuffers(input);
            if (input || mIsChanged) {
                return buffers;
            }
            ByteBuffer[] before = new ByteBuffer[buffers.length];
            for (int i = 0; i < before.length; i++) {
                before[i] = ByteBuffer.allocate(buffers[i].capacity());
            }
            return before;
        }

        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            if (!mIsChanged) {
                mIsChanged = true;
                return MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED;
            }
            return super.native_dequeueOutputBuffer(info, timeoutUs);
        }
    }

    @Test
    public void videoOnlyPlayersBesideAudioLeaveNoClientBehind() throws Exception {
        launch(launcher(), new String[] {"audio"});
        // Two players that set up the video track alone, one over TCP and one over UDP, at once.
        Process tcp = start("ffmpeg", "-v", "error", "-rtsp_transport", "tcp", "-allowed_media_types", "video",
                "-i", LIVE, "-t", "4", "-f", "null", "-");
        assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> "1".equals(label(R.id.client_connect_count_textview))));
        assertEquals("h264", run(Duration.ofSeconds(20), null, "ffprobe", "-v", "error", "-rtsp_transport", "udp",
                "-allowed_media_types", "video", "-show_entries", "stream=codec_name", "-of", "csv=p=0", LIVE).trim());
        assertTrue(output(tcp), AppStart.runUntil(Duration.ofSeconds(20),
                () -> !tcp.isAlive() && "0".equals(label(R.id.client_connect_count_textview))));
    }

    @Test
    public void overlongHeaderLineClosesTheConnection() throws Exception {
        launch(launcher(), new String[0]);
        char[] agent = new char[2000];
        Arrays.fill(agent, 'a');
        try (Socket s = new Socket("127.0.0.1", WAIT_PORT)) {
            s.setSoTimeout(10);
            s.getOutputStream().write(("OPTIONS " + LIVE + " RTSP/1.0\r\nCSeq: 1\r\nUser-Agent: " + new String(agent)
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // The line cannot fit the server's read buffer: the server closes (a reset, as the rest of the line
            // is left unread) instead of answering on and on.
            byte[] buf = new byte[4096];
            assertTrue(AppStart.runUntil(Duration.ofSeconds(15), () -> {
                try {
                    return s.getInputStream().read(buf) == -1;
                } catch (java.net.SocketTimeoutException e) {
                    return false;
                } catch (java.io.IOException e) {
                    return true;
                }
            }));
        }
    }

    // ---- job 3: push, its session and module against the push server above ----

    @Test
    public void pushSessionTakesSplitRepliesAndALetteredSessionId() throws Exception {
        try (ServerSocket server = new ServerSocket(18603, 5, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> answerPush(server, false)).start();
            RTSPAnnounceSession session = pushSession(18603);
            assertTrue(open(session));
            session.close();
        }
    }

    @Test
    public void pushLoginAnswerGivenInTheCallbackOrNoOneToAskEndsOpen() throws Exception {
        try (ServerSocket server = new ServerSocket(18604, 5, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> answerPush(server, true)).start();
            // No one to ask for a login: open gives up.
            assertFalse(open(pushSession(18604)));
            // The answers come within the callback, before open waits: a login, then (refused again) a cancel.
            RTSPAnnounceSession session = pushSession(18604);
            int[] asked = {0};
            session.setAuthUsrInterfaceCallback(new SessionAuthUsrIfaceCB() {
                public void authUserIfaceCallback() {
                    if (++asked[0] == 1) {
                        session.setUserName("pusher");
                        session.setPassword("pa55");
                    } else {
                        session.setIsAuthCancel(true);
                    }
                    session.releaseUntilUserInterfaceInput();
                }
                public void checkAuthUserIfaceStatus() { }
            });
            assertFalse(open(session));
            assertEquals(2, asked[0]);
        }
    }

    @Test
    public void failedAudioRegistrationTakesBackTheVideoOne() throws Exception {
        try (ServerSocket server = new ServerSocket(18605, 5, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> answerPush(server, false)).start();
            RTSPAnnounceMain push = new RTSPAnnounceMain();
            push.setH264SPS(SPS);
            push.setH264PPS(PPS);
            push.setRTSPTimeout(5);
            push.setRTSPAddress("127.0.0.1");
            push.setRTSPPort(18605);
            push.setApplicationName("live");
            push.setVideoUse();
            push.setAudioUse();
            AtomicIntegerArray video = new AtomicIntegerArray(2);
            push.setVideoServerInfoCallback(new VideoServerInfoCalllback() {
                public boolean editStartVideoServer() { return true; }
                public boolean editEndVideoServerAdd() { return video.incrementAndGet(0) > 0; }
                public void editEndVideoServerRemove() { video.incrementAndGet(1); }
                public void setVideoServerRTPAddress(java.net.InetSocketAddress address) { }
                public void setVideoServerRTCPAddress(java.net.InetSocketAddress address) { }
                public void setVideoServerSSRC(long ssrc) { }
            });
            // The audio side is busy: its edit does not start.
            push.setAudioServerInfoCallback(new AudioServerInfoCallback() {
                public boolean editStartAudioServer() { return false; }
                public boolean editEndAudioServerAdd() { return false; }
                public void editEndAudioServerRemove() { }
                public void setAudioServerSSRC(long ssrc) { }
                public void setAudioServerRTPAddress(java.net.InetSocketAddress address) { }
                public void setAudioServerRTCPAddress(java.net.InetSocketAddress address) { }
            });
            Thread thread = new Thread(push);
            thread.start();
            assertTrue(AppStart.runUntil(Duration.ofSeconds(30), () -> video.get(0) > 0));
            push.setIsTerminate(true);
            thread.join(30000);
            assertEquals(video.get(0), video.get(1));
        }
    }

    private static final byte[] SPS = {0x67, 0x42, 0x00, 0x28, (byte) 0xad, 0x01, 0x40, 0x7a, 0x20};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x38, (byte) 0x80};

    /** open() on a thread of its own, so that one that never returns fails the test instead of holding it. */
    private static boolean open(RTSPAnnounceSession session) throws Exception {
        FutureTask<Boolean> open = new FutureTask<>(session::open);
        Thread thread = new Thread(open);
        thread.setDaemon(true);
        thread.start();
        return open.get(30, TimeUnit.SECONDS);
    }

    /** A video push session to 127.0.0.1:port/live, set as MainActivity sets its push module. */
    private static RTSPAnnounceSession pushSession(int port) {
        RTSPAnnounceSession session = new RTSPAnnounceSession();
        session.setH264SPS(SPS);
        session.setH264PPS(PPS);
        session.setRTSPTimeout(5);
        session.setRTSPAddress("127.0.0.1");
        session.setRTSPPort(port);
        session.setApplicationName("live");
        session.setVideoUse();
        return session;
    }
}
