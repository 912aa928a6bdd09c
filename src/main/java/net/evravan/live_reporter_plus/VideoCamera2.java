/*
 * Runs a Camera2 camera into a TextureView preview and, optionally, into either a YUV ImageReader
 * that hands frames to a callback or an encoder input surface. open() registers this object as the
 * texture listener; once the texture exists, prepareCameraView finds a camera id for each facing,
 * picks the output size matching the chosen capture size, sets up the reader and the view
 * transform, and asks the CameraManager to open the camera. onOpened builds a capture session over
 * every target surface, and onConfigured starts the repeating record request in updatePreview.
 * Flash and zoom changes edit the shared mPreviewBuilder and resubmit it on mPreviewSession with
 * the same listener and handler, so they act only while capture runs. close() tears down the
 * camera first, then the reader, its thread and the texture binding.
 */
package net.evravan.live_reporter_plus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera2 class for Android L or later.
 * This class provides controls over camera devices, including setup, capture
 * and configure.
 */
public class VideoCamera2 implements TextureView.SurfaceTextureListener {

    /** Video capture size for 176x144 */
    public static final int VIDEO_CAPTURE_176x144 = 0;
    /** Video capture size for 320x240 */
    public static final int VIDEO_CAPTURE_320x240 = 1;
    /** Video capture size for 640x480 */
    public static final int VIDEO_CAPTURE_640x480 = 2;
    /** Video capture size for 1280x720 */
    public static final int VIDEO_CAPTURE_1280x720 = 3;
    /** Video capture size for 1920x1080 */
    public static final int VIDEO_CAPTURE_1920x1080 = 4;

    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /** Video capture size array for 176x144, 320x240, 640x480, 1280x720, 1920x1080 */
    public static final int[][] VIDEO_CAPUTURE_SIZE = {
            {176, 144},
            {320, 240},
            {640, 480},
            {1280, 720},
            {1920, 1080},
    };

    /** Specified back camera facing */
    public static final int CAMERA_FACING_BACK = 0;
    /** Specified front camera facing */
    public static final int CAMERA_FACING_FRONT = 1;

    /**
     * Index into VIDEO_CAPUTURE_SIZE read by prepareCameraView and configureTransform; it must be
     * 0 to 4 or those lookups throw ArrayIndexOutOfBoundsException. The default 3 selects
     * 1280x720.
     */
    private int mVideoCaptureSize = VIDEO_CAPTURE_1280x720;
    /**
     * Index into mCameraFacing for the camera in use; prepareCameraView resets it to back, while
     * switchCamera and resumeCamera use whatever it holds.
     */
    private int mCurrentCameraFacing = CAMERA_FACING_BACK;
    /**
     * Camera id per facing, indexed by CAMERA_FACING_BACK and CAMERA_FACING_FRONT; an entry stays
     * null when the device lists no camera with that facing, and if several share a facing the
     * last listed id is kept.
     */
    private String[] mCameraFacing = {null, null};
    private CameraManager mCameraManager;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mPreviewSession;
    /**
     * One builder is reused for every repeating request, so a setting made for flash stays in the
     * request when zoom resubmits it, and the reverse.
     */
    private CaptureRequest.Builder mPreviewBuilder;
    private TextureView mTextureView;
    /**
     * Handler of the thread created in updatePreview; it delivers capture results to
     * mCaptureListener and closeCamera quits its looper.
     */
    private Handler mBackgroundHandler;
    private ImageReader mImageReader;
    private ImageReader.OnImageAvailableListener mReaderListener;
    private HandlerThread mReaderThread;
    private VideoCamera2Callback mVideoCamera2Callback;
    /**
     * The same listener is passed to every setRepeatingRequest call, so frame counting and zoom
     * restore keep working after flash or zoom changes.
     */
    private CameraCaptureSession.CaptureCallback mCaptureListener;
    private VideoCamera2ViewClearCallback mVideoCamera2ViewClearCallback;
    private Activity mActivity;
    private Size mPreviewSize;
    private Rect mActiveArraySize;
    /**
     * Stays -1 until setupZoomControl reads the device maximum; restoreZoomStatus treats -1 as no
     * zoom data.
     */
    private float mMaxZoomLevel;
    /**
     * Integer divisor of the sensor crop: 1 is the full active array, 2 crops half of each side
     * length.
     */
    private int mCurZoomLevel;
    /**
     * Stays 0 until setZoomStep is called, and zoomTele and zoomWide then leave the level where it
     * is.
     */
    private int mZoomStep;
    /**
     * Set by resumeCamera so setupZoomControl keeps mCurZoomLevel and the first completed capture
     * reapplies it.
     */
    private boolean mIsZoomRestoreRequired;
    private List mSurfaces;
    private int mFrameRate;
    private static final int MAX_QUEUE_FRAME = 32;
    /**
     * Used twice: as the ImageReader's maximum image count and as the number of completed captures
     * before queuingCompletionCallback fires.
     */
    private int mMaxQueuingFrame = MAX_QUEUE_FRAME;
    /**
     * When set, frames go straight to this surface and prepareCameraView creates no ImageReader.
     */
    private Surface mEncodeInputSurface = null;
    /**
     * Counts completed captures until the completion callback fires; open() resets it and
     * mIsCallQueuingCompletion so a new session reports again.
     */
    private int mQueuingFrameNum;
    private boolean mIsCallQueuingCompletion;;

