/*
 * Checks the rules BleService and BleCharacteristic keep, partly by reaching private members of
 * BleService through reflection. The helpers find a method by name and invoke it, or open a
 * declared field for reading or setting; a null target serves static members. Each test builds its
 * own clocks and service on the HostTest host, and polls with host.runUntil or host.run until the
 * worker loop reaches the expected state.
 */
package com.dravoria.dravoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.dravoria.stubs.AndroidHost;
import com.dravoria.stubs.StandInClock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

/** The rules of BleService and BleCharacteristic that the jobs rest on. */
public class BleServiceRulesTest extends HostTest {
    private static final UUID INFO = UUID.fromString(GattAttributes.DEVICE_INFORMATION);
    private static final UUID DISPLAY = UUID.fromString(GattAttributes.DEVICE_DISPLAY_CONFIGURATION);
    /**
     * Matches by name alone, so with overloads the first one that reflection lists is invoked; a
     * null target works only for static methods such as startConnecting.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : BleService.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        // getDeclaredMethods lists only BleService's own methods, so an inherited name also ends
        // here.
        throw new NoSuchMethodException(name);
    }

    private static Field field(String name) throws Exception {
        Field field = BleService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Counts the clock's GATT connections whose shadow recorded written bytes: a clock read over
     * one connection and written over another gives 1.
     */
    private static long writes(StandInClock clock) {
        return clock.connections().stream()
                .filter(gatt -> Shadows.shadowOf(gatt).getLatestWrittenBytes() != null).count();
    }

    @Test
    public void onlyAChangeIsWrittenAndANewerWriteReplacesTheQueuedOne() {
        StandInClock kitchen = host.clockInRange("DravoRia Kitchen", JobsTest.A, 0x00);
        StandInClock hall = host.clockInRange("DravoRia Hall", JobsTest.B, 0x00);
        host.launch(); // without permissions the queue waits
        BleDevice unchanged = new BleDevice(JobsTest.B);
        unchanged.set_CfgBits((byte) 0x00, host.app);
        // Current and new bits are both 0x00, so nothing is to be written to this clock.
        host.service.addToQ(unchanged);
        BleDevice changed = new BleDevice(JobsTest.A);
        changed.set_CfgBits((byte) 0x00, host.app);
        changed.setNewCfgBits(0x01);
        // The same BleDevice is queued with 0x01 and then with 0x02; a single write of 0x02 is
        // expected, so the later queued write replaced the earlier one before any connect.
        host.service.addToQ(changed);
        changed.setNewCfgBits(0x02);
        host.service.addToQ(changed);

        host.grant(AndroidHost.PERMISSIONS);
        // Two rows mean both clocks were read back after the queue was handled.
        assertTrue(host.runUntil(() -> host.rows().size() == 2, 30_000));
        assertEquals(0x02, kitchen.displayConfiguration());
        assertEquals(1, writes(kitchen));
        assertEquals(0, writes(hall));
        // The hall clock was still connected, so its zero writes come from the unchanged bits and
        // not from being missed.
        assertFalse(hall.connections().isEmpty());
    }

    @Test
    public void aConnectCountsAsInProgressForFiveSecondsAtMost() throws Exception {
        // connectStartTime is static, hence setLong with a null target.
        Field started = field("connectStartTime");
        call(null, "startConnecting", true);
        assertTrue((Boolean) call(null, "isConnectInProgress"));
        // Moving the start back 4.9 s keeps the connect in progress, 5.1 s ends it, so the limit
        // lies between the two.
        started.setLong(null, System.currentTimeMillis() - 4_900);
        assertTrue((Boolean) call(null, "isConnectInProgress"));
        started.setLong(null, System.currentTimeMillis() - 5_100);
        assertFalse((Boolean) call(null, "isConnectInProgress"));
        // startConnecting(false) ends the connect whatever time has passed.
        call(null, "startConnecting", false);
        assertFalse((Boolean) call(null, "isConnectInProgress"));
    }

    @Test
    public void permissionsCountOnlyWhenAllAreGrantedAndTheListIsNotEmpty() throws Exception {
        // The service is created but not started, and nothing is granted yet.
        host.service = Robolectric.buildService(BleService.class).create().get();
        assertFalse((Boolean) call(host.service, "hasRequiredPermissions"));
        // Three of the four permissions granted still give false: every one of them is needed.
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertFalse((Boolean) call(host.service, "hasRequiredPermissions"));
        host.grant(Manifest.permission.BLUETOOTH_SCAN);
        assertTrue((Boolean) call(host.service, "hasRequiredPermissions"));
        ((List<?>) field("mRequiredPermissions").get(host.service)).clear();
        // Once the list is emptied the check fails, so an empty list does not count as all
        // granted.
        assertFalse((Boolean) call(host.service, "hasRequiredPermissions"));
    }

