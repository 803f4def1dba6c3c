package com.landeza.canbusanalyzer;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The preference screen: screen orientation and keep-screen-on (keys in CAppSettings).
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new CSettingsFragment())
                .commit();
    }

    public static class CSettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
