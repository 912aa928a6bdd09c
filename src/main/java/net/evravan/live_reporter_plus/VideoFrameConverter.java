/*
 * Converts camera frames into frames ready for the encoder on two worker threads, and stamps the
 * current time and a reverse-geocoded address onto them. Callers configure the object through the
 * setters, call open, feed each frame through one of the convertVideoFrame overloads, and finally
 * call close. A frame is copied into a free buffer of the input pipe. The resize thread then
 * converts its color format and rotates it into an output buffer of the same size. The overlay
 * thread draws text on that buffer, hands it to the callback and recycles it. The caller and both
 * threads share the two pipes, the BufferHandle arrays and the terminate signal.
 */
package net.evravan.live_reporter_plus;

import android.app.Activity;
import android.media.Image;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Locale;

/**
 * Registers itself as the geocoder's listener, so the location overlay can show the latest address
 * without polling.
 */
public class VideoFrameConverter implements ReverseGeoListener {
    public static final int ANDROID_VIDEO_CAMERA_MODULE = 0;
    public static final int ANDROID_VIDEO_CAMERA2_MODULE = 1;
    /**
     * Frame size choices read by open, where each one maps to a fixed width, height, font size and
     * pair of truncate widths.
     */
    public static final int VIDEO_FRAME_176x144 = 0;
    public static final int VIDEO_FRAME_320x240 = 1;
    public static final int VIDEO_FRAME_640x480 = 2;
    public static final int VIDEO_FRAME_1280x720 = 3;
    public static final int VIDEO_FRAME_1920x1080 = 4;

    /**
     * Color format codes handed unchanged to the resizer and the overlays; the constructor picks
     * the output code from the device's AVC encoder.
     */
    public static final int COLOR_FORMAT_YUV420P = 0;
    public static final int COLOR_FORMAT_YUV420SPCbCr = 1;
    public static final int COLOR_FORMAT_YUV420SPCrCb = 2;
    public static final int COLOR_FORMAT_YUV420SPCbCrPad = 3;
    public static final int COLOR_FORMAT_YUV420SPCrCbPad = 4;

    /**
     * Rotation codes that the resize thread passes to the resizer's setRotation when they change.
     */
    public static final int ROTATE_FRAME_OPS000 = 0;
    public static final int ROTATE_FRAME_OPS090 = 1;
    public static final int ROTATE_FRAME_OPS180 = 2;
    public static final int ROTATE_FRAME_OPS270 = 3;
    // TOP_LEFT... | TOP_CENTER ... | TOP_RIGHT
    public static final int SIPOS_TOPLEFT = 0;
    public static final int SIPOS_TOPCENTER = 1;
    public static final int SIPOS_TOPRIGHT = 2;
    // BOTTOM_LEFT ... | BOTTOM_CENTER ... | BOTTOM_RIGHT
    public static final int SIPOS_BOTTOMLEFT = 3;
    public static final int SIPOS_BOTTOMCENTER = 4;
    public static final int SIPOS_BOTTOMRIGHT = 5;
    /**
     * SIPOS_MAX sizes mSIPosCount, so a text position set through setSIDrawPosition* must lie in
     * 0..5. SIPOS_SCREEN_* name the two screen halves that the location text uses.
     */
    public static final int SIPOS_MAX = 6;
    public static final int SIPOS_SCREEN_TOP = 0;
    public static final int SIPOS_SCREEN_BOTTOM = 1;
    public static final int SIPOS_SCREEN_MAX = 2;

    /**
     * Indexes into mIsSIDrawInfo, mSITextPos, mSuperimpose and OPEN_SI_FLAGS. Every loop handles
     * time before location, and that order decides how the two texts stack.
     */
    private final int SUPERIMPOSE_TIME = 0;
    private final int SUPERIMPOSE_LOCATION = 1;
    private final int SUPERIMPOSE_MAX = 2;

    /**
     * One bit per overlay index, set in mOpenSuperimposeFlags after that overlay opens, so cleanup
     * closes only overlays that opened.
     */
    private final int[] OPEN_SI_FLAGS = { 0x01, 0x02 };
    /**
     * Indexes of the two PipeLines and of their buffer counts in mPipeBufNum.
     */
    private final int INPUT_PIPE = 0;
    private final int OUTPUT_PIPE = 1;
    private final int MAX_PIPE = 2;

    /**
     * One bit per pipe in mOpenPipeFlags, set once that pipe has opened.
     */
    private final int[] OPEN_PIPE_FLAGS = { 0x01, 0x02 };
    /**
     * Indexes of the two worker threads; the EXECUTE_THREAD_FLAGS bits in mExecuteThreadFlags mark
     * the threads that were started and must be joined.
     */
    private final int EXECUTE_RSZ_THREAD = 0;
    private final int EXECUTE_SI_THREAD = 1;
    private final int EXECUTE_MAX_THREAD = 2;
    private final int[] EXECUTE_THREAD_FLAGS = { 0x01, 0x02 };

    /**
     * Added to the font size to give the height of one text row; with font size 14 a row is 29.
     */
    private final int SIPOS_Y_OFFSET = 15;

    /**
     * Results of parseCodecType, used as indexes into ENCODER_TYPE_STRING; ENCODER_TYPE_MAX means
     * the name matched neither entry.
     */
    private final int ENCODER_TYPE_QCOM = 0;
    private final int ENCODER_TYPE_MTK = 1;
    private final int ENCODER_TYPE_MAX = 2;

    private final String[] ENCODER_TYPE_STRING = { "qcom", "MTK" };

    /**
     * Strings each overlay opens with. The time entry has the same 19-character shape as the
     * output of dateTimeString, so its measured width serves as the constant width of the time
     * text.
     */
    private final String[] INIT_SUPERIMPOSE_STRINGS = { "0000/00/00 00:00:00", "リバースジオコーディング" };

