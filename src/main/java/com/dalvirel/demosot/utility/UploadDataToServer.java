package com.dalvirel.demosot.utility;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.util.Hex;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.dalvirel.demosot.BaseActivity;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.fragments.TreatmentFragment;
import com.dalvirel.demosot.models.AchcSurveyData;
import com.dalvirel.demosot.models.ApiHeartRate;
import com.dalvirel.demosot.models.ApiPostFitbit;
import com.dalvirel.demosot.models.ApiPostSurvey;
import com.dalvirel.demosot.models.ApiSteps;
import com.dalvirel.demosot.models.ApiSurveyScore;
import com.dalvirel.demosot.models.ApiSurveyUserData;
import com.dalvirel.demosot.models.ComplianceDetail;
import com.dalvirel.demosot.models.DecryptionException;
import com.dalvirel.demosot.models.DeviceInfo;
import com.dalvirel.demosot.models.FitbitData;
import com.dalvirel.demosot.models.HeartRates;
import com.dalvirel.demosot.models.NotificationReminderPost;
import com.dalvirel.demosot.models.PainScore;
import com.dalvirel.demosot.models.Steps;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.models.StimResources;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.models.SurveyQuestions;
import com.dalvirel.demosot.models.SurveyStimDeviceInfo;
import com.dalvirel.demosot.models.UserDevice;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadDataToServer{

    private static final String TAG = UploadDataToServer.class.getName();

    /**
     * Read once when the class loads: the system property demosot.backend overrides the default
     * host, and every endpoint below is concatenated from it at that moment, so setting the
     * property later changes nothing.
     */
    private static final String HOST = System.getProperty("demosot.backend", "https://api-backend.example");
    private static final String WEBSERVICE_URL = HOST;
    private static final String POST_COMPLIANCE_DATA = HOST + "/api/biostimdevices/CompliancePost";
    private static final String POST_SURVEY_DATA = HOST + "/api/biostimsurvey/SurveyPost";
    private static final String POST_ACHC_DATA = HOST + "/api/biostimsurvey/ACHCSurveyPost";
    /**
     * The GET endpoints that end with a slash get the current stim device's serial number appended
     * directly by their callers.
     */
    private static final String GET_SURVEY_DATA = HOST + "/api/biostimsurvey/SurveyGet/";
    private static final String GET_ACHC_DATA = HOST + "/api/biostimsurvey/ACHCSurveyGet/";

    private static final String GET_FITBIT_DATA = HOST + "/api/activities/FitbitActivityGet/";

    private static final String GET_REP_DATA = HOST + "/api/biostimdevices/RepGet/";
    private static final String NOTIFICATION_REMINDER_URL = HOST + "/api/biostimdevices/NotificationReminderPost";
    private static final String INFORMATIONAL_POPUP = HOST + "/api/biostimdevices/InformationalPopupsGet/IOS/";
    /**
     * Token refresh uses its own configurable host; refreshFitbitToken appends the stored refresh
     * token as the last query parameter.
     */
    private static final String FITBIT_TOKEN_CHECK_URL = System.getProperty("demosot.fitbit", "https://api.fitbit.com") + "/oauth2/token?grant_type=refresh_token&refresh_token=";
    private static final String POST_DEREGISTER_FITBIT = HOST + "/api/activities/FitbitDeregisterPost";
    private static final String POST_FITBIT_DATA = HOST + "/api/activities/FitbitTokenPost";
    private static final String GET_ENCRYPTION =  HOST + "/api/biostimdevices/AndroidKeysGet";

    /**
     * One-byte key used by encodeString, decodeString and decodeStringToByte when their base64
     * flag is true, in place of the random key of the other mode.
     */
    private static final byte KEY_PLACEHOLDER = 0;

    /**
     * Shared by all instances and threads: written only by uploadData with the JSON of the most
     * recent device it posts, and read by the getBody overrides of the GET requests and of
     * getEncryptionKeys, which send it whenever it is not null.
     */
    private static String stringJson;

    /**
     * Formats the current instant with a literal T and Z in UTC; a new SimpleDateFormat per call
     * keeps its mutable state from being shared between the threads that build headers.
     */
    private static String getDateTimeUTC() {
        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        simple.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simple.format(System.currentTimeMillis());
    }

    /**
     * Maps the HTTP status of a failed key request to the message failEncryptionKeys shows: 400
     * and 403 get the bad-request text, and every other value, including the -1 used when no
     * response arrived, gets the not-reachable text.
     */
    static public int getEncryptionKeyErrorMessageResId(int statusCode) {
        switch (statusCode) {
            case 400:
            case 403:
                return R.string.server_key_bad_request;
        }
        return R.string.server_not_reachable;
    }

    /**
     * Form for callers without a Context: it borrows the application context of the activity
     * SystemManager reports as current and yields an empty string when there is none.
     */
    public static String encryptedPayload(String serialNumber) {
        BaseActivity activity = SystemManager.getCurrentActivity();
        if (activity == null) {
            Log.w("UploadDataToServer", "encryptedPayload: no current activity");
            return "";
        }
        return encryptedPayload(activity.getApplicationContext(), serialNumber);
    }

    /**
     * Returns an empty string, never null, whenever something is missing: a null context or
     * serial, no stored bgtServer value, no stim device, no model number, or a null result from
     * AESEncryption. Callers put the result straight into the EP header, so an empty value is
     * still sent rather than stopping the request.
     */
    public static String encryptedPayload(Context context, String serialNumber) {
        if (context == null || serialNumber == null) return "";
        // Uses the application context when one exists and the given context otherwise, so a
        // context whose getApplicationContext returns null still works.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (SystemManager.getPreferenceValue(appContext, "bgtServer") == null) return "";
        StimDevice stimDevice = SystemManager.getStimDevice(appContext);
        if (stimDevice == null) return "";
        String modelNumber = stimDevice.getModelNumber();
        if (modelNumber == null) return "";
        String deviceType;
        // Three model numbers map directly to a device type; any other model is SPINAL unless it
        // is listed in TreatmentFragment.PHYSIO_STIM_MODEL, in which case it becomes PHYSIO, so an
        // unknown model never leaves the type empty.
        switch (modelNumber) {
            case "5212":
                deviceType = "SPINAL";
                break;
            case "4301":
                deviceType = "ACCEL";
                break;
            case "5505":
                deviceType = "CERVICAL";
                break;
            default:
                deviceType = "SPINAL";
                for (int i = 0; i < TreatmentFragment.PHYSIO_STIM_MODEL.length; i++) {
                    if (TreatmentFragment.PHYSIO_STIM_MODEL[i].equals(modelNumber)) {
                        deviceType = "PHYSIO";
                        break;
                    }
                }
                break;
        }
        // Fields are joined with the literal separator ~--~ in a fixed order: serial number, time
        // from getDateTimeUTC, the bgtServer preference after decodeString in key-prefixed mode,
        // device type, the word ANDROID and SystemManager.isoCode. Because the timestamp is taken
        // here and headers are built at send time, each attempt carries the time it was sent.
        String plainText = serialNumber+"~--~"+getDateTimeUTC()+"~--~"+ UploadDataToServer.decodeString(SystemManager.getPreferenceValue(appContext,"bgtServer"),false)+"~--~"+deviceType+"~--~ANDROID~--~"+SystemManager.isoCode;
        // A null result from encrypt becomes an empty string, so the header value is never null.
        String encrypted = AESEncryption.encrypt(appContext, plainText, false);
        return encrypted != null ? encrypted : "";
    }

    /**
     * Builds the JSON body of one compliance upload: the stored compliance details and error logs
     * for the device's serial number are attached to the DeviceInfo, which Gson then serializes
     * whole. Returns null only when deviceInfoToSend is null.
     */
    private String convertDataToJSONString(Context context, DeviceInfo deviceInfoToSend){
        String jsonString = null;
        if (deviceInfoToSend != null) {
            // Each lookup runs twice, once for the null test and once for the value, so the store
            // is read again each time.
            List<ComplianceDetail> comlianceDetails = null;
            if(DeviceInfo.getComplianceDetails(deviceInfoToSend.getSerialNumber())!=null){
                comlianceDetails = DeviceInfo.getComplianceDetails(deviceInfoToSend.getSerialNumber());
            }

            if(DeviceInfo.getErrorLogs(deviceInfoToSend.getSerialNumber())!=null){
                deviceInfoToSend.setAstroErrorLogs(DeviceInfo.getErrorLogs(deviceInfoToSend.getSerialNumber()));
            }

            // Each detail's deviceInfo link is cleared before the list is attached, so Gson does
            // not follow it from a detail back into a DeviceInfo while serializing; the detail
            // objects themselves are changed in memory, not only the JSON.
            if (comlianceDetails != null) {
                for(int i = 0; i < comlianceDetails.size(); i++){
                    comlianceDetails.get(i).setDeviceInfo(null);
                }
                deviceInfoToSend.setDailyCompliances(comlianceDetails);
            }

            Gson gson = new Gson();
            jsonString = gson.toJson(deviceInfoToSend);
        }

        return jsonString;
    }

    /**
     * For every stored DeviceInfo this fills in a missing FCM token and phone model, then posts
     * the JSON of each non-demo device to the compliance endpoint. A 201 answer triggers the
     * bookkeeping in parseNetworkResponse, and the first outcome of any device is reported once
     * through BleService.serverResponse.
     */
    public void uploadData(final Context context) {

        List<DeviceInfo> devices;
        // If the record list cannot be read, the whole upload is abandoned after logging.
        try {
            devices = DeviceInfo.listAll(DeviceInfo.class);
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
            e.printStackTrace();
            return;
        }
        for (final DeviceInfo deviceInfo : devices) {

            // The token refresh finishes later, so the save is posted 500 ms ahead on
            // SystemManager's handler; it re-reads the device by serial number and reads
            // deviceTokenFCM from preferences at that time rather than now.
            if (deviceInfo.getDeviceTokenFCM() == null){
                SystemManager.updatePushNotificationToken(context);
                SystemManager.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        SystemManager.saveDeviceTokenInDB(SystemManager.getPreferenceValue(context,"deviceTokenFCM"),DeviceInfo.findDeviceBySerialNumber(deviceInfo.getSerialNumber()));
                    }
                }, 500);
            }

            // Phone details are filled in only for records that have none yet.
            if (deviceInfo.getPhoneModel() == null){
                SystemManager.savePhoneInfo(context,deviceInfo);
            }

            // Demo records never reach the network; the loop moves on to the next record.
            if (!deviceInfo.isDemo()) {
                final StimDevice stimDevice = SystemManager.getStimDevice(context);
                // These returns leave uploadData itself, not just this iteration, so without a
                // current stim device or serial number no later record in the list is posted
                // either.
                if (stimDevice == null) {
                    return;
                }
                // The EP header is built from the current stim device's serial number, which can
                // differ from the serial number of the DeviceInfo being posted.
                final String serialNumber = stimDevice.getSerialNumber();
                if (serialNumber == null) {
                    return;
                }
                RequestQueue queue = SystemManager.getRequestQueue(context);

                // Overwrites the shared stringJson, so after the loop it holds the JSON of the
                // last posted device, which the GET requests below then send as their body.
                stringJson = convertDataToJSONString(context, deviceInfo);
                JSONObject jsonObject;
                try {
                    // A JSONException here skips only this device; the catch lies inside the loop,
                    // so the next record is still processed.
                    jsonObject = new JSONObject(stringJson);
                    JsonObjectRequest stimDeviceTasksRequest = new JsonObjectRequest(Request.Method.POST, POST_COMPLIANCE_DATA, jsonObject, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e( "Success", "@@@@@@@@@@ SUCCESS");
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e( "Test", "@@@@@@@@@@  ERROR response for Device: " + deviceInfo.getSerialNumber());
                            Log.e( "Test", "@@@@@@@@@@  ERROR response: " + error);
                            // serverResponse changes only while it is still 0, so whichever
                            // device's request finishes first decides between -1 here and 1 on a
                            // 201 below, and later results leave it as it is.
                            if(BleService.serverResponse==0){
                                 BleService.serverResponse = -1;
                            }
                        }
                    })
                    {
                        // Volley calls getHeaders when it sends the request, so the init vector
                        // and the timestamped EP value are read fresh for each attempt; a
                        // DecryptionException from the stored initVectorAPI is rethrown unchecked
                        // because getHeaders may only throw AuthFailureError.
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            String initVector;

                            try {
                                initVector = SystemManager.getAndDecryptPreferenceValue(context,"initVectorAPI");
                            } catch (DecryptionException e) {
                                throw new RuntimeException(e);

                            }
                            Map<String, String> headers = new HashMap<>();
                            headers.put("Content-Type", "application/json; charset=utf-8");
                            headers.put("EP",encryptedPayload(context,serialNumber));
                            // The IV header is whatever AESEncryption.lastInitVector derives from
                            // the decrypted init vector.
                            headers.put("IV", AESEncryption.lastInitVector(initVector));
                            return headers;

                        }

                        @Override
                        public String getBodyContentType() {
                            return "application/json; charset=utf-8";
                        }

                        @Override
                        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                            // Runs on Volley's network thread before any listener, and only for
                            // 2xx answers; the bookkeeping happens only on 201, while a 200 still
                            // returns success with a null body, so onResponse fires without any of
                            // it.
                            if (response.statusCode == 201) {
                                String lastSessionCount = deviceInfo.getLastRecordSessionCount(deviceInfo.getSerialNumber());
                                // store the last session count sent to the cloud
                                SystemManager.setlastIndexSessionSentToCloud(context,lastSessionCount);

                                // DeviceInfoUploadedOnce is set on every 201 and never cleared
                                // here.
                                SystemManager.savePreferenceValue(context,"DeviceInfoUploadedOnce",true);
                                // Only records of devices other than the current stim device are
                                // removed; the current device keeps its rows.
                                deleteDeviceInfoAfterUpload(context, deviceInfo);
                                if(BleService.serverResponse==0){
                                    BleService.serverResponse = 1;
                                }

                            }
                            // A null result is returned instead of parsing the body as a
                            // JSONObject, so an empty or non-JSON reply still reaches onResponse.
                            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                        }
                    };
                    queue.add(stimDeviceTasksRequest);
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception while parsing the JSON. Details: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Deletes the compliance rows, the DeviceInfo row and the error log of a device once its
     * upload was accepted, but only when its serial number differs from the current stim device's.
     * The current stim device must exist, since its serial number is read without a null test.
     */
    public void deleteDeviceInfoAfterUpload(Context context, DeviceInfo deviceInfo){

        StimDevice currentDevice = SystemManager.getStimDevice(context);
        if(!deviceInfo.getSerialNumber().equals(currentDevice.getSerialNumber())){

            Log.e( "Test", "--------------------- deleting compliance infofor Device: " + deviceInfo.getSerialNumber());
            deviceInfo.deleteAllCompliances(deviceInfo.getSerialNumber());
            deviceInfo.deleteDeviceInfo(deviceInfo.getSerialNumber());
            deviceInfo.deleteErrorLog(deviceInfo.getSerialNumber());
        }
    }

    /**
     * Pushes ACHC data only when the current stim device has a stored DeviceInfo that is not a
     * demo; no stim device, no record or a demo record means nothing is sent.
     */
    public void synchronizeACHC(Context context) {
        StimDevice stimDevice = SystemManager.getStimDevice(context);
        DeviceInfo currentDeviceInfo = stimDevice == null ? null : DeviceInfo.findDeviceBySerialNumber(stimDevice.getSerialNumber());
        if (currentDeviceInfo != null && !currentDeviceInfo.isDemo()) {
            pushAchcData(context);
        }
    }

    /**
     * Same guard as synchronizeACHC, leading to pushSurveyData.
     */
    public void synchronizeSurveyData(Context context) {
        StimDevice stimDevice = SystemManager.getStimDevice(context);
        DeviceInfo currentDeviceInfo = stimDevice == null ? null : DeviceInfo.findDeviceBySerialNumber(stimDevice.getSerialNumber());
        if (currentDeviceInfo != null && !currentDeviceInfo.isDemo()) {
            pushSurveyData(context);
        }
    }

    /**
     * Posts the latest local ACHC survey, built by getAchcData, as a JSON array; a successful
     * answer triggers getAchcSurveyData, which replaces the local ACHC rows for this serial number
     * with the server's copy. Without a stim device or serial number nothing is built or sent.
     */
    public void pushAchcData(final Context context) {

        StimDevice stimDevice = SystemManager.getStimDevice(context);
        if (stimDevice == null || stimDevice.getSerialNumber() == null) {
            return;
        }
        final String serialNumber = stimDevice.getSerialNumber();
        RequestQueue queue = SystemManager.getRequestQueue(context);

        Gson gson = new Gson();

        final List<Map<String, Object>> achcDataToSend = getAchcData();
        final String jsonDataToSend;
        jsonDataToSend = gson.toJson(achcDataToSend);
        if (jsonDataToSend.isEmpty()) {
            return;
        }
        // The body sent is always the Gson string through getBody; this JSONArray only feeds the
        // request constructor and is left null when parsing fails.
        JSONArray jsonArrayToSend;
        try {
            jsonArrayToSend = new JSONArray(jsonDataToSend);
        } catch (JSONException e) {
            Log.e("ERRORACHC", e.getMessage());
            e.printStackTrace();
            jsonArrayToSend = null;
        }
        // Pretty printed json
        Gson gsonPretty = new GsonBuilder().setPrettyPrinting().create();
        String prettyJson = gsonPretty.toJson(JsonParser.parseString(jsonDataToSend));

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, POST_ACHC_DATA, jsonArrayToSend, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                getAchcSurveyData(context);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERRORACHCGET", String.valueOf(error));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String initVector;

                try {
                    initVector = SystemManager.getAndDecryptPreferenceValue(context,"initVectorAPI");
                } catch (DecryptionException e) {
                    throw new RuntimeException(e);
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("EP", encryptedPayload(context,serialNumber));
                headers.put("IV", AESEncryption.lastInitVector(initVector));
                return headers;

            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            // getBody is overridden so the exact Gson text is sent, encoded with Volley's params
            // encoding, whatever JSONArray the constructor received.
            @Override
            public byte[] getBody() {
                try {
                    return jsonDataToSend.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    Log.e("GsonRequestERROR", uee.getLocalizedMessage());
                    return null;
                }
            }

            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                Log.e("ACHC Response", "Status code: " + response.statusCode);
                // A 200 is accepted without parsing, since the reply body need not be a JSON
                // array; other 2xx answers go to JsonArrayRequest's own parsing, and if that fails
                // the error listener receives the parse error.
                if (response.statusCode == 200) {
                    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                }
                return super.parseNetworkResponse(response);
            }
        };
        queue.add(jsonArrayRequest);
    }

    /**
     * Same pattern as pushAchcData for the regular surveys: getDataToSend groups every non-ACHC
     * survey by serial number, the list is posted, and a successful answer leads to getSurveyData,
     * which wipes and rebuilds the local survey tables from the server. Failed requests are
     * dropped without logging.
     */
    public void pushSurveyData(final Context context) {

        StimDevice stimDevice = SystemManager.getStimDevice(context);
        if (stimDevice == null || stimDevice.getSerialNumber() == null) {
            return;
        }
        final String serialNumber = stimDevice.getSerialNumber();
        RequestQueue queue = SystemManager.getRequestQueue(context);

        Gson gson = new Gson();

        final List<ApiPostSurvey> dataToSend = getDataToSend();
        final String jsonDataToSend;
        // The TypeToken keeps the element type during serialization, giving a JSON array of
        // ApiPostSurvey objects; an empty list yields an empty array that is still posted.
        jsonDataToSend = gson.toJson(dataToSend, new TypeToken<List<ApiPostSurvey>>() {}.getType());
        JSONArray jsonArrayToSend;
        try {
            jsonArrayToSend = new JSONArray(jsonDataToSend);
        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
            e.printStackTrace();
            jsonArrayToSend = null;
        }
        Log.d("Surveys", "json to send: " + jsonArrayToSend);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, POST_SURVEY_DATA, jsonArrayToSend, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                getSurveyData(context);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String initVector;

                try {
                    initVector = SystemManager.getAndDecryptPreferenceValue(context,"initVectorAPI");
                } catch (DecryptionException e) {
                    throw new RuntimeException(e);
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("EP", encryptedPayload(context,serialNumber));
                headers.put("IV", AESEncryption.lastInitVector(initVector));
                return headers;

            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    return jsonDataToSend.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    Log.e("GsonRequestERROR", uee.getLocalizedMessage());
                    return null;
                }
            }

            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                if (response.statusCode == 200) {
                    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                }
                return super.parseNetworkResponse(response);
            }
        };
        queue.add(jsonArrayRequest);
    }

    //helper method
    public String[] getStimDeviceCreatingDate(List<SurveyStimDeviceInfo> surveyStimDeviceInfoList, String currentSerialNumber) {
        // Returns {date, time} from the first SurveyStimDeviceInfo whose serial number equals
        // currentSerialNumber; when none matches, today's date and time from SystemManager are
        // used instead. Every row must have a non-null serial number, since equals is called on
        // it.
        int i;
        for (i = 0; i < surveyStimDeviceInfoList.size(); i++) {
            if (surveyStimDeviceInfoList.get(i).getSerialNumber().equals(currentSerialNumber)) {
                return new String[]{surveyStimDeviceInfoList.get(i).getCreatedDateString(),
                        surveyStimDeviceInfoList.get(i).getCreatedTimeString()};
            }
        }
        Date todayDate = SystemManager.getTodayDate();
        return new String[]{SystemManager.getFormatedDate(todayDate), SystemManager.getFormatedTime(todayDate)};
    }

    /**
     * Builds one ApiPostSurvey per serial number from every local survey not named ACHC: VAS
     * surveys become PainScore entries, all others an ApiSurveyScore plus one ApiSurveyUserData
     * per numerically answered question. Stored SurveyStimDeviceInfo rows give each group its
     * creation date and time.
     */
    public List<ApiPostSurvey> getDataToSend() {
        List<ApiPostSurvey> apiPostSurveyList = new ArrayList<>();
        List<Survey> surveyList = Survey.find(Survey.class, "name != ?", "ACHC");
        List<SurveyStimDeviceInfo> surveyStimDeviceInfoList = SurveyStimDeviceInfo.find(SurveyStimDeviceInfo.class, null);
        Survey survey;
        int i;
        int j;
        ApiPostSurvey apiPostSurvey;
        for (i = 0; i < surveyList.size(); i++) {
            survey = surveyList.get(i);
            apiPostSurvey = null;
            // Linear search for a group with the same serial number, so surveys of one device
            // share a single ApiPostSurvey whatever their order; survey serial numbers must not be
            // null.
            for (j = 0; j < apiPostSurveyList.size(); j++) {
                if(survey.getSerialNumber().equals(apiPostSurveyList.get(j).getSerialNumber())){
                    apiPostSurvey = apiPostSurveyList.get(j);
                    break;
                }
            }
            if (apiPostSurvey == null) {
                apiPostSurvey = new ApiPostSurvey(survey.getSerialNumber(),
                        getStimDeviceCreatingDate(surveyStimDeviceInfoList, survey.getSerialNumber())[1],
                        getStimDeviceCreatingDate(surveyStimDeviceInfoList, survey.getSerialNumber())[0],
                        new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
                apiPostSurveyList.add(apiPostSurvey);
            }
            // VAS is compared ignoring case, so a survey named vas also takes the pain-score
            // branch.
            if (!survey.getName().equalsIgnoreCase("VAS")) {
                // Questions are linked to their survey through its id stored in the survey column.
                List<SurveyQuestions> surveyQuestionsList = SurveyQuestions.find(SurveyQuestions.class, "survey = ? ", Long.toString(survey.getId()));
                ApiSurveyScore apiSurveyScore = new ApiSurveyScore(survey.getScore(),
                        survey.getPercentageScore(),
                        SystemManager.getFormatedTime(survey.getCreationDate()),
                        SystemManager.getFormatedDate(survey.getCreationDate()),
                        survey.getSurveyEndTime() == null ? null : SystemManager.getFormatedTime(survey.getSurveyEndTime()),
                        survey.getSurveyEndTime() == null ? null : SystemManager.getFormatedDate(survey.getSurveyEndTime()),
                        SystemManager.getFormatedTime(survey.getSurveyStartTime()),
                        SystemManager.getFormatedDate(survey.getSurveyStartTime()),
                        survey.getSurveyTypeId(),
                        survey.isBaseline());
                apiPostSurvey.getSurveyScore().add(apiSurveyScore);
                SurveyQuestions surveyQuestions;
                ApiSurveyUserData apiSurveyUserData;
                int answerToSendRaw;
                int answerToSend = -1;
                int questionsAnswered = 0;
                for (j = 0; j < surveyQuestionsList.size(); j++) {
                    surveyQuestions = surveyQuestionsList.get(j);
                    // A text question's typed answer is no number, and the user data carries numbers only.
                    if (surveyQuestions.getResultToAnswers() != null && surveyQuestions.getResultToAnswers().size() > 0
                            && surveyQuestions.getTypeOfQuestion() != SystemManager.TYPE_TEXT) {
                        // Only the first stored answer is sent as the raw value. A non-negative
                        // answer counts as answered and reports the question's highest option
                        // index, its option count minus one; a negative answer reports 0 and is
                        // not counted. For example, five options with answer 2 give raw 2,
                        // reported 4, and one more in questionsAnswered.
                        answerToSendRaw = Integer.parseInt(surveyQuestions.getResultToAnswers().get(0));
                        if (answerToSendRaw >= 0) {
                            answerToSend = surveyQuestions.getAnswerOptions().size()-1;
                            questionsAnswered++;
                        }
                        if (answerToSendRaw < 0) {
                            answerToSend = 0;
                        }
                        // A reported value of 6, which comes from a question with seven options,
                        // is capped at 5.
                        if (answerToSend == 6){answerToSend = 5;}
                        // Questions without a created date are stamped with today's date and time.
                        apiSurveyUserData = new ApiSurveyUserData(surveyQuestions.getQuestionId(), answerToSendRaw,
                                SystemManager.getFormatedTime(surveyQuestions.getCreatedDate() == null ? SystemManager.getTodayDate() : surveyQuestions.getCreatedDate()),
                                SystemManager.getFormatedDate(surveyQuestions.getCreatedDate() == null ? SystemManager.getTodayDate() : surveyQuestions.getCreatedDate()),
                                answerToSend, survey.getSurveyTypeId(), survey.isBaseline());
                        apiPostSurvey.getSurveyUserData().add(apiSurveyUserData);
                    }
                }
                // Percentage = raw score × 100 / (highest option index of the first question ×
                // answered questions), rounded by roundMapi, or -1 when nothing was answered.
                // Example: score 12, a first question with five options (index 4) and six answered
                // gives 1200 / 24 = 50. The float cast stops integer division from truncating
                // before rounding, and questionsAnswered > 0 guarantees a first question exists.
                answerToSend = questionsAnswered > 0 ? (SystemManager.roundMapi((float) survey.getScore() * 100 / ((surveyQuestionsList.get(0).getAnswerOptions().size()-1) * questionsAnswered))) : -1;
                // A stored score of -1 forces -1 whatever the answers were.
                if (survey.getScore() == -1) {
                    answerToSend = -1;
                }
                // The stored percentage is kept unless it is negative or the score is -1; only
                // then is the computed value written into the ApiSurveyScore already in the list,
                // which updates that entry in place.
                if (apiSurveyScore.getPercentageScoreCalculated() < 0 || survey.getScore() == -1) {
                    apiSurveyScore.setPercentageScoreCalculated(answerToSend);
                }
            } else {
                // Pain scores leave start and end times null when the survey has none, while the
                // scored branch above formats the start time without a null test.
                PainScore painScore = new PainScore(survey.getScore(),
                        SystemManager.getFormatedTime(survey.getCreationDate()),
                        SystemManager.getFormatedDate(survey.getCreationDate()),
                        survey.getSurveyEndTime() == null ? null : SystemManager.getFormatedTime(survey.getSurveyEndTime()),
                        survey.getSurveyEndTime() == null ? null : SystemManager.getFormatedDate(survey.getSurveyEndTime()),
                        survey.getSurveyStartTime() == null ? null : SystemManager.getFormatedTime(survey.getSurveyStartTime()),
                        survey.getSurveyStartTime() == null ? null : SystemManager.getFormatedDate(survey.getSurveyStartTime()),
                        survey.isBaseline());

                apiPostSurvey.getPainScore().add(painScore);
            }
        }
        return apiPostSurveyList;
    }

    /**
     * Maps a survey type id to its asset template and returns a freshly parsed Survey on each
     * call, so callers can fill it without touching other surveys. Ids are compared exactly, "1"
     * to "6" and "VAS" are the mapped ones, and surveyTypeId must not be null; assets load through
     * the activity SystemManager reports as current.
     */
    public Survey getSurveyById(String surveyTypeId) {
        String fileName = null;
        if(surveyTypeId.equals("1")) {
            fileName = "survey_neck_disability.json";
        }
        if(surveyTypeId.equals("2")) {
            fileName = "survey_ostwestry_low_back_pain.json";
        }
        if(surveyTypeId.equals("3")) {
            fileName = "survey_uefi.json";
        }
        if(surveyTypeId.equals("4")) {
            fileName = "survey_lefi.json";
        }
        if(surveyTypeId.equals("5")) {
            fileName = "survey_promis_pain.json";
        }
        if(surveyTypeId.equals("6")) {
            fileName = "survey_eq5d5l.json";
        }
        if(surveyTypeId.equals("VAS")) {
            fileName = "survey_vas.json";
        }

        String surveyJson = SystemManager.loadJsonFromAsset(SystemManager.getCurrentActivity(), fileName);
        Gson gson = new Gson();
        Survey survey = gson.fromJson(surveyJson, Survey.class);
        return survey;
    }

    /**
     * Replaces every local non-ACHC survey with the server's copy: old rows go first, then each
     * ApiPostSurvey is turned back into a SurveyStimDeviceInfo row, scored surveys and VAS surveys
     * built from the asset templates. The local data is cleared even when the list is null.
     */
    public void updateSurveyDatabase(List<ApiPostSurvey> apiPostSurveysList) {
        try {
            // Questions are deleted before their surveys because the subquery finds them through
            // the survey table; in the other order it would match nothing. All
            // SurveyStimDeviceInfo rows go, ACHC ones included, and a failure here is only printed
            // before the inserts run anyway.
            SurveyQuestions.deleteAll(SurveyQuestions.class, "survey in (select id from survey where name <> ?)", "ACHC");
            Survey.deleteAll(Survey.class, "name <> ?", "ACHC");
            SurveyStimDeviceInfo.deleteAll(SurveyStimDeviceInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (apiPostSurveysList != null) {

            for (int i = 0; i < apiPostSurveysList.size(); i++) {
                ApiPostSurvey apiPostSurvey = apiPostSurveysList.get(i);
                SurveyStimDeviceInfo surveyStimDeviceInfo = new SurveyStimDeviceInfo(
                        apiPostSurvey.getSerialNumber(),
                        apiPostSurvey.getCreatedDateString(),
                        apiPostSurvey.getCreatedTimeString());
                surveyStimDeviceInfo.save();
                int j;
                for (j = 0; j < apiPostSurvey.getSurveyScore().size(); j++) {
                    ApiSurveyScore apiSurveyScore = apiPostSurvey.getSurveyScore().get(j);
                    // A new template per score, so every received score becomes its own survey
                    // row.
                    Survey survey = getSurveyById(apiSurveyScore.getSurveyTypeId());
                    survey.setSerialNumber(apiPostSurvey.getSerialNumber());
                    survey.setCreationDate(SystemManager.getDateFromStrings(apiSurveyScore.getCreatedDateString(), apiSurveyScore.getCreatedTimeString()));
                    survey.setSurveyStartTime(SystemManager.getDateFromStrings(apiSurveyScore.getSurveyStartDateString(), apiSurveyScore.getSurveyStartTimeString()));
                    survey.setScore(apiSurveyScore.getRawScoreCalculated());
                    survey.setPercentageScore(apiSurveyScore.getPercentageScoreCalculated());
                    // An end time is set only when both strings are present and neither is the
                    // placeholder 01/01/0001 or 00:00:00; otherwise the survey stays without an
                    // end time and is stored as not completed below.
                    if (apiSurveyScore.getSurveyEndDateString() != null
                            && apiSurveyScore.getSurveyEndTimeString() != null
                            && !apiSurveyScore.getSurveyEndDateString().equals("01/01/0001")
                            && !apiSurveyScore.getSurveyEndTimeString().equals("00:00:00")) {
                        survey.setSurveyEndTime(SystemManager.getDateFromStrings(apiSurveyScore.getSurveyEndDateString(), apiSurveyScore.getSurveyEndTimeString()));
                    }
                    ApiSurveyUserData apiSurveyUserData;
                    for (int k = 0; k < apiPostSurvey.getSurveyUserData().size(); k++) {
                        apiSurveyUserData = apiPostSurvey.getSurveyUserData().get(k);
                        // Answers are tied to this score by survey type id and by created date
                        // strings that are equal, and to a question by question id; for example
                        // two scores of type 1 from different days each receive only the answers
                        // sent with their own date. Each answer becomes a one-item list holding
                        // the question's numeric score as text.
                        if (apiSurveyUserData.getSurveyTypeId().equals(survey.getSurveyTypeId())) {
                            for (int l = 0; l < survey.getQuestions().size(); l++) {
                                SurveyQuestions surveyQuestions = survey.getQuestions().get(l);
                                if (apiSurveyUserData.getCreatedDateString().equals(apiSurveyScore.getCreatedDateString()) && surveyQuestions.getQuestionId() == apiSurveyUserData.getQuestionId()) {
                                    surveyQuestions.setCreatedDate(SystemManager.getDateFromStrings(apiSurveyUserData.getCreatedDateString(), apiSurveyUserData.getCreatedTimeString()));
                                    surveyQuestions.setResultToAnswers(Arrays.asList("" + apiSurveyUserData.getScoreForTheQuestion()));
                                }
                            }
                        }
                    }
                    // Completion follows from having a real end time; no completed value is read
                    // from the server.
                    survey.setCompleted(survey.getSurveyEndTime() == null ? false : true);
                    survey.setBaseline(apiSurveyScore.getBaseline());
                    survey.saveSurveyQuestions();
                }
                for (j = 0; j < apiPostSurvey.getPainScore().size(); j++) {
                    PainScore painScore = apiPostSurvey.getPainScore().get(j);
                    // VAS pain scores are always stored as completed, with start and end times set
                    // only when they are not the placeholder values.
                    Survey survey = getSurveyById("VAS");
                    survey.setSerialNumber(apiPostSurvey.getSerialNumber());
                    survey.setCreationDate(SystemManager.getDateFromStrings(painScore.getCreatedDateString(), painScore.getCreatedTimeString()));
                    if (painScore.getSurveyStartDateString() != null && painScore.getSurveyStartTimeString() != null
                            && !painScore.getSurveyStartDateString().equals("01/01/0001")
                            && !painScore.getSurveyStartTimeString().equals("00:00:00")) {
                        survey.setSurveyStartTime(SystemManager.getDateFromStrings(painScore.getSurveyStartDateString(), painScore.getSurveyStartTimeString()));
                    }
                    if (painScore.getSurveyEndDateString() != null && painScore.getSurveyEndTimeString() != null
                            && !painScore.getSurveyEndDateString().equals("01/01/0001")
                            && !painScore.getSurveyEndTimeString().equals("00:00:00")) {
                        survey.setSurveyEndTime(SystemManager.getDateFromStrings(painScore.getSurveyEndDateString(), painScore.getSurveyEndTimeString()));
                    }
                    survey.setScore(painScore.getPainScore());
                    survey.setCompleted(true);
                    survey.setBaseline(painScore.getBaseline());
                    // VAS rows are stored with saveSurvey, the scored surveys above with
                    // saveSurveyQuestions.
                    survey.saveSurvey();
                }
            }
            // Reads back all surveys only to log their count, titles and baseline flags.
            List<Survey> surveys = Survey.listAll(Survey.class);
            Log.d("UPDATE_SURVEY", "surveys in database: " + surveys.size());
            for (int i = 0; i < surveys.size(); i++) {
                Log.d("UPDATE_SURVEY", surveys.get(i).getTitle() + surveys.get(i).isBaseline());
            }
        }
    }

    /**
     * Downloads the server's ACHC surveys for the current serial number and passes them to
     * updateAchcDatabase, which replaces the local ACHC rows for that serial number. A null
     * response is ignored and errors are only logged.
     */
    public void getAchcSurveyData(Context context) {
        Log.d("GET_SURVEY_ACHC", "method hit");
        StimDevice stimDevice = SystemManager.getStimDevice(context);
        if (stimDevice == null || stimDevice.getSerialNumber() == null) {
            return;
        }

        final String serialNumber = stimDevice.getSerialNumber();

        RequestQueue queue = SystemManager.getRequestQueue(context);
        String url = GET_ACHC_DATA + stimDevice.getSerialNumber();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("GET_SURVEY_ACHC", "response: " + response);
                if (response != null) {
                    // The body is parsed as a list of ApiPostSurvey, the same type used by the
                    // survey download.
                    List<ApiPostSurvey> surveyList = new Gson().fromJson(response, new TypeToken<List<ApiPostSurvey>>() {}.getType());
                    updateAchcDatabase(surveyList);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("GET_SURVEY_ACHC", "error response: " + error);

            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String initVector;

                try {
                    initVector = SystemManager.getAndDecryptPreferenceValue(context,"initVectorAPI");
                } catch (DecryptionException e) {
                    throw new RuntimeException(e);
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("EP",encryptedPayload(context,serialNumber));
                headers.put("IV", AESEncryption.lastInitVector(initVector));
                return headers;

            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // The shared stringJson is attached as the body whenever uploadData has set it;
                // otherwise no body is sent.
                return stringJson == null ? null : stringJson.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // On 200 the raw bytes become a String in the platform default charset and are
                // passed on unparsed; other statuses fall back to StringRequest's own parsing,
                // which uses the charset from the response headers.
                if (response != null && response.statusCode == 200) {
                    String responseString = new String(response.data);
                    return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                }
                return super.parseNetworkResponse(response);
            }
        };

        queue.add(stringRequest);
    }

    /**
     * Downloads all regular surveys for the current serial number and rebuilds the local non-ACHC
     * tables through updateSurveyDatabase; pushSurveyData calls it after a successful upload.
     */
    public void getSurveyData(Context context) {
        Log.d("GET_SURVEY", "method hit");
        StimDevice stimDevice = SystemManager.getStimDevice(context);
        if (stimDevice == null || stimDevice.getSerialNumber() == null) {
            return;
        }

        final String serialNumber = stimDevice.getSerialNumber();

        RequestQueue queue = SystemManager.getRequestQueue(context);
        String url = GET_SURVEY_DATA + stimDevice.getSerialNumber();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("GET_SURVEY", "response: " + response);
                if (response != null) {
                    // A null list from Gson still reaches updateSurveyDatabase, which then only
                    // clears the local tables.
                    List<ApiPostSurvey> surveyList = new Gson().fromJson(response, new TypeToken<List<ApiPostSurvey>>() {}.getType());
                    updateSurveyDatabase(surveyList);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("GET_SURVEY", "error response: " + error);

            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String initVector;

                try {
                    initVector = SystemManager.getAndDecryptPreferenceValue(context,"initVectorAPI");
                } catch (DecryptionException e) {
                    throw new RuntimeException(e);
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("EP",encryptedPayload(context,serialNumber));
                headers.put("IV", AESEncryption.lastInitVector(initVector));
                return headers;

            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return stringJson == null ? null : stringJson.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                if (response != null && response.statusCode == 200) {
                    String responseString = new String(response.data);
                    return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                }
                return super.parseNetworkResponse(response);
            }
        };

        queue.add(stringRequest);
    }

    /**
     * Fetches the sales rep for the current serial number and stores name and phone through
     * StimResources, but only while no rep name is stored and only when the reply's serialNumber
     * matches, ignoring case.
     */
    public void getSalesRepData(Context context) {
        StimDevice stimDevice = SystemManager.getStimDevice(context);
        final StimResources stimResources = new StimResources();
        if (stimDevice == null || stimDevice.getSerialNumber() == null) {
            return;
        }

        final String serialNumber = stimDevice.getSerialNumber();

        RequestQueue queue = SystemManager.getRequestQueue(context);
        String url = GET_REP_DATA + stimDevice.getSerialNumber();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    // A stored name means the rep is already known, so later responses never
                    // overwrite it.
                    if (stimResources.getSalesRepName(context) != null) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The keys serialNumber, Name and PhoneNumber must all be present; a
                        // missing one raises JSONException and nothing is stored.
                        if (stimDevice.getSerialNumber().equalsIgnoreCase(jsonObject.getString("serialNumber"))){
                            stimResources.setSalesRepName(context, jsonObject.getString("Name"));
                            stimResources.setSalesRepPhone(context, jsonObject.getString("PhoneNumber"));
                            return;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String initVector;

                try {
                    initVector = SystemManager.getAndDecryptPreferenceValue(context,"initVectorAPI");
                } catch (DecryptionException e) {
                    throw new RuntimeException(e);
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("EP",encryptedPayload(context,serialNumber));
                headers.put("IV", AESEncryption.lastInitVector(initVector));
                return headers;

            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return stringJson == null ? null : stringJson.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                if (response != null && response.statusCode == 200) {
                    String responseString = new String(response.data);
                    return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                }
                return super.parseNetworkResponse(response);
            }
        };

        queue.add(stringRequest);
    }

    /**
     * Posts a UserDevice as JSON to a fixed device endpoint, without the EP and IV headers used
     * elsewhere. The body is always the Gson string from getBody; the JSONArray handed to the
     * constructor stays null when that string does not parse as an array. Only success is logged.
     */
    public static void sendTokenToServer(Context context, UserDevice userDevice) {
        RequestQueue queue = SystemManager.getRequestQueue(context);
        Gson gson = new Gson();
        final String jsonDataToSend = gson.toJson(userDevice, UserDevice.class);
        JSONArray jsonArrayToSend = null;
        try {
            jsonArrayToSend = new JSONArray(jsonDataToSend);
        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
            e.printStackTrace();
        }
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, "http://devices.example/api/device/add", jsonArrayToSend, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.e("Response", "Success");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    return jsonDataToSend.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    Log.e("GsonRequestERROR", uee.getLocalizedMessage());
                    return null;
                }
            }

            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                // A 200 returns a null result without parsing; other 2xx statuses are parsed as a
                // JSON array by the parent class.
                if (response.statusCode == 200) {
                    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                }
                return super.parseNetworkResponse(response);
            }
        };
        queue.add(jsonArrayRequest);
    }

    /**
     * Posts the given Fitbit token data for the current serial number; nothing is stored locally
     * and both outcomes are only logged. Without a stim device the method returns before
     * serializing anything.
     */
    public void pushFitbitData(Context context, ApiPostFitbit fitbitData) {

        RequestQueue requestQueue = SystemManager.getRequestQueue(context);
        StimDevice stimDevice = SystemManager.getStimDevice(context);
        final String serialNumber;
        if (stimDevice == null || stimDevice.getSerialNumber() == null) {
            return;
        }
        serialNumber = stimDevice.getSerialNumber();

        Gson gson = new Gson();
        final String jsonPostToServer;
        jsonPostToServer = gson.toJson(fitbitData, ApiPostFitbit.class);
        JSONObject jsonObjectToSend = null;
        try {
            jsonObjectToSend = new JSONObject(jsonPostToServer);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("PUSH_FITBIT_DATA", "Json Object created: " + (jsonObjectToSend != null));

        // Copied into a final variable because jsonObjectToSend is reassigned inside the try block
        // and so cannot be captured by the anonymous request.
        final JSONObject finalJsonObjectToSend = jsonObjectToSend;
        final JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest(Request.Method.POST, POST_FITBIT_DATA, finalJsonObjectToSend, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("PUSH_FITBIT_DATA", "onResponse: success - " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("PUSH_FITBIT_DATA", "onResponse: error - " + error);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String initVector;

                try {
                    initVector = SystemManager.getAndDecryptPreferenceValue(context,"initVectorAPI");
                } catch (DecryptionException e) {
                    throw new RuntimeException(e);
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("EP",encryptedPayload(context,serialNumber));
                headers.put("IV", AESEncryption.lastInitVector(initVector));
                return headers;

            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    return jsonPostToServer.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    Log.e("GsonRequestERROR", uee.getLocalizedMessage());
                    return null;
                }
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                if (response.statusCode == 200) {
                    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                }
                return super.parseNetworkResponse(response);
            }
        };

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Downloads activity data for the current serial number and replaces the local Steps and
     * HeartRates tables with it.
     */
    public void getFitbitData(Context context) {
        StimDevice stimDevice = SystemManager.getStimDevice(context);
        if (stimDevice == null || stimDevice.getSerialNumber() == null) {
            return;
        }

        final String serialNumber = stimDevice.getSerialNumber();

        RequestQueue queue = SystemManager.getRequestQueue(context);
        String url = GET_FITBIT_DATA + stimDevice.getSerialNumber();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    // An empty body leaves the local tables untouched.
                    if (response.isEmpty()) {
                        return;
                    }
                    // The reply is handled as a one-element array: the first and last characters
                    // are cut off to leave the object, so [{...}] becomes {...}.
                    String objectText = response.substring(1, response.length() - 1);
                    Log.d("GET_FITBIT_DATA", "response success: " + response);
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(objectText);
                        // steps and heartRates hold list JSON; getString throws JSONException when
                        // either key is missing, and then nothing is replaced.
                        List<ApiSteps> stepsList = new Gson().fromJson(jsonObject.getString("steps"), new TypeToken<List<ApiSteps>>() {}.getType());
                        List<ApiHeartRate> heartRateList = new Gson().fromJson(jsonObject.getString("heartRates"), new TypeToken<List<ApiHeartRate>>() {}.getType());
                        updateActivityTrackerDatabase(stepsList, heartRateList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("GET_FITBIT_DATA", "Json error: " + e);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("GET_FITBIT_DATA", "response error: " + error);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String initVector;

                try {
                    initVector = SystemManager.getAndDecryptPreferenceValue(context,"initVectorAPI");
                } catch (DecryptionException e) {
                    throw new RuntimeException(e);
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("EP",encryptedPayload(context,serialNumber));
                headers.put("IV", AESEncryption.lastInitVector(initVector));
                return headers;

            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return stringJson == null ? null : stringJson.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                if (response != null && response.statusCode == 200) {
                    String responseString = new String(response.data);
                    return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                }
                return super.parseNetworkResponse(response);
            }
        };

        queue.add(stringRequest);
    }

    /**
     * Clears both tables first and then inserts one row per received item, so afterwards the local
     * activity data is exactly the server's lists; a null list leaves its table empty. The
     * read-back below only logs.
     */
    public void updateActivityTrackerDatabase(List<ApiSteps> steps, List<ApiHeartRate> heartRates) {
        HeartRates.deleteAll(HeartRates.class);
        Steps.deleteAll(Steps.class);
        if (steps != null) {
            for (ApiSteps item : steps) {
                Steps stepsItem = new Steps(item.getDateTime(),item.getValue());
                stepsItem.save();
            }
        }
        if (heartRates != null) {
            for (ApiHeartRate item: heartRates) {
                HeartRates heartRate = new HeartRates(item.getDateTime(),item.getValue());
                heartRate.save();
            }
        }
        List<HeartRates> hrList = HeartRates.listAll(HeartRates.class);
        List<Steps> stepsList = Steps.listAll(Steps.class);
        Log.d("ACTIVITY_DATABASE_TEST", "updateActivityTrackerDatabase: ");
        for(int i = 0; i < hrList.size(); i++){
            HeartRates heartRate = hrList.get(i);
            Log.d("ACTIVITY_DATABASE_TEST", "Heart Rate - Date: " + heartRate.getDate() + " Rate: " + heartRate.getHeartRate());
        }

        for(int i = 0; i < stepsList.size(); i++){
            Steps stepsItem = stepsList.get(i);
            Log.d("ACTIVITY_DATABASE_TEST", "Steps - Date: " + stepsItem.getDate() + " Rate: " + stepsItem.getNumOfSteps());
        }
    }

    /**
     * Asks the server to deregister Fitbit using the most recently stored FitbitData, sending
     * "false" in the flag position where refreshFitbitToken sends "true", and deletes all local
     * FitbitData. At least one FitbitData row must exist, since the last element is read without a
     * check.
     */
    public void deleteFitbitData(Context context) {
        StimDevice stimDevice = SystemManager.getStimDevice(context);
        final String serialNumber;
        if (stimDevice == null || stimDevice.getSerialNumber() == null) {
            return;
        }
        serialNumber = stimDevice.getSerialNumber();

        RequestQueue queue = SystemManager.getRequestQueue(context);

        List<FitbitData> availableToken = FitbitData.listAll(FitbitData.class);
        // The last row in list order is used here, while refreshFitbitToken uses the first.
        FitbitData fitbit = availableToken.get(availableToken.size() - 1);
        Log.d("GetFit","serial number from sugar: " + fitbit.getSerialNumber());
        ApiPostFitbit deleteData = new ApiPostFitbit(fitbit.getSerialNumber(),fitbit.getClientSecret(),fitbit.getRefreshToken(),"false",fitbit.getClientID(),fitbit.getAccessToken(), fitbit.getUniqueID());

        Gson gson = new Gson();
        final String jsonPostToServer;
        jsonPostToServer = gson.toJson(deleteData, ApiPostFitbit.class);
        JSONObject jsonObjectToSend = null;
        try {
            jsonObjectToSend = new JSONObject(jsonPostToServer);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("DELETE_FITBIT_DATA", "Json Object created: " + (jsonObjectToSend != null));

        final JSONObject finalJsonObjectToSend = jsonObjectToSend;
        JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest(Request.Method.POST, POST_DEREGISTER_FITBIT, finalJsonObjectToSend, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("DELETE_FITBIT_DATA", "onResponse: success - " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("DELETE_FITBIT_DATA", "onResponse: error - " + error);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String initVector;

                try {
                    initVector = SystemManager.getAndDecryptPreferenceValue(context,"initVectorAPI");
                } catch (DecryptionException e) {
                    throw new RuntimeException(e);
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("EP",encryptedPayload(context,serialNumber));
                headers.put("IV", AESEncryption.lastInitVector(initVector));
                return headers;

            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    return jsonPostToServer.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    Log.e("GsonRequestERROR", uee.getLocalizedMessage());
                    return null;
                }
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                if (response.statusCode == 200) {
                    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                }
                return super.parseNetworkResponse(response);
            }
        };

        queue.add(jsonObjectRequest);

        // Local tokens are deleted right after enqueueing, whatever the reply; the request already
        // holds its JSON string, so the body sent is unaffected.
        FitbitData.deleteAll(FitbitData.class);
    }

    /**
     * Fetches informational pop-ups for the current serial number and shows each one that has a
     * name and an image URL; the reply may be a single JSON object or an array of them.
     */
    public void getPopUp(Context context) {
        StimDevice stimDevice = SystemManager.getStimDevice(context);
        if (stimDevice == null || stimDevice.getSerialNumber() == null) {
            return;
        }

        final String serialNumber = stimDevice.getSerialNumber();

        RequestQueue queue = SystemManager.getRequestQueue(context);
        String url = INFORMATIONAL_POPUP + stimDevice.getSerialNumber();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null && !response.isEmpty()) {
                    Log.e("GET_POP_UP", "response success: " + response);
                    try {
                        String trimmed = response.trim();
                        // Anything not starting with [ after trimming is taken as one object; for
                        // example {"name":"A","imageURL":"u"} shows one dialog, and an array of
                        // two such objects shows two, in order.
                        if (!trimmed.startsWith("[")) {
                            enqueueInformationPopup(new JSONObject(trimmed));
                            return;
                        }

                        JSONArray popups = new JSONArray(trimmed);
                        for (int i = 0; i < popups.length(); i++) {
                            enqueueInformationPopup(popups.getJSONObject(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("GET_POP_UP", "Json error: " + e);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("GET_POP_UP", "response error: " + error);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String initVector;

                try {
                    initVector = SystemManager.getAndDecryptPreferenceValue(context,"initVectorAPI");
                } catch (DecryptionException e) {
                    throw new RuntimeException(e);
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("EP",encryptedPayload(context,serialNumber));
                headers.put("IV", AESEncryption.lastInitVector(initVector));
                return headers;

            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return stringJson == null ? null : stringJson.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                if (response != null && response.statusCode == 200) {
                    String responseString = new String(response.data);
                    return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                }
                return super.parseNetworkResponse(response);
            }
        };

        queue.add(stringRequest);
    }

    /**
     * optString with empty defaults makes a missing key count as empty, and a pop-up is shown only
     * when both name and imageURL are non-empty.
     */
    private void enqueueInformationPopup(JSONObject jsonObject) throws JSONException {
        String name = jsonObject.optString("name", "");
        String imageUrl = jsonObject.optString("imageURL", "");
        if (!imageUrl.isEmpty() && !name.isEmpty()) {
            SystemManager.showInformationDialog(name, imageUrl);
        }
    }

    /**
     * Sets ACTIVITY_DATA_ON_SERVER to true when the server holds any steps or heart-rate entries
     * for the current serial number, without storing the entries. The flag is reset to false
     * first, so a missing device, a failed request, bad JSON or empty lists all leave it false.
     */
    public void checkForActivityData(Context context) {
        Log.d("activityCheck", "check hit");
        SystemManager.savePreferenceValue(context,"ACTIVITY_DATA_ON_SERVER",false);
        StimDevice stimDevice = SystemManager.getStimDevice(context);
        if (stimDevice == null || stimDevice.getSerialNumber() == null) {
            return;
        }
        final String serialNumber = stimDevice.getSerialNumber();

        RequestQueue queue = SystemManager.getRequestQueue(context);
        String url = GET_FITBIT_DATA + stimDevice.getSerialNumber();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null && !response.isEmpty()) {
                    // Same one-element-array unwrapping as getFitbitData.
                    String objectText = response.substring(1, response.length() - 1);
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(objectText);
                        List<ApiSteps> stepsList = new Gson().fromJson(jsonObject.getString("steps"), new TypeToken<List<ApiSteps>>() {}.getType());
                        List<ApiHeartRate> heartRateList = new Gson().fromJson(jsonObject.getString("heartRates"), new TypeToken<List<ApiHeartRate>>() {}.getType());
                        // Either list being non-empty is enough; both checks write the same true
                        // value.
                        if (stepsList != null && stepsList.size() != 0) {
                            SystemManager.savePreferenceValue(context,"ACTIVITY_DATA_ON_SERVER", true);
                            Log.d("activityCheck", "fit has steps data");
                        }
                        if (heartRateList != null && heartRateList.size() != 0) {
                            SystemManager.savePreferenceValue(context,"ACTIVITY_DATA_ON_SERVER", true);
                            Log.d("activityCheck", "fit has heart data");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("activityCheck", "Json error: " + e);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("activityCheck", "response error: " + error);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String initVector;

                try {
                    initVector = SystemManager.getAndDecryptPreferenceValue(context,"initVectorAPI");
                } catch (DecryptionException e) {
                    throw new RuntimeException(e);
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("EP",encryptedPayload(context,serialNumber));
                headers.put("IV", AESEncryption.lastInitVector(initVector));
                return headers;

            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return stringJson == null ? null : stringJson.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                if (response != null && response.statusCode == 200) {
                    String responseString = new String(response.data);
                    return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                }
                return super.parseNetworkResponse(response);
            }
        };

        queue.add(stringRequest);
    }

    /**
     * Trades the stored Fitbit refresh token for new tokens, saves them in the first FitbitData
     * row and forwards them to the backend through SystemManager.sendFitbitToken. The client
     * credentials come from preferences in key-prefixed encoded form and are checked both before
     * and after decodeString; any gap logs and returns before a request is made.
     */
    public void refreshFitbitToken(Context context) {

        String fitbitProdClientKey = SystemManager.getPreferenceValue(context, "fitbitProdConsumerKey");
        String fitbitProdSecret = SystemManager.getPreferenceValue(context, "fitbitProdConsumerSecret");

        if (fitbitProdClientKey == null || fitbitProdSecret == null || fitbitProdClientKey.isEmpty() || fitbitProdSecret.isEmpty()) {
            Log.e("RefreshFit", "Fitbit credentials missing from preferences; cannot refresh token");
            return;
        }

        final String clientID;
        final String clientSecret;
        try {
            // decodeString throws on a value too short for its key substring or not valid Base64,
            // which is why both calls sit in a try block.
            clientID = decodeString(fitbitProdClientKey, false);
            clientSecret = decodeString(fitbitProdSecret, false);
        } catch (Exception e) {
            Log.e("RefreshFit", "Fitbit credentials failed to decode; cannot refresh token", e);
            return;
        }
        if (clientID == null || clientSecret == null || clientID.isEmpty() || clientSecret.isEmpty()) {
            Log.e("RefreshFit", "Fitbit credentials failed to decode; cannot refresh token");
            return;
        }

        // The id:secret pair that HTTP Basic authentication encodes in getHeaders.
        final String clientidSecret = clientID + ":" + clientSecret;

        RequestQueue queue = SystemManager.getRequestQueue(context);
        List<FitbitData> availableToken = FitbitData.listAll(FitbitData.class);
        if (availableToken == null || availableToken.isEmpty()) {
            Log.d("RefreshFit", "No FitbitData refresh token stored; skipping refresh");
            return;
        }
        // Only the first stored row is refreshed; any other rows keep their old tokens.
        final FitbitData fitbit = availableToken.get(0);
        Log.d("RefreshFit", "Refreshing Fitbit token for serial number: " + fitbit.getSerialNumber());
        String url = FITBIT_TOKEN_CHECK_URL + fitbit.getRefreshToken();
        // The refresh is a POST with the grant type and refresh token in the query string and no
        // body.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    // Retrieve the new refresh token and access token from the response
                    String newRefreshToken = jsonResponse.getString("refresh_token");
                    String newAccessToken = jsonResponse.getString("access_token");

                    Log.d("RefreshFit", " Refresh Token received");
                    Log.d("RefreshFit", " Access Token received");


                    // The new tokens replace the old ones in the same row before it is saved, and
                    // the same values are then posted with the flag "true".
                    fitbit.setAccessToken(newAccessToken);
                    fitbit.setRefreshToken(newRefreshToken);
                    fitbit.save();
                    ApiPostFitbit fitbitData = new ApiPostFitbit(fitbit.getSerialNumber(), fitbit.getClientSecret(), fitbit.getRefreshToken(), "true", fitbit.getClientID(), fitbit.getAccessToken(), fitbit.getUniqueID());
                    SystemManager.sendFitbitToken(context, fitbitData);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("RefreshFit", " Error building JSON: " + e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("RefreshFit", "Refresh Token not Valid");
                Log.d("RefreshFit", "Refresh Token error: " + error);
                // A failed refresh shows an alert with the Fitbit error text as both title and
                // message; the stored tokens stay as they were.
                SystemManager.showAlert(context, context.getString(R.string.fitbit_error), context.getString(R.string.fitbit_error), context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }, context.getString(R.string.cancel),null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                // Basic credentials are the Base64 of clientID:clientSecret in the platform
                // default charset; for id abc and secret xyz the text encoded is abc:xyz.
                String auth = "Basic " + Base64.getEncoder().encodeToString(clientidSecret.getBytes());
                headers.put("Authorization", auth);

                headers.put("Content-Type", "application/x-www-form-urlencoded");

                return headers;
            }
        };

        queue.add(stringRequest);
    }

    /**
     * Posts a reminder setting for the current serial number; nothing is stored and the outcome is
     * only logged.
     */
    public void updateReminderTime(NotificationReminderPost notificationReminderPost, Context context) {
        StimDevice stimDevice = SystemManager.getStimDevice(context);
        final String serialNumber;
        if (stimDevice == null || stimDevice.getSerialNumber() == null) {
            return;
        }
        serialNumber = stimDevice.getSerialNumber();

        RequestQueue requestQueue = SystemManager.getRequestQueue(context);

        Gson gson = new Gson();
        final String jsonPostToServer;
        jsonPostToServer = gson.toJson(notificationReminderPost, NotificationReminderPost.class);
        JSONObject jsonObjectToSend = null;
        try {
            jsonObjectToSend = new JSONObject(jsonPostToServer);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("SendingNotificationToServer", "Json Object: " + jsonObjectToSend);

        final JSONObject finalJsonObjectToSend = jsonObjectToSend;
        JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest(Request.Method.POST, NOTIFICATION_REMINDER_URL, finalJsonObjectToSend, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("DalvirelServerResponse", "onResponse: success - " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("DalvirelServerResponse", "onResponse: error - " + error);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String initVector;

                try {
                    initVector = SystemManager.getAndDecryptPreferenceValue(context,"initVectorAPI");
                } catch (DecryptionException e) {
                    throw new RuntimeException(e);
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("EP",encryptedPayload(context,serialNumber));
                headers.put("IV", AESEncryption.lastInitVector(initVector));
                return headers;

            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    return jsonPostToServer.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    Log.e("GsonRequestERROR", uee.getLocalizedMessage());
                    return null;
                }
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                if (response.statusCode == 200) {
                    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                }
                return super.parseNetworkResponse(response);
            }
        };
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Fetches the keys with no follow-up action.
     */
    public static void getEncryptionKeys(Context context) {
        getEncryptionKeys(context, null);
    }

    /**
     * Downloads the key list with only a timestamp header, no EP or IV. Each entry's value is
     * stored under its key name in encodeString's key-prefixed form, then onSuccess runs; a parse
     * error, a null body or a failed request goes to failEncryptionKeys instead.
     */
    public static void getEncryptionKeys(Context context, Runnable onSuccess) {
        if (context == null) return;
        RequestQueue queue = SystemManager.getRequestQueue(context);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, GET_ENCRYPTION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        // Entries saved before a JSONException in a later element stay saved, and
                        // onSuccess is not run in that case.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject objKeys = jsonArray.getJSONObject(i);
                            SystemManager.savePreferenceValue(context,String.valueOf(objKeys.get("key")),UploadDataToServer.encodeString(String.valueOf(objKeys.get("value")),false));
                        }
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    } catch (JSONException e) {
                        failEncryptionKeys(context, R.string.warning, R.string.server_not_reachable);
                        return;

                    }
                } else {
                    failEncryptionKeys(context, R.string.warning, R.string.server_not_reachable);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // -1 stands for a failure without an HTTP response, such as no connection or a
                // timeout, and maps to the not-reachable text.
                int statusCode = -1;
                if (error.networkResponse != null) {
                    statusCode = error.networkResponse.statusCode;
                }
                failEncryptionKeys(context, R.string.warning, getEncryptionKeyErrorMessageResId(statusCode));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                // The current UTC timestamp is sent in encodeString's single-key Base64 form.
                headers.put("dateTimeUTC", encodeString(getDateTimeUTC(), true));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return stringJson == null ? null : stringJson.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                if (response != null && response.statusCode == 200) {
                    String responseString = new String(response.data);
                    return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                }
                return super.parseNetworkResponse(response);
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Shows a one-button alert with the given texts. Whether bgtServerEncrypt was missing is
     * captured now, before the dialog opens; if it was and the context is an Activity, dismissing
     * the dialog calls finishAffinity and closes the task's activities, otherwise the app stays
     * open.
     */
    private static void failEncryptionKeys(Context context, int titleResId, int messageResId) {
        boolean encryptionWasMissing = SystemManager.getPreferenceValue(context, "bgtServerEncrypt") == null;
        SystemManager.showAlert(context, context.getString(titleResId), context.getString(messageResId), null, (dialog, which) -> {
            dialog.dismiss();
            if (encryptionWasMissing && context instanceof Activity) {
                ((Activity) context).finishAffinity();
            }
        });
    }

    /**
     * Two encodings share one loop. With base64 true each UTF-8 byte is XORed with the one-byte
     * KEY_PLACEHOLDER and the result is returned as Base64 text. With base64 false four random
     * bytes are drawn, every byte is XORed with the third of them, and the output is the
     * eight-character uppercase hex of all four followed by the Base64 text.
     */
    public static String encodeString(String value, boolean base64) {
        byte[] bv;
        byte[] bkey;
        int skey;
        if (base64) {
            bkey = new byte[]{KEY_PLACEHOLDER};
            skey = 0;
        }
        else {
            // random key bytes; the hex-encoded key is prefixed to the output
            SecureRandom secureRandom = new SecureRandom();
            bkey = new byte[4];
            secureRandom.nextBytes(bkey);
            // Index 2 is the key byte; decodeString finds it again at hex characters 4 and 5 of
            // the prefix. Example: random bytes 11 22 33 44 give prefix 11223344 and key 0x33, so
            // "ab" (61 62) becomes 52 51, and the output is 11223344UlE=.
            skey = 2;
        }

        bv = value.getBytes(StandardCharsets.UTF_8);

        for (int i = 0; i < bv.length; i++)
            bv[i] ^= bkey[skey];

        if (base64)
            return Base64.getEncoder().encodeToString(bv);
        else
            return Hex.bytesToStringUppercase(bkey) + Base64.getEncoder().encodeToString(bv);
    }

    /**
     * Reverses encodeString. In key-prefixed mode the key byte is read from hex characters 4 and
     * 5, and then the whole string, prefix included, is Base64-decoded: eight hex characters are
     * valid Base64 and decode to exactly six bytes, so after every byte is XORed the first six are
     * dropped and the rest is the original text. The value must hold at least six characters.
     */
    public static String decodeString(String value, boolean base64) {
        byte[] bv;
        byte[] bkey;
        if (base64)
            bkey = new byte[]{KEY_PLACEHOLDER};
        else
            bkey = Hex.stringToBytes(value.substring(4 , 6));

        // Continuing the encodeString example, 11223344UlE= decodes to six prefix bytes plus 52
        // 51, which XOR 0x33 turns back into "ab".
        byte[] base64decoded = Base64.getDecoder().decode(value);

        for (int i = 0; i < base64decoded.length; i++)
            base64decoded[i] ^= bkey[0];

        if (base64)
            bv = base64decoded;
        else
            bv = Arrays.copyOfRange(base64decoded, 6, base64decoded.length);

        return new String(bv, StandardCharsets.UTF_8);
    }

    /**
     * Same unwrapping as decodeString, but the recovered text is hex that becomes raw bytes. In
     * base64 mode all of the decoded text is hex; in key-prefixed mode only its end is used, 32
     * characters giving 16 bytes, and anything between the six prefix bytes and those characters
     * is ignored, so the decoded text must be at least 32 characters long.
     */
    public static byte[] decodeStringToByte(String value, boolean base64) {
        byte[] bv;
        byte[] bkey;
        if (base64)
            bkey = new byte[]{KEY_PLACEHOLDER};
        else
            bkey = Hex.stringToBytes(value.substring(4 , 6));

        byte[] base64decoded = Base64.getDecoder().decode(value);

        for (int i = 0; i < base64decoded.length; i++)
            base64decoded[i] ^= bkey[0];

        if (base64)
            bv = Hex.stringToBytes(new String(base64decoded, StandardCharsets.UTF_8));
        else {
            // the last 32 characters hold the hex-encoded bytes
            String uuidNotInitVector = new String (Arrays.copyOfRange(base64decoded, (base64decoded.length-32), base64decoded.length), StandardCharsets.UTF_8);
            bv = Hex.stringToBytes(uuidNotInitVector);
        }

        return bv;
    }

    // AUX Functions

    public static List<Map<String, Object>> getAchcData() {
        // Builds the upload form of the ACHC survey: a one-element list holding a map for the last
        // ACHC survey found, or an empty list when there is none or building fails. Flags are sent
        // as 1 or 0, and surveyId is "2" once the survey is completed or SystemManager reports it
        // incomplete once, otherwise "1".
        List<Map<String, Object>> achcData = new ArrayList<>();
        try {
            List<Survey> surveys = Survey.find(Survey.class, "name = ?", "ACHC");
            Survey survey = null;

            if (surveys != null && !surveys.isEmpty()) {
                // The last row returned is taken as the current ACHC survey.
                survey = surveys.get(surveys.size() - 1);
            } else if (surveys.isEmpty()) {
                return Collections.emptyList();
            }

            Map<String, Object> surveyTreatment = new HashMap<>();
            surveyTreatment.put("serialNumber", survey.getSerialNumber());

            // The declined and incomplete flags come from SystemManager, not from the survey row;
            // updateAchcDatabase writes them back from the server's copy.
            surveyTreatment.put("declinedTwice", SystemManager.isDeclinedTwice() ? 1 : 0);
            surveyTreatment.put("declinedOnce", SystemManager.isDeclinedOnce() ? 1 : 0);
            // A survey or question without a created date is stamped with today's date and time.
            Date surveyDate = survey.getCreationDate() != null ? survey.getCreationDate() : SystemManager.getTodayDate();
            surveyTreatment.put("createdTimeString", SystemManager.getFormatedTime(surveyDate));
            surveyTreatment.put("createdDateString", SystemManager.getFormatedDate(surveyDate));
            surveyTreatment.put("incompleteOnce", SystemManager.isIncompleteOnce() ? 1 : 0);
            surveyTreatment.put("completed", survey.isCompleted() ? 1 : 0);

            surveyTreatment.put("surveyId", SystemManager.isIncompleteOnce() || survey.isCompleted() ? String.valueOf(2) : String.valueOf(1));

            List<SurveyQuestions> questionsList = SurveyQuestions.find(SurveyQuestions.class, "survey = ?", String.valueOf(survey.getId()));
            List<Map<String, Object>> achcSurveyDataList = new ArrayList<>();

            for (SurveyQuestions question : questionsList) {
                Map<String, Object> achcSurveyData = new HashMap<>();
                Date questionDate = question.getCreatedDate() != null ? question.getCreatedDate() : SystemManager.getTodayDate();
                achcSurveyData.put("questionId", String.valueOf(question.getQuestionId()));
                // Question 1 is always sent with an empty response list, whatever is stored for
                // it.
                if(question.getQuestionId() == 1){
                    achcSurveyData.put("response", new ArrayList<>());
                    achcSurveyData.put("createdTimeString", SystemManager.getFormatedTime(questionDate));
                    achcSurveyData.put("createdDateString", SystemManager.getFormatedDate(questionDate));

                    achcSurveyDataList.add(achcSurveyData);
                } else {
                    achcSurveyData.put("createdTimeString", SystemManager.getFormatedTime(questionDate));

                    List<Object> responseList = new ArrayList<>();
                    if (question.getResultToAnswers() != null) {
                        for (String response : question.getResultToAnswers()) {
                            try {
                                // Answers are sent as numbers when they parse and as text
                                // otherwise; for example stored ["3", "back"] becomes [3, "back"].
                                Integer responseInt = Integer.parseInt(response);
                                responseList.add(responseInt);
                            } catch (NumberFormatException e) {
                                responseList.add(response);
                            }
                        }
                    }
                    achcSurveyData.put("response", responseList);

                    achcSurveyData.put("createdDateString", SystemManager.getFormatedDate(questionDate));
                    achcSurveyDataList.add(achcSurveyData);
                }
            }

            surveyTreatment.put("achcSurveyData", achcSurveyDataList);

            achcData.add(surveyTreatment);
        } catch (Exception e) {
            Log.e("ACHC Survey Debug", "Error preparing ACHC data: " + e);
            e.printStackTrace();
        }

        return achcData;
    }

    /**
     * Replaces the local ACHC survey of the current serial number with the server's copy: its
     * questions, survey rows and SurveyStimDeviceInfo rows are deleted, then each received
     * ApiPostSurvey is rebuilt from the language-specific ACHC template, filled with its answers
     * and saved.
     */
    public void updateAchcDatabase(List<ApiPostSurvey> apiPostSurveysList) {
        try {
            StimDevice stimDevice = SystemManager.getStimDevice(SystemManager.getCurrentActivity());
            String serialNumber = stimDevice.getSerialNumber();

            // Deletion failures, including a missing stim device, are only printed; the rebuild
            // below still runs.
            List<Survey> surveys = Survey.find(Survey.class, "name = ? and serial_number = ?", "ACHC", serialNumber);
            for (Survey survey : surveys) {

                List<SurveyQuestions> questions = SurveyQuestions.find(SurveyQuestions.class, "survey = ?", String.valueOf(survey.getId()));
                for (SurveyQuestions question : questions) {
                    question.delete();
                }

                survey.delete();
            }

            List<SurveyStimDeviceInfo> stimDeviceInfos = SurveyStimDeviceInfo.find(SurveyStimDeviceInfo.class, "serial_number = ?", serialNumber);
            for (SurveyStimDeviceInfo stimDeviceInfo : stimDeviceInfos) {
                stimDeviceInfo.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (apiPostSurveysList != null) {
            for (int i = 0; i < apiPostSurveysList.size(); i++) {
                ApiPostSurvey apiPostSurvey = apiPostSurveysList.get(i);

                // One SurveyStimDeviceInfo row per received entry, holding its serial number and
                // creation date and time.
                SurveyStimDeviceInfo surveyStimDeviceInfo = new SurveyStimDeviceInfo(
                        apiPostSurvey.getSerialNumber(),
                        apiPostSurvey.getCreatedDateString(),
                        apiPostSurvey.getCreatedTimeString());
                surveyStimDeviceInfo.save();

                // French and Spanish device languages pick their own template; every other
                // language uses the default one.
                String currentLanguage = Locale.getDefault().getLanguage();
                String fileName;
                if ("fr".equals(currentLanguage)) {
                    fileName = "achc_fr.json";
                } else if ("es".equals(currentLanguage)) {
                    fileName = "achc_es.json";
                } else {
                    fileName = "achc.json";
                }
                String surveyJson = SystemManager.loadJsonFromAsset(SystemManager.getCurrentActivity(), fileName);

                Gson gson = new Gson();
                Survey survey = gson.fromJson(surveyJson, Survey.class);

                survey.setSerialNumber(apiPostSurvey.getSerialNumber());
                survey.setCreationDate(SystemManager.getDateFromStrings(apiPostSurvey.getCreatedDateString(), apiPostSurvey.getCreatedTimeString()));
                // The start time is set to the same creation date and time.
                survey.setSurveyStartTime(SystemManager.getDateFromStrings(apiPostSurvey.getCreatedDateString(), apiPostSurvey.getCreatedTimeString()));
                survey.setCompleted(apiPostSurvey.getCompleted());

                // These flags are global in SystemManager, so with several received entries the
                // last one wins.
                SystemManager.setIncompleteOnce(apiPostSurvey.getIncompleteOnce());
                SystemManager.setDeclinedOnce(apiPostSurvey.getDeclinedOnce());
                SystemManager.setDeclinedTwice(apiPostSurvey.getDeclinedTwice());


                List<AchcSurveyData> achcSurveyData = apiPostSurvey.getAchcSurveyData();
                if (achcSurveyData != null) {
                    for (int j = 0; j < achcSurveyData.size(); j++) {
                        AchcSurveyData data = achcSurveyData.get(j);
                        List<SurveyQuestions> existingQuestions = survey.getQuestions();
                        if (existingQuestions == null) {
                            existingQuestions = Collections.emptyList();
                        }

                        for (SurveyQuestions q : existingQuestions) {
                            // The received id is parsed for every template question compared; a
                            // response list that is empty or starts with "-1" leaves the question
                            // untouched.
                            int receivedQuestionId = Integer.parseInt(data.getQuestionId());

                            // Question 2 is multiple choice and is handled separately
                            if (q.getQuestionId() == receivedQuestionId && !data.getResponse().isEmpty()
                                    && !"-1".equals(data.getResponse().get(0))) {

                                // Handle multiple-choice questions separately
                                if (receivedQuestionId == 2) {
                                    // Initialize response array with "0" for all options
                                    List<String> initialResponses = new ArrayList<>(
                                            Collections.nCopies(q.getAnswerOptions().size(), "0"));
                                    // A fresh list with one "0" per answer option; for example
                                    // four options and received [1, 0, 1] give [1, 0, 1, 0].
                                    // Received values must not outnumber the options, since set
                                    // indexes into this list.
                                    q.setResultToAnswers(initialResponses);

                                    int responseSum = 0;
                                    // Update responses for each option
                                    for (int k = 0; k < data.getResponse().size(); k++) {
                                        int response = Integer.parseInt(data.getResponse().get(k));
                                        responseSum += response;
                                        q.getResultToAnswers().set(k, String.valueOf(response));
                                    }
                                    // Skip setting the created date if all responses are 0
                                    if (responseSum == 0) {
                                        // continue moves to the next template question, so an
                                        // all-zero answer keeps the zero list but gets no created
                                        // date.
                                        continue;
                                    }
                                } else {
                                    // For other questions, set responses directly
                                    q.setResultToAnswers(data.getResponse());
                                }

                                // Set created date if provided
                                if (!data.getCreatedDateString().isEmpty()
                                        || !data.getCreatedTimeString().isEmpty()) {
                                    // The date is set when either string is non-empty; both
                                    // strings must be non-null.
                                    q.setCreatedDate(SystemManager.getDateFromStrings(
                                            data.getCreatedDateString(),
                                            data.getCreatedTimeString()));
                                }
                            }
                        }

                        // Called once per received item rather than once per survey.
                        survey.saveSurveyQuestions();
                    }
                }
            }
        }
    }
}
