/*
 * Shows the preferences from the settings XML and wires two reset entries, which restore the graph
 * and digital display defaults through AppSettings, then recreate the activity and confirm with a
 * toast.
 */
package com.synoto.synoto;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.synoto.synoto.util.AppSettings;

public class SettingsActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // The key must match an entry in the settings XML, or findPreference returns null here.
        findPreference("graph_reset").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppSettings.resetGraphSettings(SettingsActivity.this);
                // Recreating rebuilds the screen so the preferences show the restored values.
                SettingsActivity.this.recreate();
                Toast.makeText(SettingsActivity.this, "Graph default settings restored", Toast.LENGTH_SHORT).show();
                // Returning true marks the click as handled.
                return true;
            }
        });
        findPreference("digital_reset").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppSettings.resetDigitalSettings(SettingsActivity.this);
                SettingsActivity.this.recreate();
                Toast.makeText(SettingsActivity.this, "Digital display default settings restored", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }
}