    private boolean[] mIsSIDrawInfo = new boolean[SUPERIMPOSE_MAX];
    private boolean mIsSIBackGround;
    private ByteBuffer mFontBuffer = null;
    /**
     * Buffer counts for the input and output pipes. Set both before open, because setupFrames
     * allocates exactly this many handles for each pipe and cleanupFrames loops over the same
     * counts.
     */
    private int[] mPipeBufNum = new int[MAX_PIPE];
    private PipeLine[/* MAX_PIPE */] mPipes;
    private BufferHandle[] mInputFrames;
    private BufferHandle[] mOutputFrames;
    private VideoJNIResizer mVideoJNIResizer;
    private Superimpose[/* SUPERIMPOSE_MAX */] mSuperimpose;
    private VideoConvertFrameSignal mSignal;
    private VideoFrameConvertCallback mVideoFrameConvertCallback;
    private Activity mActivity;

    private int mOpenSuperimposeFlags;
    private int mOpenPipeFlags = 0;
    private int mExecuteThreadFlags;
    private Thread[/* EXECUTE_MAX_THREAD */] mThread;
    /**
     * True while a worker is running its runnable; cleanupThread polls these flags after joining.
     */
    private boolean[/* EXECUTE_MAX_THREAD */] mIsAlive = new boolean[EXECUTE_MAX_THREAD];
    private int[] mThreadPriority = new int[EXECUTE_MAX_THREAD];
    /**
     * False until the first frame after a successful open, which reports the input color format to
     * the resizer once.
     */
    private boolean mIsAnalyzedInputPixelFormat;
    private int mInputFramePixelFormat;

    private int[] mSITextPos = new int[SUPERIMPOSE_MAX];
    private int mSIPosX;
    private int mSIPosY;
    /**
     * Rows already used at each of the six positions in the current frame; executeSuperimpose
     * resets them at the start of every frame.
     */
    private int[] mSIPosCount = new int[SIPOS_MAX];

    private ReverseGeocodeLocation mRGL;
    /**
     * Latest address delivered by the geocoder; it stays null until the first callback, and the
     * location text is skipped until then.
     */
    private String mAddressString;

    /**
     * Defaults to 320x240, and open also falls back to 320x240 for any unknown value.
     */
    private int mVideoFrameSize = VIDEO_FRAME_320x240;
    private int mFrameSizeWidth;
    private int mFrameSizeHeight;

    private int mFontSize;

    /**
     * Amounts taken off the measured time width, and the address truncate width given to the
     * overlay; open chooses both from the frame size.
     */
    private int mTimeTruncateWidth;
    private int mGEOTruncateWidth;

    private int mRotateFrameOps = ROTATE_FRAME_OPS000;
    /**
     * Last rotation given to the resizer. It starts equal to mRotateFrameOps, so a rotation never
     * changed from its default is never sent to setRotation.
     */
    private int mLastRotateFrameOps = mRotateFrameOps;

    /**
     * Output color format for the resizer and the overlays. The constructor overwrites it from the
     * encoder list, and setColorFormatType can override that before open.
     */
    private int mColorFormatType = COLOR_FORMAT_YUV420SPCbCr;

    private int mAndroidVideoCameraModule;

    public void setColorFormatType(int format) {
        mColorFormatType = format;
    }

    /**
     * Both methods return -1 while no geocoder has been created, which is the case when the
     * location overlay is disabled or open has not yet set it up.
     */
    public double longitude() {
        return ((mRGL == null) ? -1 : mRGL.longitude());
    }

    public double latitude() {
        return ((mRGL == null) ? -1 : mRGL.latitude());
    }

