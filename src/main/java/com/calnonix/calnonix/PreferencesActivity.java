package com.calnonix.calnonix;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen; it shows the backend address, read-only.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
