/*
 * Starts MainService when this receiver gets a broadcast, but only after LegalConsentManager
 * reports consent; without consent nothing is started. The boot-complete and lazy-boot actions
 * mark the start as a boot start, and any other action, including a null one, marks it as a
 * user-on start. MainService reads this "type" extra to choose its registration delay.
 */
package com.samsung.android.swsportplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootingReceiver extends BroadcastReceiver {
    private static final String TAG = "SWP.BootingReceiver";
    private static final String ACTION = "android.intent.action.BOOT_COMPLETED";
    private static final String ACTION_R = "com.samsung.intent.action.LAZY_BOOT_COMPLETE";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "receive intent: " + action);

        // if legal terms is not agreed, just exit
        if (!(new LegalConsentManager()).isAuthorized(context)) {
            return;
        }

        Intent mService = new Intent(context, MainService.class);
        if ((action != null) &&
                (action.equals(ACTION) || action.equals(ACTION_R))) {
            mService.putExtra("type", Constants.TYPE_BOOT);
        } else {
            mService.putExtra("type", Constants.TYPE_WECHAT_ON);
        }
        // From Android O a service started from the background must be started as a foreground
        // service. MainService then calls startForeground in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(mService);
        } else {
            context.startService(mService);
        }
    }
}
