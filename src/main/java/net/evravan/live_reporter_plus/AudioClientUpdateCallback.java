package net.evravan.live_reporter_plus;

/**
 * Receives the module ID whose client information was updated.
 */
interface AudioClientUpdateCallback {
	public void clientUpdateInformation(int modID);
}
