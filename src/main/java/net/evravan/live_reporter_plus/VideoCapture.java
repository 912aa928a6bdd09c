/*
 * Wraps two camera back ends behind one control surface: VideoCamera, which draws to a
 * SurfaceView, and VideoCamera2, which draws to a TextureView. Callers set the activity, both
 * views, the size index, the frame rate, the buffer count and the callbacks before open(). open()
 * picks the back end from the module setting, shows that back end's view, hides the other, and
 * passes the settings through per-module translation tables. Zoom, flash, switch and pause/resume
 * calls go to whichever instance is non-null, and close() releases and clears both. Frames and
 * view events from the back end arrive through the interfaces this class implements and are
 * relayed to the registered listeners.
 */
package net.evravan.live_reporter_plus;

import android.app.Activity;
import android.media.Image;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

public class VideoCapture
        implements
        VideoCameraCallback,
        VideoCameraViewClearCallback,
        VideoCamera2Callback,
        VideoCamera2ViewClearCallback {
    /**
     * Chooses the back end in open(): ANDROID_VIDEO_CAMERA_MODULE picks VideoCamera, and any other
     * value picks VideoCamera2.
     */
    private int mAndroidVideoCameraModule;
    /**
     * Set by open() and cleared by close(); the forwarding methods skip a back end while its field
     * is null.
     */
    private VideoCamera mVideoCamera;
    private VideoCamera2 mVideoCamera2;

    /**
     * Index into VIDEO_CAPTURE_SIZE and one of the VIDEO_CAPTURE_* constants 0 to 4; any other
     * value makes open() throw ArrayIndexOutOfBoundsException.
     */
    private int mVideoCaptureSize;
    /**
     * Passed to VideoCamera as its buffer count and to VideoCamera2 as its maximum queuing frame
     * count.
     */
    private int mBufferNumber;
    private int mFrameRate;
    /**
     * When true, openCamera() drives the surface callbacks itself after a successful open.
     */
    private boolean mIsRebootOpenHandler;
    private Activity mActivity;
    private SurfaceView mSurfaceView;
    private TextureView mTextureView;
    private VideoCaptureCallback mVideoCaptureCallback;
    private VideoCaptureViewClearCallback mVideoCaptureViewClearCallback;

    public final static int ANDROID_VIDEO_CAMERA_MODULE = 0;
    public final static int ANDROID_VIDEO_CAMERA2_MODULE = 1;

    public final static int CAMERA_FACING_BACK = 0;
    public final static int CAMERA_FACING_FRONT = 1;

    public final static int VIDEO_CAPTURE_176x144 = 0;
    public final static int VIDEO_CAPTURE_320x240 = 1;
    public final static int VIDEO_CAPTURE_640x480 = 2;
    public final static int VIDEO_CAPTURE_1280x720 = 3;
    public final static int VIDEO_CAPTURE_1920x1080 = 4;

    private final int CAP_NUM_BUFFER = 16;
    // Capture size per module: column 0 for VideoCamera, column 1 for VideoCamera2
    private final int[][] VIDEO_CAPTURE_SIZE = {
            {VideoCamera.VIDEO_CAPTURE_176x144, VideoCamera2.VIDEO_CAPTURE_176x144},
            {VideoCamera.VIDEO_CAPTURE_320x240, VideoCamera2.VIDEO_CAPTURE_320x240},
            {VideoCamera.VIDEO_CAPTURE_640x480, VideoCamera2.VIDEO_CAPTURE_640x480},
            {VideoCamera.VIDEO_CAPTURE_1280x720, VideoCamera2.VIDEO_CAPTURE_1280x720},
            {VideoCamera.VIDEO_CAPTURE_1920x1080, VideoCamera2.VIDEO_CAPTURE_1920x1080}
    };

    /**
     * Column indexes into the zoom_status table in zoomStatus(); column 0 of that table holds this
     * class's own status values.
     */
    private final int VIDEO_CAPTURE_CAMERA = 1;
    private final int VIDEO_CAPTURE_CAMERA2 = 2;

    public final static int ZOOM_STATUS_NORMAL = 0;
    public final static int ZOOM_STATUS_MIN = 1;
    public final static int ZOOM_STATUS_MAX = 2;

    public final static int ZOOM_STEP_SMALL = 0;
    public final static int ZOOM_STEP_MEDIUM = 1;
    public final static int ZOOM_STEP_LARGE = 2;

    public VideoCapture() {
    }

    public void setIsRebootOpenHandler(boolean is_reboot_open) {
        mIsRebootOpenHandler = is_reboot_open;
    }

    public void setVideoCaputreSize(int capture_size) {
        mVideoCaptureSize = capture_size;
    }

    public void setAndroidVideoCameraModule(int camera_module) {
        mAndroidVideoCameraModule = camera_module;
    }

    public void setSurfaceView(SurfaceView surface_view) {
        mSurfaceView = surface_view;
    }

    public void setTextureView(TextureView texture_view) {
        mTextureView = texture_view;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setVideoCaptureSize(int capture_size) {
        mVideoCaptureSize = capture_size;
    }

    public void setFrameRate(int frame_rate) {
        mFrameRate = frame_rate;
    }

    public void setVideoCaptureCallback(
            VideoCaptureCallback video_capture_callback) {
        mVideoCaptureCallback = video_capture_callback;
    }

    public void setVideoCaptureViewClearCallback(
            VideoCaptureViewClearCallback view_clear_callback) {
        mVideoCaptureViewClearCallback = view_clear_callback;
    }

    public void setBufferNumber(int buffer_number) {
        mBufferNumber = buffer_number;
    }

    /**
     * Returns false when the chosen back end fails to open. For example, module 1 or an unknown
     * value such as 7 falls to the default branch and opens VideoCamera2. The views, size, rate
     * and callbacks must be set first, because the open helpers read them directly.
     */
    public boolean open() {
        boolean ret;

        switch (mAndroidVideoCameraModule) {
            case ANDROID_VIDEO_CAMERA_MODULE:
                ret = openCamera();
                break;
            case ANDROID_VIDEO_CAMERA2_MODULE:
            default:
                ret = openCamera2();
                break;
        }

        return ret;
    }

    /**
     * Shows the SurfaceView and hides the TextureView, so both views must already be set, and maps
     * the size index through column 0 of VIDEO_CAPTURE_SIZE. mVideoCamera is kept even when its
     * open() fails, so close() still releases it.
     */
    private boolean openCamera() {
        boolean ret = false;

        mVideoCamera = new VideoCamera();
        if (mVideoCamera != null) {
            mTextureView.setVisibility(View.GONE);
            mSurfaceView.setVisibility(View.VISIBLE);

            mVideoCamera.setSurfaceView(mSurfaceView);
            mVideoCamera.setVideoCaptureSize(
                    VIDEO_CAPTURE_SIZE[mVideoCaptureSize][0]);
            mVideoCamera.setFrameRate(mFrameRate);
            mVideoCamera.setBufferNumber(mBufferNumber);
            mVideoCamera.setVideoCameraCallback(this);
            mVideoCamera.setVideoCameraViewClearCallback(this);
            if (mVideoCamera.open() == true) {
                // On a reopen after a reboot the surface already exists and sends no new surface
                // events, so the preview is attached and started here.
                if (mIsRebootOpenHandler) {
                    mVideoCamera.surfaceCreated(mSurfaceView.getHolder());
                    mVideoCamera.surfaceChanged(mSurfaceView.getHolder(), 0, 0, 0);
                }
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Same steps as openCamera() for VideoCamera2: it hides the SurfaceView, shows the
     * TextureView, maps the size through column 1 and also needs mActivity.
     */
    private boolean openCamera2() {
        boolean ret = false;

        mVideoCamera2 = new VideoCamera2();
        if (mVideoCamera2 != null) {
            mSurfaceView.setVisibility(View.GONE);
            mTextureView.setVisibility(View.VISIBLE);

            mVideoCamera2.setActivity(mActivity);
            mVideoCamera2.setTextureView(mTextureView);
            mVideoCamera2.setVideoCaptureSize(
                    VIDEO_CAPTURE_SIZE[mVideoCaptureSize][1]);
            mVideoCamera2.setFrameRate(mFrameRate);
            mVideoCamera2.setMaxQueuingFrame(mBufferNumber);
            mVideoCamera2.setVideoCamera2Callback(this);
            mVideoCamera2.setVideoCamera2ViewClearCallback(this);
            if (mVideoCamera2.open() == true) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Both back ends are closed and cleared, so later forwarding calls do nothing and the next
     * open() builds a new instance.
     */
    public void close() {
        if (mVideoCamera != null) {
            mVideoCamera.close();
            mVideoCamera = null;
        }
        if (mVideoCamera2 != null) {
            mVideoCamera2.close();
            mVideoCamera2 = null;
        }
    }

    /**
     * If both instances exist, VideoCamera answers because of the else-if; with neither open, the
     * result is false.
     */
    public boolean isStartCapture() {
        boolean ret = false;

        if (mVideoCamera != null) {
            ret = mVideoCamera.isStartCapture();
        } else if (mVideoCamera2 != null) {
            ret = mVideoCamera2.isStartCapture();
        }

        return ret;
    }

    /**
     * Runs on the caller's thread, unlike resumeCamera() and the flash calls, which are posted
     * through runOnUiThread.
     */
    public void pauseCamera() {
        if (mVideoCamera != null) {
            mVideoCamera.pauseCamera();
        }
        if (mVideoCamera2 != null) {
            mVideoCamera2.pauseCamera();
        }
    }

    /**
     * Uses runOnUiThread, so mActivity must be set. The back-end fields are read when the Runnable
     * runs, so a close() that comes first turns the resume into a no-op.
     */
    public void resumeCamera() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mVideoCamera != null) {
                    mVideoCamera.resumeCamera();
                }
                if (mVideoCamera2 != null) {
                    mVideoCamera2.resumeCamera();
                }
            }
        });
    }

    /**
     * Follows the same UI-thread rule as resumeCamera(); the caller gets no result telling whether
     * the flash changed.
     */
    public void setCameraFlashON() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mVideoCamera != null) {
                    mVideoCamera.setCameraFlashON();
                }
                if (mVideoCamera2 != null) {
                    mVideoCamera2.setCameraFlashON();
                }
            }
        });
    }
    public void setCameraFlashOFF() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mVideoCamera != null) {
                    mVideoCamera.setCameraFlashOFF();
                }
                if (mVideoCamera2 != null) {
                    mVideoCamera2.setCameraFlashOFF();
                }
            }
        });
    }

    /**
     * Returns CAMERA_FACING_BACK when no back end is open, and VideoCamera's answer takes
     * precedence over VideoCamera2's.
     */
    public int currentCameraFacing() {
        int ret = CAMERA_FACING_BACK;

        if (mVideoCamera != null) {
            ret = mVideoCamera.currentCameraFacing();
        } else if (mVideoCamera2 != null) {
            ret = mVideoCamera2.currentCameraFacing();
        }

        return ret;
    }

    /**
     * Converts the back end's zoom status into this class's ZOOM_STATUS_* values by finding the
     * row whose back-end column holds the same value. For example, VideoCamera2 reporting its
     * ZOOM_STATUS_MAX matches row 2 in column 2 and returns ZOOM_STATUS_MAX.
     */
    public int zoomStatus() {
        // Columns: own status, VideoCamera status, VideoCamera2 status
        final int[][] zoom_status = {
                {ZOOM_STATUS_NORMAL, VideoCamera.ZOOM_STATUS_NORMAL, VideoCamera2.ZOOM_STATUS_NORMAL},
                {ZOOM_STATUS_MIN, VideoCamera.ZOOM_STATUS_MIN, VideoCamera2.ZOOM_STATUS_MIN},
                {ZOOM_STATUS_MAX, VideoCamera.ZOOM_STATUS_MAX, VideoCamera2.ZOOM_STATUS_MAX}
        };

        int ret = ZOOM_STATUS_NORMAL;
        int camera_index = VIDEO_CAPTURE_CAMERA;
        int camera_zoom_status = -1;
        int i;

        if (mVideoCamera != null) {
            camera_zoom_status = mVideoCamera.zoomStatus();
        }
        // Checked second, so when both exist VideoCamera2's value and column 2 override
        // VideoCamera.
        if (mVideoCamera2 != null) {
            camera_zoom_status = mVideoCamera2.zoomStatus();
            camera_index = VIDEO_CAPTURE_CAMERA2;
        }

        // With no back end the status stays -1, no row matches, and the result is the initial
        // ZOOM_STATUS_NORMAL.
        for (i = 0; i < zoom_status.length; i++) {
            if (camera_zoom_status == zoom_status[i][camera_index]) {
                ret = zoom_status[i][0];
                break;
            }
        }
        if (i > zoom_status.length) {
            ret = ZOOM_STATUS_NORMAL;
        }

        return ret;
    }

    /**
     * Clamps the step before indexing: 5 becomes ZOOM_STEP_LARGE (row 2) and -1 becomes
     * ZOOM_STEP_SMALL (row 0). It then sends each open back end its own value for that row.
     */
    public void setZoomStep(int zoom_step) {
        // Columns: VideoCamera step, VideoCamera2 step
        final int[][] zoom_steps = {
                {VideoCamera.ZOOM_STEP_SMALL, VideoCamera2.ZOOM_STEP_SMALL},
                {VideoCamera.ZOOM_STEP_MEDIUM, VideoCamera2.ZOOM_STEP_MEDIUM},
                {VideoCamera.ZOOM_STEP_LARGE, VideoCamera2.ZOOM_STEP_LARGE}
        };

        if (zoom_step < 0) {
            zoom_step = ZOOM_STEP_SMALL;
        }
        if (zoom_step > ZOOM_STEP_LARGE) {
            zoom_step = ZOOM_STEP_LARGE;
        }

        if (mVideoCamera != null) {
            mVideoCamera.setZoomStep(zoom_steps[zoom_step][0]);
        }
        if (mVideoCamera2 != null) {
            mVideoCamera2.setZoomStep(zoom_steps[zoom_step][1]);
        }
    }

    /**
     * Returns only the first non-null back end's result, checking VideoCamera before VideoCamera2,
     * or false if neither is open; zoomWide() and zoomTele() follow the same order.
     */
    public boolean switchCamera() {
        boolean ret = false;

        if (mVideoCamera != null) {
            ret = mVideoCamera.switchCamera();
        } else if (mVideoCamera2 != null) {
            ret = mVideoCamera2.switchCamera();
        }

        return ret;
    }

    public boolean zoomWide() {
        boolean ret = false;

        if (mVideoCamera != null) {
            ret = mVideoCamera.zoomWide();
        } else if (mVideoCamera2 != null) {
            ret = mVideoCamera2.zoomWide();
        }

        return ret;
    }

    public boolean zoomTele() {
        boolean ret = false;

        if (mVideoCamera != null) {
            ret = mVideoCamera.zoomTele();
        } else if (mVideoCamera2 != null) {
            ret = mVideoCamera2.zoomTele();
        }

        return ret;
    }

    /**
     * Byte-array frames with their timestamp are passed through unchanged, and they are dropped
     * when no VideoCaptureCallback is registered.
     */
    @Override
    public void videoCaptureCallback(
            byte[] image_data,
            long timestamp) {
        if (mVideoCaptureCallback != null) {
            mVideoCaptureCallback.videoCaptureCallback(
                    image_data, timestamp);
        }
    }

    /**
     * Clear and update events are forwarded only when a view listener is registered.
     */
    @Override
    public void viewClearCallback() {
        if (mVideoCaptureViewClearCallback != null) {
            mVideoCaptureViewClearCallback.viewClearCallback();
        }
    }

    @Override
    public void viewUpdateCallback() {
        if (mVideoCaptureViewClearCallback != null) {
            mVideoCaptureViewClearCallback.viewUpdateCallback();
        }
    }

    /**
     * The listener's returned Image goes back to the caller; with no listener the result is null.
     */
    @Override
    public Image videoCaptureCallback(Image image) {
        return (mVideoCaptureCallback == null) ? null : mVideoCaptureCallback.videoCaptureCallback(image);
    }

    /**
     * Forwarded to the registered VideoCaptureCallback, and ignored when none is set.
     */
    @Override
    public void queuingCompletionCallback() {
        if (mVideoCaptureCallback != null) {
            mVideoCaptureCallback.queuingCompletionCallback();
        }
    }
}
