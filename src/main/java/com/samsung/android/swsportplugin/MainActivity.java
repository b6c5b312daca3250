/*
 * Home screen that shows a prompt matched to the OS release on versions below Android P. It also
 * starts MainService with the health start type so missing health-data permission is requested.
 * Its options menu opens the terms and privacy screens, or restarts the service in
 * permission-control mode.
 */
package com.samsung.android.swsportplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Main home screen activity.
 */
public class MainActivity extends Activity {
    public static final String TAG = "SWP.MainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        getWindow().setStatusBarColor(getResources().getColor(R.color.default_statusbar_background, null));

        setContentView(R.layout.activity_main);

        // Only M, N, N_MR1, O and O_MR1 get their own prompt text; on any other release below P
        // the view is still made visible with the text from its layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            TextView textProm = findViewById(R.id.textProm);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                textProm.setText(getText(R.string.prompt_M));
            } else if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.N)
                    || (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1)) {
                textProm.setText(getText(R.string.prompt_N));
            } else if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
                    || (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1)) {
                textProm.setText(getText(R.string.prompt_O));
            }
            textProm.setVisibility(View.VISIBLE);
        }

        // With the health start type, MainService requests permission when it is missing instead
        // of posting the setup notification. A plain startService is allowed here because the app
        // is in the foreground.
        Intent mService = new Intent(this, MainService.class);
        mService.putExtra("type", Constants.TYPE_SHEALTH);
        startService(mService);
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_about_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.munu_terms_and_condition) {
            Intent intent = new Intent(this, TermsAndConditionActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.menu_privacy_policy) {
            Intent intent = new Intent(this, PrivacyPolicyActivity.class);
            startActivity(intent);
            return true;
        }
        // In permission-control mode the service saves the current permission state and asks
        // again. It stops itself as soon as that request ends with a denial, or when permission
        // had already been granted before.
        if (id == R.id.menu_shealth_perm_ctrl) {
            Intent mService = new Intent(this, MainService.class);
            mService.putExtra("type", Constants.TYPE_PERM_CTRL);
            startService(mService);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
