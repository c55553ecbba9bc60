/*
 * Tests how BleDevice turns its configuration bits into labels, and how DetailesActivity,
 * PermissionsActivity and MainActivity's list use those bits and return results. Each case builds
 * devices with the device helper, drives a screen through Robolectric and the inherited host, and
 * then checks the views or the result intent. In DetailesActivity, a change edits only the new
 * bits, and the original bits stay as they were read.
 */
package com.dravoria.dravoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.RadioButton;

import com.dravoria.stubs.AndroidHost;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.List;

/** The configuration bits as the screens show and edit them, and the screens' results. */
public class ScreenRulesTest extends HostTest {
    /**
     * Builds a device that has both its current and new bits set from one value. The value is cast
     * to a byte, so only its low eight bits count.
     */
    private BleDevice device(String id, String name, int bits) {
        BleDevice device = new BleDevice(id);
        device.setmDeviceName(name);
        device.set_CfgBits((byte) bits, host.app);
        return device;
    }

    /**
     * Sends a full down and up pair, because an activity handles back when the tracked key is
     * released.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void theLabelsFollowTheBitsWithNoTemperatureBeforeFahrenheit() {
        BleDevice device = device("A", "a", 0x00);
        assertEquals("24 h", device.getmTimeformat());
        assertEquals("°C", device.getmTempScale());
        // The bits are 0x01 for °F, 0x02 for 12 h, 0x04 for no temperature and 0x08 for flip. Here
        // 0x0B reads as 12 h and °F.
        device = device("A", "a", 0x02 | 0x01 | 0x08);
        assertEquals("12 h", device.getmTimeformat());
        assertEquals("°F", device.getmTempScale());
        // 0x04 overrides 0x01, so 0x05 reads as no temperature, and setting the bits copies them
        // into the new bits.
        device = device("A", "a", 0x04 | 0x01);
        assertEquals("No temp.", device.getmTempScale());
        assertEquals(0x05, device.get_CfgBits());
        assertEquals(0x05, device.get_NewCfgBits());
    }

    @Test
    public void detailsEditTheBitsAndBackReturnsThem() {
        Intent intent = new Intent(host.app, DetailesActivity.class).putExtra("BLE_DEVICE", device("A", "a", 0x05));
        DetailesActivity details = Robolectric.buildActivity(DetailesActivity.class, intent).setup().get();
        // Stops the preview timer at once, because this case checks only the controls and the
        // result.
        details.timer.cancel();
        assertTrue(details.<RadioButton>findViewById(R.id.no_temp_display).isChecked());
        assertTrue(details.<RadioButton>findViewById(R.id.time_24h).isChecked());
        assertFalse(details.chkFlipVertical.isChecked());

        // From 0x05, the clicks on °F, 12 h and flip build 0x01 | 0x02 | 0x08 = 0x0B.
        details.findViewById(R.id.temp_c).performClick(); // clears F and no temperature
        details.findViewById(R.id.temp_f).performClick();
        details.findViewById(R.id.time_12h).performClick();
        details.chkFlipVertical.performClick();
        // Flip mirrors the time preview horizontally.
        assertEquals(-1f, details.currentTime.getScaleX(), 0f);
        pressBack(details);

        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        BleDevice result = (BleDevice) shadowOf(details).getResultIntent().getSerializableExtra("BLE_DEVICE");
        assertEquals(0x01 | 0x02 | 0x08, result.get_NewCfgBits());
        // Only the new bits change, and the bits as read stay 0x05.
        assertEquals(0x05, result.get_CfgBits());
    }

    @Test
    public void thePreviewShowsTwelveHourAndTwentyFourHourForms() {
        Intent intent = new Intent(host.app, DetailesActivity.class).putExtra("BLE_DEVICE", device("A", "a", 0x02));
        DetailesActivity details = Robolectric.buildActivity(DetailesActivity.class, intent).setup().get();
        try {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Expected hour prefix, for example: hour 0 gives "00", 9 gives "A9", 12 gives "12",
            // 15 gives "P3" and 23 gives "11".
            String twelve = hour == 0 ? "00" : hour < 10 ? "A" + hour : hour <= 12 ? String.valueOf(hour)
                    : hour < 22 ? "P" + (hour - 12) : String.valueOf(hour - 12);
            // Waits up to 3 s for the timer's first tick to fill the preview.
            assertTrue(host.runUntil(() -> details.currentTime.getText().length() > 0, 3000));
            assertTrue(details.currentTime.getText().toString().matches(twelve + "[: ]\\d\\d"));

            details.findViewById(R.id.time_24h).performClick();
            // Zero-padded hour, so 7 gives "07", followed by a colon or a space and two digits.
            String twentyFour = String.format("%02d", hour) + "[: ]\\d\\d";
            assertTrue(host.runUntil(() -> details.currentTime.getText().toString().matches(twentyFour), 3000));
        } finally {
            details.timer.cancel();
        }
    }

    @Test
    public void permissionsBackReturnsPermissions() {
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        pressBack(screen);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("PERMISSIONS", shadowOf(screen).getResultIntent().getStringExtra("PERMISSIONS_RESULT_KEY"));
    }

    @Test
    public void theListKeepsOneRowPerIdAndMovesARefreshedOneToTheEnd() {
        MainActivity main = host.launch();
        main.refreshDeviceList(device("A", "first", 0x00));
        main.refreshDeviceList(device("B", "second", 0x00));
        // A second read of A replaces its row with the new name and bits and moves it after B.
        main.refreshDeviceList(device("A", "first again", 0x02));
        host.run(100);
        assertEquals(List.of("24 h °C second (B)", "12 h °C first again (A)"), host.rows());

        // B is changed while a new read moves its row to the end: B's row goes, not the one at its old place.
        main.onItemClick(0);
        Intent shown = shadowOf(main).getNextStartedActivityForResult().intent;
        // The new read moves B's row to index 1 while its details are open.
        main.refreshDeviceList(device("B", "second", 0x00));
        host.run(100);
        BleDevice changed = (BleDevice) shown.getSerializableExtra("BLE_DEVICE");
        changed.setNewCfgBits(0x02);
        shadowOf(main).receiveResult(shown, Activity.RESULT_OK, new Intent().putExtra("BLE_DEVICE", changed));
        host.run(100);
        assertEquals(List.of("12 h °C first again (A)"), host.rows());
    }
}
