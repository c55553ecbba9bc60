package com.dravoria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for a DravoRia clock display, a device that is not rebuilt here. It plays the clock's
 * side of Bluetooth LE through Robolectric's Bluetooth shadows: it is found when the app scans,
 * answers each GATT connection with the Device Information service (the strings and the one-byte
 * display configuration), and keeps what the app writes to the display configuration, so that
 * later reads return it.
 */
public class StandInClock {
    private static final UUID DEVICE_INFORMATION = uuid16(0x180a);
    private static final UUID DISPLAY_CONFIGURATION = uuid16(0xfff1);

    private final Context mContext;
    private final BluetoothDevice mDevice;
    /** The clock's own values, by characteristic. */
    private final Map<UUID, byte[]> mValues = new LinkedHashMap<>();
    /** The copies that each connection reads, kept up to date by writes. */
    private final List<BluetoothGattCharacteristic> mServed = new ArrayList<>();
    private boolean mConnected = false;

    public StandInClock(Context context, String name, String address, int displayConfiguration) {
        mContext = context;
        mDevice = bluetoothManager().getAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        mValues.put(uuid16(0x2a29), text("DravoRia"));     // manufacturer name
        mValues.put(uuid16(0x2a24), text("Stand-in"));     // model number
        mValues.put(uuid16(0x2a27), text("none"));         // hardware revision
        mValues.put(uuid16(0x2a26), text("0.1"));          // firmware revision
        mValues.put(uuid16(0x2a28), text("0.1"));          // software revision
        mValues.put(DISPLAY_CONFIGURATION, new byte[] {(byte) displayConfiguration});
        shadowOf(mDevice).setGattConnectionInterceptor(this::answer);
    }

    /** The GATT connections that the app opened to this clock. */
    public List<BluetoothGatt> connections() {
        return shadowOf(mDevice).getBluetoothGatts();
    }

    /** The display configuration byte as the clock holds it now. */
    public synchronized byte displayConfiguration() {
        return mValues.get(DISPLAY_CONFIGURATION)[0];
    }

    /** What the system broadcasts when a scan finds this clock. */
    public void advertise() {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        mContext.sendBroadcast(found);
    }

    private synchronized void answer(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service =
                new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (Map.Entry<UUID, byte[]> value : mValues.entrySet()) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(value.getKey(),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(value.getValue().clone());
            service.addCharacteristic(characteristic);
            mServed.add(characteristic);
        }
        shadowGatt.addDiscoverableService(service);

        BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                app.onCharacteristicRead(g, c, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                store(c.getUuid(), c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }
        });

        // The clock answers the connection a moment later, as a device does.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mConnected) {
                mConnected = true;
                shadowOf(bluetoothManager()).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
            }
            shadowGatt.notifyConnection(mDevice.getAddress());
        });
    }

    private synchronized void store(UUID uuid, byte[] value) {
        mValues.put(uuid, value.clone());
        for (BluetoothGattCharacteristic served : mServed) {
            if (served.getUuid().equals(uuid))
                served.setValue(value.clone());
        }
    }

    private BluetoothManager bluetoothManager() {
        return (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
