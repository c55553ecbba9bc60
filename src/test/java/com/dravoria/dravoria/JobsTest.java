/*
 * Runs each job of the app through MainActivity, its screens and BleService on the HostTest host,
 * from launch to the restarts that keep the service alive. A test sets up permissions and clocks
 * in range before launching, then acts as a user would (clicks, menu items, results) and waits
 * with host.runUntil for rows, notification texts or scans. Rows come from host.rows() as "time
 * scale name (address)", and reflection reaches the service's private state where a test must move
 * time or check detachment.
 */
package com.dravoria.dravoria;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.dravoria.stubs.AndroidHost;
import com.dravoria.stubs.StandInClock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/** One test for each job of the app, run as the app joins its parts, with stand-in clocks. */
public class JobsTest extends HostTest {
    /**
     * Two device addresses, also used by BleServiceRulesTest, that differ only in the last byte.
     */
    static final String A = "00:11:22:33:44:01";
    static final String B = "00:11:22:33:44:02";
    /**
     * The device list of the launched main screen.
     */
    private RecyclerView list() {
        return host.main.get().findViewById(R.id.recycle_view);
    }

    /**
     * Runs git rev-parse with the given arguments in the working directory and returns the first
     * line of its output, or null if there is none; "--abbrev-ref HEAD" gives the branch and
     * "--short HEAD" the short hash.
     */
    private static String git(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git", "rev-parse"));
        command.addAll(List.of(args));
        Process git = new ProcessBuilder(command).start();
        return new BufferedReader(new InputStreamReader(git.getInputStream())).readLine();
    }

    @Test
    public void launchShowsTheActionBarAnEmptyListAndStartsAndBindsTheService() throws Exception {
        MainActivity main = host.launch();
        assertEquals("DravoRia", main.getSupportActionBar().getTitle());
        // The subtitle is expected as branch, a dash, then short hash, for example main-1a2b3c4.
        assertEquals(git("--abbrev-ref", "HEAD") + "-" + git("--short", "HEAD"),
                main.getSupportActionBar().getSubtitle());
        assertEquals(0, list().getAdapter().getItemCount());
        // The cyclic progress bar is shown while the list is still empty.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar_cyclic).getVisibility());
        assertNotNull(shadowOf(host.service).getLastForegroundNotification());
        // The activity holds one binding to the service.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());

        // Destroying the screen unbinds it, and the service drops its reference to the activity.
        host.main.pause().stop().destroy();
        assertEquals(0, shadowOf(host.app).getBoundServiceConnections().size());
        Field attached = BleService.class.getDeclaredField("mMainActivity");
        attached.setAccessible(true);
        assertNull(attached.get(host.service));
    }

    @Test
    public void launchWithoutBleShowsAToastAndFinishes() {
        // Reports the device as lacking Bluetooth LE before launch.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity main = host.launch();
        assertEquals("BLE is not supported on this device", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void permissionsScreenReturnsPermissionsAndTheAppSettingsOpenASecondLater() {
        // Only one permission is granted, so launch asks for the rest on PermissionsActivity.
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = host.launch();
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), asked.getComponent().getClassName());
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, asked).setup().get();
        // Up on the permissions screen finishes it.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());

