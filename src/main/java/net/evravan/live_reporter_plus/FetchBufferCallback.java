/*
 * Supplies HTTPDCore with content for a request path, as text or as bytes; a null return leads to
 * a 404.
 */
package net.evravan.live_reporter_plus;

interface FetchBufferCallback {

    String fetchTextBuffer(String path);
    byte[] fetchBinaryBuffer(String path);

}
