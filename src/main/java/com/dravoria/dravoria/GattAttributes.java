/*
 * Maps GATT service and characteristic UUID strings to readable names. The table is filled once in
 * the static block, and lookup returns the stored name or the caller's default.
 */
package com.dravoria.dravoria;

import java.util.HashMap;

/**
 * The GATT Attribute details
 */
public class GattAttributes {
    /**
     * Keys are full lowercase UUID strings. HashMap matching is exact and case-sensitive, so an
     * uppercase or short form misses and gets the default.
     */
    private static HashMap<String, String> attributes = new HashMap();

    //Service
    public static String DEVICE_INFORMATION = "0000180a-0000-1000-8000-00805f9b34fb";
    //Characteristic for DEVICE_INFORMATION Service.
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    public static String DEVICE_MANUFACTURER_NAME =  "00002a29-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_DISPLAY_CONFIGURATION = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_MODEL_NUMBER = "00002a24-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_FIRMWARE_REVISION = "00002a26-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_HARDWARE_REVISION = "00002a27-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_SOFTWARE_REVISION = "00002a28-0000-1000-8000-00805f9b34fb";


    static {
        // Configuration
        attributes.put(DEVICE_INFORMATION, "Device Information Service");
        attributes.put("00002803-0000-1000-8000-00805f9b34fb", "Unknown");
        attributes.put(DEVICE_DISPLAY_CONFIGURATION, "Display Configuration");
        attributes.put(DEVICE_MODEL_NUMBER, "Model Number");
        attributes.put(DEVICE_FIRMWARE_REVISION, "Firmware Revision");
        attributes.put(DEVICE_HARDWARE_REVISION, "Hardware Revision");
        attributes.put(DEVICE_SOFTWARE_REVISION, "Software Revision");
        attributes.put(DEVICE_MANUFACTURER_NAME, "Manufacturer Name");

    }

    /**
     * Returns defaultName for any uuid not in the table, null included, since HashMap.get(null)
     * gives null here.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
