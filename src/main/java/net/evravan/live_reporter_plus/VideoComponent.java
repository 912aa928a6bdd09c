/*
 * Builds and runs a live video chain: camera frames are handed to a frame converter, which fills
 * encoder input buffers; the encoder's H.264 output passes through one pipe to a writer thread
 * that sends it to clients on the configured RTP and RTCP ports. Setters only store settings, and
 * open() copies them into newly created modules in a fixed order, setting one bit per opened
 * module and pipe so that close() shuts down only what actually opened. The submodules call back
 * into this object for buffers, encoded output, H.264 parameter sets, client counts and the shared
 * terminate flag. The camera pauses when no client is connected and force-capture mode is off, but
 * only after both SPS and PPS have arrived.
 */
package net.evravan.live_reporter_plus;

import android.app.Activity;
import android.media.Image;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;

import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * One object implements every callback and signal interface, so the capture, converter, encoder
 * and writer all report back here. The only state they share is what is kept in this object, such
 * as mTerminate, the client count and the H.264 setup flags.
 */
public class VideoComponent implements VideoCaptureCallback, VideoEncoderOutputCallback,
        VideoH264ParamsCallback, VideoWriterSignal, VideoClientUpdateCallback, VideoEncoderSignal,
        VideoConvertFrameSignal, VideoFrameConvertCallback, VideoCaptureViewClearCallback {
    //============================================================================
    // Constant Definition
    //============================================================================
    public static final int ANDROID_VIDEO_CAMERA_MODULE = 0;
    /**
     * Camera module ids. openCameraAndCamera2 tries them in this order and keeps the first one
     * that opens.
     */
    public static final int ANDROID_VIDEO_CAMERA2_MODULE = 1;

    /**
     * Module indices. They select a bit in OPEN_MOD_FLAGS, and close() walks them in this order:
     * capture, converter, encoder, writer.
     */
    private final int MOD_VIDEO_CAPTURE = 0;
    private final int MOD_VIDEO_CONVERT = MOD_VIDEO_CAPTURE + 1;
    private final int MOD_VIDEO_ENCODER = MOD_VIDEO_CONVERT + 1;
    private final int MOD_VIDEO_WRITER = MOD_VIDEO_ENCODER + 1;
    /**
     * MOD_VIDEO_MAX works out to 4. It is the loop bound in close() and matches the length of
     * OPEN_MOD_FLAGS.
     */
    private final int MOD_VIDEO_MAX = MOD_VIDEO_WRITER + 1;
    /**
     * Each module index maps to its own bit, so all four can be held in one int. For example, an
     * open encoder and converter give 4 | 2 = 6 in mOpenModFlags.
     */
    private final int[] OPEN_MOD_FLAGS = new int[]{1, 2, 4, 8};

    /**
     * Pipe index. PIPE_TYPE_MAX works out to 1, so only the encoder-to-writer pipe exists, and
     * only the first entry of OPEN_PIPE_FLAGS is read.
     */
    private final int PIPE_V_ENC2WRT = 0;
    private final int PIPE_TYPE_MAX = PIPE_V_ENC2WRT + 1;
    private final int[] OPEN_PIPE_FLAGS = new int[]{1, 2};

    /**
     * Number of buffers given to the capture module. The converter's input pipe gets one fewer,
     * which is 19.
     */
    private final int CAPTURE_QUEUING = 20;

    /**
     * Superimpose indices. They select the entries of mIsSIInfoDraw and mSIInfoDrawPos used for
     * the time and location overlays.
     */
    private final int SUPERIMPOSE_TIME = 0;
    private final int SUPERIMPOSE_LOCATION = SUPERIMPOSE_TIME + 1;
    private final int SUPERIMPOSE_MAX = SUPERIMPOSE_LOCATION + 1;

    /**
     * Thread indices into mThreadsPriorities. The writer entry goes to the writer, and the other
     * two go to the converter in open().
     */
    private final int EXEC_THREAD_RESIZER = 0;
    private final int EXEC_THREAD_SUPERIMPOSE = EXEC_THREAD_RESIZER + 1;
    private final int EXEC_THREAD_WRITER = EXEC_THREAD_SUPERIMPOSE + 1;
    private final int EXEC_THREAD_MAX = EXEC_THREAD_WRITER + 1;
    /**
     * Default priorities, copied per instance by the constructor: maximum for the resizer, minimum
     * for the superimpose and writer threads.
     */
    private int[] INIT_THREADS_PRIORITIES = {Thread.MAX_PRIORITY, Thread.MIN_PRIORITY, Thread.MIN_PRIORITY};

    /**
     * Indices of the SPS and PPS received flags. isSetupH264CaptureStatus needs both of them to be
     * set.
     */
    private final int SETUP_H264_SPS_FLAGS = 0;
    private final int SETUP_H264_PPS_FLAGS = SETUP_H264_SPS_FLAGS + 1;
    private final int SETUP_H264_MAX_FLAGS = SETUP_H264_PPS_FLAGS + 1;

    //============================================================================
    // Member Definition
    //============================================================================
    private int mOpenModFlags;
    /**
     * Bit set of opened pipes, using OPEN_PIPE_FLAGS. close() and cleanupPipeLine close a pipe
     * only when its bit is set.
     */
    private int mOpenPipeFlags;

    /**
     * Allocated by setupPipeLine during open(). close() sets the entries to null but keeps the
     * array.
     */
    private PipeLine[] mPipes;
    private VideoCapture mVideoCapture;
    private VideoEncoder mVideoEncoder;
    private VideoFrameConverter mVideoFrameConvert;
    private VideoWriterThread mVideoWriter;
    /**
     * Remembers that the torch was turned on, so that every place that resumes the camera can turn
     * it on again.
     */
    private boolean mIsCameraFlash;

    private Activity mActivity;
    private SurfaceView mSurfaceView;
    /**
     * Passed through to the capture module unchanged in open().
     */
    private boolean mIsRebootOpenHandler;
    private TextureView mTextureView;
    private int mAndroidVideoCameraModule;
    /**
     * Defaults used by open() unless a setter changes them first. They are a 320x240 capture,
     * 96000 bps, 30 fps, a key-frame setting of 30, a 1388-byte payload limit, 5 clients, and
     * ports 6970/6971.
     */
    private int mVideoSize = VideoCapture.VIDEO_CAPTURE_320x240;
    private int mVideoBitrate = 96000;
    private int mFramerate = 30;
    private int mKeyFrame = 30;
    private String mCName = "127.0.0.1";
    private String mTool = "ANDROID";
    private int mMaxPayloadLength = 1388;
    private int mMaxClient = 5;
    private int mRTPPort = 6970;
    private int mRTCPPort = 6971;
    /**
     * Client count most recently reported by the writer through clientUpdateInformation. A value
     * of zero allows the camera to be paused.
     */
    private int mVideoClientCount;
    /**
     * Set to true by close() and to false by open(), but only when a font buffer is present.
     * Modules read it through terminate() and can set it through setTerminate(). While it is true,
     * the camera control methods do nothing.
     */
    private boolean mTerminate;
    private H264ParamsCallback mH264ParamsCallback;
    private VideoViewClearCallback mVideoViewClearcallback;
    private FlashInterfaceStatusCallback mFlashInterfaceStatusCallback;
    private VideoClientCallback mInfoUpdateCallback;
    /**
     * Overlay switches and draw positions, indexed by SUPERIMPOSE_TIME and SUPERIMPOSE_LOCATION.
     * They are copied to the converter in open().
     */
    private boolean[] mIsSIInfoDraw = new boolean[SUPERIMPOSE_MAX];
    private int[] mSIInfoDrawPos = new int[SUPERIMPOSE_MAX];
    private boolean mIsSIBackGround = false;
    /**
     * When true, the camera keeps running with no clients. open() and close() both clear it.
     */
    private boolean mIsForceCaptureMode = false;
    private int[] mThreadsPriorities = new int[EXEC_THREAD_MAX];
    /**
     * Font data for the overlay. open() refuses to start without it, hands it to the converter and
     * then clears this reference.
     */
    private ByteBuffer mFontBuffer;
    /**
     * Set by the two H.264 parameter callbacks and cleared by open(), so a fresh encoder must
     * report both again.
     */
    private boolean[] mIsSetupH264ParamFlags;

    //============================================================================
    // Constructor Definition
    //============================================================================
    public VideoComponent() {
        // Copies the defaults into a per-instance array, so the priority setters never change the
        // shared initial values.
        for (int i = 0; i < EXEC_THREAD_MAX; i++) {
            mThreadsPriorities[i] = INIT_THREADS_PRIORITIES[i];
        }
        // Holds one flag for SPS and one for PPS, both false until the encoder reports them.
        mIsSetupH264ParamFlags = new boolean[SETUP_H264_MAX_FLAGS];
    }

    //============================================================================
    // setAndroidVideoCameraModule Method Implementation.
    //============================================================================
    public void setAndroidVideoCameraModule(int module) {
        mAndroidVideoCameraModule = module;
    }

    //============================================================================
    // setActivity Method Implementation.
    //============================================================================
    public void setActivity(Activity activity) {
        // Stored only. The capture module and the converter both receive it in open().
        mActivity = activity;
    }

    //============================================================================
    // setSurfaceView Method Implementation.
    //============================================================================
    public void setSurfaceView(SurfaceView surfaceview) {
        // Stored only. It is given to the capture module in open().
        mSurfaceView = surfaceview;
    }

    //============================================================================
    // setIsRebootOpenHandler Method Implementation.
    //============================================================================
    public void setIsRebootOpenHandler(boolean isRebootOpenHandler) {
        mIsRebootOpenHandler = isRebootOpenHandler;
    }

    //============================================================================
    // setTextureView Method Implementation.
    //============================================================================
    public void setTextureView(TextureView textureView) {
        // Stored only. It is given to the capture module in open().
        mTextureView = textureView;
    }

    //============================================================================
    // setH264ParamsCallback Method Implementation.
    //============================================================================
    public void setH264ParamsCallback(H264ParamsCallback callback) {
        // Receives the parameter sets forwarded by H264SetupSPSParams and H264SetupPPSParams. If
        // it is null, nothing is forwarded, but the received flags are still set.
        mH264ParamsCallback = callback;
    }

    //============================================================================
    // setVideoViewCallback Method Implementation.
    //============================================================================
    public void setVideoViewCallback(VideoViewClearCallback videoviewcallback) {
        // Target of viewClearCallback and viewUpdateCallback. Those calls do nothing while it is
        // null.
        mVideoViewClearcallback = videoviewcallback;
    }

    //============================================================================
    // setFlashInterfaceStatusCallback Method Implementation.
    //============================================================================
    public void setFlashInterfaceStatusCallback(FlashInterfaceStatusCallback callback) {
        // Told once per successful camera open whether the flash interface is available.
        mFlashInterfaceStatusCallback = callback;
    }

    //============================================================================
    // setVideoBitrate Method Implementation.
    //============================================================================
    public void setVideoBitrate(int bitrate) {
        // Read only in open(). A change made while running takes effect at the next open().
        mVideoBitrate = bitrate;
    }

    //============================================================================
    // setFramerate Method Implementation.
    //============================================================================
    public void setFramerate(int framerate) {
        // Used twice in open(), as the capture frame rate and as the encoder frame rate.
        mFramerate = framerate;
    }

    //============================================================================
    // setKeyFrame Method Implementation.
    //============================================================================
    public void setKeyFrame(int keyframe) {
        mKeyFrame = keyframe;
    }

    //============================================================================
    // setInfoCallback Method Implementation.
    //============================================================================
    public void setInfoCallback(VideoClientCallback info) {
        // Receives the client count each time the writer reports a change.
        mInfoUpdateCallback = info;
    }

    //============================================================================
    // setCName Method Implementation.
    //============================================================================
    public void setCName(String cName) {
        mCName = cName;
    }

    //============================================================================
    // setTool Method Implementation.
    //============================================================================
    public void setTool(String tool) {
        mTool = tool;
    }

    //============================================================================
    // setMaxPayloadLength Method Implementation.
    //============================================================================
    public void setMaxPayloadLength(int length) {
        // Passed to the writer in open(), like the other network settings below.
        mMaxPayloadLength = length;
    }

    //============================================================================
    // setMaxClient Method Implementation.
    //============================================================================
    public void setMaxClient(int num) {
        // Client limit given to the writer in open().
        mMaxClient = num;
    }

    //============================================================================
    // setRTPPort Method Implementation.
    //============================================================================
    public void setRTPPort(int port) {
        // Port numbers are handed to the writer in open(). This method does not check them.
        mRTPPort = port;
    }

    //============================================================================
    // setRTCPPort Method Implementation.
    //============================================================================
    public void setRTCPPort(int port) {
        mRTCPPort = port;
    }

    //============================================================================
    // setVideoSize Method Implementation.
    //============================================================================
    public void setVideoSize(int size) {
        // open() maps this to encoder and converter sizes. Any value other than the four sizes it
        // recognizes falls back to 640x480.
        mVideoSize = size;
    }

    //============================================================================
    // setIsDrawSITime Method Implementation.
    //============================================================================
    public void setIsDrawSITime(boolean isdraw) {
        // Stored only. It reaches the converter at the next open().
        mIsSIInfoDraw[SUPERIMPOSE_TIME] = isdraw;
    }

    //============================================================================
    // setIsDrawSILocation Method Implementation.
    //============================================================================
    public void setIsDrawSILocation(boolean isdraw) {
        mIsSIInfoDraw[SUPERIMPOSE_LOCATION] = isdraw;
    }

    //============================================================================
    // setSIInfoDrawPosTime Method Implementation.
    //============================================================================
    public void setSIInfoDrawPosTime(int pos) {
        // Draw position for the time overlay. It is copied to the converter in open().
        mSIInfoDrawPos[SUPERIMPOSE_TIME] = pos;
    }

    //============================================================================
    // setSIInfoDrawPosLocation Method Implementation.
    //============================================================================
    public void setSIInfoDrawPosLocation(int pos) {
        mSIInfoDrawPos[SUPERIMPOSE_LOCATION] = pos;
    }

    //============================================================================
    // setIsSIBackGround Method Implementation.
    //============================================================================
    public void setIsSIBackGround(boolean isBackGround) {
        // Stored only. It is given to the converter in open().
        mIsSIBackGround = isBackGround;
    }

    //============================================================================
    // setFrameRotateOps Method Implementation.
    //============================================================================
    public void setFrameRotateOps(int ops) {
        // Applied directly to the converter, and only while the converter is open. Otherwise the
        // value is dropped and not kept for a later open().
        if (mVideoFrameConvert != null &&
                (mOpenModFlags & OPEN_MOD_FLAGS[MOD_VIDEO_CONVERT]) != 0) {
            mVideoFrameConvert.setRotateFrameOps(ops);
        }
    }

    //============================================================================
    // setFontBuffer Method Implementation.
    //============================================================================
    public void setFontBuffer(ByteBuffer buffer) {
        // open() requires this to be non-null and consumes it, so it must be set again before each
        // open().
        mFontBuffer = buffer;
    }

    //============================================================================
    // setThreadPriorityReiszer Method Implementation.
    //============================================================================
    public void setThreadPriorityReiszer(int priority) {
        // Thread priority setters store values that only the next open() passes on.
        mThreadsPriorities[EXEC_THREAD_RESIZER] = priority;
    }

    //============================================================================
    // setThreadPrioritySuperimpose Method Implementation.
    //============================================================================
    public void setThreadPrioritySuperimpose(int priority) {
        mThreadsPriorities[EXEC_THREAD_SUPERIMPOSE] = priority;
    }

    //============================================================================
    // setThreadPriorityWriter Method Implementation.
    //============================================================================
    public void setThreadPriorityWriter(int priority) {
        mThreadsPriorities[EXEC_THREAD_WRITER] = priority;
    }

    //============================================================================
    // latitude Method Implementation.
    //============================================================================
    public double latitude() {
        // Returns -1 whenever no converter exists, that is, before open() or after close().
        return (mVideoFrameConvert == null) ? -1 : mVideoFrameConvert.latitude();
    }

    //============================================================================
    // longitude Method Implementation.
    //============================================================================
    public double longitude() {
        // Same rule as latitude(): -1 when no converter exists.
        return (mVideoFrameConvert == null) ? -1 : mVideoFrameConvert.longitude();
    }

    //============================================================================
    // open Method Implementation.
    //============================================================================
    public boolean open() {
        // Stays false unless every step below succeeds. Any failure calls close(), which undoes
        // only the steps that set their open bit.
        boolean ret = false;
        // Each open starts without force-capture mode and with no known clients.
        mIsForceCaptureMode = false;
        mVideoClientCount = 0;

        // Without a font buffer the method returns false at once. No module is created, and
        // mTerminate is left as it was.
        if(mFontBuffer != null) {
            mTerminate = false;

            mOpenPipeFlags = 0;
            mOpenModFlags = 0;
            // Clears the SPS/PPS flags so the camera cannot be paused before the new encoder
            // reports both parameter sets.
            for (int i = 0; i < SETUP_H264_MAX_FLAGS; i++) {
                mIsSetupH264ParamFlags[i] = false;
            }
            // Pipe allocation comes first. On failure the open bits are still zero, so close()
            // only flushes and drops the pipe entries.
            if (!setupPipeLine()) {
                Log.e("VideoComponent", "Failed to setup PipeLine Object.");
                close();
            } else {
                mVideoCapture = new VideoCapture();
                if (mVideoCapture == null) {
                    Log.e("VideoComponent", "Failed to allocate VideoCapture Object.");
                    close();
                } else {
                    mVideoFrameConvert = new VideoFrameConverter();
                    if (mVideoFrameConvert == null) {
                        Log.e("VideoComponent", "Failed to allocate VideoFrameConvert Object.");
                        close();
                    } else {
                        mVideoEncoder = new VideoEncoder();
                        if (mVideoEncoder == null) {
                            Log.e("VideoComponent", "Failed to allocate VideoEncoder Object.");
                            close();
                        } else {
                            mVideoWriter = new VideoWriterThread();
                            if (mVideoWriter == null) {
                                Log.e("VideoComponent", "Failed to allocate VideoWriter Object.");
                                close();
                            } else {
                                // Capture setup. It gets this object as its frame and view-clear
                                // callback and CAPTURE_QUEUING buffers.
                                mVideoCapture.setActivity(mActivity);
                                mVideoCapture.setSurfaceView(mSurfaceView);
                                mVideoCapture.setIsRebootOpenHandler(mIsRebootOpenHandler);
                                mVideoCapture.setVideoCaputreSize(mVideoSize);
                                mVideoCapture.setTextureView(mTextureView);
                                mVideoCapture.setVideoCaptureSize(mVideoSize);
                                mVideoCapture.setFrameRate(mFramerate);
                                mVideoCapture.setVideoCaptureCallback(this);
                                mVideoCapture.setBufferNumber(CAPTURE_QUEUING);
                                mVideoCapture.setVideoCaptureViewClearCallback(this);

                                mIsCameraFlash = false;

                                // Picks encoder dimensions and the converter frame size from the
                                // chosen capture size. For example, VIDEO_CAPTURE_1280x720 gives
                                // an encoder width of 1280, a height of 720, and
                                // VIDEO_FRAME_1280x720.
                                switch (mVideoSize) {
                                    case VideoCapture.VIDEO_CAPTURE_176x144: {
                                        mVideoEncoder.setVideoWidth(176);
                                        mVideoEncoder.setVideoHeight(144);
                                        mVideoFrameConvert.setFrameSize(VideoFrameConverter.VIDEO_FRAME_176x144);
                                    }
                                        break;
                                    case VideoCapture.VIDEO_CAPTURE_320x240: {
                                        mVideoEncoder.setVideoWidth(320);
                                        mVideoEncoder.setVideoHeight(240);
                                        mVideoFrameConvert.setFrameSize(VideoFrameConverter.VIDEO_FRAME_320x240);
                                    }
                                        break;
                                    case VideoCapture.VIDEO_CAPTURE_1280x720: {
                                        mVideoEncoder.setVideoWidth(1280);
                                        mVideoEncoder.setVideoHeight(720);
                                        mVideoFrameConvert.setFrameSize(VideoFrameConverter.VIDEO_FRAME_1280x720);
                                    }
                                        break;
                                    case VideoCapture.VIDEO_CAPTURE_1920x1080: {
                                        mVideoEncoder.setVideoWidth(1920);
                                        mVideoEncoder.setVideoHeight(1080);
                                        mVideoFrameConvert.setFrameSize(VideoFrameConverter.VIDEO_FRAME_1920x1080);
                                    }
                                        break;
                                    default: {
                                        mVideoEncoder.setVideoWidth(640);
                                        mVideoEncoder.setVideoHeight(480);
                                        mVideoFrameConvert.setFrameSize(VideoFrameConverter.VIDEO_FRAME_640x480);
                                    }
                                        break;
                                }
                                // Encoder setup. This object receives its output, its SPS/PPS and
                                // its terminate checks.
                                mVideoEncoder.setVideoBitrate(mVideoBitrate);
                                mVideoEncoder.setVideoFramerate(mFramerate);
                                mVideoEncoder.setVideoKeyframe(mKeyFrame);
                                mVideoEncoder.setVideoEncoderOutputCallback(this);
                                mVideoEncoder.setVideoH264ParamsCallback(this);
                                mVideoEncoder.setSignal(this);

                                mVideoFrameConvert.setActivity(mActivity);
                                // The converter's input pipe holds one less than the capture
                                // buffer count: 20 - 1 = 19.
                                mVideoFrameConvert.setInputPipeBufNum(CAPTURE_QUEUING - 1);
                                mVideoFrameConvert.setIsSIDrawTime(mIsSIInfoDraw[SUPERIMPOSE_TIME]);
                                mVideoFrameConvert.setIsSIDrawLocation(mIsSIInfoDraw[SUPERIMPOSE_LOCATION]);
                                mVideoFrameConvert.setSIDrawPositionTime(mSIInfoDrawPos[SUPERIMPOSE_TIME]);
                                mVideoFrameConvert.setSIDrawPositionLocation(mSIInfoDrawPos[SUPERIMPOSE_LOCATION]);
                                mVideoFrameConvert.setIsSIBackGround(mIsSIBackGround);
                                mVideoFrameConvert.setFontBuffer(mFontBuffer);
                                // Ownership of the font data passes to the converter. Clearing the
                                // reference means a later open() fails until setFontBuffer is
                                // called again.
                                mFontBuffer = null;
                                mVideoFrameConvert.setSignal(this);
                                mVideoFrameConvert.setVideoFrameConvertCallback(this);
                                mVideoFrameConvert.setThreadPriorityReiszer(mThreadsPriorities[EXEC_THREAD_RESIZER]);
                                mVideoFrameConvert.setThreadPrioritySuperimpose(mThreadsPriorities[EXEC_THREAD_SUPERIMPOSE]);

                                // Writer setup. This object receives its client-count updates and
                                // answers its terminate checks.
                                mVideoWriter.setCName(mCName);
                                mVideoWriter.setTool(mTool);
                                mVideoWriter.setMaxPayloadLength(mMaxPayloadLength);
                                mVideoWriter.setMaxClient(mMaxClient);
                                mVideoWriter.setSignal(this);
                                mVideoWriter.setRTPPortNumber(mRTPPort);
                                mVideoWriter.setRTCPPortNumber(mRTCPPort);
                                mVideoWriter.setIsAlive(true);
                                mVideoWriter.setInfoCallback(this);
                                mVideoWriter.setThreadPriorityVideoWriter(mThreadsPriorities[EXEC_THREAD_WRITER]);

                                // The encoder is opened first because its buffer counts size both
                                // the converter's output pipe and the encoder-to-writer pipe.
                                if (!mVideoEncoder.open()) {
                                    Log.e("VideoComponent", "Failed to open VideoEncoder Object.");
                                    close();
                                } else {
                                    // Each open bit is set right after that module opens, so a
                                    // later failure makes close() shut it down.
                                    mOpenModFlags |= OPEN_MOD_FLAGS[MOD_VIDEO_ENCODER];

                                    // A count of -1 means the encoder could not report its input
                                    // buffer count, and the whole open is undone.
                                    int queuingnum = mVideoEncoder.inputFrameBufferNumber();
                                    if (queuingnum == -1) {
                                        close();
                                    } else {
                                        // The converter's output pipe gets exactly as many entries
                                        // as the encoder has input buffers.
                                        mVideoFrameConvert.setOutputPipeBufNum(queuingnum);
                                        if (!mVideoFrameConvert.open()) {
                                            close();
                                        } else {
                                            mOpenModFlags |= OPEN_MOD_FLAGS[MOD_VIDEO_CONVERT];

                                            // Output buffer count of the encoder. It sizes the
                                            // pipe that carries encoded data to the writer.
                                            queuingnum = mVideoEncoder.outputFrameBufferNumber();
                                            if (queuingnum == -1) {
                                                close();
                                            } else {
                                                // One fewer than the encoder's output buffers. For
                                                // example, if the encoder reports 8, both the pipe
                                                // and the writer queue get 7.
                                                mPipes[PIPE_V_ENC2WRT].setBufferNum(queuingnum - 1);
                                                mPipes[PIPE_V_ENC2WRT].setWaitTimeout(0);

                                                if (!mPipes[PIPE_V_ENC2WRT].open()) {
                                                    close();
                                                } else {
                                                    mOpenPipeFlags |= OPEN_PIPE_FLAGS[PIPE_V_ENC2WRT];

                                                    // The writer's queue size matches the pipe it reads
                                                    // from.
                                                    mVideoWriter.setQueuingNum(queuingnum - 1);
                                                    mVideoWriter.setPipe(mPipes[PIPE_V_ENC2WRT]);
                                                    if (!mVideoWriter.open()) {
                                                        Log.e("VideoComponent", "Failed to open VideoWriter Object.");
                                                        close();
                                                    } else {
                                                        mOpenModFlags |= OPEN_MOD_FLAGS[MOD_VIDEO_WRITER];

                                                        // openCameraAndCamera2 sets the module again before
                                                        // each attempt, so this value is replaced.
                                                        mVideoCapture.setAndroidVideoCameraModule(ANDROID_VIDEO_CAMERA2_MODULE);
                                                        // The camera opens last, so its first frames find
                                                        // the converter, encoder and writer already running.
                                                        if (!openCameraAndCamera2()) {
                                                            Log.e("VideoComponent", "Failed to open VideoCapture Object.");
                                                            close();
                                                        } else {
                                                            mOpenModFlags |= OPEN_MOD_FLAGS[MOD_VIDEO_CAPTURE];

                                                            mVideoEncoder.setVideoEncoderOutputCallback(this);

                                                            // Reached only when the encoder, converter, pipe,
                                                            // writer and camera have all opened.
                                                            ret = true;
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
        }
        return ret;
    }

    //============================================================================
    // openCameraAndCamera2 Method Implementation.
    //============================================================================
    private boolean openCameraAndCamera2() {
        // Tries each available camera module and returns true as soon as one opens. It also
        // reports flash availability to the flash callback if one is set.
        boolean retval = false;
        int modnum;
        int[] CAMERA_MOD_FLAGS;

        // At API 21 or lower, only the legacy Camera module is tried. Newer systems try Camera
        // first and then Camera2.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            CAMERA_MOD_FLAGS = new int[]{ANDROID_VIDEO_CAMERA_MODULE};
        }
        else {
            CAMERA_MOD_FLAGS = new int[]{ANDROID_VIDEO_CAMERA_MODULE, ANDROID_VIDEO_CAMERA2_MODULE};
        }
        // Stops at the first module that opens, leaving modnum as its index. Each failed attempt
        // is logged with its index.
        for (modnum = 0; modnum < CAMERA_MOD_FLAGS.length; modnum++) {
            mVideoCapture.setAndroidVideoCameraModule(CAMERA_MOD_FLAGS[modnum]);
            if(mVideoCapture.open()) {
                break;
            } else {
                Log.e("VideoComponent", "Failed to open VideoCapture Object at Module[" + modnum + "] .");
            }
        }
        // When modnum equals the array length, every module failed. For example, if both fail on
        // API 23, modnum ends at 2.
        if (modnum >= CAMERA_MOD_FLAGS.length) {
            retval = false;
        } else {
            // Flash is reported as available in every case except Camera2 opened on API 22
            // (LOLLIPOP_MR1). That case reports false. Nothing is reported when no callback is set.
            if(CAMERA_MOD_FLAGS[modnum] != ANDROID_VIDEO_CAMERA2_MODULE) {
                if(mFlashInterfaceStatusCallback != null) {
                    mFlashInterfaceStatusCallback.FlashInterfaceStatusCallback(true);
                }
                retval = true;
            } else {
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if(mFlashInterfaceStatusCallback != null) {
                        mFlashInterfaceStatusCallback.FlashInterfaceStatusCallback(true);
                    }
                    retval = true;
                } else {
                    if(mFlashInterfaceStatusCallback == null) {
                        retval = true;
                    } else {
                        mFlashInterfaceStatusCallback.FlashInterfaceStatusCallback(false);
                        retval = true;
                    }
                }
            }
        }
        // True whenever some module opened, whatever flash status was reported.
        return retval;
    }

    //============================================================================
    // close Method Implementation.
    //============================================================================
    public void close() {
        // Setting mTerminate first makes encoder output callbacks return -1, and makes the camera,
        // flash and zoom methods do nothing while modules shut down.
        mTerminate = true;
        mIsForceCaptureMode = false;

        // Pipes are flushed before any module closes, and closed only after all modules have
        // closed.
        if (mPipes != null) {
            for (int i = 0; i < PIPE_TYPE_MAX; i++) {
                if (mPipes[i] != null) {
                    mPipes[i].flush();
                }
            }
        }

        // Closes only the modules whose bit is set, in index order. Clearing each bit first makes
        // a second close() skip that module.
        for (int i = 0; i < MOD_VIDEO_MAX; i++) {
            if((mOpenModFlags & OPEN_MOD_FLAGS[i]) != 0) {
                mOpenModFlags &= ~OPEN_MOD_FLAGS[i];

                switch (i) {
                    case MOD_VIDEO_CAPTURE: {
                        if(mVideoCapture != null) {
                            mVideoCapture.close();
                            mIsCameraFlash = false;
                        }
                    } break;
                    case MOD_VIDEO_CONVERT: {
                        if (mVideoFrameConvert != null) {
                            mVideoFrameConvert.close();
                        }
                    } break;
                    case MOD_VIDEO_ENCODER: {
                        if (mVideoEncoder != null) {
                            mVideoEncoder.close();
                        }
                    } break;
                    case MOD_VIDEO_WRITER: {
                        if(mVideoWriter != null) {
                            mVideoWriter.close();
                        }
                    } break;
                    default: {
                    } break;
                }
            }
        }

        // A pipe that never opened is just dropped. An opened one is closed, and its bit is
        // cleared first.
        if (mPipes != null) {
            for (int i = 0; i < PIPE_TYPE_MAX; i++) {
                if (mPipes[i] != null) {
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
        // Dropping the module references makes accessors such as latitude() and
        // currentCameraFacing() return their "not open" values.
        if(mVideoCapture != null) {
            mVideoCapture = null;
        }
        if(mVideoEncoder != null) {
            mVideoEncoder = null;
        }
        if(mVideoFrameConvert != null) {
            mVideoFrameConvert = null;
        }
        if(mVideoWriter != null) {
            mVideoWriter = null;
        }
    }

    //============================================================================
    // VideoEncoderOutputCallback Method Implementation.
    //============================================================================
    @Override
    public int videoEncoderOutputCallback(ByteBuffer buffer, int bufferid, long timestamp) {
        // Swaps buffers with the encoder. The return value is the buffer index handed back to the
        // encoder, and -1 once terminating.
        int retval = bufferid;
        BufferHandle bH;

        if(mTerminate) {
            retval = -1;
        } else {
            // Takes a spare handle from the pipe and gives the encoder the index that handle last
            // held. The handle then carries the new frame to the writer. For example, if the
            // encoder passes 3 and the handle held 1, the method returns 1 and queues 3. With no
            // spare handle, the encoder's own index is returned.
            bH = (BufferHandle)mPipes[PIPE_V_ENC2WRT].FIFOOutGet();
            if (bH != null) {
                retval = bH.bufferIndex();
                bH.setBufferIndex(bufferid);
                bH.setBuffer(buffer);
                bH.setTimestamp(timestamp);
                if(!mPipes[PIPE_V_ENC2WRT].FIFOInPut(bH)) {

                }
            }
        }
        return retval;
    }

    //============================================================================
    // setupPipeLine Method Implementation.
    //============================================================================
    private boolean setupPipeLine() {
        // Creates one PipeLine per pipe type. It returns false, after cleanupPipeLine, if any
        // allocation yields null.
        boolean retval = true;
        int i;

        // Starts from an all-null array so that close() can tell which entries were created.
        mPipes = new PipeLine[PIPE_TYPE_MAX];
        for(i = 0; i < PIPE_TYPE_MAX; i++) {
            mPipes[i] = null;
        }

        for(i = 0; i < PIPE_TYPE_MAX; i++) {
            mPipes[i] = new PipeLine();
            if(mPipes[i] == null) {
                break;
            }
        }

        // If the loop ended early, i is below PIPE_TYPE_MAX, and that is treated as failure.
        if(i < PIPE_TYPE_MAX) {
            cleanupPipeLine();
            retval = false;
        }

        return retval;
    }

    //============================================================================
    // cleanupPipeLine Method Implementation.
    //============================================================================
    private void cleanupPipeLine() {
        // Closes only pipes whose open bit is set and clears those bits. The array entries
        // themselves stay in place.
        if(mPipes != null) {
            for (int i = 0; i < PIPE_TYPE_MAX; i++) {
                if(mPipes[i] != null) {
                    if ((mOpenPipeFlags & OPEN_PIPE_FLAGS[i]) != 0) {
                        mPipes[i].close();
                        mOpenPipeFlags &= ~OPEN_PIPE_FLAGS[i];
                    }
                }
            }
        }
    }

    //============================================================================
    // H264SetupSPSParams Method Implementation.
    //============================================================================
    @Override
    public void H264SetupSPSParams(byte[] spsparameter) {
        // Records receipt before forwarding, so camera pausing is allowed once the PPS flag is
        // also set.
        mIsSetupH264ParamFlags[SETUP_H264_SPS_FLAGS] = true;
        if(mH264ParamsCallback != null) {
            mH264ParamsCallback.H264SetupSPSParams(spsparameter);
        }
    }

    //============================================================================
    // H264SetupPPSParams Method Implementation.
    //============================================================================
    @Override
    public void H264SetupPPSParams(byte[] ppsparameter) {
        // PPS counterpart of H264SetupSPSParams. Both flags must be set before videoCapturePending
        // may pause the camera.
        mIsSetupH264ParamFlags[SETUP_H264_PPS_FLAGS] = true;
        if(mH264ParamsCallback != null) {
            mH264ParamsCallback.H264SetupPPSParams(ppsparameter);
        }

    }

    //============================================================================
    // terminate Method Implementation.
    //============================================================================
    @Override
    public boolean terminate() {
        // Read by the modules registered through setSignal to learn whether the chain is shutting
        // down.
        return mTerminate;
    }

    //============================================================================
    // setTerminate Method Implementation.
    //============================================================================
    @Override
    public void setTerminate(boolean bTerminate) {
        // Lets a module raise or clear the shared stop flag. While it is true, the camera control
        // methods here do nothing.
        mTerminate = bTerminate;
    }

    //============================================================================
    // editStartClient Method Definition.
    //============================================================================
    public boolean editStartClient() {
        // Forwards to the writer's client editing. It returns false when no writer exists, that
        // is, before open() or after close().
        boolean retval = false;

        if (mVideoWriter != null) {
            retval = mVideoWriter.editStartClientInformation();
        }
        return retval;
    }

    //============================================================================
    // setClientRTPAddress Method Definition.
    //============================================================================
    public void setClientRTPAddress(InetSocketAddress address) {
        // Like the other client forwarders, this does nothing when no writer exists.
        if (mVideoWriter != null) {
            mVideoWriter.setClientRTPAddress(address);
        }
    }

    //============================================================================
    // setClientRTCPAddress Method Definition.
    //============================================================================
    public void setClientRTCPAddress(InetSocketAddress address) {
        if (mVideoWriter != null) {
            mVideoWriter.setClientRTCPAddress(address);
        }
    }

    //============================================================================
    // setClientSSRC Method Definition.
    //============================================================================
    public void setClientSSRC(long clientssrc) {
        if (mVideoWriter != null) {
            mVideoWriter.setClientSSRC(clientssrc);
        }
    }

    //============================================================================
    // editEndClientAdd Method Definition.
    //============================================================================
    public boolean editEndClientAdd() {
        // Returns the writer's result, or false when no writer exists.
        boolean retval = false;

        if (mVideoWriter != null) {
            retval = mVideoWriter.editEnd4ClientInfoAdd();
        }
        return retval;
    }

    //============================================================================
    // editEndClientRemove Method Definition.
    //============================================================================
    public void editEndClientRemove() {
        if (mVideoWriter != null) {
            mVideoWriter.editEnd4ClientInfoRemove();
        }
    }

    //============================================================================
    // setIsForceCaptureMode Method Definition.
    //============================================================================
    public void setIsForceCaptureMode(boolean isForceCaptureMode) {
        // Ignored while terminating or when no camera exists. The flag is only stored when a
        // camera exists.
        if (!mTerminate) {
            if (mVideoCapture != null) {
                mIsForceCaptureMode = isForceCaptureMode;
                // Leaving force mode pauses the camera only if it is running and no client is
                // connected.
                if (!mIsForceCaptureMode) {
                    // Locking the capture object serializes this check-and-act with
                    // videoCaptureResume and videoCapturePending, which lock the same object.
                    synchronized (mVideoCapture) {
                        if (mVideoCapture.isStartCapture() && mVideoClientCount == 0) {
                            mVideoCapture.pauseCamera();
                        }
                    }
                } else {
                    // Entering force mode resumes a stopped camera only when no client is
                    // connected. With clients, videoCaptureResume already keeps it running.
                    synchronized (mVideoCapture) {
                        if (!mVideoCapture.isStartCapture() && mVideoClientCount == 0) {
                            mVideoCapture.resumeCamera();
                            // Turns the torch on again after a resume if it was on before.
                            if (mIsCameraFlash) {
                                mVideoCapture.setCameraFlashON();
                            }
                        }
                    }
                }
            }
        }
    }

    //============================================================================
    // isForceCaptureMode Method Definition.
    //============================================================================
    public boolean isForceCaptureMode() {
        return mIsForceCaptureMode;
    }

    //============================================================================
    // videoCaptureResume Method Definition.
    //============================================================================
    private void videoCaptureResume() {
        // Called after the client count changes. It resumes a stopped camera when at least one
        // client is connected and force mode is off.
        if (!mTerminate) {
            if (mVideoCapture != null) {
                synchronized (mVideoCapture) {
                    if (mVideoClientCount != 0) {
                        if (!mIsForceCaptureMode) {
                            if (!mVideoCapture.isStartCapture()) {
                                mVideoCapture.resumeCamera();
                                // Turns the torch on again after resuming if it was on before.
                                if (mIsCameraFlash) {
                                    mVideoCapture.setCameraFlashON();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //============================================================================
    // videoCapturePending Method Definition.
    //============================================================================
    private void videoCapturePending() {
        // Called for every captured frame. It pauses a running camera when no client is connected
        // and force mode is off.
        if (!mTerminate) {
            if (mVideoCapture != null) {
                // Until both SPS and PPS have arrived, the camera is never paused here, so frames
                // keep reaching the encoder even with no clients.
                if(isSetupH264CaptureStatus()) {
                    synchronized (mVideoCapture) {
                        if (!mIsForceCaptureMode) {
                            if (mVideoCapture.isStartCapture()) {
                                if (mVideoClientCount == 0) {
                                    mVideoCapture.pauseCamera();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //============================================================================
    // videoCaptureCallback Method Implementation.
    //============================================================================
    @Override
    public void videoCaptureCallback(byte[] data, long timestamp) {
        // The pause check runs before the frame is converted, so the frame already delivered is
        // still passed on.
        videoCapturePending();
        // Locking this object keeps the byte-array and Image overloads from handing frames to the
        // converter at the same time.
        synchronized (this) {
            if (mVideoFrameConvert != null) {
                // A false result is only logged, and that frame is not converted.
                boolean ret = mVideoFrameConvert.convertVideoFrame(data, timestamp);
                if (!ret) {
                    Log.e("VideoComponent", "Failed to Put Buffer for VideoFrameConverter.");
                }
            }
        }
    }
    @Override
    public Image videoCaptureCallback(Image data) {
        videoCapturePending();
        synchronized (this) {
            if (mVideoFrameConvert != null) {
                boolean ret = mVideoFrameConvert.convertVideoFrame(data);
                if (!ret) {
                    Log.e("VideoComponent", "Failed to Put Buffer for VideoFrameConverter.");
                }
            }
        }
        return data;
    }

    //============================================================================
    // queuingCompletionCallback Method Implementation.
    //============================================================================
    @Override
    public void queuingCompletionCallback() {
    }

    //============================================================================
    // clientUpdateInformation Method Implementation.
    //============================================================================
    @Override
    public void clientUpdateInformation(int num) {
        // The count is stored before videoCaptureResume runs, so a change from 0 to 1 resumes a
        // paused camera. A drop to 0 does not pause here; that waits for the next frame in
        // videoCapturePending.
        mVideoClientCount = num;
        videoCaptureResume();
        if (mInfoUpdateCallback != null) {
            // Passes the new count on to the listener set through setInfoCallback.
            mInfoUpdateCallback.videoClientUpdateInformation(num);
        }
    }

    //============================================================================
    // outputVideoFrameQueuing Method Definition.
    //============================================================================
    @Override
    public boolean outputVideoFrameQueuing(BufferHandle bufhandle) {
        // Fills a converter handle with a free encoder input buffer and its index.
        boolean ret = false;

        if (bufhandle != null && mVideoEncoder != null) {
            // Returns false, leaving the handle untouched, when dequeuing fails, the index is
            // negative or the buffer is null.
            if(mVideoEncoder.dequeueEncodeFrameBufferInfo()) {
                int id = mVideoEncoder.inputId();
                if (id >= 0) {
                    ByteBuffer buf = mVideoEncoder.inputBuffer();
                    if(buf != null) {
                        bufhandle.setBufferIndex(id);
                        bufhandle.setBuffer(buf);
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    //============================================================================
    // videoFrameConvertCallback Method Definition.
    //============================================================================
    @Override
    public boolean videoFrameConvertCallback(BufferHandle bufhandle) {
        // Submits the frame the converter wrote, by its buffer index and timestamp, and then loads
        // the handle with the encoder's current input buffer.
        boolean ret = false;

        if (bufhandle != null && mVideoEncoder != null) {
            int id = bufhandle.bufferIndex();
            long timestamp = bufhandle.timestamp();

            ((Buffer)bufhandle.buffer()).position(0);
            // On failure the handle is emptied, with a null buffer and index -1, and false is
            // returned.
            if(!mVideoEncoder.encodeFrameBuffer(id, timestamp)) {
                bufhandle.setBuffer(null);
                bufhandle.setBufferIndex(-1);
            }
            else {
                // On success the handle takes the encoder's current input id and buffer.
                id = mVideoEncoder.inputId();
                ByteBuffer buf = mVideoEncoder.inputBuffer();
                bufhandle.setBufferIndex(id);
                bufhandle.setBuffer(buf);
                ret = true;
            }
        }
        return ret;
    }

    //============================================================================
    // setCameraFlashON Method Definition.
    //============================================================================
    public void setCameraFlashON() {
        // The flag lets every later camera resume turn the torch on again.
        if (!mTerminate) {
            if (mVideoCapture != null) {
                mVideoCapture.setCameraFlashON();
                mIsCameraFlash = true;
            }
        }
    }

    //============================================================================
    // setCameraFlashOFF Method Definition.
    //============================================================================
    public void setCameraFlashOFF() {
        // Clearing the flag stops later resumes from turning the torch on.
        if (!mTerminate) {
            if (mVideoCapture != null) {
                mVideoCapture.setCameraFlashOFF();
                mIsCameraFlash = false;
            }
        }
    }

    //============================================================================
    // currentCameraFacing Method Definition.
    //============================================================================
    public int currentCameraFacing() {
        // Returns -1 when terminating or when no camera exists.
        return (!mTerminate && mVideoCapture != null) ? mVideoCapture.currentCameraFacing() : -1;
    }

    //============================================================================
    // switchCameraFacing Method Definition.
    //============================================================================
    public boolean switchCameraFacing() {
        // The new camera starts with its torch off, so a resume must not light it again.
        mIsCameraFlash = false;
        // The flag is cleared even when the switch is not attempted because of termination or a
        // missing camera.
        return (!mTerminate && mVideoCapture != null) ? mVideoCapture.switchCamera() : false;
    }

    //============================================================================
    // zoomStatus Method Definition.
    //============================================================================
    public int zoomStatus() {
        // Returns 0 when terminating or when no camera exists.
        return (!mTerminate && mVideoCapture != null) ? mVideoCapture.zoomStatus() : 0;
    }

    //============================================================================
    // setZoomStep Method Definition.
    //============================================================================
    public void setZoomStep( int step) {
        // Ignored while terminating or before open().
        if (!mTerminate) {
            if (mVideoCapture != null) {
                mVideoCapture.setZoomStep(step);
            }
        }
    }

    //============================================================================
    // zoomWideCamera Method Definition.
    //============================================================================
    public boolean zoomWideCamera() {
        // Returns false when terminating or when no camera exists, and the camera's result
        // otherwise.
        return (!mTerminate && mVideoCapture != null) ? mVideoCapture.zoomWide() : false;
    }

    //============================================================================
    // zoomTeleCamera Method Definition.
    //============================================================================
    public boolean zoomTeleCamera() {
        // Same rule as zoomWideCamera().
        return (!mTerminate && mVideoCapture != null) ? mVideoCapture.zoomTele() : false;
    }

    //============================================================================
    // isSetupH264CaptureStatus Method Definition.
    //============================================================================
    private boolean isSetupH264CaptureStatus() {
        // True only when every SPS/PPS flag is set. For example, with SPS set and PPS not, the
        // loop breaks at i = 1, and 1 < 2 gives false.
        int i;

        for(i = 0; i < SETUP_H264_MAX_FLAGS; i++) {
            if(!mIsSetupH264ParamFlags[i]) {
                break;
            }
        }
        return (i < SETUP_H264_MAX_FLAGS) ? false : true;
    }

    //============================================================================
    // viewClearCallback Method Implementation.
    //============================================================================
    @Override
    public void viewClearCallback() {
        // Relays the capture module's view-clear request to the listener, if one is set.
        if (mVideoViewClearcallback != null) {
            mVideoViewClearcallback.viewClearCallback();
        }
    }

    //============================================================================
    // viewUpdateCallback Method Implementation.
    //============================================================================
    @Override
    public void viewUpdateCallback() {
        // Relays the view-update request the same way.
        if (mVideoViewClearcallback != null) {
            mVideoViewClearcallback.viewUpdateCallback();
        }
    }
}

//----------------------------------------------------------------------------
// End of VideoComponent.java
//----------------------------------------------------------------------------
