package net.evravan.live_reporter_plus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 8: the settings screen loads, saves, validates and asks for a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingViewActivityTest {

    private SettingViewActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(SettingViewActivity.class).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private int stored(int key) {
        SettingData data = new SettingData();
        data.setContext(activity.getApplicationContext());
        assertTrue(data.open());
        data.setSettingKeyValue(key);
        int value = data.valueData();
        data.close();
        return value;
    }

    private String latestDialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void videoTabShowsTheBitrateAndSavesTheCheckedButton() {
        TabHost tabs = activity.findViewById(R.id.setting_tab_host);
        tabs.setCurrentTab(4);
        assertEquals(activity.getString(R.string.launch_control_setting_title), tabs.getCurrentTabTag());
        tabs.setCurrentTab(0);
        TextView bitrate = activity.findViewById(R.id.video_bitrate_text_view);
        String before = bitrate.getText().toString();
        click(R.id.video_320x240);
        click(R.id.video_1280x720);
        assertNotEquals(before, bitrate.getText().toString());
        click(R.id.video_setting_tab_save_setting);
        assertEquals(2, stored(SettingData.VALUE_VIDEO_RESOLUTION));
        assertEquals(activity.getString(R.string.save_setting_message), latestDialogText());
    }

    @Test
    public void networkTabRefusesAnIllegalPortWithAWarning() {
        int port = stored(SettingData.VALUE_NETWORK_WAIT_PORT);
        ((EditText) activity.findViewById(R.id.waiting_port_number)).setText("80");
        click(R.id.network_setting_tab_save_setting);
        assertEquals(activity.getString(R.string.warning_illegal_wait_port), latestDialogText());
        assertEquals(port, stored(SettingData.VALUE_NETWORK_WAIT_PORT));
    }

    @Test
    public void saveAndRestartAsksForARestart() {
        List<Intent> requests = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requests.add(intent);
            }
        }, new IntentFilter("SETTING_CONTROL_REQUEST"));
        click(R.id.superimpose_setting_tab_save_reboot);
        assertEquals(1, requests.size());
    }

    @Test
    public void audioCacheHelpOpensTheWebPage() {
        click(R.id.audio_about_cache_message_button);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(activity.getString(R.string.about_audio_cache_web_page), opened.getDataString());
    }
}
