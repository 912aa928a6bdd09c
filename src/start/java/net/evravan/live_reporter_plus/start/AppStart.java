// The app's start on this machine: MainActivity launched through its launcher intent under
// Robolectric with the device stand-ins of this package, kept running (the main looper idled in
// real time) for -Dstart.seconds=N seconds, 0 = until interrupted; fixes at -Dstart.lat and
// -Dstart.lon. Not a test: run it with  mvn -q test -Dtest=AppStart -Dtest.output.to.file=false -Dstart.seconds=N
package net.evravan.live_reporter_plus.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.evravan.live_reporter_plus.MainActivity;
import net.evravan.live_reporter_plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final long FIX_INTERVAL_NS = 5000000000L;

    /**
     * The stand-ins that need no activity: permissions, cameras, encoders, microphone, battery.
     * The location (LocationStandIn.install between create and start), the display and the
     * camera's frames go with the activity.
     */
    public static void installStandIns(Application application) {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        CameraStandIn.install();
        H264EncoderStandIn.install();
        AacEncoderStandIn.install();
        MicrophoneStandIn.install();
        BatteryStandIn.install(application, 80);
    }

    /** Launches MainActivity with the stand-ins, its surfaces created and the camera's frames running. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        Application application = RuntimeEnvironment.getApplication();
        installStandIns(application);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).create();
        LocationStandIn.install(controller.get());
        controller.start().postCreate(null).resume().visible();
        DisplayStandIn.createSurfaces(controller.get());
        CameraStandIn.startFrames();
        return controller;
    }

    /** Idles the main looper in real time until done answers true or the time runs out. */
    public static boolean runUntil(Duration limit, BooleanSupplier done) throws InterruptedException {
        long begin = System.nanoTime();
        long last = begin;
        while (!done.getAsBoolean()) {
            long now = System.nanoTime();
            if (!limit.isZero() && now - begin >= limit.toNanos()) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            Thread.sleep(10);
        }
        return true;
    }

    /** Closes the app as leaving it does. */
    public static void finish(ActivityController<MainActivity> controller) throws InterruptedException {
        CameraStandIn.stopFrames();
        controller.pause().stop().destroy();
    }

    @Test
    public void start() throws Exception {
        long seconds = Long.getLong("start.seconds", 0);
        double latitude = Double.parseDouble(System.getProperty("start.lat", "35.68"));
        double longitude = Double.parseDouble(System.getProperty("start.lon", "139.76"));

        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName());
        if (launcher == null) {
            throw new IllegalStateException("The manifest has no launcher activity.");
        }
        ActivityController<MainActivity> controller = launch(launcher);
        MainActivity activity = controller.get();

        System.out.println("Started: " + ((TextView) activity.findViewById(R.id.my_address)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.httpd_address)).getText());

        long[] lastFix = {0};
        runUntil(Duration.ofSeconds(seconds), () -> {
            long now = System.nanoTime();
            if (lastFix[0] == 0 || now - lastFix[0] >= FIX_INTERVAL_NS) {
                LocationStandIn.simulate(activity, latitude, longitude);
                lastFix[0] = now;
            }
            return false;
        });

        finish(controller);
    }
}
