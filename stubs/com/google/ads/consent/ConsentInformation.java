// Stand-in for Google's Consent SDK ConsentInformation: the status chosen in the stand-in ConsentForm, kept in SharedPreferences.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public final class ConsentInformation {
    private static final String PREFS = "consent";
    private static final String KEY_STATUS = "consent_status";
    private static ConsentInformation instance;

    private final SharedPreferences prefs;
    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

    private ConsentInformation(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation(context.getApplicationContext());
        }
        return instance;
    }

    public ConsentStatus getConsentStatus() {
        String stored = prefs.getString(KEY_STATUS, null);
        if (stored != null) {
            try {
                return ConsentStatus.valueOf(stored);
            } catch (IllegalArgumentException ignored) {
                // fall through to UNKNOWN
            }
        }
        return ConsentStatus.UNKNOWN;
    }

    public void setDebugGeography(DebugGeography debugGeography) {
        this.debugGeography = debugGeography == null ? DebugGeography.DEBUG_GEOGRAPHY_DISABLED : debugGeography;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        // No location lookup here: the location is unknown unless a debug geography says "not EEA".
        return debugGeography != DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA;
    }

    void storeConsentStatus(ConsentStatus status) {
        prefs.edit().putString(KEY_STATUS, status.name()).apply();
    }
}
