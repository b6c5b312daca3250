package com.samsung.android.swsportplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Receives the daily alarm that MainService.setDailyUpdateAlarm sets, and starts MainService to
 * send today's steps.
 */
public class WakenReceiver extends BroadcastReceiver {
    private static final String TAG = "SWP.WakenReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "receive intent: " + intent.getAction());

        Intent mService = new Intent(context, MainService.class);
        mService.putExtra("type", Constants.TYPE_ALARM);
        // From O on, this must be a foreground start, as in BootingReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(mService);
        } else {
            context.startService(mService);
        }
    }
}