        // Delivers the screen's result to the main screen; the app settings must open exactly 1000
        // ms later, so nothing at 999 ms and the settings intent after one more.
        shadowOf(main).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is "package:" followed by the app's package name.
        assertEquals("package:com.dravoria.dravoria", settings.getDataString());
    }

    @Test
    public void serviceStartPostsTheNotificationHoldsAWakeLockAndArmsTheGuard() throws Exception {
        host.launch();
        // The wake lock taken when the launch started the service.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // A second start returns START_STICKY, so the system recreates the service after killing
        // it.
        assertEquals(Service.START_STICKY, host.service.onStartCommand(new Intent(host.app, BleService.class), 0, 2));
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel(BleService.CHANNEL_ID));
        assertEquals(R.drawable.ic_notification,
                shadowOf(host.service).getLastForegroundNotification().getSmallIcon().getResId());
        // The second start keeps the same wake lock rather than taking a new one.
        assertSame(wakeLock, ShadowPowerManager.getLatestWakeLock());
        assertTrue(wakeLock.isHeld());

        // The second start's guard replaces the first one's.
        List<WorkInfo.State> guards = WorkManager.getInstance(host.app).getWorkInfosByTag("SERVICE_GAURD_TAG").get()
                .stream().map(WorkInfo::getState).collect(Collectors.toList());
        // Two starts leave one enqueued guard: the later one replaced the earlier.
        assertEquals(1, guards.stream().filter(state -> state == WorkInfo.State.ENQUEUED).count());
        List<JobInfo> jobs = host.app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        // The single pending job must wait more than 590 000 ms and at most 600 000 ms, that is up
        // to ten minutes.
        assertTrue(jobs.get(0).getMinLatencyMillis() > 590_000 && jobs.get(0).getMinLatencyMillis() <= 600_000);

        host.service.onDestroy();
        // onDestroy releases the wake lock.
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void aScanQueuesEachClockOnceAndIgnoresOtherDevices() {
        host.grant(AndroidHost.PERMISSIONS);
        StandInClock kitchen = host.clockInRange("DravoRia Kitchen", A, 0x00);
        // Bits 0x02 and 0x04 show as "12 h" and "No temp." in this clock's row.
        StandInClock hall = host.clockInRange("TimeCaster Hall", B, 0x02 | 0x04);
        StandInClock headset = host.clockInRange("Headset", "00:11:22:33:44:03", 0x00);
        host.launch();
        assertTrue(host.runUntil(() -> host.adapter().isDiscovering(), 5000));
        // Advertising the kitchen clock again within the same scan must not add a row or a second
        // connection.
        kitchen.advertise(); // found twice in one scan

        assertTrue(host.runUntil(() -> host.rows().size() == 2, 20_000));
        // Kitchen bits 0x00 give "24 h °C"; hall bits 0x06 give "12 h No temp.", and the device
        // named Headset gets no row.
        assertEquals(List.of("24 h °C DravoRia Kitchen (" + A + ")", "12 h No temp. TimeCaster Hall (" + B + ")"),
                host.rows());
        assertEquals(1, kitchen.connections().size());
        assertEquals(1, hall.connections().size());
        assertEquals(0, headset.connections().size());

        // A lost connection with status 133 for A closes the kitchen's GATT only; the hall's stays
        // open.
        shadowOf(host.adapter().getRemoteDevice(A)).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(kitchen.connections().get(0)).isClosed());
        assertFalse(shadowOf(hall.connections().get(0)).isClosed());
    }

    @Test
    public void aClockConnectedAtStartIsSynchronizedWithoutAScan() {
        host.grant(AndroidHost.PERMISSIONS);
        // Bit 0x01 shows in the row as "°F".
        host.clockInRange("DravoRia Kitchen", A, 0x01);
        // Registers A with the BluetoothManager shadow as an already connected GATT device, so the
        // service finds it without a scan.
        shadowOf(host.app.getSystemService(BluetoothManager.class)).addDevice(
                BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, host.adapter().getRemoteDevice(A));
        host.launch();
        // The notification reports the synchronizing before the row appears.
        assertTrue(host.runUntil(() -> "Synchronizing...".equals(host.notificationText()), 3000));
        assertTrue(host.runUntil(() -> host.rows().size() == 1, 10_000));
        assertEquals(List.of("24 h °F DravoRia Kitchen (" + A + ")"), host.rows());
    }

    @Test
    public void tappingARowShowsTheClocksDetails() {
        host.grant(AndroidHost.PERMISSIONS);
        // Bits 0x02 and 0x08 show as 12 h and a vertical flip; their sum, 10, appears in the Cfg.
        // line.
        host.clockInRange("DravoRia Kitchen", A, 0x02 | 0x08);
        MainActivity main = host.launch();
        assertTrue(host.runUntil(() -> host.rows().size() == 1, 10_000));
        list().getChildAt(0).performClick();
        // The row click started DetailesActivity for a result; its intent builds the screen.
        Intent shown = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<DetailesActivity> screen = Robolectric.buildActivity(DetailesActivity.class, shown).setup();
        DetailesActivity details = screen.get();
        try {
            assertEquals("DravoRia Kitchen", details.tvDeviceName.getText().toString());
            assertEquals("Model: Stand-in\nSoftware Version: 0.1\nHardware: none\nId: " + A
                    + "\nCfg.:10\nMade By: DravoRia\n", details.deviceInfo.getText().toString());
            assertTrue(details.<android.widget.RadioButton>findViewById(R.id.time_12h).isChecked());
            assertTrue(details.<android.widget.RadioButton>findViewById(R.id.temp_c).isChecked());
            assertTrue(details.chkFlipVertical.isChecked());
            // The vertical flip shows as a scaleY of -1 on the time view.
            assertEquals(-1f, details.currentTime.getScaleY(), 0f);
            assertTrue(host.runUntil(() -> details.currentTime.getText().length() > 0, 3000));
            // Either A or P with a one-digit hour or two digits, then a colon or space, then two
            // digits for the minutes, for example "P3 05" or "14:05".
            assertTrue(details.currentTime.getText().toString().matches("(A[1-9]|P[1-9]|\\d\\d)[: ]\\d\\d"));

            // After the screen is destroyed, text cleared by hand stays empty 1.5 s later, so
            // nothing writes the time any more.
            screen.pause().stop().destroy();
            details.currentTime.setText("");
            host.run(1500);
            assertEquals("", details.currentTime.getText().toString());
        } finally {
            // The timer is cancelled even when an assertion fails, so it does not outlive the
            // test.
            details.timer.cancel();
        }
    }

    @Test
    public void aChangedClockIsWrittenAndComesBackWithItsNewLabels() {
        host.grant(AndroidHost.PERMISSIONS);
        StandInClock kitchen = host.clockInRange("DravoRia Kitchen", A, 0x00);
        MainActivity main = host.launch();
        assertTrue(host.runUntil(() -> host.rows().size() == 1, 10_000));
        list().getChildAt(0).performClick();
        Intent shown = shadowOf(main).getNextStartedActivityForResult().intent;
        DetailesActivity details = Robolectric.buildActivity(DetailesActivity.class, shown).setup().get();
        // The timer is not needed here and is cancelled at once.
        details.timer.cancel();
        // Choosing 12 h and pressing Up returns the edited device as the result.
        details.findViewById(R.id.time_12h).performClick();
        shadowOf(details).clickMenuItem(android.R.id.home);

        shadowOf(main).receiveResult(shown, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        // The result empties the list at once; the row comes back with "12 h" after 0x02 was
        // written to the clock.
        assertEquals(0, list().getAdapter().getItemCount());
        assertTrue(host.runUntil(() -> host.rows().equals(List.of("12 h °C DravoRia Kitchen (" + A + ")")), 20_000));
        assertEquals(0x02, kitchen.displayConfiguration());
    }

    @Test
    public void aLongPressDropsTheRowAndReconnectsTheClock() {
        host.grant(AndroidHost.PERMISSIONS);
        StandInClock kitchen = host.clockInRange("DravoRia Kitchen", A, 0x00);
        MainActivity main = host.launch();
        assertTrue(host.runUntil(() -> host.rows().size() == 1, 10_000));
        // Connections so far; the long press must add exactly one.
        int connections = kitchen.connections().size();
        list().getChildAt(0).performLongClick();

        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar_cyclic).getVisibility());
        assertTrue(host.runUntil(() -> host.rows().size() == 1, 10_000));
        assertEquals(connections + 1, kitchen.connections().size());
    }

    @Test
    public void resetDeviceListClearsTheListAndReadsTheClocksAgain() {
        host.grant(AndroidHost.PERMISSIONS);
        StandInClock kitchen = host.clockInRange("DravoRia Kitchen", A, 0x00);
        MainActivity main = host.launch();
        assertTrue(host.runUntil(() -> host.rows().size() == 1, 10_000));
        int connections = kitchen.connections().size();
        // The reset menu item empties the list, shows the progress bar and makes the service
        // connect to the clock again.
        shadowOf(main).clickMenuItem(R.id.reset_device_list);

        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar_cyclic).getVisibility());
        assertTrue(host.runUntil(() -> host.rows().size() == 1, 10_000));
        assertEquals(connections + 1, kitchen.connections().size());
    }

    @Test
    public void settingsAreReadAgainWhenTheMainScreenGetsTheFocusBack() {
        host.grant(AndroidHost.PERMISSIONS);
        MainActivity main = host.launch();
        // The settings menu item opens SettingsActivity.
        shadowOf(main).clickMenuItem(R.id.settings);
        Intent opened = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        assertEquals("Settings", settings.getTitle().toString());
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        SwitchPreferenceCompat charging = fragment.findPreference("charging_required");
        // Defaults: charging not required, auto connect on, bonded devices off.
        assertFalse(charging.isChecked());
        assertTrue(((SwitchPreferenceCompat) fragment.findPreference("auto_connect_enable")).isChecked());
        assertFalse(((SwitchPreferenceCompat) fragment.findPreference("auto_connect_bonded")).isChecked());
        // Turns charging_required on before leaving the screen.
        charging.performClick();
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        // Regaining the focus makes the service read the settings again, and after the scan ends
        // it waits for a charger.
        main.onWindowFocusChanged(true);
        assertTrue(host.runUntil(() -> host.adapter().isDiscovering(), 5000));
        host.adapter().cancelDiscovery(); // the scan ends
        assertTrue(host.runUntil(() -> "Wait for charger...".equals(host.notificationText()), 5000));
    }

    @Test
    public void aQuietMinuteInTheBackgroundSchedulesARestartAndRelaunchesTheApp() throws Exception {
        host.grant(AndroidHost.PERMISSIONS);
        host.launch();
        // Pausing and stopping the main screen puts the app in the background, where the service
        // keeps scanning.
        host.main.pause().stop();
        assertTrue(host.runUntil(() -> host.adapter().isDiscovering(), 5000));
        Field lastActivity = BleService.class.getDeclaredField("lastBleActivity");
        lastActivity.setAccessible(true);
        // lastBleActivity is static; setting it 61 s back makes the last BLE activity more than a
        // minute old.
        lastActivity.set(null, new Date(System.currentTimeMillis() - 61_000));
        SecurityManager none = System.getSecurityManager();
        // System.exit becomes a SecurityException that the service does not get past, so the JVM
        // running the tests is not ended; every other permission is allowed.
        System.setSecurityManager(new SecurityManager() { // the relaunch ends the process
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            host.adapter().cancelDiscovery(); // the scan ends
            // Once the scan ends, the service starts the relaunch activity.
            assertTrue(host.runUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 5000));
        } finally {
            System.setSecurityManager(none);
            // The static date is reset so later tests in the same JVM do not start with an old
            // activity time.
            lastActivity.set(null, new Date());
        }
        Intent relaunch = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, relaunch.getAction());
        // The relaunch is a main intent whose selector carries the launcher category.
        assertTrue(relaunch.getSelector().hasCategory(Intent.CATEGORY_LAUNCHER));
        // An alarm is also scheduled to start BleService again.
        ScheduledAlarm restart = shadowOf(host.app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(BleService.class.getName(),
                shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theGuardStartsTheServiceAndRemovalOrDestroySchedulesRestarts() {
        // Builds WorkerParameters by hand with a random id and empty input, so doWork can be
        // called directly.
        WorkerParameters parameters = new WorkerParameters(java.util.UUID.randomUUID(), Data.EMPTY, List.of(),
                null, 0, null, null, null, null, null);
        // The guard worker succeeds after starting BleService.
        assertEquals(ListenableWorker.Result.success(), new ServiceGaurdWorker(host.app, parameters).doWork());
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(BleService.class.getName(), started.getComponent().getClassName());

        host.service = Robolectric.buildService(BleService.class, started).create().get();
        // onTaskRemoved and onDestroy each schedule one alarm, so two are expected.
        host.service.onTaskRemoved(null);
        host.service.onDestroy();
        List<ScheduledAlarm> alarms = shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        for (ScheduledAlarm alarm : alarms) {
            assertTrue(shadowOf(alarm.operation).isServiceIntent());
            assertEquals(BleService.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        // The absolute difference makes the check independent of the order of the two alarms.
        assertEquals(9000, Math.abs(alarms.get(0).getTriggerAtMs() - alarms.get(1).getTriggerAtMs()));
    }

    @Test
    public void lookupNamesKnownUuidsAndFallsBackToTheDefault() {
        // A known lowercase UUID gives its name; the same UUID in uppercase and an unknown one
        // both fall back to the default, so lookup is case-sensitive.
        assertEquals("Display Configuration",
                GattAttributes.lookup("0000fff1-0000-1000-8000-00805f9b34fb", "Unknown Characteristic"));
        assertEquals("Manufacturer Name", GattAttributes.lookup(GattAttributes.DEVICE_MANUFACTURER_NAME, "-"));
        assertEquals("-", GattAttributes.lookup("0000FFF1-0000-1000-8000-00805F9B34FB", "-"));
        assertEquals("-", GattAttributes.lookup("0000ffff-0000-1000-8000-00805f9b34fb", "-"));
    }
}
