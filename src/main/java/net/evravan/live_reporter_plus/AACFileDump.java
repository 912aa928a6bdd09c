/*
 * Writes raw AAC frames to a file on external storage, putting a 7-byte ADTS header before each
 * one. open() fills the header bytes that stay fixed between frames and opens the output channel.
 * Each write() then patches the three length-bearing bytes for the frame last given to
 * setAACFrameBuffer and appends header and frame. Profile must be set before open(), and the frame
 * buffer before write().
 */
package net.evravan.live_reporter_plus;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class AACFileDump {
	/**
	 * Also added to each frame's byte count, because the length field covers header plus payload.
	 */
	private final int ADTS_HEADER_LENGTH = 7;
	private ByteBuffer mADTSHeader;
	private ByteBuffer mAACFrameBuffer;
	private WritableByteChannel mChannel;
	private int mProfile;
	private int mChannelConfig;
	private int mSampleFrequency;
	private String mFileNamePrefix;

	public static final int AAC_PRFILE_MAIN = 0;
	public static final int AAC_PRFILE_LC = 1;
	public static final int AAC_PRFILE_SSR = 2;
	public static final int AAC_PRFILE_RESERVED = 3;

	/**
	 * Indices for the 4-bit field that open() shifts into bits 2–5 of the third header byte.
	 */
	public static final int SAMPLE_FREQUENCY_96000 = 0;
	public static final int SAMPLE_FREQUENCY_88200 = 1;
	public static final int SAMPLE_FREQUENCY_64000 = 2;
	public static final int SAMPLE_FREQUENCY_48000 = 3;
	public static final int SAMPLE_FREQUENCY_44100 = 4;
	public static final int SAMPLE_FREQUENCY_32000 = 5;
	public static final int SAMPLE_FREQUENCY_24000 = 6;
	public static final int SAMPLE_FREQUENCY_22050 = 7;
	public static final int SAMPLE_FREQUENCY_16000 = 8;
	public static final int SAMPLE_FREQUENCY_12000 = 9;
	public static final int SAMPLE_FREQUENCY_11025 = 10;
	public static final int SAMPLE_FREQUENCY_08000 = 11;

	public AACFileDump() {
		mProfile = AAC_PRFILE_MAIN;
		mChannelConfig = 1;
		mSampleFrequency = SAMPLE_FREQUENCY_44100;
		this.mFileNamePrefix = "aac_dump";
	}

	public void setProfile(int profile) {
		this.mProfile = profile;
	}

	public void setChannelConfig(int channelConfig) {
		this.mChannelConfig = channelConfig;
	}

	public void setAACFrameBuffer(ByteBuffer frameBuffer) {
		this.mAACFrameBuffer = frameBuffer;
	}

	public void setFileNamePrefix(String prefix) {
		this.mFileNamePrefix = prefix;
	}

	public boolean open() {
		boolean result = false;

		this.mADTSHeader = ByteBuffer.allocate(ADTS_HEADER_LENGTH);
		if (this.mADTSHeader != null) {
			/* ADTS Header 1st Byte */
			this.mADTSHeader.position(0);
			this.mADTSHeader.put((byte) 0xFF);

			/* ADTS Header 2nd Byte */
			this.mADTSHeader.put((byte) 0xF1);

			/* ADTS Header 3rd Byte */
			byte header3;
			// Profile goes in bits 6–7, the frequency index in bits 2–5, and the top bit of the
			// 3-bit channel config in bit 0; the low two channel bits go into byte 4 in write().
			// The defaults (0, 4, 1) give 0x10.
			header3 = (byte) ((mProfile << 6) | (mSampleFrequency << 2) | (mChannelConfig >> 2));
			this.mADTSHeader.put(header3);

			/* ADTS Header 7th Byte */
			this.mADTSHeader.position(6);
			this.mADTSHeader.put((byte) 0xFC);

			/* File open */
			String fileName = Environment.getExternalStorageDirectory() + "/Pictures/"
					+ mFileNamePrefix + "_"
					+ System.currentTimeMillis() + ".aac";
			Log.d("RUNNING_DEBUG", fileName);
			try {
				// Any failure to create or open the file lands here, and open() reports false.
				mChannel = new FileOutputStream(new File(fileName)).getChannel();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return result;
			}

			result = true;
		}

		return result;
	}

	public void close() {
		Log.d("RUNNING_DEBUG", "Close File = " + mFileNamePrefix);
		if (mChannel != null) {
			try {
				this.mChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void write() {
		int packetLength;
		byte headerByte;
		int headerBits;

		// Does nothing until open() has opened a channel.
		if (mChannel == null)
			return;

		// The frame buffer's limit is taken as the frame size, so the caller must set the limit to
		// the end of the encoded frame. A 200-byte frame gives 207.
		packetLength = this.mAACFrameBuffer.limit() + ADTS_HEADER_LENGTH;

		/* ADTS Header 4th Byte */
		this.mADTSHeader.position(3);
		// The 13-bit length is split 2/8/3 over bytes 4–6 and must stay below 8192. For 207 with
		// one channel: byte 4 is 0x40 | (207>>11) = 0x40, byte 5 is (207 & 0x7F8)>>3 = 25, and
		// byte 6 is (7<<5)|0x1F = 0xFF.
		headerBits = ((this.mChannelConfig & 0x3) << 6) | (packetLength >> 11);
		headerByte = (byte) headerBits;
		this.mADTSHeader.put(headerByte);

		/* ADTS Header 5th Byte */
		headerBits = (packetLength & 0x7F8) >> 3;
		headerByte = (byte) headerBits;
		this.mADTSHeader.put(headerByte);

		/* ADTS Header 6th Byte */
		headerBits = ((packetLength & 0x07) << 5) | 0x1F;
		headerByte = (byte) headerBits;
		this.mADTSHeader.put(headerByte);

		/* ADTS Header Flush */
		this.mADTSHeader.clear();
		this.mADTSHeader.position(0);

		/* ADTS Header Write */
		try {
			this.mChannel.write(this.mADTSHeader);
		} catch (IOException e1) {
			e1.printStackTrace();
			// A failed header write skips the frame as well.
			return;
		}

		/* AAC Frame Write */
		this.mAACFrameBuffer.position(0);
		try {
			this.mChannel.write(this.mAACFrameBuffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
