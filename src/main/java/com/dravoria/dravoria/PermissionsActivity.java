/*
 * Shows a scrolling explanation of why location, nearby-device, autostart and battery settings are
 * needed, then returns RESULT_OK to the calling activity. onCreate sets up the action bar and
 * builds the text, adding extra Android 12 instructions. Both the Home (up) button and the
 * hardware back key call prepareResults, so the caller gets the same result whichever way the user
 * leaves. The result has to be set before the activity finishes, so prepareResults runs before
 * onBackPressed and before the default back-key handling.
 */
package com.dravoria.dravoria;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class PermissionsActivity extends AppCompatActivity {
    public static final String PERMISSIONS_RESULT_KEY = "PERMISSIONS";

    TextView textview_1;
    TextView textview_2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the title setup is
        // skipped rather than throwing.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("DravoRia Permissions");
            actionBar.setSubtitle("DravoRia Needs Location Permissions");
        }

        textview_2 = findViewById(R.id.textView2);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("THIS APP WILL NEVER COLLECT OR REPORT YOUR LOCATION !\n\n" +
                "However, Location Permissions are needed for\n" +
                "proper Bluetooth functionality.\n");
        stringBuilder.append("Please enable this option in the next dialog\n");
        // Devices on API level S (Android 12) or newer get extra steps for the Nearby Devices and
        // Autostart settings; older ones only get the "Allow all the time" hint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            stringBuilder.append("by selecting \"Permissions\\Location\" and then the\n"+
                                 "\"Allow all the time\" option.\n");
            stringBuilder.append("When supported by your device, enable also the\n" +
                                 "\"Nearby Devices\" and the \"Autostart\" option\n" +
                                 "found in Settings\\App\\DravoRia\\App info\n");
        } else {
            stringBuilder.append("by selecting the \"Allow all the time\" option.\n");
        }
        stringBuilder.append("\nAuto Start on Power Up:\n" +
                "DravoRia can automatically start on Power Up." );
        stringBuilder.append("\nSome Android devices require this feature to be explicitly enabled by the user." );
        stringBuilder.append("\n\nBattery Optimization:" );
        stringBuilder.append("\nSome Android devices automatically enable this option, which will prevent DravoRia" +
                                    "\nfrom working in the background." );

        stringBuilder.append("\nTo enable DravoRia to run at all times, battery optimiztion should be disabled." );

        stringBuilder.append("\n\nPlease select the Home button (<- ) to proceed.");

        textview_2.setText(stringBuilder.toString());
        // Lets the TextView scroll its own content when the text is taller than the view.
        textview_2.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Builds an Intent with one fixed string extra and sets it as the RESULT_OK result; it only
     * records the result and does not finish the activity.
     */
    private void prepareResults() {
        Intent data = new Intent();
        data.putExtra("PERMISSIONS_RESULT_KEY", "PERMISSIONS");
        setResult(Activity.RESULT_OK, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow arrives as android.R.id.home; any other item falls through to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            prepareResults();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The hardware back key sets the same result as the "Home" button
     * before the default key handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            prepareResults();
        }
        return super.onKeyDown(keyCode, event);
    }
}
