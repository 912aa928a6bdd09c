package org.nanohttpd.protocols.http.response;

/**
 * Stub: a small replacement of the org.nanohttpd.protocols.http classes the app calls, handing the
 * HTTP work on to nanohttpd 2.3.1. The reply codes the app and the auth check use, each naming
 * its fi.iki.elonen.NanoHTTPD.Response.Status.
 */
public enum Status {
    OK(fi.iki.elonen.NanoHTTPD.Response.Status.OK),
    UNAUTHORIZED(fi.iki.elonen.NanoHTTPD.Response.Status.UNAUTHORIZED),
    NOT_FOUND(fi.iki.elonen.NanoHTTPD.Response.Status.NOT_FOUND);

    final fi.iki.elonen.NanoHTTPD.Response.Status mStatus;

    Status(fi.iki.elonen.NanoHTTPD.Response.Status status) {
        mStatus = status;
    }
}
