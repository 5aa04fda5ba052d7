/*
 * Callback contract for characteristic data to show, connection state changes and errors.
 */
package com.dalvirel.demosot.interfaces;

import com.dalvirel.demosot.models.STIMCharacteristic;

public interface ISTIMCommunication {
    void populateDataInTheUI(STIMCharacteristic characteristic);
    void onConnectionStateChange(int connectionState);
    void onError();
}