    @Test
    public void notificationUpdatesWaitForTheStartAndComeAtMostOnceASecond() throws Exception {
        host.service = Robolectric.buildService(BleService.class).create().get();
        // Before onStartCommand an update shows nothing.
        call(host.service, "updateNotification", "before the start");
        assertEquals(null, host.notificationText());
        host.service.onStartCommand(new Intent(host.app, BleService.class), 0, 1);
        // nanoTime makes the text unique, so a match cannot come from an earlier notification.
        String first = "first " + System.nanoTime();
        call(host.service, "updateNotification", first);
        assertEquals(first, host.notificationText());
        // A second update within a second is dropped and the first text stays.
        call(host.service, "updateNotification", "too soon");
        assertEquals(first, host.notificationText());
        Field last = field("lastNotifyTime");
        // Moving the last notify time back 1001 ms puts it over one second ago, so the next update
        // is shown.
        last.setLong(host.service, last.getLong(host.service) - 1001);
        call(host.service, "updateNotification", "a second later");
        assertEquals("a second later", host.notificationText());
    }

    @Test
    public void theWorkerWaitsForThePermissionsAndForBluetooth() {
        host.launch();
        assertTrue(host.runUntil(() -> host.notificationText().startsWith("Some permissions are missing."), 3000));
        host.grant(AndroidHost.PERMISSIONS);
        assertTrue(host.runUntil(() -> host.adapter().isDiscovering(), 3000));
        // Disabling the shadow adapter leaves the scan running.
        Shadows.shadowOf(host.adapter()).setEnabled(false);
        host.adapter().cancelDiscovery(); // switching Bluetooth off ends the scan
        assertTrue(host.runUntil(() -> "Wait for Bluetooth activation".equals(host.notificationText()), 3000));
        // Another 1.5 s without Bluetooth and the worker has not started a new scan.
        host.run(1500);
        assertFalse(host.adapter().isDiscovering());
        Shadows.shadowOf(host.adapter()).setEnabled(true);
        // With Bluetooth on again the worker scans again.
        assertTrue(host.runUntil(() -> host.adapter().isDiscovering(), 3000));
    }

    @Test
    public void inTheBackgroundAConnectedClockIsNotRead() {
        host.grant(AndroidHost.PERMISSIONS);
        StandInClock kitchen = host.clockInRange("DravoRia Kitchen", JobsTest.A, 0x00);
        host.launch();
        // Pausing and stopping the main screen puts the app in the background.
        host.main.pause().stop();
        assertTrue(host.runUntil(() -> !kitchen.connections().isEmpty()
                && Shadows.shadowOf(kitchen.connections().get(0)).isConnected(), 10_000));
        // 2.5 s more on an open connection without a service discovery and without a row.
        host.run(2500);
        assertTrue(kitchen.connections().get(0).getServices().isEmpty());
        assertTrue(host.rows().isEmpty());
    }

    @Test
    public void aWriteThatWasLostIsMadeAgainAndReplacedOnlyForTheSameCharacteristic() {
        // Writes 0x02 as one byte to the DISPLAY characteristic of the INFO service of device A.
        BleCharacteristic write = new BleCharacteristic(host.app, JobsTest.A, INFO, DISPLAY, 0x02, 1);
        // A different value on the same device, service and characteristic replaces; another
        // device or another characteristic does not.
        assertTrue(write.isToReplaceBy(new BleCharacteristic(host.app, JobsTest.A, INFO, DISPLAY, 0x08, 1)));
        assertFalse(write.isToReplaceBy(new BleCharacteristic(host.app, JobsTest.B, INFO, DISPLAY, 0x02, 1)));
        assertFalse(write.isToReplaceBy(new BleCharacteristic(host.app, JobsTest.A, INFO, INFO, 0x02, 1)));

        // No clock answers: the attempt runs until the system reports it lost.
        assertFalse(write.isFinishedWriting());
        // The first attempt is still running, so this poll does not connect again and only one
        // GATT exists.
        assertFalse(write.isFinishedWriting());
        List<BluetoothGatt> attempts = Shadows.shadowOf(host.adapter().getRemoteDevice(JobsTest.A)).getBluetoothGatts();
        assertEquals(1, attempts.size());
        // Status 133 with a disconnected state reaches onConnectionStateChange, which ends the
        // attempt as not written and clears the running flag.
        Shadows.shadowOf(host.adapter().getRemoteDevice(JobsTest.A))
                .simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);

        StandInClock kitchen = host.clockInRange("DravoRia Kitchen", JobsTest.A, 0x00);
        // The next poll starts a second attempt on the same device.
        assertFalse(write.isFinishedWriting());
        assertEquals(2, attempts.size());
        assertTrue(host.runUntil(write::isFinishedWriting, 3000));
        assertEquals(0x02, kitchen.displayConfiguration());
        // After the clock acknowledged the write, endAttempt closed that attempt's GATT.
        assertTrue(Shadows.shadowOf(attempts.get(1)).isClosed());
    }
}
