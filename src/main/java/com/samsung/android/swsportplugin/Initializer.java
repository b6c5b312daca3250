/*
 * Launcher step that sends the user to MainActivity when consent is already recorded, and
 * otherwise to SetupWizardWelcomeActivity. An OK result from the welcome screen stores consent and
 * then opens MainActivity.
 */
package com.samsung.android.swsportplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class Initializer extends Activity {
    public static final String TAG = "SWP.Initializer";

    private static final int REQ_WELCOME = 1;
    private static final int REQ_MAIN_ACTIVITY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Posting runs the routing after onCreate has returned, so the next activity is launched
        // from a fully created activity.
        new Handler().post(() -> jumpTo());
    }

    private void jumpTo() {
        boolean isAuthorized = new LegalConsentManager().isAuthorized(getApplicationContext());
        if (isAuthorized) {
            startActivityForResult(new Intent(this, MainActivity.class), REQ_MAIN_ACTIVITY);
        } else {
            Intent intent = new Intent(this, SetupWizardWelcomeActivity.class);
            startActivityForResult(intent, REQ_WELCOME);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        if (requestCode == REQ_WELCOME) {
            if (resultCode == Activity.RESULT_OK) {
                new LegalConsentManager().setConset(getApplicationContext());
                startActivityForResult(new Intent(this, MainActivity.class), REQ_MAIN_ACTIVITY);
            }
        }
        // Finishing here runs after any result, including right after MainActivity is opened, so
        // this activity does not stay behind it; a welcome result other than OK stores nothing.
        finish();
    }

}
