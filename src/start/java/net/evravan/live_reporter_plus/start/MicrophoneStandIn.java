// Stand-in for the microphone: Robolectric's ShadowAudioRecord reading a 440 Hz tone as 16-bit mono
// PCM at the recorder's sample rate, paced to real time (a read returns once its samples would have
// been captured).
package net.evravan.live_reporter_plus.start;

import android.media.AudioRecord;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowAudioRecord;

public final class MicrophoneStandIn implements ShadowAudioRecord.AudioRecordSource {
    private final int mSampleRate;
    private final long mStart = System.nanoTime();
    private long mSamples;

    private MicrophoneStandIn(int sampleRate) {
        mSampleRate = sampleRate;
    }

    public static void install() {
        // The provider is asked on every read: one source per recorder keeps its clock.
        final Map<AudioRecord, MicrophoneStandIn> sources =
                Collections.synchronizedMap(new WeakHashMap<AudioRecord, MicrophoneStandIn>());
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                MicrophoneStandIn source = sources.get(record);
                if (source == null) {
                    source = new MicrophoneStandIn(record.getSampleRate());
                    sources.put(record, source);
                }
                return source;
            }
        });
    }

    @Override
    public synchronized int readInDirectBuffer(
            ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
        int samples = Math.min(buffer.remaining(), sizeInBytes) / 2;
        int position = buffer.position();
        for (int i = 0; i < samples; i++) {
            double seconds = (double) (mSamples + i) / mSampleRate;
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * seconds));
            buffer.put(position + i * 2, (byte) sample);
            buffer.put(position + i * 2 + 1, (byte) (sample >> 8));
        }
        mSamples += samples;
        long wait = mStart + mSamples * 1000000000L / mSampleRate - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return samples * 2;
    }
}