    /**
     * Scans the codec list in order and stops at the first encoder that lists video/avc among its
     * types; a null codec info ends the scan early. If no such encoder exists, the field keeps its
     * initializer value.
     */
    private void setInitialColorFormatType() {
        int count = MediaCodecList.getCodecCount();
        // The first AVC encoder in the list, the one createEncoderByType picks, decides the output
        // color format.
        for (int i = 0; i < count; i++) {
            MediaCodecInfo codeInfo = MediaCodecList.getCodecInfoAt(i);

            if (codeInfo == null)
                break;

            if (!codeInfo.isEncoder())
                continue;

            String[] type = codeInfo.getSupportedTypes();
            int j;
            for (j = 0; j < type.length; j++) {
                if (type[j].equalsIgnoreCase("video/avc"))
                    break;
            }

            if (j < type.length) {
                // An encoder with the qcom tag gets semi-planar CbCr output, one with the MTK tag
                // gets planar YUV, and any other name falls back to semi-planar CbCr.
                int encoderType = parseCodecType(codeInfo.getName());
                if (encoderType < ENCODER_TYPE_MAX) {
                    Log.d("ENCODER", "ENCODER is " + ENCODER_TYPE_STRING[encoderType]);
                }
                switch (encoderType) {
                case ENCODER_TYPE_QCOM:
                    mColorFormatType = COLOR_FORMAT_YUV420SPCbCr;
                    break;

                case ENCODER_TYPE_MTK:
                    mColorFormatType = COLOR_FORMAT_YUV420P;
                    break;

                default:
                    mColorFormatType = COLOR_FORMAT_YUV420SPCbCr;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Splits the codec name on dots and compares only the second segment, ignoring case, with the
     * entries of ENCODER_TYPE_STRING. For a name like X.QCOM.Y the segment is QCOM, which gives 0.
     * A name without a dot, or with an unknown segment, gives ENCODER_TYPE_MAX.
     */
    private int parseCodecType(String typeString) {
        int retType = ENCODER_TYPE_MAX;

        String[] strs = typeString.split("\\.");

        if (strs.length > 1) {
            int i;
            for (i = 0; i < ENCODER_TYPE_STRING.length; i++) {
                if (strs[1].equalsIgnoreCase(ENCODER_TYPE_STRING[i])) {
                    break;
                }
            }
            if (i < ENCODER_TYPE_STRING.length) {
                retType = i;
            }
        }
        return retType;
    }

    /**
     * Starts both workers at normal priority and picks the output color format, so setters called
     * afterwards override these defaults.
     */
    public VideoFrameConverter() {
        for (int i = 0; i < EXECUTE_MAX_THREAD; i++) {
            mThreadPriority[i] = Thread.NORM_PRIORITY;
        }
       	setInitialColorFormatType();
    }

    /**
     * setupThread applies the priorities when it creates the threads, so they must be set before
     * open.
     */
    public void setThreadPriorityReiszer(int threadPriority) {
        mThreadPriority[EXECUTE_RSZ_THREAD] = threadPriority;
    }

    public void setThreadPrioritySuperimpose(int threadPriority) {
        mThreadPriority[EXECUTE_SI_THREAD] = threadPriority;
    }

    /**
     * setupSuperimpose reads the draw flags, so a change has no effect until the next open.
     * cleanupSuperimpose releases only overlays whose flag is still set, so keep the flags
     * unchanged between open and close.
     */
    public void setIsSIDrawTime(boolean isDraw) {
        mIsSIDrawInfo[SUPERIMPOSE_TIME] = isDraw;
    }

    public void setIsSIDrawLocation(boolean isDraw) {
        mIsSIDrawInfo[SUPERIMPOSE_LOCATION] = isDraw;
    }

    /**
     * Takes one of SIPOS_TOPLEFT to SIPOS_BOTTOMRIGHT; the location text only tells top-left apart
     * from every other value.
     */
    public void setSIDrawPositionTime(int position) {
        mSITextPos[SUPERIMPOSE_TIME] = position;
    }

    public void setSIDrawPositionLocation(int position) {
        mSITextPos[SUPERIMPOSE_LOCATION] = position;
    }

    public void setFrameSize(int size) {
        mVideoFrameSize = size;
    }

    public void setIsSIBackGround(boolean isBg) {
        mIsSIBackGround = isBg;
    }

    /**
     * The next open consumes the buffer: setupSuperimpose drops the reference afterwards, so set
     * it again before reopening with any overlay enabled.
     */
    public void setFontBuffer(ByteBuffer buffer) {
        mFontBuffer = buffer;
    }

    public void setInputPipeBufNum(int num) {
        mPipeBufNum[INPUT_PIPE] = num;
    }

    public void setOutputPipeBufNum(int num) {
        mPipeBufNum[OUTPUT_PIPE] = num;
    }

    /**
     * Both workers return at once when no signal is set, and otherwise loop until it reports
     * terminate, so set it before open.
     */
    public void setSignal(VideoConvertFrameSignal signal) {
        mSignal = signal;
    }

    /**
     * The resize thread reads this on every frame, so a change applies to the next frame it
     * resizes.
     */
    public void setRotateFrameOps(int rotateFrameOps) {
        mRotateFrameOps = rotateFrameOps;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * During setup the callback is offered each output handle through outputVideoFrameQueuing, so
     * it must be set before open.
     */
    public void setVideoFrameConvertCallback(VideoFrameConvertCallback callback) {
        mVideoFrameConvertCallback = callback;
    }

    public void setAndroidVideoCameraModule(int module) {
        mAndroidVideoCameraModule = module;
    }

    /**
     * Chooses the geometry from mVideoFrameSize, then builds the resizer, the overlays, the pipes
     * and the threads in that order, because each later stage uses the earlier ones. For example,
     * VIDEO_FRAME_640x480 gives 640x480, font size 14 and truncate widths 25 and 20. The 176x144
     * choice makes open return false without building anything.
     */
    public boolean open() {
        mFrameSizeWidth = 320;
        mFrameSizeHeight = 240;
        mFontSize = 8;
        mTimeTruncateWidth = 15;
        mGEOTruncateWidth = 40;
        boolean returnValue = true;

        switch (mVideoFrameSize) {
        case VIDEO_FRAME_176x144:
            returnValue = false;
            mFrameSizeWidth = 176;
            mFrameSizeHeight = 144;
            mFontSize = 8;
            mTimeTruncateWidth = 0;
            mGEOTruncateWidth = 0;
            break;

        case VIDEO_FRAME_320x240:
            mFrameSizeWidth = 320;
            mFrameSizeHeight = 240;
            mFontSize = 10;
            mTimeTruncateWidth = 15;
            mGEOTruncateWidth = 15;
            break;

        case VIDEO_FRAME_640x480:
            mFrameSizeWidth = 640;
            mFrameSizeHeight = 480;
            mFontSize = 14;
            mTimeTruncateWidth = 25;
            mGEOTruncateWidth = 20;
            break;

        case VIDEO_FRAME_1280x720:
            mFrameSizeWidth = 1280;
            mFrameSizeHeight = 720;
            mFontSize = 18;
            mTimeTruncateWidth = 30;
            mGEOTruncateWidth = 30;
            break;

        case VIDEO_FRAME_1920x1080:
            mFrameSizeWidth = 1920;
            mFrameSizeHeight = 1080;
            mFontSize = 24;
            mTimeTruncateWidth = 35;
            mGEOTruncateWidth = 35;
            break;

        default:
            mFrameSizeWidth = 320;
            mFrameSizeHeight = 240;
            mFontSize = 10;
            mTimeTruncateWidth = 15;
            mGEOTruncateWidth = 15;
            break;
        }

        // When a later stage fails, close undoes the earlier ones; a resizer failure has nothing
        // else to undo, because nothing else exists yet.
        if (returnValue) {
            if (!setupVideoResizer()) {
                Log.e("VideoFrameConverter", "Failed to Open Video Resizer interface object.");
                returnValue = false;
            } else if (!setupSuperimpose()) {
                Log.e("VideoFrameConverter", "Failed to Open Superimpose interface object.");
                close();
                returnValue = false;
            } else if (!setupPipeLine()) {
                close();
                returnValue = false;
            } else if (!setupThread()) {
                close();
                returnValue = false;
            } else {
                returnValue = true;
                // Makes the next incoming frame report its pixel format to the resizer again.
                mIsAnalyzedInputPixelFormat = false;
            }
        }

        return returnValue;
    }

    /**
     * Input and output share width, height and pitch, so the resizer only converts the color
     * format and rotates. The input format is set later, when the first frame arrives.
     */
    private boolean setupVideoResizer() {
        boolean returnValue = false;

        mVideoJNIResizer = new VideoJNIResizer();
        if (mVideoJNIResizer != null) {
            mVideoJNIResizer.setInputWidth(mFrameSizeWidth);
            mVideoJNIResizer.setInputPitch(mFrameSizeWidth);
            mVideoJNIResizer.setInputHeight(mFrameSizeHeight);
            mVideoJNIResizer.setOutputWidth(mFrameSizeWidth);
            mVideoJNIResizer.setOutputPitch(mFrameSizeWidth);
            mVideoJNIResizer.setOutputHeight(mFrameSizeHeight);
            mVideoJNIResizer.setOutputColorFormatType(mColorFormatType);

            if (!mVideoJNIResizer.open()) {
                Log.e("VideoFrameConverter", "Failed to Open Video JNI Resizer interface object.");
            } else {
                returnValue = true;
            }
        }

        return returnValue;
    }

    private void cleanupVideoResizer() {
        if (mVideoJNIResizer != null) {
            mVideoJNIResizer.close();
            mVideoJNIResizer = null;
        }
    }

    /**
     * Succeeds with no overlays when none is enabled, and fails when one is enabled but no font
     * buffer was given. Otherwise it opens each enabled overlay in index order; an overlay that
     * fails to open stops the loop, and the overlays already opened are released.
     */
    private boolean setupSuperimpose() {
        boolean returnValue = false;
        mSuperimpose = new Superimpose[SUPERIMPOSE_MAX];

        if (mSuperimpose != null) {
            int i;
            for (i = 0; i < SUPERIMPOSE_MAX; i++) {
                mSuperimpose[i] = null;
            }

            for (i = 0; i < SUPERIMPOSE_MAX; i++) {
                if (mIsSIDrawInfo[i]) {
                    break;
                }
            }
            if (i >= SUPERIMPOSE_MAX) {
                returnValue = true;
            } else if (mFontBuffer != null) {
                for (i = 0; i < SUPERIMPOSE_MAX; i++) {
                    if (mIsSIDrawInfo[i]) {
                        mSuperimpose[i] = new Superimpose();
                        mSuperimpose[i].setWidth(mFrameSizeWidth);
                        mSuperimpose[i].setHeight(mFrameSizeHeight);
                        mSuperimpose[i].setPitch(mFrameSizeWidth);
                        mSuperimpose[i].setDrawType(Superimpose.SUPERIMPOSE_BUFFER_DRAW);
                        mSuperimpose[i].setString(INIT_SUPERIMPOSE_STRINGS[i]);
                        mSuperimpose[i].setFontSize(mFontSize);
                        mSuperimpose[i].setIsBackGround(mIsSIBackGround);
                        mSuperimpose[i].setFontBuffer(mFontBuffer);
                        mSuperimpose[i].setColorFormatType(mColorFormatType);

                        if (!mSuperimpose[i].open())
                            break;

                        // For the time text, the placeholder's stringWidth minus
                        // mTimeTruncateWidth becomes the constant width; at 640x480, a measured
                        // width W gives W - 25.
                        int width = mSuperimpose[i].stringWidth();
                        switch (i) {
                        case SUPERIMPOSE_TIME:
                            mSuperimpose[i].setConstantStringWidth(width - mTimeTruncateWidth);
                            break;

                        case SUPERIMPOSE_LOCATION:
                            mSuperimpose[i].setTruncateStringWidth(mGEOTruncateWidth);
                            // The geocoder starts only when the location overlay is enabled, and
                            // its open result does not affect this method's result.
                            setupReverseGeocoding();
                            break;

                        default:
                            break;
                        }
                        mSuperimpose[i].setOffset(0);
                        mOpenSuperimposeFlags |= OPEN_SI_FLAGS[i];
                    }
                }
                // Cleared whether or not the overlays opened.
                mFontBuffer = null;
                // i stays below SUPERIMPOSE_MAX only when an overlay failed to open.
                if (i < SUPERIMPOSE_MAX) {
                    cleanupSuperimpose();
                } else {
                    returnValue = true;
                }
            }
        }

        return returnValue;
    }

    /**
     * Closes only the overlays marked as open, and stops the geocoder when the location entry is
     * released. An entry whose draw flag is false is left untouched.
     */
    private void cleanupSuperimpose() {
        if (mSuperimpose != null) {
            for (int i = 0; i < SUPERIMPOSE_MAX; i++) {
                if (mSuperimpose[i] != null) {
                    if (mIsSIDrawInfo[i]) {
                        if ((mOpenSuperimposeFlags & OPEN_SI_FLAGS[i]) != 0) {
                            mSuperimpose[i].close();
                            mOpenSuperimposeFlags &= ~OPEN_SI_FLAGS[i];
                        }
                        mSuperimpose[i] = null;
                        switch (i) {
                        case SUPERIMPOSE_LOCATION:
                            cleanupReverseGeocoding();
                            break;

                        default:
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the two pipes with their buffer counts and a wait timeout of 0, then fills them with
     * frame handles; any failure undoes all pipes and frames.
     */
    private boolean setupPipeLine() {
        boolean returnValue = false;

        mOpenPipeFlags = 0;
        mPipes = new PipeLine[MAX_PIPE];

        int i;
        for (i = 0; i < MAX_PIPE; i++) {
            mPipes[i] = new PipeLine();
            if (mPipes[i] == null) {
                return returnValue;
            }
            mPipes[i].setBufferNum(mPipeBufNum[i]);
            if (!mPipes[i].open()) {
                break;
            }
            mOpenPipeFlags |= OPEN_PIPE_FLAGS[i];
            mPipes[i].setWaitTimeout(0);
        }

        if (i < MAX_PIPE) {
            cleanupPipeLine();
        } else if (!setupFrames()) {
            cleanupPipeLine();
        } else {
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Flushes every pipe before closing the open ones, then drops the frame handles.
     */
    private void cleanupPipeLine() {
        if (mPipes != null) {
            for (int i = 0; i < MAX_PIPE; i++) {
                if (mPipes[i] != null) {
                    mPipes[i].flush();
                    if ((mOpenPipeFlags & OPEN_PIPE_FLAGS[i]) != 0) {
                        mPipes[i].close();
                        mOpenPipeFlags &= ~OPEN_PIPE_FLAGS[i];
                    }
                }
            }
        }

        cleanupFrames();
    }

    /**
     * Needs a non-zero frame size and both pipes. Each input handle gets its own buffer and goes
     * into the input pipe's free side. Each output handle starts with no buffer and index -1, is
     * offered to the callback, and then goes into the output pipe's free side.
     */
    private boolean setupFrames() {
        boolean returnValue = false;
        int frameSize;

        if (mFrameSizeWidth == 0 || mFrameSizeHeight == 0) {
            // DO NOTHING
        } else if (mPipes == null) {
            // DO NOTHING
        } else {
            int i;
            for (i = 0; i < MAX_PIPE; i++) {
                if (mPipes[i] == null) {
                    break;
                }
            }
            if (i >= MAX_PIPE) {
                // YUV420: luma plane plus half-size chroma
                frameSize = mFrameSizeWidth * mFrameSizeHeight;
                // At 320x240 this is 76800 + 38400 = 115200 bytes.
                frameSize += frameSize / 2;

                mInputFrames = new BufferHandle[mPipeBufNum[INPUT_PIPE]];
                if (mInputFrames != null) {
                    for (i = 0; i < mPipeBufNum[INPUT_PIPE]; i++) {
                        mInputFrames[i] = new BufferHandle();

                        if (!mInputFrames[i].allocBuffer(frameSize))
                            break;

                        mInputFrames[i].setBufferIndex(-1);

                        if (!mPipes[INPUT_PIPE].FIFOOutPut(mInputFrames[i]))
                            break;
                    }

                    if (i < mPipeBufNum[INPUT_PIPE]) {
                        cleanupFrames();
                    } else {
                        mOutputFrames = new BufferHandle[mPipeBufNum[OUTPUT_PIPE]];
                        if (mOutputFrames != null) {
                            for (i = 0; i < mPipeBufNum[OUTPUT_PIPE]; i++) {
                                mOutputFrames[i] = new BufferHandle();

                                mOutputFrames[i].setBuffer(null);
                                // Index -1 means the handle has no usable buffer yet. The resize
                                // thread passes such handles straight to the overlay thread, which
                                // asks the callback for a buffer again.
                                mOutputFrames[i].setBufferIndex(-1);

                                if (mVideoFrameConvertCallback != null) {
                                    if (!mVideoFrameConvertCallback.outputVideoFrameQueuing(mOutputFrames[i]))
                                        break;
                                }

                                if (!mPipes[OUTPUT_PIPE].FIFOOutPut(mOutputFrames[i]))
                                    break;
                            }
                            if (i < mPipeBufNum[OUTPUT_PIPE]) {
                                Log.e("VideoFrameConverter", "Failed to Put Prepare Convert Output Frame Buffer.");
                                cleanupFrames();
                            } else {
                                returnValue = true;
                            }
                        }
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Releases the buffer reference held by each handle; it loops over mPipeBufNum, so the counts
     * must not change between open and close.
     */
    private void cleanupFrames() {
        if (mInputFrames != null) {
            for (int i = 0; i < mPipeBufNum[INPUT_PIPE]; i++) {
                if (mInputFrames[i] != null) {
                    mInputFrames[i].setBuffer(null);
                    mInputFrames[i] = null;
                }
            }
            mInputFrames = null;
        }

        if (mOutputFrames != null) {
            for (int i = 0; i < mPipeBufNum[OUTPUT_PIPE]; i++) {
                if (mOutputFrames[i] != null) {
                    mOutputFrames[i].setBuffer(null);
                    mOutputFrames[i] = null;
                }
            }
            mOutputFrames = null;
        }
    }

    /**
     * Takes its context from the activity, so setActivity must come before open when the location
     * overlay is enabled.
     */
    private boolean setupReverseGeocoding() {
        mRGL = new ReverseGeocodeLocation();
        mRGL.setActivity(mActivity);
        mRGL.setContext(mActivity.getApplicationContext());
        mRGL.setReverseGeoListener(this);

        return mRGL.open();
    }

    private void cleanupReverseGeocoding() {
        if (mRGL != null) {
            mRGL.close();
        }
    }

    /**
     * Starts the resize thread and then the overlay thread, each at its configured priority, and
     * records each started thread in mExecuteThreadFlags.
     */
    private boolean setupThread() {
        boolean returnValue = false;
        Runnable run;
        mExecuteThreadFlags = 0;

        mThread = new Thread[EXECUTE_MAX_THREAD];
        if (mThread != null) {
            int i;
            for (i = 0; i < EXECUTE_MAX_THREAD; i++) {
                run = null;

                switch (i) {
                case EXECUTE_RSZ_THREAD:
                    run = new Runnable() {
                        public void run() {
                            mIsAlive[EXECUTE_RSZ_THREAD] = true;
                            resizeCaptureFrame();
                            mIsAlive[EXECUTE_RSZ_THREAD] = false;
                        }
                    };
                    break;

                case EXECUTE_SI_THREAD:
                    run = new Runnable() {
                        public void run() {
                            mIsAlive[EXECUTE_SI_THREAD] = true;
                            drawSuperimpose();
                            mIsAlive[EXECUTE_SI_THREAD] = false;
                        }
                    };
                    break;

                default:
                    break;
                }

                if (run == null) {
                    // DO NOTHING
                } else {
                    mThread[i] = new Thread(run);
                    if (mThread[i] == null) {
                        break;
                    }
                    mThread[i].setPriority(mThreadPriority[i]);
                    // The flag is also set here, before start, not only inside the runnable, so
                    // that the wait loop in cleanupThread counts a thread that has started but not
                    // yet run as still alive, and a thread that ends at once still clears it.
                    mIsAlive[i] = true;
                    mThread[i].start();

                    mExecuteThreadFlags |= EXECUTE_THREAD_FLAGS[i];
                }
            }

            if (i < EXECUTE_MAX_THREAD) {
                cleanupThread();
            } else {
                returnValue = true;
            }
        }

        return returnValue;
    }

    /**
     * Flushes the open pipes, joins every started thread, then waits up to 3000 ms, checking every
     * 500 ms, for all alive flags to clear. A worker leaves its loop only when the signal reports
     * terminate or a pipe call fails, so join waits until one of those happens.
     */
    private void cleanupThread() {
        int i;

        if (mPipes == null || mThread == null) {
            // DO NOTHING
        } else {
            for (i = 0; i < MAX_PIPE; i++) {
                if (mPipes[i] != null) {
                    if ((mOpenPipeFlags & OPEN_PIPE_FLAGS[i]) != 0) {
                        mPipes[i].flush();
                    }
                }
            }

            for (i = 0; i < EXECUTE_MAX_THREAD; i++) {
                if ((mExecuteThreadFlags & EXECUTE_THREAD_FLAGS[i]) != 0) {
                    try {
                        mThread[i].join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mExecuteThreadFlags &= (~EXECUTE_THREAD_FLAGS[i]);
                    mThread[i] = null;
                }
            }
            mThread = null;

            {
                // After the joins, each runnable that returned normally has already cleared its
                // flag, so this loop ends at once unless a worker left through an exception.
                long tout = System.currentTimeMillis() + 3000;

                while (!(isAllThreadsStopped())) {
                    long t = System.currentTimeMillis();
                    if (tout <= t)
                        break;

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // Returns true when no worker thread is running any more.
    private boolean isAllThreadsStopped() {
        boolean returnValue = true;

        int i;
        for (i = 0; i < EXECUTE_MAX_THREAD; i++) {
            if (mIsAlive[i])
                break;
        }

        if (i >= EXECUTE_MAX_THREAD)
            returnValue = true;
        else
            returnValue = false;

        return returnValue;
    }

    /**
     * Loop of the resize worker. It takes a free output handle; a handle without a buffer (index
     * -1) goes straight on to the overlay thread. Otherwise it takes a filled input frame,
     * converts it into the output buffer, carries over the timestamp, returns the input handle to
     * the free side and queues the output for the overlay. A null input or a failed pipe put ends
     * the thread.
     */
    private void resizeCaptureFrame() {
        boolean resizeResult;

        if (mSignal == null) {
            return;
        }
        if (mPipes == null) {
            mSignal.setTerminate(true);
        } else if (mPipes[INPUT_PIPE] == null) {
            mSignal.setTerminate(true);
        } else if (mPipes[OUTPUT_PIPE] == null) {
            mSignal.setTerminate(true);
        } else {
            for (;;) {
                if (mSignal.terminate()) {
                    break;
                }
                // A null result is tried again on the next pass, after the terminate check.
                BufferHandle outputFrame = (BufferHandle) mPipes[OUTPUT_PIPE].FIFOOutGet();

                if (outputFrame == null) {
                    // DO NOTHING
                } else if (outputFrame.bufferIndex() == -1) {
                    if (!mPipes[OUTPUT_PIPE].FIFOInPut(outputFrame))
                        break;
                } else {
                    BufferHandle inputFrame = (BufferHandle) mPipes[INPUT_PIPE].FIFOInGet();

                    if (inputFrame == null) {
                        Log.e("VideoFrameConverter", "Failed to get input frame from video capture component.");
                        break;
                    }
                    // Only this thread changes the rotation, and only when the requested value
                    // differs from the last one applied.
                    if (mLastRotateFrameOps != mRotateFrameOps) {
                        mVideoJNIResizer.setRotation(mRotateFrameOps);
                        mLastRotateFrameOps = mRotateFrameOps;
                    }
                    mVideoJNIResizer.setInputFrame(inputFrame.buffer());
                    mVideoJNIResizer.setOutputFrame(outputFrame.buffer());

                    resizeResult = mVideoJNIResizer.execute();
                    if (resizeResult == false) {
                        Log.e("VideoFrameConverter", "Failed to execute Video Color Format Convert.");
                    }

                    outputFrame.setTimestamp(inputFrame.timestamp());

                    if (!(mPipes[INPUT_PIPE].FIFOOutPut(inputFrame))) {
                        break;
                    } else if (!(mPipes[OUTPUT_PIPE].FIFOInPut(outputFrame))) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Loop of the overlay worker. It takes a queued output handle. When the index is -1, it asks
     * the callback to attach a buffer; otherwise it draws the text and passes the frame to the
     * callback. In both cases the handle goes back to the output pipe's free side for reuse, and a
     * failed put ends the thread.
     */
    private void drawSuperimpose() {
        if (mSignal == null) {
            return;
        }

        if (mPipes == null) {
            mSignal.setTerminate(true);
        } else if (mPipes[OUTPUT_PIPE] == null) {
            mSignal.setTerminate(true);
        } else {
            for (;;) {
                if (mSignal.terminate()) {
                    break;
                }
                BufferHandle outputFrame = (BufferHandle) mPipes[OUTPUT_PIPE].FIFOInGet();

                if (outputFrame == null) {
                    // DO NOTHING
                } else {
                    if (outputFrame.bufferIndex() == -1) {
                        mVideoFrameConvertCallback.outputVideoFrameQueuing(outputFrame);
                    } else {
                        executeSuperimpose(outputFrame);

                        if (mVideoFrameConvertCallback != null) {
                            mVideoFrameConvertCallback.videoFrameConvertCallback(outputFrame);
                        }
                    }

                    if (!(mPipes[OUTPUT_PIPE].FIFOOutPut(outputFrame))) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Resets the cursor and the row counts, then draws the time and the location in that order
     * using the frame's size; an overlay whose text is null for this frame is skipped.
     */
    private void executeSuperimpose(BufferHandle outputFrame) {
        int width = mFrameSizeWidth;
        int height = mFrameSizeHeight;
        int pitch = mFrameSizeWidth;
        int si_pos = 0;
        String drawString;
        boolean isDraw;

        mSIPosX = mFontSize;
        mSIPosY = mFontSize + SIPOS_Y_OFFSET;

        for (si_pos = 0; si_pos < SIPOS_MAX; si_pos++) {
            mSIPosCount[si_pos] = 0;
        }

        for (int i = 0; i < SUPERIMPOSE_MAX; i++) {
            if (mSuperimpose[i] != null) {
                mSuperimpose[i].setWidth(width);
                mSuperimpose[i].setPitch(pitch);
                mSuperimpose[i].setHeight(height);
                isDraw = true;

                switch (i) {
                case SUPERIMPOSE_TIME:
                    drawString = dateTimeString();
                    if (drawString == null) {
                        isDraw = false;
                    } else {
                        mSuperimpose[i].setString(drawString);
                        setDrawPosition4NarrowString(i);
                    }
                    break;

                case SUPERIMPOSE_LOCATION:
                    drawString = addressString();
                    if (drawString == null) {
                        isDraw = false;
                    } else {
                        mSuperimpose[i].setString(drawString);
                        setDrawPosition4WideString(i);
                    }
                    break;

                default:
                    break;
                }

                if (isDraw) {
                    mSuperimpose[i].setFrameBuffer(outputFrame.buffer());
                    mSuperimpose[i].setPosX(mSIPosX);
                    mSuperimpose[i].setPosY(mSIPosY);
                    mSuperimpose[i].execute();
                }
            }
        }
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1. Locale.ENGLISH keeps the digits ASCII, so the
     * output has the same 19-character shape as the placeholder.
     */
    private String dateTimeString() {
        String dateTimeStr = null;
        Calendar cal;

        cal = Calendar.getInstance();
        if (cal == null) {
            dateTimeStr = null;
        } else {
            dateTimeStr = String.format(Locale.ENGLISH, "%04d/%02d/%02d %02d:%02d:%02d", cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        }

        return dateTimeStr;
    }

    private String addressString() {
        return mAddressString;
    }

    /**
     * Places the time text at its chosen position and stacks rows there; each row is mFontSize +
     * SIPOS_Y_OFFSET high. At 640x480 with font size 14 a row is 29, so the first top-left line
     * sits at x 14, y 29, and a second one at y 58. Bottom-right gives x = 640 - 14 - width and y
     * = 480 - 29 = 451. The row count for that position then goes up by one.
     */
    private void setDrawPosition4NarrowString(int simpsType) {
        int stringWidth = mSuperimpose[simpsType].stringWidth();

        switch (mSITextPos[simpsType]) {
        case SIPOS_TOPLEFT:
            mSIPosX = mFontSize;
            mSIPosY = mFontSize + SIPOS_Y_OFFSET + (mSIPosCount[mSITextPos[simpsType]] * (mFontSize + SIPOS_Y_OFFSET));
            break;

        case SIPOS_TOPCENTER:
            mSIPosX = (mFrameSizeWidth / 2) - (stringWidth / 2);
            mSIPosY = mFontSize + SIPOS_Y_OFFSET + (mSIPosCount[mSITextPos[simpsType]] * (mFontSize + SIPOS_Y_OFFSET));
            break;

        case SIPOS_TOPRIGHT:
            mSIPosX = mFrameSizeWidth - mFontSize - stringWidth;
            mSIPosY = mFontSize + SIPOS_Y_OFFSET + (mSIPosCount[mSITextPos[simpsType]] * (mFontSize + SIPOS_Y_OFFSET));
            break;

        case SIPOS_BOTTOMLEFT:
            mSIPosX = mFontSize;
            mSIPosY = mFrameSizeHeight - (mFontSize + SIPOS_Y_OFFSET)
                    - (mSIPosCount[mSITextPos[simpsType]] * (mFontSize + SIPOS_Y_OFFSET));
            break;

        case SIPOS_BOTTOMCENTER:
            mSIPosX = (mFrameSizeWidth / 2) - (stringWidth / 2);
            mSIPosY = mFrameSizeHeight - (mFontSize + SIPOS_Y_OFFSET)
                    - (mSIPosCount[mSITextPos[simpsType]] * (mFontSize + SIPOS_Y_OFFSET));
            break;

        case SIPOS_BOTTOMRIGHT:
            mSIPosX = mFrameSizeWidth - mFontSize - stringWidth;
            mSIPosY = mFrameSizeHeight - (mFontSize + SIPOS_Y_OFFSET)
                    - (mSIPosCount[mSITextPos[simpsType]] * (mFontSize + SIPOS_Y_OFFSET));
            break;

        default:
            break;
        }

        mSIPosCount[mSITextPos[simpsType]]++;
    }

    /**
     * Places the address across a whole screen half: only SIPOS_TOPLEFT means top, and every other
     * value means bottom. The text starts below the deepest row already used by any of that half's
     * three positions and is right-aligned. All three counts then become one more, so later text
     * on that half goes under it. Example at 640x480, font size 14, with the time already at
     * top-left: posCount is 1, y = 29 + 29 = 58, and all top counts become 2.
     */
    private void setDrawPosition4WideString(int simpsType) {
        int stringWidth = mSuperimpose[simpsType].stringWidth();
        int screenSide;

        switch (mSITextPos[simpsType]) {
        case SIPOS_TOPLEFT:
            screenSide = SIPOS_SCREEN_TOP;
            break;

        default:
            screenSide = SIPOS_SCREEN_BOTTOM;
            break;
        }

        int posCount = 0;
        int i;
        switch (screenSide) {
        case SIPOS_SCREEN_TOP:
            for (i = 0; i < SIPOS_BOTTOMLEFT; i++) {
                if (mSIPosCount[i] > posCount) {
                    posCount = mSIPosCount[i];
                }
            }

            for (i = 0; i < SIPOS_BOTTOMLEFT; i++) {
                mSIPosCount[i] = posCount;
            }
            mSIPosX = mFrameSizeWidth - mFontSize - stringWidth;
            mSIPosY = mFontSize + SIPOS_Y_OFFSET + (posCount * (mFontSize + SIPOS_Y_OFFSET));
            break;

        case SIPOS_SCREEN_BOTTOM:
        default:
            for (i = SIPOS_BOTTOMLEFT; i < SIPOS_MAX; i++) {
                if (mSIPosCount[i] > posCount) {
                    posCount = mSIPosCount[i];
                }
            }

            for (i = SIPOS_BOTTOMLEFT; i < SIPOS_MAX; i++) {
                mSIPosCount[i] = posCount;
            }
            mSIPosX = mFrameSizeWidth - mFontSize - stringWidth;
            mSIPosY = mFrameSizeHeight - (mFontSize + SIPOS_Y_OFFSET) - (mFontSize + SIPOS_Y_OFFSET) * posCount;
            break;
        }

        posCount++;
        switch (screenSide) {
        case SIPOS_SCREEN_TOP:
            for (i = 0; i < SIPOS_BOTTOMLEFT; i++) {
                mSIPosCount[i] = posCount;
            }
            break;

        case SIPOS_SCREEN_BOTTOM:
        default:
            for (i = SIPOS_BOTTOMLEFT; i < SIPOS_MAX; i++) {
                mSIPosCount[i] = posCount;
            }
            break;
        }
    }

    /**
     * Takes byte-array frames after a successful open. It takes a free input handle, stores the
     * timestamp as given, copies the bytes and queues the handle for the resize thread. The array
     * must fit the width*height*3/2 buffer, or ByteBuffer.put throws BufferOverflowException. A
     * missing free handle only logs and returns false; a failed queue also sets terminate.
     */
    public boolean convertVideoFrame(byte[] frame, long timestamp) {
        boolean returnValue = false;

        setupInputPixelFormatToNV21();

        if (mPipes == null) {
            mSignal.setTerminate(true);
        } else if (mPipes[INPUT_PIPE] == null) {
            mSignal.setTerminate(true);
        } else {
            BufferHandle inputFrame = (BufferHandle) mPipes[INPUT_PIPE].FIFOOutGet();

            if (inputFrame == null) {
                Log.e("VideoFrameConverter", "Failed to video capture frame stream.");
            } else {
                inputFrame.setTimestamp(timestamp);
                inputFrame.buffer().clear();
                inputFrame.buffer().put(frame);
                if (mPipes[INPUT_PIPE].FIFOInPut(inputFrame) == false) {
                    Log.e("VideoFrameConverter", "Failed to video input frame stream.");
                    mSignal.setTerminate(true);
                } else {
                    returnValue = true;
                }
            }
        }

        return returnValue;
    }

    /**
     * Takes Image frames. The first frame after open decides the layout through
     * PixelFormatAnalyzer, and every frame is then copied plane by plane in that layout. The
     * copied planes must fit the frame buffer, or ByteBuffer.put throws BufferOverflowException.
     */
    public boolean convertVideoFrame(android.media.Image frame) {
        boolean returnValue = false;

        setupInputPixelFormatByImageFrame(frame);

        if (mPipes == null) {
            mSignal.setTerminate(true);
        } else if (mPipes[INPUT_PIPE] == null) {
            mSignal.setTerminate(true);
        } else {
            BufferHandle inputFrame = (BufferHandle) mPipes[INPUT_PIPE].FIFOOutGet();

            if (inputFrame == null) {
                Log.e("VideoFrameConverter", "Failed to video capture frame stream.");
            } else {
                // Image timestamps are in nanoseconds, and dividing by 1,000,000 stores
                // milliseconds; for example, 33,000,000 ns becomes 33.
                inputFrame.setTimestamp(frame.getTimestamp() / (1000 * 1000));
                inputFrame.buffer().clear();

                // Layout 0 copies Y then plane 1, layout 1 copies Y then plane 2, and layout 2
                // copies every plane in order, matching the input formats chosen in
                // setupInputPixelFormatByImageFrame. In the platform's YUV_420_888 layout, plane 1
                // holds Cb and plane 2 holds Cr.
                switch (mInputFramePixelFormat) {
                case 0:
                    {
                        ByteBuffer imageByte;
                        imageByte = frame.getPlanes()[0].getBuffer();
                        inputFrame.buffer().put(imageByte);
                    }
                    {
                        ByteBuffer imageByte;

                        imageByte = frame.getPlanes()[1].getBuffer();
                        inputFrame.buffer().put(imageByte);
                    }
                    break;

                case 1:
                    {
                        ByteBuffer imageByte;
                        imageByte = frame.getPlanes()[0].getBuffer();
                        inputFrame.buffer().put(imageByte);
                    }
                    {
                        ByteBuffer imageByte;

                        imageByte = frame.getPlanes()[2].getBuffer();
                        inputFrame.buffer().put(imageByte);
                    }
                    break;

                case 2:
                    for (android.media.Image.Plane plane : frame.getPlanes()) {
                        ByteBuffer imageByte;

                        imageByte = plane.getBuffer();
                        inputFrame.buffer().put(imageByte);
                    }
                    break;

                default:
                    break;
                }

                // Moves the write position, which the relative puts advanced, back to the start of
                // the buffer.
                inputFrame.buffer().position(0);

                if (mPipes[INPUT_PIPE].FIFOInPut(inputFrame) == false) {
                    Log.e("VideoFrameConverter", "Failed to video input frame stream.");
                    mSignal.setTerminate(true);
                } else {
                    returnValue = true;
                }
            }
        }

        return returnValue;
    }

    /**
     * Runs once per open and fixes byte-array input as YUV420 semi-planar with Cr before Cb.
     */
    private void setupInputPixelFormatToNV21(){
        if (mIsAnalyzedInputPixelFormat == false) {
            mIsAnalyzedInputPixelFormat = true;
            mVideoJNIResizer.setInputColorFormatType(COLOR_FORMAT_YUV420SPCrCb);
        }
    }

    /**
     * Runs once per open, on the first Image frame: layout 0 selects CbCr semi-planar input,
     * layout 1 selects CrCb, and any other value selects planar.
     */
    private void setupInputPixelFormatByImageFrame(android.media.Image frame) {
        if (mIsAnalyzedInputPixelFormat == false) {
            mIsAnalyzedInputPixelFormat = true;
            mInputFramePixelFormat = PixelFormatAnalyzer.getPixelFormat(frame);

            switch (mInputFramePixelFormat) {
            case 0:
            {
                mVideoJNIResizer.setInputColorFormatType(COLOR_FORMAT_YUV420SPCbCr);
            }
            break;

            case 1:
            {
                mVideoJNIResizer.setInputColorFormatType(COLOR_FORMAT_YUV420SPCrCb);
            }
            break;

            default:
            {
                mVideoJNIResizer.setInputColorFormatType(COLOR_FORMAT_YUV420P);
            }
            break;
            }
        }
    }

    /**
     * Stops the threads first, so nothing touches the pipes, buffers, resizer or overlays while
     * they are released. Each step skips parts that were never built, which lets open call this
     * after a partial setup.
     */
    public void close() {
        cleanupThread();
        cleanupPipeLine();
        cleanupVideoResizer();
        cleanupSuperimpose();
    }

    /**
     * Stores the latest address, and the overlay thread uses it on its next frame.
     */
    public void reverseGeoStringCallback(String address) {
        mAddressString = address;
    }
}
