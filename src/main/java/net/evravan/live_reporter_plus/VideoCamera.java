/*
 * Wraps the legacy android.hardware.Camera to show a preview on a SurfaceView and hand each NV21
 * preview frame, with a millisecond timestamp, to a VideoCameraCallback. Setters run first, then
 * open(), which maps back and front facings to camera ids and registers for surface events;
 * surfaceCreated then binds the preview display and surfaceChanged starts the preview. openCamera
 * is the shared path for open, resumeCamera and switchCamera: it matches the capture size, settles
 * the frame rate, sets NV21 and queues a fixed pool of frame buffers, which onPreviewFrame hands
 * back after each callback. mIsStartCapture marks a running preview and gates zoom, flash and
 * autofocus, and the zoom index survives pauseCamera so resumeCamera can restore it.
 */
package net.evravan.live_reporter_plus;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public class VideoCamera
        implements
        SurfaceHolder.Callback,
        Camera.AutoFocusCallback,
        Camera.PreviewCallback {

    /**
     * Indexes into VIDEO_CAPUTURE_SIZE as passed to setVideoCaptureSize; they must stay 0 to 4,
     * since other values index past the table in supportCaptureSize.
     */
    public static final int VIDEO_CAPTURE_176x144 = 0;
    public static final int VIDEO_CAPTURE_320x240 = 1;
    public static final int VIDEO_CAPTURE_640x480 = 2;
    public static final int VIDEO_CAPTURE_1280x720 = 3;
    public static final int VIDEO_CAPTURE_1920x1080 = 4;

    /**
     * Indexes into mCameraFacing, not camera ids; open() maps each facing to the id the device
     * reports.
     */
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    /**
     * Passed to setZoomStep, which turns them into index steps of 1, 2 and 5.
     */
    public static final int ZOOM_STEP_SMALL = 0;
    public static final int ZOOM_STEP_MEDIUM = 1;
    public static final int ZOOM_STEP_LARGE = 2;

    /**
     * Returned by zoomStatus.
     */
    public static final int ZOOM_STATUS_NORMAL = 0;
    public static final int ZOOM_STATUS_MIN = 1;
    public static final int ZOOM_STATUS_MAX = 2;

    public static final int[][] VIDEO_CAPUTURE_SIZE = {{176, 144},{320, 240}, {640, 480}, {1280, 720}, {1920, 1080}};

    /**
     * Default size of the frame buffer pool; setBufferNumber can change it only before the pool is
     * first allocated.
     */
    private final int CAP_NUM_BUFFER = 16;
    private final int VIDEO_CAP_WIDTH = 0;
    private final int VIDEO_CAP_HEIGHT = 1;

    private SurfaceView mSurfaceView = null;

    private Camera mCamera = null;
    /**
     * Camera id for each facing, indexed by CAMERA_FACING_BACK and CAMERA_FACING_FRONT, or -1 when
     * the device has none; if several cameras share a facing, the highest id wins.
     */
    private int[] mCameraFacing = {-1, -1};
    private int mCurrentCameraFacing = CAMERA_FACING_BACK;
    private int mVideoCaptureSize = VIDEO_CAPTURE_320x240;
    /**
     * Requested preview fps; setupCaptureFramerate overwrites it with the first supported rate
     * when the device does not list it.
     */
    private int mFrameRate;
    /**
     * Set when a preview with the frame callback is started and cleared by open, close,
     * pauseCamera and switchCamera before they act.
     */
    private boolean mIsStartCapture = false;

    private VideoCameraCallback mVideoCameraCallback = null;
    private VideoCameraViewClearCallback mVideoCameraViewClearCallback = null;

    /**
     * Frames counted in onPreviewFrame since the last reset, which happens once at least a second
     * has passed.
     */
    private int mDebugFPSCount;
    private long mDebugPrvTime;

    private int mBufferNumber = CAP_NUM_BUFFER;
    /**
     * Pool of NV21 frame buffers, allocated on the first open that finds a matching size and
     * requeued to every camera opened afterwards.
     */
    private byte mCallbackBuffer[][] = null;

    /**
     * Index change per zoomTele or zoomWide call; it is 0 until setZoomStep is called, so the
     * index then does not move.
     */
    private int mZoomStep;
    /**
     * Number of zoom ratios, so the highest valid index is one less; -1 when zoom is unsupported.
     */
    private int mMaxZoomIndex;
    /**
     * Current zoom index, -1 when unknown; pauseCamera keeps it so resumeCamera can restore it.
     */
    private int mCurZoomIndex;

    /**
     * Timestamp in ms handed out with the previous frame, used to space frames apart.
     */
    private long mTimestamp;

    public VideoCamera() {
    }

    public void setSurfaceView(SurfaceView surface) {
        mSurfaceView = surface;
    }

    public void setVideoCaptureSize(int captureSizeIndex) {
        mVideoCaptureSize = captureSizeIndex;
    }

    public void setFrameRate(int frameRate) {
        mFrameRate = frameRate;
    }

    public void setVideoCameraCallback(VideoCameraCallback videoCameraCallback) {
        mVideoCameraCallback = videoCameraCallback;
    }

    public void setVideoCameraViewClearCallback(VideoCameraViewClearCallback videoCameraViewClearCallback) {
        mVideoCameraViewClearCallback = videoCameraViewClearCallback;
    }

    /**
     * Has no effect once a pool exists, because openCamera reuses the existing pool.
     */
    public void setBufferNumber(int number) {
        mBufferNumber = number;
    }

    /**
     * Returns the supported preview size exactly equal to the chosen table entry, or null when
     * none matches or the device gives no parameters or sizes; no nearest size is chosen, so index
     * 1 needs a 320x240 entry.
     */
    private Camera.Size supportCaptureSize(Camera camera) {
        int len;
        int i;
        Camera.Size capSize = null;
        Camera.Parameters cameraPram = camera.getParameters();
        if (cameraPram == null) {
            return null;
        }
        List<Camera.Size> sizes = cameraPram.getSupportedPreviewSizes();
        if (sizes == null) {
            return null;
        }
        len = sizes.size();
        for (i = 0; i < len; i++) {
            if (VIDEO_CAPUTURE_SIZE[mVideoCaptureSize][VIDEO_CAP_WIDTH] == sizes.get(i).width
                    && VIDEO_CAPUTURE_SIZE[mVideoCaptureSize][VIDEO_CAP_HEIGHT] == sizes.get(i).height) {
                break;
            }
        }
        if (i < len) {
            capSize = sizes.get(i);
        }

        return capSize;
    }

    /**
     * Only corrects mFrameRate against the supported list; the caller still writes it into its own
     * Parameters object. For example, 25 requested with rates [15, 30] becomes 15.
     */
    private void setupCaptureFramerate(Camera camera) {
        int len;
        int i;
        Camera.Parameters cameraPram = camera.getParameters();
        List<Integer> frameRates = cameraPram.getSupportedPreviewFrameRates();
        len = frameRates.size();
        for (i = 0; i < len; i++) {
            if (mFrameRate == frameRates.get(i)) {
                break;
            }
        }
        if (i >= len) {
            mFrameRate = frameRates.get(0);
        }
    }

    /**
     * Records the zoom limits of a freshly opened camera and takes its current index, dropping any
     * earlier index; both stay -1 when zoom is unsupported, which disables zoomTele and zoomWide.
     */
    private void setupZoomControl() {
        Camera.Parameters cameraPram;
        int len;
        List<Integer> zoomRatio;
        mMaxZoomIndex = -1;
        mCurZoomIndex = -1;
        if (mCamera != null) {
            cameraPram = mCamera.getParameters();
            if (cameraPram.isZoomSupported()) {
                zoomRatio = cameraPram.getZoomRatios();
                len = zoomRatio.size();
                if (len > 0) {
                    mMaxZoomIndex = len;
                    mCurZoomIndex = cameraPram.getZoom();
                }
            }
        }
    }

    /**
     * Unlike setupZoomControl, keeps the index from before a pause, clamps it to this camera's
     * range and applies it; a saved index of 30 with 20 ratios becomes 19.
     */
    private void restoreZoomStatus() {
        Camera.Parameters cameraPram;
        int len;
        List<Integer> zoomRatio;
        mMaxZoomIndex = -1;
        if (mCamera != null) {
            cameraPram = mCamera.getParameters();
            if (cameraPram.isZoomSupported()) {
                zoomRatio = cameraPram.getZoomRatios();
                len = zoomRatio.size();
                if (len > 0) {
                    mMaxZoomIndex = len;
                    if (mCurZoomIndex < 0) {
                        mCurZoomIndex = cameraPram.getZoom();
                    }
                    if (mCurZoomIndex >= mMaxZoomIndex) {
                        mCurZoomIndex = mMaxZoomIndex - 1;
                    }
                    updateZoom();
                }
            }
        }
    }

    /**
     * closeCamera uses mSurfaceView, so the view is dropped only afterwards; a later open() needs
     * setSurfaceView again.
     */
    public void close() {
        mIsStartCapture = false;
        closeCamera();

        mSurfaceView = null;
        mCamera = null;
    }

    /**
     * Returns false without a surface view or when the camera fails to open, and on that failure
     * close() also clears the surface view. The preview itself starts later from surfaceChanged,
     * once the surface exists.
     */
    public boolean open() {
        int numCameras;
        boolean result = false;
        Camera.CameraInfo info;

        mIsStartCapture = false;
        if (mSurfaceView == null) {
            return false;
        }

        // Reset so that a facing the device lacks stays -1.
        mCameraFacing[CAMERA_FACING_BACK] = -1;
        mCameraFacing[CAMERA_FACING_FRONT] = -1;
        mCurrentCameraFacing = CAMERA_FACING_BACK;
        numCameras = Camera.getNumberOfCameras();
        info = new Camera.CameraInfo();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            switch (info.facing) {
                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    mCameraFacing[CAMERA_FACING_BACK] = i;
                    break;
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    mCameraFacing[CAMERA_FACING_FRONT] = i;
                    break;
                default:
                    break;
            }
        }

        // do-while(false) serves as a breakable block: break jumps to the return with result still
        // false, a pattern used throughout this class.
        do {
            // -1 makes openCamera call Camera.open(), which picks the first back-facing camera and
            // so matches mCurrentCameraFacing.
            if (openCamera(-1) == false) {
                close();
                mIsStartCapture = false;
                break;
            }

            setupZoomControl();

            // Push-buffer surfaces are what the legacy camera preview needs on older Android
            // versions.
            mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mSurfaceView.getHolder().addCallback(this);

            mDebugFPSCount = 0;
            mDebugPrvTime = System.currentTimeMillis();

            result = true;
        } while (false);

        return result;
    }

    public int currentCameraFacing() {
        return mCurrentCameraFacing;
    }

    private boolean allocCallbackBuffer(Camera.Size videoSize) {
        int len;
        int i;
        // NV21 frame: full-size Y plane followed by a half-size interleaved VU plane
        int ySize = videoSize.width * videoSize.height;
        // For 320x240 this gives 76800 + 38400 = 115200 bytes per buffer, so 16 buffers take
        // 1843200 bytes.
        int uvSize = (videoSize.width * videoSize.height) / 2;
        int frameSize = (ySize + uvSize);

        mCallbackBuffer = new byte[mBufferNumber][];
        for (i = 0; i < mCallbackBuffer.length; i++) {
            mCallbackBuffer[i] = new byte[frameSize];
            if (mCallbackBuffer[i] == null) {
                break;
            }
        }
        if (i < mCallbackBuffer.length) {
            return false;
        }
        return true;
    }

    /**
     * Opens the given id, or the default camera for a negative id, into mCamera and configures it
     * for buffered NV21 preview, but attaches no display and starts no preview. Returns false when
     * opening throws or yields null, no size matches exactly, or setParameters throws.
     */
    private boolean openCamera(int id) {
        boolean result = false;
        Camera.Size capSize;
        Camera.Parameters cameraPram;

        do {
            if (id < 0) {
                try {
                    mCamera = Camera.open();
                } catch (RuntimeException re) {
                    re.printStackTrace();
                    return result;
                }
            } else {
                try {
                    mCamera = Camera.open(id);
                } catch (RuntimeException re) {
                    re.printStackTrace();
                    return result;
                }
            }
            if (mCamera == null) {
                break;
            }

            // Stops any preview and callback before preview size and format are changed.
            mCamera.stopPreview();
            mCamera.setPreviewCallbackWithBuffer(null);

            capSize = supportCaptureSize(mCamera);
            // The pool is allocated only once, so later opens reuse it and its frame size comes
            // from the first successful open.
            if (!(capSize != null && (mCallbackBuffer != null || allocCallbackBuffer(capSize)))) {
                break;
            }

            cameraPram = mCamera.getParameters();
            cameraPram.setPictureSize(capSize.width, capSize.height);
            // Settles mFrameRate before it is written into these parameters below.
            setupCaptureFramerate(mCamera);
            cameraPram.setPreviewFrameRate(mFrameRate);
            cameraPram.setPreviewSize(capSize.width, capSize.height);
            cameraPram.setPreviewFormat(ImageFormat.NV21);
            try {
                mCamera.setParameters(cameraPram);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return result;
            }

            // With setPreviewCallbackWithBuffer the camera delivers frames only into buffers
            // queued here or handed back in onPreviewFrame.
            for (int i = 0; i < mCallbackBuffer.length; i++) {
                mCamera.addCallbackBuffer(mCallbackBuffer[i]);
            }

            result = true;

        } while (false);

        return result;
    }

    /**
     * Releases the camera but keeps mCurZoomIndex and mCurrentCameraFacing, so resumeCamera
     * reopens the same camera at the same zoom.
     */
    public void pauseCamera() {
        mIsStartCapture = false;
        do {
            closeCamera();

            if (mVideoCameraViewClearCallback != null) {
                mVideoCameraViewClearCallback.viewClearCallback();
            }
        } while (false);

        return;
    }

    /**
     * Reports false whenever no camera is open, whatever the flag says.
     */
    public boolean isStartCapture() {
        if (mCamera == null) {
            return false;
        }
        return mIsStartCapture;
    }

    /**
     * Reopens the camera of the current facing and starts the preview directly rather than waiting
     * for surface callbacks, since the surface may already exist; nothing more happens if
     * openCamera fails.
     */
    public void resumeCamera() {
        do {
            if (openCamera(mCameraFacing[mCurrentCameraFacing]) == false) {
                break;
            }

            mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mSurfaceView.getHolder().addCallback(this);

            try {
                // Errors attaching the display are only logged, and the preview is started anyway.
                mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            if (mVideoCameraViewClearCallback != null) {
                mVideoCameraViewClearCallback.viewUpdateCallback();
            }

            mCamera.setPreviewCallbackWithBuffer(this);

            mCamera.startPreview();

            restoreZoomStatus();

            mIsStartCapture = true;
        } while (false);

        return;
    }

    /**
     * Does nothing when no camera is open, so a second call has no further effect; while a camera
     * is open, mSurfaceView must be set.
     */
    private void closeCamera() {
        do {
            if (mCamera == null) {
                break;
            }
            mCamera.stopPreview();
            // Stops surface events reaching this object until a later open registers it again.
            mSurfaceView.getHolder().removeCallback(this);
            mCamera.setErrorCallback(null);
            mCamera.release();
            mCamera = null;
        } while (false);

        return;
    }

    /**
     * Closes the current camera and opens the one of the other facing, taking the new camera's own
     * zoom instead of the saved index. mCurrentCameraFacing flips even when the open fails, and a
     * facing id of -1 makes openCamera use Camera.open(); true only when the new preview runs.
     */
    public boolean switchCamera() {
        boolean result = false;
        boolean status = false;

        mIsStartCapture = false;
        do {
            closeCamera();

            switch (mCurrentCameraFacing) {
                case CAMERA_FACING_BACK:
                    status = openCamera(mCameraFacing[CAMERA_FACING_FRONT]);
                    mCurrentCameraFacing = CAMERA_FACING_FRONT;
                    break;
                case CAMERA_FACING_FRONT:
                    status = openCamera(mCameraFacing[CAMERA_FACING_BACK]);
                    mCurrentCameraFacing = CAMERA_FACING_BACK;
                    break;
                default:
                    break;
            }
            if (status == false || mCamera == null) {
                break;
            }

            setupZoomControl();

            mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mSurfaceView.getHolder().addCallback(this);

            try {
                mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.startPreview();

            mIsStartCapture = true;

            result = true;
        } while (false);

        return result;
    }

    /**
     * Binds the preview display once the surface exists; without an open camera nothing happens.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        do {
            if (mCamera == null) {
                break;
            }

            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } while (false);

        return;
    }

    /**
     * Starts the buffered preview on each surface change, including the first after creation,
     * which is how the preview begins after open().
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        do {
            if (mCamera == null) {
                mIsStartCapture = false;
                break;
            }

            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.startPreview();

            mIsStartCapture = true;
        } while (false);
        return;
    }

    /**
     * The camera is released only through close, pauseCamera and switchCamera, not here.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        return;
    }

    /**
     * Starts one autofocus pass only while capturing; failures from the camera are just logged.
     */
    public void autoFocusControl() {
        do {
            if (isAvailableAutoFocus() == false) {
                break;
            }

            try {
                mCamera.autoFocus(this);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } while (false);
        return;
    }

    /**
     * Returns MIN at index 0 and also when zoom is unavailable (-1). Returns MAX once the index
     * reaches the highest camera index, mMaxZoomIndex - 1.
     */
    public int zoomStatus() {
        int status = ZOOM_STATUS_NORMAL;
        if (mCurZoomIndex <= 0) {
            status = ZOOM_STATUS_MIN;
        } else if (mMaxZoomIndex - 1 <= mCurZoomIndex) {
            status = ZOOM_STATUS_MAX;
        }

        return status;
    }

    /**
     * Any index other than 0, 1 or 2 throws ArrayIndexOutOfBoundsException.
     */
    public void setZoomStep(int stepIndex) {
        int[] zoomStepTbl = {1, 2, 5};
        mZoomStep = zoomStepTbl[stepIndex];

        return;
    }

    /**
     * Lowers the zoom index by mZoomStep, clamped at 0, so index 3 with step 5 gives 0. Returns
     * false when zoom is unavailable or the index is already 0, otherwise the result of
     * updateZoom.
     */
    public boolean zoomTele() {
        boolean result = false;
        do {
            if (isAvailableZoom() == false) {
                break;
            }

            if (mCurZoomIndex > 0) {
                mCurZoomIndex -= mZoomStep;
            } else {
                break;
            }

            if (mCurZoomIndex < 0) {
                mCurZoomIndex = 0;
            }

            result = updateZoom();
        } while (false);

        return result;

    }

    /**
     * Raises the zoom index by mZoomStep, clamped to the highest camera index mMaxZoomIndex - 1;
     * for example, 28 with step 5 and 31 ratios gives 30. Returns false if already there.
     */
    public boolean zoomWide() {
        boolean result = false;
        do {
            if (isAvailableZoom() == false) {
                break;
            }

            if (mMaxZoomIndex - 1 > mCurZoomIndex) {
                mCurZoomIndex += mZoomStep;
            } else {
                break;
            }

            if (mMaxZoomIndex - 1 < mCurZoomIndex) {
                mCurZoomIndex = mMaxZoomIndex - 1;
            }

            result = updateZoom();
        } while (false);

        return result;

    }

    /**
     * Writes mCurZoomIndex to the camera, skipping setParameters when the camera already has that
     * zoom; false only with no camera or when the camera rejects the parameters.
     */
    private boolean updateZoom() {
        boolean result = false;
        Camera.Parameters cameraPram;

        do {
            if (mCamera == null) {
                break;
            }

            cameraPram = mCamera.getParameters();
            if (mCurZoomIndex == cameraPram.getZoom()) {
                result = true;
                break;
            }

            cameraPram.setZoom(mCurZoomIndex);
            try {
                mCamera.setParameters(cameraPram);
                result = true;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } while (false);

        return result;
    }


    /**
     * Torch mode keeps the light on continuously, as video needs; ignored while not capturing.
     */
    public void setCameraFlashON() {
        do {
            if (mIsStartCapture == false) {
                break;
            }

            setCameraFlashControl(true);
        } while (false);

        return;
    }

    public void setCameraFlashOFF() {
        do {
            if (mIsStartCapture == false) {
                break;
            }

            setCameraFlashControl(false);
        } while (false);

        return;
    }

    private void setCameraFlashControl(boolean onoff) {
        Camera.Parameters cameraPram;

        do {
            if (mCamera == null) {
                break;
            }

            cameraPram = mCamera.getParameters();
            if (onoff) {
                cameraPram.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                cameraPram.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            // A camera with no flash, typically the front one, rejects the torch.
            try {
                mCamera.setParameters(cameraPram);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        } while (false);


        return;
    }

    /**
     * Autofocus needs an open camera with a running preview.
     */
    private boolean isAvailableAutoFocus() {
        if (mCamera == null || mIsStartCapture == false) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Zoom also needs a known index, which setupZoomControl leaves at -1 when unsupported.
     */
    private boolean isAvailableZoom() {
        if (mCamera == null || mIsStartCapture == false || mCurZoomIndex < 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The focus outcome is ignored.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {

        return;
    }

    /**
     * The buffer goes back to the camera right after the callback returns, so the consumer must
     * finish with data or copy it before returning.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        long timestamp;
        do {
            if (data == null) {
                mCamera.addCallbackBuffer(data);
                break;
            }

            // Milliseconds from the monotonic nanoTime clock, not wall-clock time.
            timestamp = System.nanoTime() / 1000000L;
            // Keeps consecutive timestamps at least 10 ms apart: frames stamped 1000 and 1004 make
            // the second sleep and be restamped at 1014 or later.
            if ((timestamp - mTimestamp) < 10) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                timestamp = System.nanoTime() / 1000000L;
            }

            mDebugFPSCount++;
            long debugCurTime = System.currentTimeMillis();
            if (1000 <= debugCurTime - mDebugPrvTime) {
                mDebugFPSCount = 0;
                mDebugPrvTime = debugCurTime;
            }

            if (mVideoCameraCallback != null) {
                mVideoCameraCallback.videoCaptureCallback(data, timestamp);
            }
            mTimestamp = timestamp;

            // The camera may have been released meanwhile, so the buffer is requeued only to an
            // open camera.
            if  (mCamera != null) {
                mCamera.addCallbackBuffer(data);
            }

        } while (false);

        return;
    }
}
