/*
 * Drives a native resizer and color converter through an opaque handle held in mJNIHandle. The
 * width, height and pitch setters only cache values; open() allocates the handle, pushes every
 * cached setting and opens it, while color format and rotation also go to the current handle
 * whenever they change. Frames are attached with setInputFrame and setOutputFrame and processed by
 * execute(); close() closes and frees the handle.
 */
package net.evravan.live_reporter_plus;

import android.util.Log;

import java.nio.ByteBuffer;

public class VideoJNIResizer {

    /**
     * Codes passed unchanged to the native setInputColorFormat.
     */
    public static final int INPUT_COLOR_FORMAT_YUV420P      = 0;
    public static final int INPUT_COLOR_FORMAT_YUV420SPCbCr = 1;
    public static final int INPUT_COLOR_FORMAT_YUV420SPCrCb = 2;

    /**
     * Codes passed unchanged to the native setOutputColorFormat; YUV420SPCbCr is the default.
     */
    public static final int OUTPUT_COLOR_FORMAT_YUV420P      = 0;
    public static final int OUTPUT_COLOR_FORMAT_YUV420SPCbCr = 1;
    public static final int OUTPUT_COLOR_FORMAT_YUV420SPCrCb = 2;
    public static final int OUTPUT_COLOR_FORMAT_YUV420SPCbCrPad = 3;
    public static final int OUTPUT_COLOR_FORMAT_YUV420SPCrCbPad = 4;
    /**
     * Native handle; 0 means none is allocated, which open() treats as failure and close() as
     * nothing to do.
     */
    private long mJNIHandle = 0;
    private int mInputColorFormatType;
    private int mOutputColorFormatType = OUTPUT_COLOR_FORMAT_YUV420SPCbCr;
    private int mInputWidth;
    private int mInputHeight;
    private int mInputPitch;
    private int mOutputWidth;
    private int mOutputHeight;
    private int mOutputPitch;
    private int mRotation;

    public VideoJNIResizer() {
    }

    public void setOutputColorFormatType(int outputColorFormatType) {
        mOutputColorFormatType = outputColorFormatType;
    }

    /**
     * Sent to native code at once, and only when changed. open() sends it again to each new native
     * handle.
     */
    public void setInputColorFormatType(int inputColorFormatType) {
        if(mInputColorFormatType != inputColorFormatType) {
            mInputColorFormatType = inputColorFormatType;
            setInputColorFormat(mJNIHandle, mInputColorFormatType);
        }
    }

    /**
     * Only cached, reaching native code at the next open(), like the other size and pitch setters.
     */
    public void setInputWidth(int inputWidth) {
        mInputWidth = inputWidth;
    }

    public void setInputHeight(int inputHeight) {
        mInputHeight = inputHeight;
    }

    public void setInputPitch(int inputPitch) {
        mInputPitch = inputPitch;
    }

    public void setOutputWidth(int outputWidth) {
        mOutputWidth = outputWidth;
    }

    public void setOutputHeight(int outputHeight) {
        mOutputHeight = outputHeight;
    }

    public void setOutputPitch(int outputPitch) {
        mOutputPitch = outputPitch;
    }

    /**
     * Like the input color format, this goes to the current handle at once and is resent by
     * open().
     */
    public void setRotation(int rotation) {
        if(mRotation != rotation) {
            mRotation = rotation;
            setRotation(mJNIHandle, mRotation);
        }
    }

    /**
     * Goes to the current handle at once, so call it after open().
     */
    public void setInputFrame(ByteBuffer inputFrame) {
        setInputFrame(mJNIHandle, inputFrame);
    }

    public void setOutputFrame(ByteBuffer outputFrame) {
        setOutputFrame(mJNIHandle, outputFrame);
    }

    /**
     * Returns true only when alloc() gives a nonzero handle and the native open returns zero or
     * more; a failed native open closes and frees the handle again.
     */
    public boolean open() {
        boolean ret = false;

        mJNIHandle = alloc();

        if(mJNIHandle == 0) {
            Log.e("VideoJNIResizer", "Failed to open JNI resizer.");
        } else {
            Log.d("VideoJNIResizer", "VideoJNIResizer allocated at " + String.format("%016X", mJNIHandle));
            setInputWidth(mJNIHandle, mInputWidth);
            setInputHeight(mJNIHandle, mInputHeight);
            setInputPitch(mJNIHandle, mInputPitch);
            setOutputWidth(mJNIHandle, mOutputWidth);
            setOutputHeight(mJNIHandle, mOutputHeight);
            setOutputPitch(mJNIHandle, mOutputPitch);
            setOutputColorFormat(mJNIHandle, mOutputColorFormatType);
            setInputColorFormat(mJNIHandle, mInputColorFormatType);
            // Formats and rotation are resent because earlier setter calls went to an older or
            // zero handle.
            setRotation(mJNIHandle, mRotation);
            if (open(mJNIHandle) >= 0) {
                ret = true;
            } else {
                close();
            }
        }

        return ret;
    }

    public void close() {
        // Zeroing the handle afterwards makes a second close() do nothing.
        if(mJNIHandle != 0) {
            Log.d("VideoJNIResizer", "VideoJNIResizer deallocate at " + String.format("%016X", mJNIHandle));
            close(mJNIHandle);
            dealloc(mJNIHandle);
            mJNIHandle = 0;
        }
    }

    public boolean execute() {
        // A negative native result maps to false, zero and positive results to true.
        int ret = execute(mJNIHandle);
        if(ret < 0) {
            return false;
        } else {
            return true;
        }

    }

    private native long alloc();

    private native int open(long handle);

    private native int execute(long handle);

    private native void close(long handle);

    private native void dealloc(long handle);

    private native void setInputWidth(long handle, int inputWidth);

    private native void setInputHeight(long handle, int inputHeight);

    private native void setInputPitch(long handle, int inputPitch);

    private native void setInputFrame(long handle, ByteBuffer inputFrame);

    private native void setOutputFrame(long handle, ByteBuffer outputFrame);

    private native void setOutputWidth(long handle, int outputWidth);

    private native void setOutputHeight(long handle, int outputHeight);

    private native void setOutputPitch(long handle, int outputPitch);

    private native void setOutputColorFormat(long handle, int outputColorFormatType);

    private native void setInputColorFormat(long handle, int inputColorFormatType);

    private native void setRotation(long handle, int rotation);

    static {
        // Loads the livereporter library when the class is initialized, before any native method
        // is bound.
        System.loadLibrary("livereporter");
    }
}
