/*
 * When a broadcast arrives, reads the BOOL_ENABLE_BOOTUP_LAUNCH setting and, if it is true, starts
 * MainActivity in a new task.
 */
package net.evravan.live_reporter_plus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SystemBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	SettingData setData = new SettingData();
    	setData.setContext(context.getApplicationContext());
    	if (setData.open()) {
    		setData.setSettingKeyBool(SettingData.BOOL_ENABLE_BOOTUP_LAUNCH);
    		// Defaults to false, so the launch happens only after the setting has been enabled and
    		// committed.
    		boolean isLaunchApp = setData.boolData();
    		setData.close();
    		if (isLaunchApp) {
	    		Intent activityIntent = new Intent(context, MainActivity.class);
	    		// Needed because the activity is started from a receiver context rather than from
	    		// an activity.
	    		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		context.startActivity(activityIntent);
    		}
    	}
    }
}
