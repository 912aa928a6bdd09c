package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.util.Map;

import org.nanohttpd.protocols.http.response.Authorization;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

/**
 * Stub: a small replacement of the org.nanohttpd.protocols.http classes the app calls, handing the
 * HTTP work on to nanohttpd 2.3.1 (fi.iki.elonen.NanoHTTPD). Written from its callers (HTTPDCore,
 * HTTPDUtils). Every request is checked by the app's own Authorization first and is answered with
 * 401 when it fails, else by serve(). Requests are answered one at a time, so one request's auth
 * state and posted body never reach another's reply.
 */
public abstract class NanoHTTPD {

    public static final String MIME_HTML = "text/html";

    public static final class ResponseException extends Exception {
        ResponseException(Exception cause) {
            super(cause);
        }
    }

    private final Authorization mAuthorization = new Authorization();
    private final fi.iki.elonen.NanoHTTPD mServer;

    public NanoHTTPD(int port) {
        mServer = new fi.iki.elonen.NanoHTTPD(port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                return reply(session);
            }
        };
    }

    public void setAuthType(int authType) {
        mAuthorization.setAuthType(authType);
    }

    public void setUserName(String userName) {
        mAuthorization.setUserName(userName);
    }

    public void setPassword(String password) {
        mAuthorization.setPassword(password);
    }

    public void start() throws IOException {
        mServer.start();
    }

    public void stop() {
        mServer.stop();
    }

    public boolean isAlive() {
        return mServer.isAlive();
    }

    public abstract Response serve(IHTTPSession session);

    private synchronized Response reply(final fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        mAuthorization.resetAuthStatus();
        mAuthorization.setMethod(session.getMethod().name());
        mAuthorization.parseAuthHeader(session.getHeaders().get("authorization"));
        if (!mAuthorization.authStatus()) {
            Response response = Response.newFixedLengthResponse(
                    Status.UNAUTHORIZED, MIME_HTML, mAuthorization.authBody());
            response.addHeader("WWW-Authenticate", mAuthorization.authHeader());
            // The body of a refused request is left unread, so the connection cannot serve another.
            response.closeConnection(true);
            return response;
        }
        return serve(new IHTTPSession() {
            @Override
            public void parseBody(Map<String, String> files) throws IOException, ResponseException {
                try {
                    session.parseBody(files);
                } catch (fi.iki.elonen.NanoHTTPD.ResponseException exp) {
                    throw new ResponseException(exp);
                }
            }

            @Override
            public String getUri() {
                return session.getUri();
            }
        });
    }
}
