package net.evravan.live_reporter_plus;

/**
 * Receives the module ID whose client information was updated.
 */
interface AudioClientCallback {
	public void audioClientUpdateInformation(int modID);
}
