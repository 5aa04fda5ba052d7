/*
 * Write-only body: the constructor sets every field and nothing reads them back, so the values
 * reach only Gson serialization.
 */
package com.dalvirel.demosot.models;

/**
 * Body of FitbitTokenPost and FitbitDeregisterPost, written with Gson, so the field names are the
 * JSON keys. Every value is sent as a string.
 */
public class ApiPostFitbit {

    private String serialNumber;
    private String clientSecret;
    private String refreshToken;
    /**
     * "true" when the tokens are registered or refreshed, "false" when the link is removed.
     */
    private String isActive;
    private String clientID;
    private String accessToken;
    private String uniqueID;

    /**
     * Seven positional strings in field order, with isActive between refreshToken and clientID;
     * swapped arguments still compile and are sent under the wrong keys.
     */
    public ApiPostFitbit(String serialNumber, String clientSecret, String refreshToken, String isActive, String clientID, String accessToken, String uniqueID) {
        this.serialNumber = serialNumber;
        this.clientSecret = clientSecret;
        this.refreshToken = refreshToken;
        this.isActive = isActive;
        this.clientID = clientID;
        this.accessToken = accessToken;
        this.uniqueID = uniqueID;
    }
}
