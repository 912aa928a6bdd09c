package org.nanohttpd.protocols.http.response;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stub: a small replacement of the org.nanohttpd.protocols.http classes the app calls, handing the
 * HTTP work on to nanohttpd 2.3.1. A fixed-length reply, sent by fi.iki.elonen.NanoHTTPD; text is
 * sent as UTF-8. Status is spelled out in full here, since the simple name would mean the
 * inherited fi.iki.elonen.NanoHTTPD.Response.Status.
 */
public class Response extends fi.iki.elonen.NanoHTTPD.Response {

    private Response(org.nanohttpd.protocols.http.response.Status status, String mimeType, byte[] data) {
        super(status.mStatus, mimeType, new ByteArrayInputStream(data), data.length);
    }

    public static Response newFixedLengthResponse(org.nanohttpd.protocols.http.response.Status status, String mimeType, String txt) {
        return new Response(status, mimeType + "; charset=UTF-8", txt.getBytes(StandardCharsets.UTF_8));
    }

    public static Response newFixedLengthResponse(org.nanohttpd.protocols.http.response.Status status, String mimeType, byte[] data) {
        return new Response(status, mimeType, data);
    }
}
