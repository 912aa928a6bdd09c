/*
 * Runs an embedded HTTP server on a given port whose response bodies come from a
 * FetchBufferCallback, not from the file system. serve() parses the request body and keeps its
 * "postData" entry for postJSONData(), and it maps a trailing slash to index.html. It refuses
 * paths with a .. segment or without a known extension, then asks the callback for text (html, js,
 * css, json) or for bytes (png). Any refusal, a missing callback or a null result gives a fixed
 * 404 HTML page.
 */
package net.evravan.live_reporter_plus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

public class HTTPDCore extends NanoHTTPD {

    private final String NOT_FOUND_BODY = "<html><head><title>404 Not Found</title></head><body><h1>Not Found</h1></body></html>";

    private final String MIME_JAVASCRIPT = "text/javascript";
    private final String MIME_CSS = "text/css";
    private final String MIME_JSON = "application/json";
    private final String MIME_PNG = "image/png";
    /**
     * MIME_TYPES, FILE_SUFFIX and the MIME_TYPE_* indices are parallel: position i pairs a suffix
     * with its content type, so all three must change together. MIME_HTML comes from the NanoHTTPD
     * superclass.
     */
    private final String[] MIME_TYPES = {
            MIME_HTML,
            MIME_JAVASCRIPT,
            MIME_CSS,
            MIME_JSON,
            MIME_PNG
    };
    private final String[] FILE_SUFFIX = {
            "html",
            "js",
            "css",
            "json",
            "png"
    };
    private final int MIME_TYPE_HTML = 0;
    private final int MIME_TYPE_JAVASCRIPT = 1;
    private final int MIME_TYPE_CSS = 2;
    private final int MIME_TYPE_JSON = 3;
    private final int MIME_TYPE_PNG = 4;

    /**
     * Overwritten by every request, with null when parseBody stored no "postData" entry, so
     * postJSONData returns only the latest request's value.
     */
    private String mJSONData;
    private FetchBufferCallback mFetchBufferCallback;

    public HTTPDCore(int port) throws IOException {
        super(port);
    }

    public void setFetchBufferCallback(FetchBufferCallback cb) {
        this.mFetchBufferCallback = cb;
    }

    public String postJSONData() {
        return this.mJSONData;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> files = new HashMap<String, String>();
        try {
            // Parse failures are only printed; the request is still served, with whatever entries
            // files holds.
            session.parseBody(files);
        }
        catch (IOException exp) {
            exp.printStackTrace();
        }
        catch (NanoHTTPD.ResponseException exp) {
            exp.printStackTrace();
        }
        mJSONData = files.get("postData");
        String uri = session.getUri();
        Response response = null;

        // A directory request such as /docs/ becomes /docs/index.html before the checks below.
        if (uri.charAt(uri.length() - 1) == '/') {
            uri = uri + "index.html";
        }

        // The last dot in the whole path, so a dot in a directory name counts too: /v1.2/app
        // yields the suffix 2/app and a 404.
        int lastPos = uri.lastIndexOf(".");

        if (hasParentSegment(uri)) {
            response =  Response.newFixedLengthResponse(
                    Status.NOT_FOUND, MIME_HTML, NOT_FOUND_BODY);
        }
        else if (lastPos <= 0) {
            response =  Response.newFixedLengthResponse(
                    Status.NOT_FOUND, MIME_HTML, NOT_FOUND_BODY);
        }
        else if (lastPos >= uri.length() - 1) {
            response =  Response.newFixedLengthResponse(
                    Status.NOT_FOUND, MIME_HTML, NOT_FOUND_BODY);
        }
        else {

            String suffix = uri.substring(lastPos + 1);

            // One-letter suffixes, as in /a.b, are refused before lookup.
            if (suffix.length() < 2) {
                response =  Response.newFixedLengthResponse(
                        Status.NOT_FOUND, MIME_HTML, NOT_FOUND_BODY);
            }
            else {

                // E.g. /img/logo.PNG gives the suffix PNG, which matches png case-insensitively at
                // index 4.
                int mimeIndex = mimeTypeIndex(suffix);
                if (mimeIndex == -1) {
                    response =  Response.newFixedLengthResponse(
                            Status.NOT_FOUND, MIME_HTML, NOT_FOUND_BODY);
                }
                else {

                    if (mFetchBufferCallback != null) {

                        switch (mimeIndex) {

                            case MIME_TYPE_HTML:
                            case MIME_TYPE_JAVASCRIPT:
                            case MIME_TYPE_CSS:
                            case MIME_TYPE_JSON: {
                                // The full path, including any appended index.html, is passed to
                                // the callback.
                                String msg = mFetchBufferCallback.fetchTextBuffer(uri);
                                if (msg != null) {
                                    response = Response.newFixedLengthResponse(
                                            Status.OK, MIME_TYPES[mimeIndex], msg);
                                }
                            }   break;
                            case MIME_TYPE_PNG: {
                                byte[] bin = mFetchBufferCallback.fetchBinaryBuffer(uri);
                                if (bin != null) {
                                    response = Response.newFixedLengthResponse(
                                            Status.OK, MIME_TYPES[mimeIndex], bin);
                                }
                            }   break;
                            default:
                                break;
                        }
                    }

                    // Reached when there is no callback or when it returned null.
                    if (response == null) {
                        response =  Response.newFixedLengthResponse(
                                Status.NOT_FOUND, MIME_HTML, NOT_FOUND_BODY);
                    }

                }
            }
        }

        return response;
    }

    private boolean hasParentSegment(String uri) {
        // Splits on both forward and back slashes, so /a/../b and /a\..\b are refused, while a
        // segment like ..x is allowed.
        for (String segment : uri.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search that returns the index FILE_SUFFIX shares with MIME_TYPES, or -1 when no
     * suffix matches; the two arrays must keep equal length.
     */
    private int mimeTypeIndex(String suffix) {

        int index = 0;


        while ((index < MIME_TYPES.length) && (suffix.equalsIgnoreCase(FILE_SUFFIX[index]) == false)) {
            index++;
        }

        if (index >= MIME_TYPES.length) {
            index = -1;
        }

        return index;
    }

}