    /**
     * Determine whether or not the device support specified video capture size.
     * @param activity Key Activity instance
     * @param sizeIndex Specfied video capture size index
     * @return Support status
     * @throws CameraAccessException
     */
    @TargetApi(21)
    public static boolean availableCaptureSize(Activity activity, final int sizeIndex) throws CameraAccessException {
        // Scans every camera that is not front facing, so back and any other facing count, and
        // reports whether at least one lists the size for SurfaceTexture output.
        CameraManager manager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
        boolean status = false;

        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);

            // LENS_FACING comes back as an Integer that is unboxed for the comparison.
            if (characteristics.get(CameraCharacteristics.LENS_FACING)
                    == CameraMetadata.LENS_FACING_FRONT) {
                continue;
            }

            StreamConfigurationMap streamConfigMap =
                    characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = streamConfigMap.getOutputSizes(SurfaceTexture.class);
            for (Size size : sizes) {
                // A sizeIndex outside 0 to 4 throws here; the break leaves only the inner loop,
                // and once status is true no later camera can reset it.
                if (VIDEO_CAPUTURE_SIZE[sizeIndex][0] == size.getWidth()
                        && VIDEO_CAPUTURE_SIZE[sizeIndex][1] == size.getHeight()) {
                    status = true;
                    break;                }
            }
        }

        return status;
    }

    /**
     * Specify video capture size on this camera.
     * @param videoCaptureSize User specified video size
     */
    public void setVideoCaptureSize(int videoCaptureSize) {
        mVideoCaptureSize = videoCaptureSize;
    }

    /**
     * Specify VideoCamera2Callback class instance to handle video captured data.
     * @param callback User specified VideoCamera2Callback interface instance.
     */
    public void setVideoCamera2Callback(VideoCamera2Callback callback) {
        mVideoCamera2Callback = callback;
    }

    /**
     * Specify a VideoCamera2ViewClearCallback class instance to handle
     * clearing callback for TextureView class instance.
     * @param callback User specified VideoCamera2ViewClearCallback interface instance.
     */
    public void setVideoCamera2ViewClearCallback(VideoCamera2ViewClearCallback callback) {
        mVideoCamera2ViewClearCallback = callback;
    }

    /**
     * Save and set key Activity class instance.
     * @param activity Key activity instance
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Save and set TextureView class instance for camera preview.
     * @param textureView Key TextureView class instance
     */
    public void setTextureView(TextureView textureView) {
        mTextureView = textureView;
    }

    /**
     * Set frame rate.
     * @param frameRate Set preseted frame rate
     */
    public void setFrameRate(int frameRate) {
        mFrameRate = frameRate;
    }

    /**
     * Save and set Input Surface instance for native MediaCodec callback.
     * @param encodeInputSurface Save and set Input surface instance.
     */
    public void setEncodeInputSurface(Surface encodeInputSurface) {
        mEncodeInputSurface = encodeInputSurface;
    }

    /**
     * Save and set maximum number of queued frames for VideoCamera2Callback class.
     * @param queuingSize Maximum number of queued frames
     */
    public void setMaxQueuingFrame(int queuingSize) {
        mMaxQueuingFrame = queuingSize;
    }

    /**
     * Open Android video capture device.
     */
    public boolean open() {

        // Reset before the view checks so a reopened object counts frames toward
        // queuingCompletionCallback from zero.
        mIsCallQueuingCompletion = false;
        mQueuingFrameNum = 0;

        if (mTextureView == null) {
            Log.e("VideoCamera2", "Texture view not set.");
            return false;
        }

        if (mActivity == null) {
            Log.e("VideoCamera2", "Activity not set.");
            return false;
        }

        // Registering first means that if the texture is not ready, onSurfaceTextureAvailable will
        // run prepareCameraView later; open() then returns true before any camera is open.
        mTextureView.setSurfaceTextureListener(this);
        // A fresh open lets setupZoomControl reset the zoom level to 1 instead of restoring it.
        mIsZoomRestoreRequired = false;

        // A texture that already exists produces no onSurfaceTextureAvailable call, so preparation
        // runs directly here.
        if (mTextureView.isAvailable()) {
            try {
                prepareCameraView();
            } catch(SecurityException se) {
                se.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Close all allocated works relation with video capture device.
     */
    public void close() {
        // The camera is closed before the reader so the session stops targeting the reader's
        // surface before that surface is released.
        closeCamera();
        cleanupVideoCamera2Callback();
    }

    @TargetApi(21)
    private void closeCamera() {
        if (mPreviewSession != null) {
            // stopRepeating runs only when a repeating request was submitted; if it throws,
            // mIsStartCapture stays true.
            if (mIsStartCapture) {
                try {
                    mPreviewSession.stopRepeating();
                    mIsStartCapture = false;
                } catch (CameraAccessException cae) {
                    cae.printStackTrace();
                    Log.e(getClass().getName(), "Failed to close repeating request.");
                }
            }
            mPreviewSession.close();
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
        }
        if (mBackgroundHandler != null) {
            // quitSafely lets results already queued on the handler run before its thread ends;
            // the next updatePreview makes a new thread.
            mBackgroundHandler.getLooper().quitSafely();
            mBackgroundHandler = null;
        }
        // Dropped here and rebuilt by the next createCameraPreviewSession.
        mSurfaces = null;
    }

    @Override
    @TargetApi(21)
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
        try {
            // Failures are only printed, so on this path the caller gets no signal that no camera
            // was opened.
            prepareCameraView();
        } catch (CameraAccessException cae) {
            cae.printStackTrace();
        } catch(SecurityException se) {
            se.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells the TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @TargetApi(21)
    private void prepareCameraView() throws CameraAccessException {
        mCameraManager = (CameraManager)mActivity.getSystemService(Context.CAMERA_SERVICE);
        mCameraFacing[CAMERA_FACING_BACK] = null;
        mCameraFacing[CAMERA_FACING_FRONT] = null;
        // Each preparation starts on the back camera, even if switchCamera had chosen the front
        // one.
        mCurrentCameraFacing = CAMERA_FACING_BACK;
        CameraCharacteristics characteristics = null;

        for (String id : mCameraManager.getCameraIdList()) {
            characteristics = mCameraManager.getCameraCharacteristics(id);
            if (characteristics != null) {
                switch (characteristics.get(CameraCharacteristics.LENS_FACING)) {
                    case CameraMetadata.LENS_FACING_FRONT:
                        mCameraFacing[CAMERA_FACING_FRONT] = id;
                        break;
                    case CameraMetadata.LENS_FACING_BACK:
                        mCameraFacing[CAMERA_FACING_BACK] = id;
                        break;
                }
            }
        }

        // Nothing is set up unless a back camera exists; characteristics is non-null only when at
        // least one id was listed.
        if (mCameraFacing[CAMERA_FACING_BACK] != null && characteristics != null) {
            // Sizes come from the back camera, the one opened below.
            characteristics = mCameraManager.getCameraCharacteristics(mCameraFacing[CAMERA_FACING_BACK]);
            StreamConfigurationMap map =
                    characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The first listed size is a default that the loop replaces on an exact match; with
            // mVideoCaptureSize 3 it looks for 1280x720.
            mPreviewSize = map.getOutputSizes(SurfaceTexture.class)[0];
            int i=0;
            for (; i<map.getOutputSizes(SurfaceTexture.class).length; i++) {
                if (VIDEO_CAPUTURE_SIZE[mVideoCaptureSize][0]
                        == map.getOutputSizes(SurfaceTexture.class)[i].getWidth()
                        && VIDEO_CAPUTURE_SIZE[mVideoCaptureSize][1]
                        == map.getOutputSizes(SurfaceTexture.class)[i].getHeight()) {
                    mPreviewSize =
                            map.getOutputSizes(SurfaceTexture.class)[i];
                    break;
                }
            }

            // i reaches the list length only when the loop ended without break, meaning no exact
            // match; the method then returns without opening a camera.
            if (i >= map.getOutputSizes(SurfaceTexture.class).length) {
                Log.e(getClass().getName(),
                        "Failed to setup video capture size"
                                + VIDEO_CAPUTURE_SIZE[mVideoCaptureSize][0]
                                + " x " + VIDEO_CAPUTURE_SIZE[mVideoCaptureSize][1]);
                return;
            }

            // Reader output and encoder output are exclusive here; a reader setup failure is
            // logged and opening continues without it.
            if (mEncodeInputSurface == null && !setupVideoCamera2Callback(mPreviewSize)) {
                Log.e(getClass().getName(), "Failed to setup video capture callback interface.");
            }

            // The transform uses the view's current size, so it is applied before the camera opens
            // and is not recomputed on size changes.
            configureTransform();

            if(!openCamera(mCurrentCameraFacing)) {
                Log.e(getClass().getName(), "Failed to open camera at " + mCurrentCameraFacing);
            }
        }
    }

    @TargetApi(21)
    private boolean openCamera(int cameraFace) {

        // False also when the device has no camera with that facing.
        if (mCameraManager == null || mCameraFacing[cameraFace] == null) {
            return false;
        }

        try {
            // With a null handler the state callbacks arrive on the calling thread's looper; the
            // open itself completes later in onOpened.
            mCameraManager.openCamera(mCameraFacing[cameraFace], new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // Stored before the session is built because createCameraPreviewSession
                    // returns early while mCameraDevice is null.
                    mCameraDevice = camera;
                    try {
                        createCameraPreviewSession();
                    } catch (CameraAccessException cae) {
                        cae.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // A lost or failed device is closed and dropped; no session is rebuilt and no
                    // callback tells the caller.
                    camera.close();
                    mCameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    mCameraDevice = null;
                }
            }, null);
        } catch(CameraAccessException cae) {
            cae.printStackTrace();
            return false;
        } catch(SecurityException se) {
            se.printStackTrace();
            return false;
        }

        // Zoom limits are read from characteristics right after the open request, before onOpened,
        // so they do not need the device; true is returned even if the open later fails in
        // onError.
        if (mCameraManager != null
                && !setupZoomControl(cameraFace)) {
            Log.e(getClass().getName(), "Failed to setup camera zoom parameter.");
        }

        return true;
    }

    @TargetApi(21)
    protected void createCameraPreviewSession()
            throws CameraAccessException {

        // Any missing piece ends the method silently, leaving the device open without a session.
        if (mCameraDevice == null) {
            return;
        }

        if (mTextureView == null) {
            return;
        }

        if (mPreviewSize == null) {
            return;
        }

        mSurfaces = new ArrayList();
        if (mSurfaces == null) {
            Log.e(getClass().getName(), "Failed to allocate surfaces array list.");
            return;
        }

        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        if (texture == null) {
            return;
        }
        // The texture buffer is sized to the chosen camera output so the preview is not rescaled
        // by the producer.
        texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        Surface surface = new Surface(texture);
        // A fresh record-template builder replaces the old one, so flash and crop settings from a
        // previous session are not carried over.
        mPreviewBuilder = mCameraDevice
                .createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

        // Reader, encoder and preview surfaces are added in that order; each goes to both the
        // session and the request, so every repeating capture produces a frame on each.
        if (mImageReader != null) {
            mSurfaces.add(mImageReader.getSurface());
        }

        if (mEncodeInputSurface != null) {
            mSurfaces.add(mEncodeInputSurface);
        }

        mSurfaces.add(surface);

        for (int i=0; i<mSurfaces.size(); i++) {
            mPreviewBuilder.addTarget((Surface)mSurfaces.get(i));
        }

        // With a null handler the session callbacks use the calling thread's looper.
        mCameraDevice.createCaptureSession(mSurfaces, new CameraCaptureSession.StateCallback() {

            @Override
            public void onConfigured(CameraCaptureSession session) {
                // The session must be stored before updatePreview, which submits the repeating
                // request on it; a failed configuration leaves mPreviewSession unchanged and no
                // capture starts.
                mPreviewSession = session;
                updatePreview();
            }

            @Override
            public void onConfigureFailed(
                    CameraCaptureSession session) {
            }
        }, null);
    }

    @TargetApi(21)
    private boolean setupVideoCamera2Callback(Size p_size) {

        // No callback means no reader is needed, which counts as success.
        if (mVideoCamera2Callback == null) {
            return true;
        }

        // closeCamera keeps the reader, so after a pause the existing reader and its thread are
        // reused.
        if (mImageReader != null) {
            Log.e(getClass().getName(), "Already exist ImageReader instance for video capture callback.");
            return true;
        } else {
            // The reader matches the preview size in YUV_420_888 and holds at most
            // mMaxQueuingFrame images; that value must be at least 1 or ImageReader.newInstance
            // throws.
            mImageReader = ImageReader.newInstance(
                    p_size.getWidth(), p_size.getHeight(), ImageFormat.YUV_420_888, mMaxQueuingFrame);
            if (mImageReader == null) {
                Log.e(getClass().getName(), "Failed to allocate image buffer instance.");
                return false;
            } else {
                mReaderListener = new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        Image image = null;
                        try {
                            // acquireLatestImage returns the newest frame and closes older queued
                            // ones; it throws IllegalStateException when the maximum number of
                            // images is already held.
                            image = reader.acquireLatestImage();
                        } catch (IllegalStateException ise) {
                            ise.printStackTrace();
                            Log.e("RUNNING_DEBUG", "image instance not ready.....");
                            return;
                        }
                        if (image == null) {
                            Log.e("RUNNING_DEBUG", "image instance not ready.....");
                        } else if (mVideoCamera2Callback != null) {
                            // Ownership rule: an image returned by the callback is closed here,
                            // while a null return leaves the callback holding it, and the callback
                            // must close it or the reader runs out of buffers.
                            Image ret = mVideoCamera2Callback.videoCaptureCallback(image);
                            if (ret != null) {
                                ret.close();
                            }
                        }
                    }
                };

                if (mReaderListener == null) {
                    return false;
                }

                // Frames are delivered on this dedicated thread, not the opener's;
                // cleanupVideoCamera2Callback quits it.
                mReaderThread = new HandlerThread("VideoCamera2Callback");
                mReaderThread.start();
                Handler backgroundHandler = new Handler(mReaderThread.getLooper());
                mImageReader.setOnImageAvailableListener(mReaderListener, backgroundHandler);
            }
        }

        return true;
    }

    private boolean mIsStartCapture = false;

    /**
     * Getter for capture status.
     * @return Capturing status.
     */
    public boolean isStartCapture() {
        // Reports false whenever no session or builder exists, whatever the flag holds.
        if (mPreviewSession == null || mPreviewBuilder == null) {
            return false;
        }
        return mIsStartCapture;
    }

    @TargetApi(21)
    public void pauseCamera() {
        // Keeps the reader and texture listener so resumeCamera can reopen with the same surfaces.
        closeCamera();
        if (mVideoCamera2ViewClearCallback != null) {
            mVideoCamera2ViewClearCallback.viewClearCallback();
        }
    }

    @TargetApi(21)
    public void resumeCamera() {
        // The flag makes setupZoomControl keep the current zoom and the first capture result
        // reapply it; the saved facing is reopened, so a front camera stays front.
        mIsZoomRestoreRequired = true;
        if (openCamera(mCurrentCameraFacing)) {
            if (mVideoCamera2ViewClearCallback != null) {
                mVideoCamera2ViewClearCallback.viewUpdateCallback();
            }
        }
    }

    /**
     * The facing is toggled before opening, so if the other facing has no camera it stays
     * selected, nothing is open and false is returned.
     */
    public boolean switchCamera() {
        boolean status = false;
        closeCamera();
        switch (mCurrentCameraFacing) {
            case CAMERA_FACING_BACK:
                mCurrentCameraFacing = CAMERA_FACING_FRONT;
                if (openCamera(mCurrentCameraFacing)) {
                    status = true;
                }
                break;
            case CAMERA_FACING_FRONT:
                mCurrentCameraFacing = CAMERA_FACING_BACK;
                if (openCamera(mCurrentCameraFacing)) {
                    status = true;
                }
                break;
        }

        return status;
    }

    /**
     * Return current camera facing status.
     * @return Camera facing status
     */
    public int currentCameraFacing() {
        return mCurrentCameraFacing;
    }

    /**
     * The texture listener and view are dropped too, so setTextureView must be called again before
     * open() can succeed.
     */
    private void cleanupVideoCamera2Callback() {
        if (mReaderListener != null) {
            mReaderListener = null;
        }

        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }

        if (mReaderThread != null) {
            mReaderThread.quitSafely();
            mReaderThread = null;
        }

        if (mTextureView != null) {
            mTextureView.setSurfaceTextureListener(null);
            mTextureView = null;
        }
    }

    private void configureTransform() {
        if (mTextureView == null || mPreviewSize == null) {
            return;
        }
        // The transform uses the requested capture size, not mPreviewSize, as the buffer size.
        final int width = VIDEO_CAPUTURE_SIZE[mVideoCaptureSize][0];
        final int height = VIDEO_CAPUTURE_SIZE[mVideoCaptureSize][1];
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();

        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, mTextureView.getWidth(), mTextureView.getHeight());
        RectF bufferRect = new RectF(0, 0, width, height);
        PointF center = new PointF(viewRect.centerX(), viewRect.centerY());
        bufferRect.offset(center.x - bufferRect.centerX(), center.y - bufferRect.centerY());
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
        // Both ratios divide by the capture height; a 1080x1920 view with 1280x720 capture gives
        // max(1920/720, 1080/720) = 2.667.
        float scale = Math.max((float)mTextureView.getHeight() / height, (float)mTextureView.getWidth() / height);
        matrix.postScale(scale, scale, center.x, center.y);
        // With Surface rotations 0 to 3 this rotates by -180, -90, 0 and 90 degrees respectively.
        matrix.postRotate(90 * (rotation - 2), center.x, center.y);
        mTextureView.setTransform(matrix);
    }

    @TargetApi(21)
    protected void updatePreview() {
        if (mCameraDevice == null) {
            return ;
        }

        // updateZoom sets these same control, scene and frame-rate values again, so the two places
        // must change together.
        mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, 4);
        mPreviewBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, 17);
        // The frame rate is fixed to a single-value range, so setFrameRate must be called before
        // the session is configured.
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(mFrameRate, mFrameRate));

        // Each call starts a new handler thread for capture results; closeCamera quits it.
        HandlerThread thread = new HandlerThread("CameraPreview");
        thread.start();
        mBackgroundHandler = new Handler(thread.getLooper());

        mCaptureListener = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session,
                                           CaptureRequest request,
                                           TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);

                // Counting starts at 0 and the check runs before the increment, so with the
                // default 32 the callback fires on the 33rd completed capture and counting then
                // stops.
                if (!mIsCallQueuingCompletion) {
                    if (mQueuingFrameNum >= mMaxQueuingFrame) {
                        mIsCallQueuingCompletion = true;
                        if (mVideoCamera2Callback != null) {
                            mVideoCamera2Callback.queuingCompletionCallback();
                        }
                    }
                    mQueuingFrameNum += 1;
                }

                // After a resume the zoom is reapplied once the first frame completes, when the
                // new session is running.
                if (mIsZoomRestoreRequired) {
                    restoreZoomStatus();
                    mIsZoomRestoreRequired = false;
                }
            }
        };

        try {
            // mIsStartCapture becomes true only if submission succeeds, which gates flash and
            // zoom.
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mCaptureListener, mBackgroundHandler);
            mIsStartCapture = true;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set camera flash light ON.
     */
    public void setCameraFlashON() {

        // Flash requests before capture starts are ignored.
        if (!mIsStartCapture) {
            return;
        }

        // Levels 21 and 22 use the legacy Camera API; every later level, not only 23 and 24, takes
        // the Camera2 request path.
        switch(Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.LOLLIPOP:
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                setCameraFlashControl(true);
                break;
            case Build.VERSION_CODES.M:
            case Build.VERSION_CODES.N:
            default:
                setCamera2FlashControl(true);
                break;
        }
    }

    /**
     * Set camera flash light OFF.
     */
    public void setCameraFlashOFF() {

        if (!mIsStartCapture) {
            return;
        }

        switch(Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.LOLLIPOP:
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                setCameraFlashControl(false);
                break;
            case Build.VERSION_CODES.M:
            case Build.VERSION_CODES.N:
            default:
                setCamera2FlashControl(false);
                break;
        }
    }

    @SuppressWarnings("deprecation")
    private void setCameraFlashControl(final boolean enabled) {
        // The Camera2 device is closed so the legacy API can open the camera, then the saved
        // facing is reopened; when Camera.open fails, nothing reopens the Camera2 device.
        closeCamera();
        Camera cam = null;

        try {
            cam = Camera.open();
        } catch (RuntimeException re) {
            re.printStackTrace();
        }

        if (cam != null) {
            Camera.Parameters parameters = cam.getParameters();
            if (enabled) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            try {
                cam.setParameters(parameters);
            } catch (RuntimeException re) {
                re.printStackTrace();
            }
            cam.release();
            openCamera(mCurrentCameraFacing);
        }
    }

    @TargetApi(21)
    private void setCamera2FlashControl(final boolean enabled) {
        if (mCameraManager != null
                && mCameraFacing[mCurrentCameraFacing] != null) {
            switch(mCurrentCameraFacing) {
                // setTorchMode fails while this app holds the camera, so the torch is set in the
                // running repeating request.
                case CAMERA_FACING_BACK:
                    try {
                        // The same builder, listener and handler are resubmitted, so zoom crop,
                        // frame rate and frame counting carry over.
                        mPreviewBuilder.set(CaptureRequest.FLASH_MODE, enabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                        mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mCaptureListener, mBackgroundHandler);
                    } catch (CameraAccessException cae) {
                        cae.printStackTrace();
                    } catch (NoSuchMethodError nsme) {
                        nsme.printStackTrace();
                    }
                    break;
                case CAMERA_FACING_FRONT:
                    try {
                        // The front camera is set to flash off whatever enabled asks for.
                        mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                        mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mCaptureListener, mBackgroundHandler);
                    } catch (CameraAccessException cae) {
                        cae.printStackTrace();
                    } catch (NoSuchMethodError nsme) {
                        nsme.printStackTrace();
                    }
                    break;
            }
        }
    }

    @TargetApi(21)
    private boolean setupZoomControl(int cameraFace) {
        // The maximum is reset to -1 first, so a failed characteristics read leaves zoom restoring
        // disabled.
        mMaxZoomLevel = -1;
        if (!mIsZoomRestoreRequired) {
            mCurZoomLevel = 1;
        }
        mActiveArraySize = null;
        CameraCharacteristics characteristics;

        try {
            characteristics = mCameraManager.getCameraCharacteristics(mCameraFacing[cameraFace]);
        } catch (CameraAccessException cae) {
            cae.printStackTrace();
            return false;
        }

        // The maximum digital zoom is a float; later code truncates it, so 3.5 allows integer
        // levels 1 to 3.
        mMaxZoomLevel = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        mActiveArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        return true;
    }

    private void restoreZoomStatus() {
        if (mMaxZoomLevel != -1) {
            // Clamps the saved level into range before reapplying; with maximum 3.5 a saved level
            // of 5 becomes 3.
            if (mCurZoomLevel < 0) {
                mCurZoomLevel = 1;
            }

            if (mCurZoomLevel > (int)mMaxZoomLevel) {
                mCurZoomLevel = (int)mMaxZoomLevel;
            }

            updateZoom();
        }
    }

    @TargetApi(21)
    private boolean updateZoom() {

        if (mActiveArraySize == null) {
            return false;
        }

        Rect zoomRect = null;

        // For a 4000x3000 array at origin and level 2: center 2000,1500, half sizes 1000 and 750,
        // giving Rect(1000, 750, 3000, 2250).
        switch(mCurZoomLevel) {
            case 1:
                zoomRect = mActiveArraySize;
                break;
            default:
                // Crop the active array around its center by the zoom level
                int cx = mActiveArraySize.centerX();
                int cy = mActiveArraySize.centerY();
                int wx = (mActiveArraySize.width() >> 1) / mCurZoomLevel;
                int hy = (mActiveArraySize.height() >> 1) / mCurZoomLevel;
                zoomRect = new Rect(cx - wx, cy - hy, cx + wx, cy + hy);
        }

        if (zoomRect == null) {
            return false;
        } else {
            try {
                // Repeating stops before the crop changes; if either stop or restart fails,
                // mIsStartCapture stays false and isAvailableZoom blocks further zoom.
                mPreviewSession.stopRepeating();
                mIsStartCapture = false;
            } catch (CameraAccessException e) {
                e.printStackTrace();
                return false;
            }

            mPreviewBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            // The crop is reapplied together with the same control, scene and frame-rate values
            // updatePreview set.
            mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, 4);
            mPreviewBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, 17);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(mFrameRate, mFrameRate));

            try {
                mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mCaptureListener, mBackgroundHandler);
                mIsStartCapture = true;
            } catch (CameraAccessException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    public static final int ZOOM_STATUS_NORMAL = 0;
    public static final int ZOOM_STATUS_MIN = 1;
    public static final int ZOOM_STATUS_MAX = 2;

    public int zoomStatus() {
       // Level 1 or below reports MIN; with maximum 4.0, level 4 reports MAX and levels 2 or 3
       // report NORMAL.
       if (mCurZoomLevel > 1) {
           return mCurZoomLevel >= (int)mMaxZoomLevel ? ZOOM_STATUS_MAX : ZOOM_STATUS_NORMAL;
       } else {
           return ZOOM_STATUS_MIN;
       }
    }

    public static final int ZOOM_STEP_SMALL = 0;
    public static final int ZOOM_STEP_MEDIUM = 1;
    public static final int ZOOM_STEP_LARGE = 2;

    public void setZoomStep(int step) {
        // Maps ZOOM_STEP_SMALL, MEDIUM and LARGE to increments 1, 2 and 3; any other step throws
        // ArrayIndexOutOfBoundsException.
        final int SMALL = 1;
        final int MEDIUM = 2;
        final int LARGE = 3;
        final int[] ZOOM_STEP = {SMALL, MEDIUM, LARGE};
        mZoomStep = ZOOM_STEP[step];
    }

    public boolean zoomTele() {
        if (!isAvailableZoom()) {
            return false;
        }

        boolean ret = false;

        // The do-while(false) is a block that break can leave early.
        do {
            // Lowers the crop divisor toward 1, showing more of the sensor; with level 2 and step
            // 3 the result -1 is clamped to 1, and at level 1 it returns false without change.
            if (mCurZoomLevel <= 1) {
                break;
            }
            mCurZoomLevel -= mZoomStep;
            if (mCurZoomLevel <= 0) {
                mCurZoomLevel = 1;
            }
            ret = updateZoom();
        } while(false);

        return ret;
    }

    public boolean zoomWide() {

        if (!isAvailableZoom()) {
            return false;
        }

        boolean ret = false;

        do {
            // Raises the crop divisor toward the truncated maximum; with maximum 4.0, level 3 and
            // step 2 gives 5, clamped to 4.
            if (mCurZoomLevel >= (int)mMaxZoomLevel) {
                break;
            }
            mCurZoomLevel += mZoomStep;
            if ((int)mMaxZoomLevel < mCurZoomLevel) {
                mCurZoomLevel = (int)mMaxZoomLevel;
            }
            ret = updateZoom();
        } while(false);

        return ret;
    }

    private boolean isAvailableZoom() {
        // Zoom needs a live builder, session, device and manager plus a running repeating request.
        return mPreviewBuilder != null
                && mPreviewSession != null
                && mCameraDevice != null
                && mCameraManager != null
                && mIsStartCapture
                && mCurZoomLevel >= 0;
    }
}
