package net.evravan.live_reporter_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.evravan.live_reporter_plus.start.AppStart;
import net.evravan.live_reporter_plus.start.CameraStandIn;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5, 6, 9 and 13: camera controls, self-address, help and launch at boot. */
@RunWith(RobolectricTestRunner.class)
public class ControlJobsTest {
    private static final int WAIT_PORT = 28554;
    private static final int WEB_PORT = 28080;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void finish() throws Exception {
        if (controller != null) {
            AppStart.finish(controller);
        }
    }

    private static void storeSettings(Context context, boolean bootLaunch) {
        SettingData data = new SettingData();
        data.setContext(context);
        assertTrue(data.open());
        data.setSettingKeyValue(SettingData.VALUE_NETWORK_WAIT_PORT);
        data.setValueData(WAIT_PORT);
        data.setSettingKeyValue(SettingData.VALUE_NETWORK_WEB_PORT);
        data.setValueData(WEB_PORT);
        data.setSettingKeyBool(SettingData.BOOL_ENABLE_BOOTUP_LAUNCH);
        data.setBoolData(bootLaunch);
        assertTrue(data.write());
        data.close();
    }

    private MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        storeSettings(app, false);
        controller = AppStart.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        activity = controller.get();
        return activity;
    }

    private void click(int id) {
        assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertTrue(activity.findViewById(id).performClick());
    }

    private int background(int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** The parameters of the camera the app opened last (ShadowCamera shares them per camera id). */
    private static Camera.Parameters cameraParameters() {
        Camera camera = Camera.open(ShadowCamera.getLastOpenedCameraId());
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    private static int openedFacing() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), info);
        return info.facing;
    }

    /** Shows the camera view, so the camera keeps running with no RTSP client. */
    private void showCameraView() throws Exception {
        click(R.id.display_camera_view);
        assertEquals(R.drawable.hidden_camera_icon, background(R.id.display_camera_view));
        assertTrue(AppStart.runUntil(Duration.ofSeconds(3), CameraStandIn::deliverFrame));
    }

    @Test
    public void cameraViewButtonKeepsTheCameraRunningUntilHiddenAgain() throws Exception {
        launch();
        // With no client the camera stops once the encoder has its parameter sets.
        assertTrue(AppStart.runUntil(Duration.ofSeconds(5), () -> !CameraStandIn.deliverFrame()));
        showCameraView();
        AppStart.runUntil(Duration.ofMillis(500), () -> false);
        assertTrue(CameraStandIn.deliverFrame());

        click(R.id.display_camera_view);
        assertEquals(R.drawable.display_camera_icon, background(R.id.display_camera_view));
        assertTrue(AppStart.runUntil(Duration.ofSeconds(3), () -> !CameraStandIn.deliverFrame()));
    }

    @Test
    public void flashTogglesTheTorchAndSwitchingCamerasChangesFacingAndClearsIt() throws Exception {
        launch();
        showCameraView();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, openedFacing());

        click(R.id.flash_control_button);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cameraParameters().getFlashMode());
        assertEquals(R.drawable.flashcancel_icon, background(R.id.flash_control_button));
        click(R.id.flash_control_button);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cameraParameters().getFlashMode());
        assertEquals(R.drawable.flash_icon, background(R.id.flash_control_button));

        click(R.id.flash_control_button);
        click(R.id.front_back_camera_control_button);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, openedFacing());
        assertEquals(activity.getString(R.string.camera_switch_message_front), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.flash_icon, background(R.id.flash_control_button));
        assertTrue(CameraStandIn.deliverFrame());
        // Hidden and shown again, the new camera's torch stays off, as the button shows.
        click(R.id.display_camera_view);
        assertTrue(AppStart.runUntil(Duration.ofSeconds(3), () -> !CameraStandIn.deliverFrame()));
        showCameraView();
        assertFalse(Camera.Parameters.FLASH_MODE_TORCH.equals(cameraParameters().getFlashMode()));
        click(R.id.flash_control_button);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cameraParameters().getFlashMode());
        click(R.id.flash_control_button);

        click(R.id.front_back_camera_control_button);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, openedFacing());
        assertEquals(activity.getString(R.string.camera_switch_message_back), ShadowToast.getTextOfLatestToast());
    }

    private static void releaseTouch(View button) {
        long now = SystemClock.uptimeMillis();
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0);
        button.dispatchTouchEvent(up);
        up.recycle();
    }

    @Test
    public void zoomButtonsStepAndLongPressRepeatsWithinTheCameraRange() throws Exception {
        launch();
        showCameraView();
        int max = cameraParameters().getMaxZoom();
        assertEquals(0, cameraParameters().getZoom());

        assertEquals("Zoom +", ((TextView) activity.findViewById(R.id.zoom_wide_button)).getText().toString());
        click(R.id.zoom_wide_button);
        assertEquals(1, cameraParameters().getZoom());
        click(R.id.zoom_tele_button);
        assertEquals(0, cameraParameters().getZoom());
        click(R.id.zoom_tele_button);
        assertEquals(0, cameraParameters().getZoom());

        // Held: the zoom repeats up to the camera's last zoom, never past it.
        View wide = activity.findViewById(R.id.zoom_wide_button);
        assertTrue(wide.performLongClick());
        int[] highest = {0};
        AppStart.runUntil(Duration.ofSeconds(5), () -> {
            highest[0] = Math.max(highest[0], cameraParameters().getZoom());
            return highest[0] >= max;
        });
        AppStart.runUntil(Duration.ofMillis(300), () -> {
            highest[0] = Math.max(highest[0], cameraParameters().getZoom());
            return false;
        });
        releaseTouch(wide);
        assertEquals(max, highest[0]);
        assertEquals(max, cameraParameters().getZoom());

        // Released: the repeat stops where it is.
        View tele = activity.findViewById(R.id.zoom_tele_button);
        assertTrue(tele.performLongClick());
        assertTrue(AppStart.runUntil(Duration.ofSeconds(3), () -> cameraParameters().getZoom() <= max - 3));
        releaseTouch(tele);
        AppStart.runUntil(Duration.ofMillis(100), () -> false);
        int stopped = cameraParameters().getZoom();
        assertTrue(stopped > 0);
        AppStart.runUntil(Duration.ofMillis(500), () -> false);
        assertEquals(stopped, cameraParameters().getZoom());
    }

    private void tilt(float x, float y, float z) {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        activity.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {x, y, z}).build());
    }

    @Test
    public void accelerometerTurnsTheOrientationIconAndTheLockHoldsIt() throws Exception {
        launch();
        int rotate = R.id.rotate_control_button;

        tilt(0f, 9.8f, 0f);
        assertEquals(R.drawable.rotate_portrait_usd_ulock, background(rotate));
        tilt(0f, -9.8f, 0f);
        assertEquals(R.drawable.rotate_portrait_usu_ulock, background(rotate));
        tilt(9.8f, 0f, 0f);
        assertEquals(R.drawable.rotate_landscape_usr_ulock, background(rotate));
        tilt(-9.8f, 0f, 0f);
        assertEquals(R.drawable.rotate_landscape_usl_ulock, background(rotate));
        // Lying flat keeps the last orientation.
        tilt(0f, 0f, 9.8f);
        assertEquals(R.drawable.rotate_landscape_usl_ulock, background(rotate));

        click(rotate);
        assertEquals(R.drawable.rotate_landscape_usl_lock, background(rotate));
        tilt(0f, 9.8f, 0f);
        assertEquals(R.drawable.rotate_landscape_usl_lock, background(rotate));
        click(rotate);
        assertEquals(R.drawable.rotate_landscape_usl_ulock, background(rotate));
        tilt(0f, 9.8f, 0f);
        assertEquals(R.drawable.rotate_portrait_usd_ulock, background(rotate));
    }

    private static List<String> hostAddresses() throws Exception {
        List<String> addresses = new ArrayList<>();
        for (NetworkInterface netIF : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress ip : Collections.list(netIF.getInetAddresses())) {
                if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                    addresses.add(ip.getHostAddress());
                }
            }
        }
        return addresses;
    }

    @Test
    public void selfAddressButtonCyclesThroughThisHostsAddresses() throws Exception {
        List<String> host = hostAddresses();
        launch();
        TextView rtsp = activity.findViewById(R.id.my_address);
        TextView http = activity.findViewById(R.id.httpd_address);
        String first = rtsp.getText().toString();

        Set<String> shown = new HashSet<>();
        for (int i = 0; i < Math.max(1, host.size()); i++) {
            String label = rtsp.getText().toString();
            assertTrue(label, label.matches("rtsp://[0-9.]+:" + WAIT_PORT));
            String address = label.substring("rtsp://".length(), label.lastIndexOf(':'));
            assertTrue(address + " of " + host, host.contains(address));
            assertEquals("http://" + address + ":" + WEB_PORT, http.getText().toString());
            shown.add(address);
            click(R.id.my_address);
        }
        assertEquals(new HashSet<>(host), shown);
        assertEquals(first, rtsp.getText().toString());
    }

    private Intent chooseHelpItem(int which) {
        click(R.id.view_help_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        CharSequence[] items = shadowOf(dialog).getItems();
        assertEquals(activity.getString(R.string.help_web_page_message), items[0].toString());
        assertEquals(activity.getString(R.string.help_dialog_privacy_policy_message), items[1].toString());
        shadowOf(dialog).clickOnItem(which);
        assertFalse(dialog.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void helpDialogOpensTheHelpPageOrThePrivacyPolicy() throws Exception {
        launch();
        Intent help = chooseHelpItem(0);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.help_web_page)), help.getData());

        // Back from the browser, the controls are there again.
        controller.pause().stop().restart().start().resume();
        Intent policy = chooseHelpItem(1);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.help_dialog_privacy_policy_url)), policy.getData());
    }

    @Test
    public void bootStartsMainActivityOnlyWhenTheSettingIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        storeSettings(app, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        storeSettings(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void torchOnAFrontCameraWithoutFlashKeepsItRunning() throws Exception {
        launch();
        // A front camera with no flash unit lists "off" alone.
        Camera front = Camera.open(1);
        Camera.Parameters parameters = front.getParameters();
        parameters.set("flash-mode-values", "off");
        front.setParameters(parameters);
        front.release();
        showCameraView();
        click(R.id.front_back_camera_control_button);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, openedFacing());

        click(R.id.flash_control_button);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cameraParameters().getFlashMode());
        assertTrue(AppStart.runUntil(Duration.ofSeconds(3), CameraStandIn::deliverFrame));
    }

    @Test
    public void videoComponentOpensWithNoFlashStatusCallback() throws Exception {
        launch();
        VideoComponent video = new VideoComponent();
        video.setActivity(activity);
        video.setSurfaceView(activity.findViewById(R.id.surface));
        video.setTextureView(activity.findViewById(R.id.texture));
        video.setRTPPort(26970);
        video.setRTCPPort(26971);
        try (InputStream in = activity.getResources().openRawResource(R.raw.vlgothic)) {
            byte[] font = in.readAllBytes();
            video.setFontBuffer(ByteBuffer.allocateDirect(font.length).put(font).clear());
        }
        try {
            assertTrue(video.open());
        } finally {
            video.close();
        }
    }
}
