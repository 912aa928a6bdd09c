package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.util.Map;

/**
 * Stub: a small replacement of the org.nanohttpd.protocols.http classes the app calls, handing the
 * HTTP work on to nanohttpd 2.3.1. One request as HTTPDCore.serve sees it; NanoHTTPD passes on
 * fi.iki.elonen.NanoHTTPD.IHTTPSession, whose parseBody puts a raw POST body under "postData".
 */
public interface IHTTPSession {

    void parseBody(Map<String, String> files) throws IOException, NanoHTTPD.ResponseException;

    String getUri();
}
