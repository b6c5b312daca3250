package com.samsung.android.swsportplugin;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the privacy policy, opened from MainActivity's menu.
 */
public class PrivacyPolicyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
    }
}
