package net.evravan.live_reporter_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The web server on 127.0.0.1 with Digest auth: a challenge with a real nonce, a POST with the
 * right credentials whose JSON body reaches serve, and a wrong password refused.
 */
public class HTTPDAuthTest {

    @Test
    public void digestAuth() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        final HTTPDCore core = new HTTPDCore(port);
        core.setFetchBufferCallback(new FetchBufferCallback() {
            public String fetchTextBuffer(String path) { return "" + core.postJSONData(); }
            public byte[] fetchBinaryBuffer(String path) { return null; }
        });
        core.setAuthType(1);
        core.setUserName("root");
        core.setPassword("admin");
        core.start();
        try {
            HttpURLConnection c = request(port, null);
            assertEquals(401, c.getResponseCode());
            Matcher m = Pattern.compile("Digest realm=\"(.+)\", nonce=\"([0-9a-f]{32})\"")
                    .matcher(c.getHeaderField("WWW-Authenticate"));
            assertTrue(m.matches());

            c = request(port, digest(m.group(1), m.group(2), "admin"));
            assertEquals(200, c.getResponseCode());
            assertEquals("{\"cam_face\": 1}", new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());

            assertEquals(401, request(port, digest(m.group(1), m.group(2), "wrong")).getResponseCode());
        } finally {
            core.stop();
        }
    }

    // POST /cam_face.json with a JSON body, and the Authorization header when one is given.
    private static HttpURLConnection request(int port, String auth) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/cam_face.json").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        if (auth != null) c.setRequestProperty("Authorization", auth);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"cam_face\": 1}".getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static String digest(String realm, String nonce, String password) throws Exception {
        String response = md5(md5("root:" + realm + ":" + password) + ":" + nonce + ":" + md5("POST:/cam_face.json"));
        return "Digest username=\"root\", realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", uri=\"/cam_face.json\", response=\"" + response + "\"";
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }
}
