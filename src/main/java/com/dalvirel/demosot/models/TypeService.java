/*
 * Lists the GATT service UUIDs the app recognises and answers whether a given UUID is one of them.
 */
package com.dalvirel.demosot.models;

import java.util.UUID;

public enum TypeService {
    DEVICE_INFORMATION_SERVICE("0000180a-0000-1000-8000-00805f9b34fb"),
    DUPLICATE_DISPLAY_SERVICE("fb341100-8000-0080-0010-000000110000"),
    STIM_DATA_INTERFACE_SERVICE("fb341400-8000-0080-0010-000000140000"),
    OFIX_STIM_DUPLICATE_DISPLAY_SERVICE_UUID("00001100-0000-1000-8000-00805f9b34fb"),
    OFIX_STIM_DATA_SERVICE_UUID("00001400-0000-1000-8000-00805f9b34fb");

    private final String name;

    TypeService(String name) {
        this.name = name;
    }

    public UUID getUuid() { return UUID.fromString(name); }

    /**
     * Scans every constant and parses each UUID string again. Returns false when nothing matches
     * and throws NullPointerException on a null argument.
     */
    public static boolean containsUuid(UUID uuid) {
        for (TypeService e : TypeService.values()) {
            if((uuid.compareTo(e.getUuid())) == 0) {
                return true;
            }
        }
        return false;
    }
}
