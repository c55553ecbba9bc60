package com.dravoria.dravoria;

import android.content.Context;

import java.io.Serializable;

/**
 * One clock display as BleService read it: the Device Information strings and the display
 * configuration bits. It travels between the activities in the "BLE_DEVICE" extra.
 */
public class BleDevice implements Serializable {
    private final String mDeviceId; // the MAC address
    private String mDeviceName;
    private String mModelNumber;
    private String mFirmwareRevision;
    private String mChipType;
    private String mSoftwareRevision;
    private String mManufacturerName;
    /**
     * The bits read from the clock, and the bits that a write would set; the two differ only
     * after an edit in DetailesActivity.
     */
    private int mCfgBits;
    private int mNewCfgBits;
    private String mTimeformat;
    private String mTempScale;

    public BleDevice(String address) {
        mDeviceId = address;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setmDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public String get_model_number() {
        return mModelNumber;
    }

    public void set_model_number(String modelNumber) {
        mModelNumber = modelNumber;
    }

    public void set_firmware_revision(String firmwareRevision) {
        mFirmwareRevision = firmwareRevision;
    }

    public String get_chip_type() {
        return mChipType;
    }

    public void set_chip_type(String chipType) {
        mChipType = chipType;
    }

    public String get_software_revision() {
        return mSoftwareRevision;
    }

    public void set_software_revision(String softwareRevision) {
        mSoftwareRevision = softwareRevision;
    }

    public String get_manufacturer_name() {
        return mManufacturerName;
    }

    public void set_manufacturer_name(String manufacturerName) {
        mManufacturerName = manufacturerName;
    }

    public int get_CfgBits() {
        return mCfgBits;
    }

    /**
     * Keeps the byte read from the clock as the current and the pending bits, and sets the row's
     * labels from it. The context only looks the labels up and is not kept.
     */
    public void set_CfgBits(byte cfgBits, Context context) {
        mCfgBits = cfgBits;
        mNewCfgBits = cfgBits;
        if ((cfgBits & Utils.TIME_FORMAT_BIT_AM_PM) != 0)
            mTimeformat = context.getString(R.string.time_format_12);
        else
            mTimeformat = context.getString(R.string.time_format_24);

        if ((cfgBits & Utils.NO_TEMP_DISPLAY) != 0)
            mTempScale = context.getString(R.string.temp_scale_na);
        else if ((cfgBits & Utils.TEMP_SCALE_F) != 0)
            mTempScale = context.getString(R.string.temp_scale_f);
        else
            mTempScale = context.getString(R.string.temp_scale_c);
    }

    public int get_NewCfgBits() {
        return mNewCfgBits;
    }

    public void setNewCfgBits(int newCfgBits) {
        mNewCfgBits = newCfgBits;
    }

    public String getmTimeformat() {
        return mTimeformat;
    }

    public String getmTempScale() {
        return mTempScale;
    }
}
