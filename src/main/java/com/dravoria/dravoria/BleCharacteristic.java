package com.dravoria.dravoria;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

/**
 * One queued write of a value to a characteristic of a device's service. The write makes its own
 * GATT connection: connect, discover the services, write the value in `length` bytes (least
 * significant first), and close once the device acknowledged it. BleService polls
 * isFinishedWriting() for the outcome.
 */
public class BleCharacteristic {
    private static final String TAG = "BleCharacteristic";
    private final Context mContext;
    private final String mDeviceId;
    private final UUID mServiceUuid;
    private final UUID mCharacteristicUuid;
    private final int mValue;
    private final int mLength;
    private boolean mAttemptRunning = false;
    private boolean mWritten = false;

    public BleCharacteristic(Context context, String deviceId, UUID serviceUuid,
                             UUID characteristicUuid, int value, int length) {
        mContext = context;
        mDeviceId = deviceId;
        mServiceUuid = serviceUuid;
        mCharacteristicUuid = characteristicUuid;
        mValue = value;
        mLength = length;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * A newer write of the same characteristic of the same device makes this one pointless.
     */
    public boolean isToReplaceBy(BleCharacteristic other) {
        return mDeviceId.equals(other.mDeviceId)
                && mServiceUuid.equals(other.mServiceUuid)
                && mCharacteristicUuid.equals(other.mCharacteristicUuid);
    }

    /**
     * True once the device acknowledged the write. Otherwise a connection attempt is started
     * unless one is still running, so an attempt that failed or was lost is made again.
     */
    public synchronized boolean isFinishedWriting() {
        if (mWritten)
            return true;
        if (!mAttemptRunning) {
            mAttemptRunning = true;
            BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothDevice device = manager.getAdapter().getRemoteDevice(mDeviceId);
            device.connectGatt(mContext, false, mGattCallback);
        }
        return false;
    }

    private synchronized void endAttempt(BluetoothGatt gatt, boolean written) {
        mWritten = written;
        mAttemptRunning = false;
        gatt.close();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (gatt.discoverServices())
                    return;
            }
            Log.w(TAG, "Write to " + mDeviceId + " lost: status " + status + ", state " + newState);
            endAttempt(gatt, false);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(mServiceUuid);
            BluetoothGattCharacteristic characteristic =
                    (service == null) ? null : service.getCharacteristic(mCharacteristicUuid);
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic != null) {
                byte[] bytes = new byte[mLength];
                for (int i = 0; i < mLength; i++)
                    bytes[i] = (byte) (mValue >> (8 * i));
                characteristic.setValue(bytes);
                if (gatt.writeCharacteristic(characteristic))
                    return;
            }
            Log.w(TAG, "Write to " + mDeviceId + " failed: " + mCharacteristicUuid + " not written");
            endAttempt(gatt, false);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG, "Write to " + mDeviceId + " answered: status " + status);
            endAttempt(gatt, status == BluetoothGatt.GATT_SUCCESS);
        }
    };
}
