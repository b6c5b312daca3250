package com.samsung.android.swsportplugin;

import android.app.Activity;
import android.os.Bundle;

/**
 * Welcome screen of the first launch. Agreeing returns RESULT_OK to Initializer, which stores the
 * consent; backing out leaves RESULT_CANCELED.
 */
public class SetupWizardWelcomeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_wizard_welcome);

        findViewById(R.id.agree).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
