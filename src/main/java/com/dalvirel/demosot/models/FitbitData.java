/*
 * Each instance maps to one Sugar table row, with the fields as columns. Credentials and ids are
 * fixed by the full constructor; the two token setters change only the object in memory, and the
 * stored row changes once the record is saved again.
 */
package com.dalvirel.demosot.models;

import com.orm.SugarRecord;

/**
 * Sugar ORM record for the Fitbit link of a device: the client credentials and the OAuth tokens.
 * The tokens are replaced in place when they are refreshed.
 */
public class FitbitData extends SugarRecord {

    private String serialNumber;
    private String clientSecret;
    private String refreshToken;
    private String clientID;
    private String accessToken;
    private String uniqueID;

    /**
     * Sugar needs this no-argument constructor to build the records it reads back from the table.
     */
    public FitbitData() {

    }

    /**
     * Argument order differs from ApiPostFitbit's: there is no isActive and clientID follows
     * refreshToken, so values copied between the two must be matched by name.
     */
    public FitbitData(String serialNumber, String clientSecret, String refreshToken, String clientID, String accessToken, String uniqueID) {
        this.serialNumber = serialNumber;
        this.clientSecret = clientSecret;
        this.refreshToken = refreshToken;
        this.clientID = clientID;
        this.accessToken = accessToken;
        this.uniqueID = uniqueID;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getClientID() {
        return clientID;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUniqueID() {
        return uniqueID;
    }
}
