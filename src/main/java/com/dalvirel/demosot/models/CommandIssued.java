/*
 * Holds only the reply's command id, which is 0 until setId runs; each subclass carries its own
 * decoded values beside it.
 */
package com.dalvirel.demosot.models;

/**
 * Base of the decoded replies to commands written to the device's command characteristic
 * (SupportPhoneData, LastStatusData, DailyComplianceData, Phase1MultiplexedData,
 * Phase2MultiplexedData). Plain object, not a Sugar record.
 */
public class CommandIssued {

    /**
     * Byte 0 of the reply, which names the command answered (for example 0x50 = 80 for phase 1
     * and 0x51 = 81 for phase 2 multiplexed data). BleService sets it when decoding.
     */
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
