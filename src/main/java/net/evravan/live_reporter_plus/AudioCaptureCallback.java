/*
 * Capture-thread hooks to hand over a filled buffer and get the next one.
 */
package net.evravan.live_reporter_plus;

interface AudioCaptureCallback {
	public BufferHandle audioCaptureCallback(BufferHandle input);

	public BufferHandle queuingInputBuffer();
}
