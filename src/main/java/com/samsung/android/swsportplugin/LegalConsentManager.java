/*
 * Keeps legal-terms consent as one boolean in a private preferences file. A missing key reads as
 * not consented, and setConset only writes true, so nothing here takes consent back.
 */
package com.samsung.android.swsportplugin;

import android.content.Context;
import android.content.SharedPreferences;

public class LegalConsentManager {
    private static final String key_consent = "consent";
    private static final String legal_consent_filename = "legal_terms_consent_record";

    public boolean isAuthorized(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(legal_consent_filename, Context.MODE_PRIVATE);
        return preferences.getBoolean(key_consent, false);
    }

    public void setConset(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(legal_consent_filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= preferences.edit();
        editor.putBoolean(key_consent, true);
        // apply writes to disk later, but the in-memory preferences change at once, so a following
        // isAuthorized call sees true.
        editor.apply();
    }

}
