/*
 * Delivers an address string to a listener through a single callback.
 */
package net.evravan.live_reporter_plus;

interface ReverseGeoListener {
	void reverseGeoStringCallback(String address);
}
