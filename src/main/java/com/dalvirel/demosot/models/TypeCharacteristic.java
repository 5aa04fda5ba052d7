/*
 * Maps known GATT characteristic UUID strings to enum constants, each paired with the
 * BluetoothGattCharacteristic format constant used when reading its value. findByUuid turns a UUID
 * coming from a device back into its constant by checking each entry in declaration order.
 */
package com.dalvirel.demosot.models;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public enum TypeCharacteristic {
    /**
     * The first four entries carry format 0 rather than one of the FORMAT_ constants.
     */
    MANUFACTURER_NAME("00002a29-0000-1000-8000-00805f9b34fb", 0),
    MODEL_NUMBER("00002a24-0000-1000-8000-00805f9b34fb", 0),
    SERIAL_NUMBER("00002a25-0000-1000-8000-00805f9b34fb", 0),
    FIRMWARE_REVISION("00002a26-0000-1000-8000-00805f9b34fb", 0),
    STIM_DATA("00001401-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.FORMAT_UINT8),
    STIM_DATA_ULTRASOUND("00001402-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.FORMAT_UINT8),
    REMAINING_TREATMENT_SESSION_TIME("00001101-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.FORMAT_UINT32),
    BATTERY_SEGMENT_LEVEL("00001102-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.FORMAT_UINT8),
    BATTERY_LOW_INDICATION_FLAG("00001103-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.FORMAT_UINT8),
    ELAPSED_TREATMENT_DAYS("00001104-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.FORMAT_UINT8),
    PEMF_DEVICE_INFORMATION_CODE("00001105-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.FORMAT_UINT16),
    STIM_STAND_BY_MODE("00001106-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.FORMAT_UINT8);

    private final String name;
    private final int format;

    TypeCharacteristic(String name, int format) {
        this.name = name;
        this.format = format;
    }

    /**
     * Parses the stored string on every call, so each call returns a new UUID object.
     */
    public UUID getUuid() { return UUID.fromString(name); }

    public String getName() {
        return name;
    }

    public int getFormat() {
        return format;
    }

    public static TypeCharacteristic findByUuid(UUID uuid) {
        for (TypeCharacteristic e : values()) {
            // compareTo returns 0 only when the two UUIDs are equal. A null argument throws
            // NullPointerException here, and the method returns null when no entry matches.
            if((uuid.compareTo(e.getUuid())) == 0) {
                return e;
            }
        }
        return null;
    }
}
