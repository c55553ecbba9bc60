/*
 * Shows a preference screen built from the root_preferences resource inside the settings
 * container, with an Up arrow that acts like Back. onCreate adds the fragment and sets up the
 * action bar, and onOptionsItemSelected routes Up to onBackPressed, which finishes the screen.
 */
package com.dravoria.dravoria;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The switches of root_preferences, which BleService.refreshSettings reads when the main screen
 * gets the focus back.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Only on a first creation: after a recreation the fragment manager already restores the
        // fragment, and replacing it here would discard the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the Up arrow is
        // only enabled when there is a bar to show it.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up goes back to the main screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // With a null rootKey the whole hierarchy of the resource is shown; a key would start
            // at that nested screen.
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }
    }
}
