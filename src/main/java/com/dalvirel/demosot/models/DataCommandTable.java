/*
 * Maps each command name to a fixed byte array held by its enum constant.
 */
package com.dalvirel.demosot.models;

public enum DataCommandTable {

    DAILY_USAGE_START_RECORD(new byte[]{0x08, 0x01, 0x00, 0x00}),
    /**
     * Holds the same bytes as DAILY_USAGE_START_RECORD, so the two cannot be told apart by their
     * bytes.
     */
    DAILY_USAGE_RECORD(new byte[]{0x08, 0x01, 0x00, 0x00}),
    CUSTOMER_SERVICE_PHONE(new byte[]{(byte) 0x85, 0x01, 0x00, 0x00}),
    TIME_ZONE_OFFSET_READ(new byte[]{0x25, 0x01, 0x00, 0x00}),
    TIME_ZONE_OFFSET_WRITE(new byte[]{0x25, 0x02, 0x00, 0x00}),
    PRESCRIBED_TIME_WRITE(new byte[]{0x32, 0x02, 0x00, 0x00}),
    MULTIPLXED_DATA_PHASE_1(new byte[]{0x50, 0x01, 0x00, 0x00}),
    MULTIPLXED_DATA_PHASE_2(new byte[]{0x51, 0x01, 0x00, 0x00}),
    /**
     * Holds an empty array, while every other constant holds four bytes.
     */
    DUPLICATE_DISPLAY_REFRESH(new byte[]{}),
    LAST_OPERATION_STATUS(new byte[]{(byte) 0xCC, 0x01, 0x00, 0x00}),
    PRESCRIBED_TIME_READ(new byte[]{0x32, 0x01, 0x00, 0x00});

    private byte[] bytes;

    DataCommandTable(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Replaces the array for this constant everywhere, since each enum constant is a single shared
     * instance.
     */
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
