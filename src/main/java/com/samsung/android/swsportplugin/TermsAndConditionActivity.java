package com.samsung.android.swsportplugin;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the terms and conditions, opened from MainActivity's menu.
 */
public class TermsAndConditionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_condition);
    }
}
