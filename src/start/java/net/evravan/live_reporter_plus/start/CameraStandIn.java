// Stand-in for the device camera: Robolectric's ShadowCamera with a back (id 0) and a front (id 1)
// camera whose preview hands NV21 frames of a moving colour-bar pattern, at the preview size and
// frame rate the app set, to the app's buffered preview callback on the main looper. As a device
// does, it rejects a flash mode that the camera does not list.
package net.evravan.live_reporter_plus.start;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    /** Colour bars white, yellow, cyan, green, magenta, red, blue, black as Y, U, V. */
    private static final int[][] BARS = {
            {235, 128, 128}, {210, 16, 146}, {170, 166, 16}, {145, 54, 34},
            {106, 202, 222}, {81, 90, 240}, {41, 240, 110}, {16, 128, 128}};

    private static volatile CameraStandIn sPreviewing;
    private static volatile int sFrameRate = 30;
    private static final AtomicBoolean sIsFramePosted = new AtomicBoolean();
    private static int sFrameCount;
    private static Thread sThread;
    /**
     * ShadowCamera hands out one shared Parameters per camera, so the values of its last accepted
     * setParameters are kept to put back when a later one is rejected.
     */
    private static final Map<Camera.Parameters, String> sAccepted =
            Collections.synchronizedMap(new IdentityHashMap<Camera.Parameters, String>());

    private final Queue<byte[]> mBuffers = new ConcurrentLinkedQueue<>();
    private volatile Camera.PreviewCallback mCallback;

    /** Registers the two cameras with the preview sizes, frame rates, zoom and torch of a phone. */
    public static void install() {
        sPreviewing = null;
        sAccepted.clear();
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);

        StringBuilder ratios = new StringBuilder("100");
        for (int i = 1; i <= 30; i++) {
            ratios.append(',').append(100 + i * 10);
        }
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("preview-size-values", "176x144,320x240,640x480,1280x720,1920x1080");
        parameters.set("preview-frame-rate-values", "5,10,15,20,30");
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        parameters.set("zoom-ratios", ratios.toString());
        parameters.set("zoom", "0");
        parameters.set("flash-mode-values", "off,torch");
        parameters.set("flash-mode", "off");
        camera.setParameters(parameters);
        camera.release();
    }

    /**
     * Starts a thread that asks the main looper for a frame at the preview frame rate; while the
     * main thread is still busy with the last one, the frame is dropped, as a camera does.
     */
    public static synchronized void startFrames() {
        final Handler main = new Handler(Looper.getMainLooper());
        // A frame left queued when the last run ended was dropped with its looper.
        sIsFramePosted.set(false);
        sThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long next = System.nanoTime();
                try {
                    while (true) {
                        if (sIsFramePosted.compareAndSet(false, true)) {
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    sIsFramePosted.set(false);
                                    deliverFrame();
                                }
                            });
                        }
                        next += 1000000000L / sFrameRate;
                        long wait = next - System.nanoTime();
                        if (wait > 0) {
                            Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                        } else {
                            next = System.nanoTime();
                        }
                    }
                } catch (InterruptedException e) {
                    // stopFrames
                }
            }
        }, "camera-stand-in");
        sThread.start();
    }

    public static synchronized void stopFrames() throws InterruptedException {
        if (sThread != null) {
            sThread.interrupt();
            sThread.join();
            sThread = null;
        }
    }

    /**
     * Hands one frame to the previewing camera's callback, in the next queued buffer; on the main
     * thread. Returns false when no camera previews, no callback is set or no buffer fits.
     */
    public static boolean deliverFrame() {
        CameraStandIn camera = sPreviewing;
        if (camera == null || camera.mCallback == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        sFrameRate = Math.max(1, parameters.getPreviewFrameRate());
        byte[] frame = camera.mBuffers.poll();
        if (frame == null || frame.length < size.width * size.height * 3 / 2) {
            return false;
        }
        drawFrame(frame, size.width, size.height, sFrameCount++);
        camera.invokePreviewCallback(frame);
        return true;
    }

    /** NV21: the Y plane, then interleaved V and U at half size; the bars move 4 pixels a frame. */
    private static void drawFrame(byte[] frame, int width, int height, int count) {
        int chroma = width * height;
        for (int x = 0; x < width; x++) {
            int[] bar = BARS[(int) (((x + count * 4L) % width) * BARS.length / width)];
            frame[x] = (byte) bar[0];
            if ((x & 1) == 0) {
                frame[chroma + x] = (byte) bar[2];
                frame[chroma + x + 1] = (byte) bar[1];
            }
        }
        for (int y = 1; y < height; y++) {
            System.arraycopy(frame, 0, frame, y * width, width);
        }
        for (int y = 1; y < height / 2; y++) {
            System.arraycopy(frame, chroma, frame, chroma + y * width, width);
        }
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        String flashMode = parameters.getFlashMode();
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashMode != null && (flashModes == null || !flashModes.contains(flashMode))) {
            String accepted = sAccepted.get(parameters);
            if (accepted != null) {
                parameters.unflatten(accepted);
            }
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(parameters);
        sAccepted.put(parameters, parameters.flatten());
    }

    @Implementation
    @Override
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        mCallback = callback;
        if (callback == null) {
            mBuffers.clear();
        }
    }

    @Implementation
    @Override
    protected void addCallbackBuffer(byte[] buffer) {
        if (buffer != null) {
            mBuffers.add(buffer);
        }
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        sPreviewing = this;
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        if (sPreviewing == this) {
            sPreviewing = null;
        }
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        if (sPreviewing == this) {
            sPreviewing = null;
        }
    }
}
