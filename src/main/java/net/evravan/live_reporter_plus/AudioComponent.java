/*
 * Runs the audio path: AudioCapture fills encoder input buffers from the microphone, and
 * AudioEncoder output passes through one PipeLine to AudioWriterThread, which is given the
 * RTP/RTCP ports and client limits. This class is the signal and callback for all three modules,
 * so one volatile flag stops them together. One reused BufferHandle carries the current encoder
 * input buffer to the capture thread. open() builds things in dependency order with capture last,
 * and records each opened module and pipe in bit flags; close() uses those flags to tear down only
 * what was opened.
 */
package net.evravan.live_reporter_plus;

import android.content.Context;
import android.util.Log;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class AudioComponent implements AudioCaptureSignal,
		AudioCaptureCallback, AudioEncoderSignal, AudioEncoderOutputCallback,
		AudioClientUpdateCallback, AudioWriterSignal {

	// Module IDs
	private final int MOD_AUDIO_CAPTURE = 0;
	private final int MOD_AUDIO_ENCODER = 1;
	private final int MOD_AUDIO_WRITER = 2;
	private final int MOD_AUDIO_MAX = 3;

	// Module Open Flags
	private final int[] OPEN_MOD_FLAGS = { (0x01 << MOD_AUDIO_CAPTURE),
			(0x01 << MOD_AUDIO_ENCODER), (0x01 << MOD_AUDIO_WRITER), };

	// Pipe IDs
	private final int PIPE_A_ENC2WRT = 0;
	private final int PIPE_TYPE_MAX = 1;

	// Pipe Open Flags
	private final int[] OPEN_PIPE_FLAGS = { (0x01 << PIPE_A_ENC2WRT),
			(0x01 << PIPE_TYPE_MAX), };

	private final int AUDIO_BIT_RATE = 64000;
	private final int SAMPLE_FREQUENCY = 44100;
	private Context mContext;
	// Execute Thread IDs
	private final int EXEC_THREAD_CAPTURE = 0;
	private final int EXEC_THREAD_WRITER = 1;
	private final int EXEC_THREAD_MAX = 2;

	// Execute Thread Init Priorities
	private int[] INIT_THREADS_PRIORITIES = {
			Thread.MIN_PRIORITY,
			Thread.MAX_PRIORITY,
			Thread.MIN_PRIORITY, };

	private int[] mThreadsPriorities;

	private int mOpenModFlags;
	private int mOpenPipeFlags;

	private PipeLine[] mPipes;
	private AudioCapture mAudioCapture;
	private AudioEncoder mAudioEncoder;
	private AudioWriterThread mAudioWriter;

	/**
	 * Volatile because close() sets it on the caller's thread while the capture loop reads it
	 * through terminate() on its own thread.
	 */
	private volatile boolean mTerminate;

	/**
	 * The single handle passed to the capture thread; it is reloaded in place with each new
	 * encoder input buffer, not replaced.
	 */
	private BufferHandle mInputBuffer;

	private int mAudioBitrate;
	private int mSampleFrequency;
	private String mCName;
	private String mTool;
	private int mMaxPayloadLength;
	private int mMaxClient;
	private int mRTPPort;
	private int mRTCPPort;

	private AudioClientCallback mInfoUpdateCallback;

	public AudioComponent() {
		mThreadsPriorities = new int[EXEC_THREAD_MAX];

		/* Thread Priority Settings */
		for (int i = 0; i < EXEC_THREAD_MAX; i++) {
			mThreadsPriorities[i] = INIT_THREADS_PRIORITIES[i];
		}

		mOpenModFlags = 0x00;
		mOpenPipeFlags = 0x00;
		mAudioBitrate = AUDIO_BIT_RATE;
		mSampleFrequency = SAMPLE_FREQUENCY;
		mCName = "127.0.0.1";
		mTool = "ANDROID";
		mMaxPayloadLength = 1460;
		mMaxClient = 5;
		mRTPPort = 6972;
		mRTCPPort = 6973;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}

	public void setAudioBitrate(int audioBitRate) {
		this.mAudioBitrate = audioBitRate;
	}

	public void setSampleFrequency(int sampleFrequency) {
		this.mSampleFrequency = sampleFrequency;
	}

	public void setInfoCallback(AudioClientCallback callback) {
		this.mInfoUpdateCallback = callback;
	}

	public void setCName(String cName) {
		this.mCName = cName;
	}

	public void setTool(String tool) {
		this.mTool = tool;
	}

	public void setMaxPayloadLength(int payloadLength) {
		this.mMaxPayloadLength = payloadLength;
	}

	public void setMaxClient(int maxClient) {
		this.mMaxClient = maxClient;
	}

	public void setRTPPort(int rtpPort) {
		this.mRTPPort = rtpPort;
	}

	public void setRTCPPort(int rtcpPort) {
		this.mRTCPPort = rtcpPort;
	}

	public void setThreadPriorityCapture(int priority) {
		this.mThreadsPriorities[EXEC_THREAD_CAPTURE] = priority;
	}

	public void setThreadPriorityWriter(int priority) {
		this.mThreadsPriorities[EXEC_THREAD_WRITER] = priority;
	}

	public boolean open() {
		boolean result = true;

		// Cleared first so that a close() after a failure here touches only what this call opened.
		mOpenPipeFlags = 0x00;
		mOpenModFlags = 0x00;
		mTerminate = false;

		if (setupPipeLine() == false) {
			Log.e("VideoComponent", "Failed to setup PipeLine Object.");
			this.close();
			result = false;
		} else {
			mOpenModFlags = 0x00;

			if (mContext == null) {
				result = false;
			} else {
				this.mInputBuffer = new BufferHandle();
				if (this.mInputBuffer == null) {
					result = false;
				} else {
					// Holds no buffer and index -1 until the encoder supplies its first input
					// buffer below.
					mInputBuffer.setBufferIndex(-1);
					mInputBuffer.setTimestamp(0);
					mInputBuffer.setBuffer(null);

					/* Create Audio Capture Object */
					mAudioCapture = new AudioCapture();
					if (mAudioCapture == null) {
						Log.e("AudioComponent",
								"Failed to allocate AudioCapture Object.");
						this.close();
						result = false;
					} else {
						/* Create Audio Encoder Object */
						mAudioEncoder = new AudioEncoder();
						if (mAudioEncoder == null) {
							Log.e("AudioComponent",
									"Failed to allocate AudioEncoder Object.");
							this.close();
							result = false;
						} else {
							/* Create Audio Writer Object */
							mAudioWriter = new AudioWriterThread();
							if (mAudioWriter == null) {
								Log.e("AudioComponent",
										"Failed to allocate AudioWriter Object.");
								this.close();
								result = false;
							} else {
								/* Encoder Parameter Set */
								mAudioEncoder.setAudioBitrate(this.mAudioBitrate);
								mAudioEncoder.setSampleRate(this.mSampleFrequency);
								mAudioEncoder.setSignal(this);
								mAudioEncoder.setAudioEncoderOutputCallback(this);
								// The encoder opens first because the capture handle and the pipe
								// size both depend on it.
								if (!mAudioEncoder.open()) {
									this.close();
									result = false;
								} else {
									mOpenModFlags |= OPEN_MOD_FLAGS[this.MOD_AUDIO_ENCODER];
									// Takes the first encoder input buffer now, so the capture
									// thread has a buffer before any callback runs.
									if (!mAudioEncoder.dequeueInputBufferInfo()) {
										result = false;
										this.close();
									} else {
										this.mInputBuffer
												.setBufferIndex(mAudioEncoder
														.inputId());
										this.mInputBuffer
												.setBuffer(mAudioEncoder
														.inputBuffer());

										/* Writer Parameter Set */
										mAudioWriter.setCName(mCName);
										mAudioWriter.setTool(mTool);
										mAudioWriter
												.setMaxPayloadLength(mMaxPayloadLength);
										mAudioWriter
												.setSampleFrequency(mSampleFrequency);
										mAudioWriter.setMaxClient(mMaxClient);
										mAudioWriter.setSignal(this);
										mAudioWriter.setRTPPortNumber(mRTPPort);
										mAudioWriter
												.setRTCPPortNumber(mRTCPPort);
										mAudioWriter.setIsAlive(true);
										mAudioWriter
												.setInfoCallback(this);
										mAudioWriter
												.setThreadPriorityAudioWriter(this.mThreadsPriorities[this.EXEC_THREAD_WRITER]);

										int queuingNum;
										queuingNum = this.mAudioEncoder
												.outputBufferNumber();
										// -1 means the encoder reported no output buffer count;
										// both the pipe and the writer are sized from this count.
										if (queuingNum == -1) {
											this.close();
											result = false;
										} else {
											this.mPipes[this.PIPE_A_ENC2WRT]
													.setBufferNum(queuingNum);
											this.mPipes[this.PIPE_A_ENC2WRT]
													.setWaitTimeout(0);
											if (!this.mPipes[this.PIPE_A_ENC2WRT]
													.open()) {
												this.close();
												result = false;
											} else {
												this.mPipes[this.PIPE_A_ENC2WRT]
														.setWaitTimeout(0);
												this.mOpenPipeFlags |= this.OPEN_PIPE_FLAGS[this.PIPE_A_ENC2WRT];

												/* AudioWriter Open */
												this.mAudioWriter
														.setQueuingNum(queuingNum);
												this.mAudioWriter
														.setPipe(this.mPipes[this.PIPE_A_ENC2WRT]);
												if (!this.mAudioWriter.open()) {
													this.close();
													result = false;
												} else {
													this.mOpenModFlags |= this.OPEN_MOD_FLAGS[this.MOD_AUDIO_WRITER];

													/* AudioCapture Open */
													mAudioCapture
															.setContext(this.mContext);
													this.mAudioCapture
															.setSignal(this);
													this.mAudioCapture
															.setThreadPriority(this.mThreadsPriorities[this.EXEC_THREAD_CAPTURE]);
													this.mAudioCapture
															.setAudioCaptureCallback(this);
													this.mAudioCapture
															.setInputBuffer(this.mInputBuffer);
													if (!this.mAudioCapture
															.open()) {
														this.close();
														result = false;
													} else {
														this.mOpenModFlags |= this.OPEN_MOD_FLAGS[this.MOD_AUDIO_CAPTURE];
														mAudioEncoder
																.setIsSetupAudioComponent(true);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

	public void close() {
		int i;

		// Raised first so that the capture loop, which stops only on this flag, can exit when
		// AudioCapture.close() joins it.
		mTerminate = true;

		if (mPipes != null) {

			for (i = 0; i < this.PIPE_TYPE_MAX; i++) {
				if (mPipes[i] != null) {
					mPipes[i].flush();
				}
			}
		}

		// Modules close in index order: capture, so no new input reaches the encoder, then
		// encoder, then writer. Each flag is cleared as it is handled, so a second close() skips
		// that module.
		for (i = 0; i < MOD_AUDIO_MAX; i++) {
			if ((mOpenModFlags & OPEN_MOD_FLAGS[i]) != 0) {
				mOpenModFlags &= ~OPEN_MOD_FLAGS[i];

				switch (i) {
				case MOD_AUDIO_CAPTURE:
					if (mAudioCapture != null) {
						mAudioCapture.close();
					}
					break;
				case MOD_AUDIO_ENCODER:
					if (mAudioEncoder != null) {
						mAudioEncoder.close();
					}
					break;
				case MOD_AUDIO_WRITER:
					if (mAudioWriter != null) {
						mAudioWriter.close();
					}
					break;
				default:
					break;
				}
			}
		}

		if (mPipes != null) {

			for (i = 0; i < this.PIPE_TYPE_MAX; i++) {

				if (mPipes[i] != null) {

					// A pipe that was created but never opened is just dropped.
					if ((mOpenPipeFlags & OPEN_PIPE_FLAGS[i]) == 0) {
						mPipes[i] = null;
					} else {
						mOpenPipeFlags &= ~OPEN_PIPE_FLAGS[i];

						mPipes[i].close();
						mPipes[i] = null;
					}
				}
			}
		}

		if (mAudioCapture != null) {
			mAudioCapture = null;
		}

		if (mAudioEncoder != null) {
			mAudioEncoder = null;
		}

		if (mAudioWriter != null) {
			mAudioWriter = null;
		}
	}

	/* Setup Module's Pipe Line */
	private boolean setupPipeLine() {
		boolean result = true;
		int i;

		mPipes = new PipeLine[PIPE_TYPE_MAX];

		for (i = 0; i < PIPE_TYPE_MAX; i++) {
			mPipes[i] = null;
		}

		for (i = 0; i < PIPE_TYPE_MAX; i++) {
			mPipes[i] = new PipeLine();
			if (mPipes[i] == null) {
				break;
			}
		}

		if (i < PIPE_TYPE_MAX) {
			cleanupPipeLine();
			result = false;
		}

		return result;
	}

	/* Cleanup PipeLines */
	private void cleanupPipeLine() {
		int i;

		if (mPipes == null) {
			return;
		}

		for (i = 0; i < PIPE_TYPE_MAX; i++) {
			if (mPipes[i] != null) {

				if ((mOpenPipeFlags & OPEN_PIPE_FLAGS[i]) != 0) {
					mPipes[i].close();
					mOpenPipeFlags &= ~OPEN_PIPE_FLAGS[i];
				}
			}
		}
	}

	/**
	 * Client edits are forwarded to the writer; before open() or after close() the writer is null,
	 * so they return false or do nothing.
	 */
	public boolean editStartClient() {
		if (this.mAudioWriter == null) {
			return false;
		}

		return this.mAudioWriter.editStartClientInformation();
	}

	public void setClientRTPAddress(InetSocketAddress address) {
		if (this.mAudioWriter != null) {
			this.mAudioWriter.setClientRTPAddress(address);
		}
	}

	public void setClientRTCPAddress(InetSocketAddress address) {
		if (this.mAudioWriter != null) {
			this.mAudioWriter.setClientRTCPAddress(address);
		}
	}

	public void setClientSSRC(long ssrc) {
		if (this.mAudioWriter != null) {
			this.mAudioWriter.setClientSSRC(ssrc);
		}
	}

	public boolean editEndClientAdd() {
		if (this.mAudioWriter == null) {
			return false;
		}

		return this.mAudioWriter.editEnd4ClientInfoAdd();
	}

	public void editEndClientRemove() {
		if (this.mAudioWriter != null) {
			this.mAudioWriter.editEnd4ClientInfoRemove();
		}
	}

	@Override
	public void setTerminate(boolean term) {
		this.mTerminate = term;
	}

	@Override
	public boolean terminate() {
		return this.mTerminate;
	}

	@Override
	public BufferHandle audioCaptureCallback(BufferHandle input) {
		// Queues the filled buffer by index with its capture timestamp. On success the same handle
		// is reloaded with the encoder's current input buffer and index and returned; on failure
		// null makes the capture thread poll queuingInputBuffer().
		if (!this.mAudioEncoder.encodeBuffer(input.bufferIndex(),
				input.timestamp())) {
			return null;
		}

		this.mInputBuffer.setBuffer(this.mAudioEncoder.inputBuffer());
		this.mInputBuffer.setBufferIndex(this.mAudioEncoder.inputId());

		return this.mInputBuffer;
	}

	@Override
	public BufferHandle queuingInputBuffer() {
		// Polled about once a millisecond by the capture thread; returns null until the encoder
		// has a free input buffer.
		if (!mAudioEncoder.dequeueInputBufferInfo()) {
			return null;
		}

		this.mInputBuffer.setBuffer(this.mAudioEncoder.inputBuffer());
		this.mInputBuffer.setBufferIndex(this.mAudioEncoder.inputId());

		return this.mInputBuffer;
	}

	@Override
	public int audioEncoderOutputCallback(ByteBuffer output, int bufferIndex,
			long timestamp) {
		int result = bufferIndex;
		BufferHandle bH;

		// Once terminating, -1 is returned and no output enters the pipe.
		if (this.mTerminate) {
			return -1;
		}

		// Takes a free handle, fills it with this output and queues it for the writer. The return
		// is the index the handle held before: a handle last carrying buffer 2, refilled with
		// buffer 5, returns 2. With no free handle the incoming index is returned unchanged and
		// nothing is queued; a failed put returns -1.
		bH = (BufferHandle) this.mPipes[this.PIPE_A_ENC2WRT].FIFOOutGet();
		if (bH != null) {
			result = bH.bufferIndex();
			bH.setBufferIndex(bufferIndex);
			bH.setBuffer(output);
			bH.setTimestamp(timestamp);
			if (!this.mPipes[this.PIPE_A_ENC2WRT].FIFOInPut(bH)) {
				result = -1;
			}
		}

		return result;
	}

	@Override
	public void clientUpdateInformation(int clientCount) {
		// Passes the writer's client count on to the app callback, if one is set.
		if (this.mInfoUpdateCallback == null) {
			return;
		}

		mInfoUpdateCallback.audioClientUpdateInformation(clientCount);
	}
}
