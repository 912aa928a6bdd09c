// Stand-in for the device's AAC encoder: a plain Robolectric ShadowMediaCodec "audio/mp4a-latm"
// encoder that gives one access unit per input buffer of PCM: a silent AAC-LC frame (one channel,
// no spectral data), which decoders accept.
package net.evravan.live_reporter_plus.start;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.shadows.ShadowMediaCodec;

public final class AacEncoderStandIn implements ShadowMediaCodec.CodecConfig.Codec {
    /** Single channel element: global gain, long window, no bands; then the end element. */
    private static final byte[] SILENT_FRAME = {0x01, 0x40, 0x20, 0x07};

    public static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 64, new AacEncoderStandIn()));
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        out.put(SILENT_FRAME);
    }
}
