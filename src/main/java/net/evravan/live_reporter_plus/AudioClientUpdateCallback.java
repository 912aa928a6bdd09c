package net.evravan.live_reporter_plus;

/**
 * Receives the client count after client information was updated.
 */
interface AudioClientUpdateCallback {
	public void clientUpdateInformation(int clientCount);
}
