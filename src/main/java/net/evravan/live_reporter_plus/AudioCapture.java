/*
 * Reads 16-bit mono microphone PCM on its own thread into buffers supplied by a callback, and
 * passes each filled buffer back, getting the next one to fill in return. open() needs context,
 * callback and input handle set; it starts the recorder and then the thread. run() loops until the
 * shared signal reports terminate. close() raises that signal, joins the thread, and only then
 * stops and releases the recorder.
 */
package net.evravan.live_reporter_plus;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioCapture implements Runnable {
	private final int SAMPLE_RATE = 44100;

	private Context mContext;
	private Thread mThread;
	private final int THREAD_PRIORITY = Thread.NORM_PRIORITY;
	private int mThreadPriority;
	private AudioRecord mAudioRecord;
	private int mBufferLength;

	private AudioCaptureSignal mSignal;
	private AudioCaptureCallback mAudioCaptureCallback;
	private BufferHandle mInput;

	private int mSampleRate = SAMPLE_RATE;

	public AudioCapture() {

	}

	public int bufferLength() {
		return this.mBufferLength;
	}

	public void setContext(Context context) {
		this.mContext = context;
		// Resets priority to the default, so setThreadPriority must be called after setContext to
		// take effect.
		this.mThreadPriority = THREAD_PRIORITY;
	}

	public void setSignal(AudioCaptureSignal signal) {
		this.mSignal = signal;
	}

	public void setSampleRate(int sampleRate) {
		mSampleRate = sampleRate;
	}

	public void setThreadPriority(int threadPriority) {
		this.mThreadPriority = threadPriority;
	}

	public void setAudioCaptureCallback(
			AudioCaptureCallback audioCaptureCallback) {
		this.mAudioCaptureCallback = audioCaptureCallback;
	}

	public boolean open() {
		boolean result = true;

		if (mContext == null) {
			result = false;
		} else if (mAudioCaptureCallback == null) {
			result = false;
		} else if (mInput == null) {
			result = false;
		} else {
			mBufferLength = AudioRecord.getMinBufferSize(mSampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// Twice the platform minimum; a negative error code from getMinBufferSize stays
			// negative and fails the open.
			mBufferLength *= 2;
			if (mBufferLength <= 0) {
				result = false;
			} else {
				mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
						mSampleRate, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, mBufferLength);
				// A refused microphone leaves the recorder uninitialized, and startRecording
				// would throw.
				if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					mAudioRecord.release();
					mAudioRecord = null;
					result = false;
				} else {
					mAudioRecord.startRecording();

					// setSignal must precede open(), since run() reads mSignal without a null
					// check.
					mThread = new Thread(this);
					mThread.setPriority(mThreadPriority);
					mThread.start();
				}
			}
		}

		return result;
	}

	public void close() {
		if (mSignal != null) {
			// Must come before join(): run() leaves its loop only on this signal.
			mSignal.setTerminate(true);
		}

		if (mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (mAudioRecord != null) {
			mAudioRecord.stop();
			mAudioRecord.release();
			mAudioRecord = null;
		}
	}

	public void setInputBuffer(BufferHandle inputBuffer) {
		this.mInput = inputBuffer;
	}

	@Override
	public void run() {
		long timestamp;

		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMicrophoneMute(false);

		while (!mSignal.terminate()) {
			if (mInput == null) {
				mSignal.setTerminate(true);
				break;
			}

			/* Buffer Clear */
			mInput.buffer().clear();
			mInput.buffer().position(0);

			// Each read is capped at 2048 bytes, i.e. 1024 16-bit samples, whatever the buffer's
			// capacity.
			if (mInput.buffer().limit() > 2048) {
				mInput.buffer().limit(2048);
			}

			mAudioRecord.read(mInput.buffer(), mInput.buffer().limit());
			// Wall-clock milliseconds taken after the read returns.
			timestamp = System.currentTimeMillis();

			mInput.setTimestamp(timestamp);
			BufferHandle output = mInput;
			// The handle now belongs to the callback; mInput stays null until a buffer comes back.
			mInput = null;
			if (mAudioCaptureCallback != null) {
				mInput = mAudioCaptureCallback.audioCaptureCallback(output);
			}

			if ((mInput == null) && (mAudioCaptureCallback != null)) {
				// No buffer came back, so poll every millisecond until one arrives or terminate is
				// raised.
				while (mInput == null) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					mInput = mAudioCaptureCallback.queuingInputBuffer();

					if (mSignal.terminate()) {
						break;
					}
				}

				if (mSignal.terminate()) {
					break;
				}
			}
		}
	}
}
