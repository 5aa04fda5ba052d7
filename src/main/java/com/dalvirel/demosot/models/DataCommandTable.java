package com.dalvirel.demosot.models;

public enum DataCommandTable {

    DAILY_USAGE_START_RECORD(new byte[]{}),
    DAILY_USAGE_RECORD(new byte[]{}),
    CUSTOMER_SERVICE_PHONE(new byte[]{}),
    TIME_ZONE_OFFSET_READ(new byte[]{}),
    TIME_ZONE_OFFSET_WRITE(new byte[]{}),
    PRESCRIBED_TIME_WRITE(new byte[]{}),
    MULTIPLXED_DATA_PHASE_1(new byte[]{}),
    MULTIPLXED_DATA_PHASE_2(new byte[]{}),
    DUPLICATE_DISPLAY_REFRESH(new byte[]{}),
    LAST_OPERATION_STATUS(new byte[]{}),
    PRESCRIBED_TIME_READ(new byte[]{});

    private byte[] bytes;

    DataCommandTable(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
