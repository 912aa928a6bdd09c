/*
 * Java front end for a native text overlay drawer, held as the handle returned by alloc().
 * Settings given before open() are kept in fields and passed to native code in open(). After
 * opening, width, pitch, height and text changes are forwarded at once. The position, offset,
 * width-limit, measuring and frame-buffer methods pass the handle straight through. close() runs
 * native close before dealloc and zeroes the handle. The native library is loaded when the class
 * initializes.
 */
package net.evravan.live_reporter_plus;

import android.util.Log;

import java.nio.ByteBuffer;

public class Superimpose {
	
	public final static int SUPERIMPOSE_DIRECT_DRAW = 0;
	public final static int SUPERIMPOSE_BUFFER_DRAW = 1;
	public final static int COLOR_FORMAT_YUV420P = 0;
	public final static int COLOR_FORMAT_YUV420SPCbCr = 1;
	public final static int COLOR_FORMAT_YUV420SPCrCb = 2;
	public final static int COLOR_FORMAT_YUV420SPCbCrPad = 3;
	public final static int COLOR_FORMAT_YUV420SPCrCbPad = 4;
	
	private long mSuperimposeJNI = 0;
	private boolean mIsOpen = false;
	private String mStringText;
	private ByteBuffer mFontBuffer = null;
	private int mWidth, mHeight, mPitch, mFontSize;
	/**
	 * Used only by open(); changing it later does not reach the native object.
	 */
	private int mColorFormatType = COLOR_FORMAT_YUV420SPCbCr;
	private boolean mIsBackGround;
	private int mDrawType;
	public void setColorFormatType(int colorFormatType) {
		mColorFormatType = colorFormatType;
	}
	/**
	 * Before open() the text is only stored. After open(), it is sent as bytes in the platform
	 * default charset, and only when it differs from the current text.
	 */
	public void setString(String string) {
		if (!mIsOpen) 
			mStringText = string;
		else {
			if ((mStringText.compareTo(string) != 0) ||
				(mStringText.length() != string.length())
				) {
				mStringText = string;
				if (mSuperimposeJNI != 0)
					setString(mSuperimposeJNI, mStringText.getBytes());
			}
		}
	}
	/**
	 * Must be set before open(). open() hands it to native code and clears this field, so
	 * reopening after close() needs a new buffer.
	 */
	public void setFontBuffer(ByteBuffer buffer) {
		mFontBuffer = buffer;
	}
	public void setFontSize(int size) {
		mFontSize = size;
	}
	public void setTruncateStringWidth(int width) {
		setTruncateStringWidth(mSuperimposeJNI, width);

	}
	public void setConstantStringWidth(int width) {
		setConstantStringWidth(mSuperimposeJNI, width);
	}
	public void setWidth(int width) {
		mWidth = width;
		if (mIsOpen && (mSuperimposeJNI != 0)) 
			setWidth(mSuperimposeJNI, mWidth);
	}
	public void setPitch(int pitch) {
		mPitch = pitch;
		if (mIsOpen && (mSuperimposeJNI != 0))
			setPitch(mSuperimposeJNI, mPitch);
	}
	public void setHeight(int height) {
		mHeight = height;
		if (mIsOpen && (mSuperimposeJNI != 0))
			setHeight(mSuperimposeJNI, mHeight);
	}
	public void setIsBackGround(boolean isBackGround) {
		mIsBackGround = isBackGround;
	}
	/**
	 * Forwarded even when the handle is 0, that is, before open() or after close().
	 */
	public void setPosX(int posx) {
		setPosX(mSuperimposeJNI, posx);
	}
	public void setPosY(int posy) {
		setPosY(mSuperimposeJNI, posy);
	}
	public void setOffset(int offset) {
		setOffset(mSuperimposeJNI, offset);
	}
	public void setDrawType(int type) {
		mDrawType = type;
	}
	public int stringWidth() {
		return stringWidth(mSuperimposeJNI);
	}
	public int stringHeight() {
		return stringHeight(mSuperimposeJNI);
	}
	public void setFrameBuffer(ByteBuffer target) {
		setFrameBuffer(mSuperimposeJNI, target);
	}
	/**
	 * Returns false and allocates nothing when no font buffer is set. It also returns false when
	 * alloc() returns 0 or the native open fails.
	 */
	public boolean open() {
		boolean ret = false;
		
		if (mFontBuffer == null)
			Log.e("RUNNING_DEBUG","Font Buffer not set.");
		else {
			mSuperimposeJNI = alloc();
			if (mSuperimposeJNI == 0)
				Log.e("Superimpose","Failed to open superimpose.");
			else {
				setFontBuffer(mSuperimposeJNI, mFontBuffer);
				mFontBuffer = null;
				setFontSize(mSuperimposeJNI, mFontSize);
				setString(mSuperimposeJNI, mStringText.getBytes());
				// Reset to 0 first, then set to 1 only when the background is requested.
				setIsBackGround(mSuperimposeJNI, 0);
				if (mIsBackGround == true)
					setIsBackGround(mSuperimposeJNI, 1);
				setDrawType(mSuperimposeJNI, mDrawType);
				Log.d("Superimpose","Superimpose allocated at "+String.format("%016X",mSuperimposeJNI));
				setPitch(mSuperimposeJNI, mPitch);
				setWidth(mSuperimposeJNI, mWidth);
				setHeight(mSuperimposeJNI, mHeight);
				setColorFormatType(mSuperimposeJNI, mColorFormatType);
				// A negative native result releases the native object through close(), and mIsOpen
				// stays false.
				if (open(mSuperimposeJNI) < 0) {
					close();
				}
				else {
					mIsOpen = true;
					ret = true;
				}
			}
		}
		
		return ret;
	}
	public void close() {
		// A zero handle makes repeated close() calls no-ops, and execute() then does nothing.
		if (mSuperimposeJNI != 0) {
			Log.d("Superimpose","Superimpose deallocate at "+String.format("%016X",mSuperimposeJNI));
			close(mSuperimposeJNI);
			dealloc(mSuperimposeJNI);
			mSuperimposeJNI = 0;
			mIsOpen = false;
			
		}
	}
	public void execute() {
		if (mSuperimposeJNI != 0) {
			execute(mSuperimposeJNI);
		}
	}
	private native void execute(long jniobj);
	private native void dealloc(long jniobj);
	private native long alloc();
	private native void setFontBuffer(long jniobj, ByteBuffer buffer);
	private native void setFontSize(long jniobj, int size);
	private native void setString(long jniobj, byte [] string);
	private native void setTruncateStringWidth(long jniobj, int width);
	private native void setConstantStringWidth(long jniobj, int width);
	private native void setIsBackGround(long jniobj, int isbackground);
	private native void setDrawType(long jniobj, int type);
	private native int stringWidth(long jniobj);
	private native int stringHeight(long jniobj);
	private native void setFrameBuffer(long jniobj, ByteBuffer target);
	private native int open(long jniobj);
	private native void close(long jniobj);
	private native void setPitch(long jniobj, int pitch);
	private native void setWidth(long jniobj, int width);
	private native void setHeight(long jniobj, int height);
	private native void setPosX(long jniobj, int posx);
	private native void setPosY(long jniobj, int posy);
	private native void setOffset(long jniobj, int offset);
	private native void setColorFormatType(long jniobj, int type);
	static {
		System.loadLibrary("livereporter");
	}	
}
