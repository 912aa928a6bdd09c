package net.evravan.live_reporter_plus;

/**
 * Receives the client count after client information was updated.
 */
interface AudioClientCallback {
	public void audioClientUpdateInformation(int clientCount);
}
