// Stand-in for the battery: the sticky ACTION_BATTERY_CHANGED broadcast a device keeps, with a
// level and a scale.
package net.evravan.live_reporter_plus.start;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public final class BatteryStandIn {
    private BatteryStandIn() {
    }

    public static void install(Context context, int level) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        context.sendStickyBroadcast(intent);
    }
}
