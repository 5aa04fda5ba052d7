/*
 * Gson builds it through the no-argument constructor and fills all six fields, while the Parcel
 * constructor and writeToParcel copy the same fields across the activity result in one fixed
 * order. Only the two tokens have getters; the expiry, scope, type and user id travel with the
 * object but nothing here reads them.
 */
package com.dalvirel.demosot.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer of the Fitbit OAuth token endpoint, read with Gson, so the field names are the JSON
 * keys. Parcelable because LoginFitbitActivity returns it as the "fitbitResponse" extra.
 */
public class FitbitAccessTokenResponse implements Parcelable {

    private String access_token;
    private int expires_in;
    private String refresh_token;
    private String scope;
    private String token_type;
    private String user_id;

    public FitbitAccessTokenResponse() {

    }

    /**
     * Reads in exactly writeToParcel's order (string, int, four strings); reordering one side
     * without the other shifts every later field.
     */
    protected FitbitAccessTokenResponse(Parcel in) {
        access_token = in.readString();
        expires_in = in.readInt();
        refresh_token = in.readString();
        scope = in.readString();
        token_type = in.readString();
        user_id = in.readString();
    }

    /**
     * Android looks this public static field up by name to rebuild the extra on the receiving
     * side.
     */
    public static final Creator<FitbitAccessTokenResponse> CREATOR = new Creator<FitbitAccessTokenResponse>() {
        @Override
        public FitbitAccessTokenResponse createFromParcel(Parcel in) {
            return new FitbitAccessTokenResponse(in);
        }

        @Override
        public FitbitAccessTokenResponse[] newArray(int size) {
            return new FitbitAccessTokenResponse[size];
        }
    };

    /**
     * Read from Kotlin as the property access_token.
     */
    public String getAccess_token() {
        return access_token;
    }

    /**
     * Read from Kotlin as the property refresh_token.
     */
    public String getRefresh_token() {
        return refresh_token;
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(access_token);
        dest.writeInt(expires_in);
        dest.writeString(refresh_token);
        dest.writeString(scope);
        dest.writeString(token_type);
        dest.writeString(user_id);
    }
}
