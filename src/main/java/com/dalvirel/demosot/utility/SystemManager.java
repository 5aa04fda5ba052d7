/*
 * Acts as the app-wide static hub. It holds process-wide state such as the current activity, the
 * cached paired device and the remote config, and it routes preference reads and writes, dialogs,
 * remote-config lookups, chart line fitting and server sync calls through shared helpers. Most
 * preference helpers call ensureAppContext first, so getAppContext works later without an
 * activity. The paired device is cached in memory after its first decrypted read from preferences.
 * Dialog and popup helpers switch to the main thread through runOnMainThread and use the given
 * context or the current activity as host, so setCurrentActivity must have run before anything can
 * show. Most remote-config getters assume initFirebaseConfig has already run.
 */
package com.dalvirel.demosot.utility;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.orm.SchemaGenerator;
import com.orm.SugarContext;
import com.orm.SugarDb;
import com.dalvirel.demosot.BaseActivity;
import com.dalvirel.demosot.BasePresenter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.ResourcesWebActivity;
import com.dalvirel.demosot.flows.main.fragments.TreatmentFragment;
import com.dalvirel.demosot.flows.pairdevice.PairDeviceActivity;
import com.dalvirel.demosot.models.ApiPostFitbit;
import com.dalvirel.demosot.models.ComplianceDetail;
import com.dalvirel.demosot.models.DecryptionException;
import com.dalvirel.demosot.models.DeviceInfo;
import com.dalvirel.demosot.models.HeartRates;
import com.dalvirel.demosot.models.NotificationReminderPost;
import com.dalvirel.demosot.models.STIMCharacteristic;
import com.dalvirel.demosot.models.STIMTime;
import com.dalvirel.demosot.models.Steps;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.models.StimResources;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.models.SurveyQuestions;
import com.dalvirel.demosot.models.SurveyStimDeviceInfo;
import com.dalvirel.demosot.models.TreatmentSessionTime;
import com.dalvirel.demosot.models.TypeCharacteristic;
import com.dalvirel.demosot.utility.popups.AppAlertDialogFragment;
import com.dalvirel.demosot.utility.popups.InformationPopupDialog;
import com.dalvirel.demosot.utility.popups.ProgressDialogFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instance members are reached through getInstance. The implicit public constructor still exists,
 * so a separately built instance would get its own progress and model fields while sharing every
 * static one.
 */
public class SystemManager {

    /**
     * Preference key for the int version recorded by verifyIfAppWasUpdated. A missing key reads as
     * 0.
     */
    public static final String PREVIOUS_VERSION_NUMBER = "previous_version_number";
    public static final boolean BLE_TEST_KEYS = false;
    public static final String CUSTOMER_CARE_PHONE =  "1-800-555-0100";
    public static final String RC_STIM_CUSTOMER_CARE_DEFAULT =  "1-866-555-0199";
    public static boolean isReconnecting = false;
    public static boolean readNewModel;
    public static final String  INTENT_EXTRA_WEB = "INTENT_EXTRA_WEB";
    /**
     * Appended as the last field of the string built in getEncryptedSN. String concatenation turns
     * a null here into the text null.
     */
    public static String isoCode;

    public static final int TYPE_SINGLE_CHOICE = 1;

    public static final int TYPE_MULTIPLE_CHOICE = 2;

    public static final int TYPE_TEXT = 3;

    public static final int TYPE_CHOICE_INPUT = 4;

    public static final int TYPE_RADIO_GROUP = 5;

    public static final String SOURCE_NEW_LINE = "<br><br><br>";

    public static int amountOfQuestionAnswered = 0;
    public static int unansweredQuestions = 0;
    /**
     * Minute of the hour (0-59) of the last near-midnight alert, compared in
     * verifyIfIsCloseToMidNight. It starts at 0 and is held only in memory.
     */
    public static int minutesOfLastAlert = 0;

    private static final String devVar = "_dev";
    public static final String SERVER_HOST_NAME = "https://production.vendor.example";
    public static final String DEV_SERVER_HOST_NAME = "https://dev.vendor.example";
	/**
	 * Passed as the key argument to AESHelper by the OlderSDK preference helpers, whereas the
	 * newer helpers pass the preference key name.
	 */
	public static final String SEED = "SEED_PLACEHOLDER";
    public static boolean force_to_update_calendar = false;
    public static final String GOOGLE_DOCS = "https://docs.google.com/gview?embedded=true&url=";

    public static final String SERVER_URL_PRODUCTION = "";
    public static final String SERVER_URL_DEVELOPMENT = "";
    private static String SERVER_URL;
    private static String emailLink;

    public static final String FAQURL = "http://www.stiminfo.example/faq.php";
    public static final  String PATIENTGUIDEAPPURL = "http://therapy.example/media/1211/patient-guide-to-stim-ontrack.pdf";
    public static final String BIOSTIMWEBURL = "http://www.therapy.example";
    public static final String FAQRCSTIMURL = "http://web.vendor.example/Products/Products/BioStim/Frequently_Asked_Questions_RCStim.pdf";
    public static final String BROCHURERCSTIMURL = "http://web.vendor.example/Products/Products/BioStim/Subject_Manual_RCStim.pdf";

    /**
     * When set, updateLogo shows the default logo whatever model is stored.
     */
    public static boolean pauseHelp = false;
    public static boolean navigateBackDemo = false;
    /**
     * When fromHomeScreen is 0, a set achcOpen also makes updateLogo fall back to the default
     * logo.
     */
    public static boolean achcOpen = false;

    private static Survey currentSurvey;
    /**
     * Created lazily by getHandler on the first caller's thread unless setHandler supplies one
     * first.
     */
    private static Handler handler;
    /**
     * Application context kept for code with no context at hand. It is filled by
     * setCurrentActivity, ensureAppContext or getAppContext, and the preference helpers that take
     * no context read through it.
     */
    private static Context appContext;
    private static FirebaseAnalytics firebaseAnalytics;
    /**
     * In-memory copy of the stored last treatment date. It is filled once by
     * getProgressLastTreatmentDate and replaced by setProgressLastTreatmentDate.
     */
    private static Date progress_last_treatment_date;
    public static String currentSurveyType;

    /**
     * Null until initFirebaseConfig runs. Only getShowTrackerAlert and getPrivacyUrl guard against
     * that; the other remote-config getters dereference it directly.
     */
    private static FirebaseRemoteConfig firebaseRemoteConfig;

    public static int page;

    /**
     * Day offset added by getTodayDate, so every date derived from it moves by this many days. 0
     * keeps the real date, and 2 makes today read as two days ahead.
     */
    public static int incrementingDaysForTesting = 0;
    private static int current_status;
    /**
     * Read when an auto-close timer fires. If it is true at that moment, a dialog shown with
     * autoCloseOnlyWhenDataNotLoading stays open.
     */
    public static boolean isLoading = false;

    /**
     * Ready-made dialog button listener. It finishes whichever activity is current when the button
     * is pressed, not the one current when this field was created.
     */
    public static DialogInterface.OnClickListener closeTheApp = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (currentActivity != null) currentActivity.finish();
        }
    };

    public static boolean isDeclinedOnce() {
        return declinedOnce;
    }

    public static void setDeclinedOnce(boolean declinedOnce) {
        SystemManager.declinedOnce = declinedOnce;
    }

    public static boolean isDeclinedTwice() {
        return declinedTwice;
    }

    public static void setDeclinedTwice(boolean declinedTwice) {
        SystemManager.declinedTwice = declinedTwice;
    }

    public static boolean isIncompleteOnce() {
        return incompleteOnce;
    }

    public static void setIncompleteOnce(boolean incompleteOnce) {
        SystemManager.incompleteOnce = incompleteOnce;
    }

    private static boolean declinedOnce = false;
    private static boolean declinedTwice = false;
    private static boolean incompleteOnce = false;

    public static interface InputCallback {
        void onResult(String text, DialogInterface dialog);
    }

    /**
     * Immutable pair of title and image URL. It waits in infoPopupQueue until
     * maybeShowNextInfoPopup can show it.
     */
    private static final class InfoPopupRequest {
        final String name;
        final String imageUrl;

        InfoPopupRequest(String name, String imageUrl) {
            this.name = name;
            this.imageUrl = imageUrl;
        }
    }

    /**
     * First-in first-out queue of pending information popups. Every offer and poll happens inside
     * runOnMainThread or a mainHandler post, so all access is on the main thread.
     */
    private static final Queue<InfoPopupRequest> infoPopupQueue = new ArrayDeque<>();
    /**
     * Tracks whether a popup is up. It is reset to false when no host can be found, when the
     * dismiss callback runs, or when showing fails.
     */
    private static boolean infoPopupShowing = false;

    public static int getAmountOfQuestionAnswered() {
        return amountOfQuestionAnswered;
    }

    public static int getPage() { return page; }

    private static boolean canReadInstantGratification = false;

    public boolean isSettingsDemoMode(Context context) {
        return false;
    }

    /**
     * Creates the singleton on the first call. Instance fields such as progress_percent,
     * prescribed_time and lastModelNumberConnected live on it, so callers go through this method
     * to share them.
     */
    public static SystemManager getInstance(){
        if (systemManager == null) systemManager = new SystemManager();
        return systemManager;
    }

    private static SystemManager systemManager;

    private static BasePresenter basePresenter;

    public static BasePresenter getBasePresenter() {
        return basePresenter;
    }

    public static void setBasePresenter(BasePresenter basePresenter) {
        SystemManager.basePresenter = basePresenter;
    }

    /*
    * Set when the rep info was changed on the phone.
     */
    private static boolean repInfoChanged = false;
    /**
     * Bound to the main looper when the class loads, so posts from any thread run on the UI
     * thread. It carries both the progress auto-close timer and the deferred popup checks.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * At most one auto-close task is pending at a time. cancelProgressAutoClose removes it from
     * the handler and forgets it.
     */
    private static Runnable progressAutoCloseRunnable;

    public static boolean isRepInfoChanged() {
        return repInfoChanged;
    }

    public static void setRepInfoChanged(boolean repInfoChanged) {
        SystemManager.repInfoChanged = repInfoChanged;
    }

    /**
     * On the main thread the work runs inline, so its effects are visible as soon as the call
     * returns. From any other thread it is queued and runs later, after the caller has moved on.
     */
    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * The activity last handed to setCurrentActivity. Dialogs without their own FragmentActivity
     * context, the popup queue, logEvent and closeTheApp all act on it.
     */
    private static BaseActivity currentActivity;
    private static int readAginComplianceOnCorruptData;

    /**
     * Uses the current activity and a 20000 ms auto-close that fires whatever isLoading says,
     * because the last argument is false.
     */
    public static void showProgressDialogWithCancelOnBack(final String text, final DialogInterface.OnCancelListener cancelListener, final boolean closeActivityOnCancel) {
        showProgressDialogInternal(getCurrentActivity(), text, cancelListener, closeActivityOnCancel, 20000, false);
    }

    /**
     * Public entry point that switches to the main thread first. A null activity means the current
     * activity, looked up only when the posted work runs.
     */
    public static void showProgressDialogInternal(final FragmentActivity activity, final String text, final DialogInterface.OnCancelListener cancelListener, final boolean closeActivityOnCancel, final long autoCloseMs, final boolean autoCloseOnlyWhenDataNotLoading) {
        runOnMainThread(() -> showProgressDialogInternalOnMain(activity, text, cancelListener, closeActivityOnCancel, autoCloseMs, autoCloseOnlyWhenDataNotLoading));
    }

    private static void showProgressDialogInternalOnMain(final FragmentActivity activity, final String text, final DialogInterface.OnCancelListener cancelListener, final boolean closeActivityOnCancel, final long autoCloseMs, final boolean autoCloseOnlyWhenDataNotLoading) {
        FragmentActivity targetActivity = activity != null ? activity : getCurrentActivity();

        // A finishing or destroyed host cannot take a fragment transaction, so nothing is shown
        // and no timer is started.
        if (targetActivity == null || targetActivity.isFinishing() || targetActivity.isDestroyed()) {
            return;
        }

        // Only one progress dialog shows at a time. A second call while one is showing is ignored,
        // including its text, listener and timer.
        if (ProgressDialogFragment.isShowing(targetActivity)) {
            return;
        }

        // Back-cancel is allowed only when there is a listener and the activity is not meant to
        // close. A listener with closeActivityOnCancel false gives a cancellable dialog;
        // closeActivityOnCancel true makes it non-cancellable here and passes the flag to the
        // fragment instead.
        boolean cancellable = cancelListener != null && !closeActivityOnCancel;
        ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(text, cancellable, closeActivityOnCancel);
        fragment.setCancelListener(cancelListener);
        ProgressDialogFragment.show(targetActivity, fragment);

        // Drops any timer left from an earlier dialog before possibly arming a new one, so a stale
        // timer cannot close this dialog early.
        cancelProgressAutoClose();
        // A value of 0 or less shows the dialog with no timer, so it stays until
        // closeProgressDialog is called.
        if (autoCloseMs > 0) {
            progressAutoCloseRunnable = () -> {
                // Checked when the timer fires. With autoCloseOnlyWhenDataNotLoading false the
                // dialog always closes. With it true the dialog closes only if isLoading is false
                // at that moment; otherwise it stays open and the timer is not re-armed.
                if (!autoCloseOnlyWhenDataNotLoading || !isLoading) {
                    closeProgressDialog();
                }
            };
            mainHandler.postDelayed(progressAutoCloseRunnable, autoCloseMs);
        }
    }

    public static void closeProgressDialog() {
        runOnMainThread(SystemManager::closeProgressDialogOnMain);
    }

    private static void closeProgressDialogOnMain() {
        // Cancels the timer first, so it is cleared even when the host is gone and the method
        // returns early.
        cancelProgressAutoClose();
        BaseActivity activity = getCurrentActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (activity.getSupportFragmentManager() == null) {
            return;
        }

        // Finds the shown dialog through ProgressDialogFragment.find. dismissAllowingStateLoss
        // lets it close even after the activity has saved its state.
        ProgressDialogFragment fragment = ProgressDialogFragment.find(activity);
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Runs on the calling thread, unlike the show, close and update helpers, which switch to the
     * main thread.
     */
    public static boolean isProgressDialogShowing() {
        return ProgressDialogFragment.isShowing(getCurrentActivity());
    }

    /**
     * Changes the text only if a dialog is found. It never shows one.
     */
    public static void updateProgressMessage(final String text) {
        runOnMainThread(() -> {
            ProgressDialogFragment fragment = ProgressDialogFragment.find(getCurrentActivity());
            if (fragment != null) {
                fragment.updateMessage(text);
            }
        });
    }

    private static void cancelProgressAutoClose() {
        if (progressAutoCloseRunnable != null) {
            mainHandler.removeCallbacks(progressAutoCloseRunnable);
            progressAutoCloseRunnable = null;
        }
    }

    /**
     * Returns a new listener on each call. On cancel it closes the dialog and then finishes the
     * activity that is current at that moment.
     */
    public static DialogInterface.OnCancelListener onProgressDialogCancel() {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                closeProgressDialog();
                if (currentActivity != null) currentActivity.finish();
            }
        };
    }

    /**
     * Returns the in-memory flag from setBleServiceRunning. The flag is not persisted, so it is
     * false again after a process restart.
     */
    public static boolean isBleServiceRunning(Context context){
        return isBLEServiceRunning;
    }

    private static boolean isBLEServiceRunning = false;

    public static boolean isBleServiceRunning() {
        return isBLEServiceRunning;
    }

    public static void setBleServiceRunning(Context context, boolean isBLEServiceRunning) {
        SystemManager.isBLEServiceRunning = isBLEServiceRunning;

    }

    /**
     * isRequiredAskForPermissions returns true, so this always asks the activity whether this one
     * permission is granted.
     */
    public static boolean hasPermission(Activity context, String permission) {
        int per = 0;
        if (isRequiredAskForPermissions()) {
            per = context.checkSelfPermission(permission);

            if (per != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Stops at the first permission that is not granted. An empty array gives true.
     */
    public static boolean hasPermissions(Activity context, String[] permissions) {
        if (isRequiredAskForPermissions()) {
            for (int i = 0; i < permissions.length; i++) {
                int per = context.checkSelfPermission(permissions[i]);
                if (per != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private static StimDevice stimDevice;

    private static final String PREVIOUS_SAVED_STIM_DEVICE = "PreviousSavedStimDevice";

    /**
     * Wraps getStimDeviceObj and turns any failure, including a DecryptionException, into null
     * after logging. Callers therefore cannot tell a missing device from an unreadable one.
     */
    public static StimDevice getStimDevice(Context context) {
        StimDevice myDevice;
        try
        {
            myDevice = getStimDeviceObj(context);
        }
        catch(Exception ex)
        {
            Log.e("ERROR", ex.getMessage());
            return null;
        }
        return myDevice;
    }

    /**
     * Reads preferences only while the cache is empty. Once a device with an address is cached,
     * later calls return that same object without decrypting again, until a reset or clear sets
     * the cache back to null.
     */
    public static StimDevice getStimDeviceObj(Context context)
            throws DecryptionException
    {
        String serializedStimDevice = null;
        if(stimDevice == null) {
            // The preference key is also passed on as the key argument to AESHelper inside
            // getAndDecryptPreferenceValue.
            serializedStimDevice = getAndDecryptPreferenceValue(context, "SavedStimDevice");
            if (serializedStimDevice == null) {
                return null;
            }
            else {
                StimDevice savedDevice = new Gson().fromJson(serializedStimDevice, StimDevice.class);
                // A stored record without an address counts as no device and is not cached, so the
                // next call reads and decrypts preferences again.
                if (savedDevice != null && savedDevice.getAddress() != null) {
                    stimDevice = savedDevice;
                } else {
                    return null;
                }
            }
        }
        return stimDevice;
    }

    /**
     * Sets the cache before saving, so getStimDeviceObj returns this object even if encryption
     * fails and nothing is written.
     */
    public static void setStimDevice(Context context, StimDevice device){
        stimDevice = device;
        String serializedStimDevice = new Gson().toJson(device);
        if (serializedStimDevice !=  "" & serializedStimDevice !=  null) {
            encryptAndSavePreferenceValue(context, "SavedStimDevice", serializedStimDevice);
        }
    }

    /**
     * A null context gives null instead of an exception. Otherwise the context is recorded through
     * ensureAppContext, so later context-free calls can use it.
     */
    public static String getPreferenceValue(Context context, String key){
        if (context == null) {
            return null;
        } else {
            ensureAppContext(context);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing key returns null. Many callers use null as the sign that a value was never
        // set.
        return preferences.getString(key,null);
    }

    /**
     * apply writes to disk in the background, but reads see the new value in memory at once.
     */
    public static void savePreferenceValue(Context context, String key, String value){
        if (context == null) {
            return;
        } else {
            ensureAppContext(context);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key,value);

        editor.apply();
    }

    /**
     * Empty or missing stored text returns null without decrypting. Any decryption error becomes a
     * DecryptionException, and the caller decides what to do about the stored entry.
     */
    public static String getAndDecryptPreferenceValue(Context context, String key)
            throws DecryptionException
    {
        String value = getPreferenceValue(context, key);
        String result = null;
        if(value !=  null && !value.isEmpty())
        {
            try
            {
                // Pairs with encryptAndSavePreferenceValue, which passes the same preference key
                // in the same argument position.
                result = AESHelper.decrypt(value, key);
            }
            catch(Exception ex)
            {
                Log.e("DECRYPT EXCEPTION", " ########################" + ex.getMessage());
                throw new DecryptionException();
            }
        }
        return result;
    }

    /**
     * If encryption fails, nothing is saved and any earlier value under the key stays as it was.
     * The error is only logged.
     */
    public static void encryptAndSavePreferenceValue(Context context, String key, String value){
        try
        {
            String encryptedValue = AESHelper.encrypt(value, key);
            savePreferenceValue(context, key, encryptedValue);
        }
        catch(Exception ex)
        {
            Log.e("ENCRYPT EXCEPTION", ex.getMessage());
        }
    }

    /**
     * A null context gives an empty string here, while the newer reader gives null. A missing key
     * or a failed decrypt leaves value as the initial empty literal, which the last line returns
     * as null.
     */
    public static String getAndDecryptPreferenceValueOlderSDK(Context context, String key){
        if (context == null) {
            return "";
        } else {
            ensureAppContext(context);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String encrptedValue = preferences.getString(key,null);
        String value = "";
        try{
            if (encrptedValue != null) {
                value = AESHelper.decrypt(SEED, encrptedValue);
            }
        }
        catch (Exception ex){
            Log.e("DECRYPT EXCEPTION", ex.getMessage());
        }
        return (value != ""? value : null);
    }

    /**
     * Passes SEED as the key argument instead of the preference key. If encryption fails, an empty
     * string is stored and overwrites any earlier value.
     */
    public static void encryptAndSavePreferenceValueOlderSDK(Context context, String key, String value){
        if (context == null) {
            return;
        } else {
            ensureAppContext(context);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        String encrptedValue = "";
        try{
            encrptedValue = AESHelper.encrypt(SEED, value);
        }
        catch (Exception ex){
            Log.e("DECRYPT EXCEPTION", ex.getMessage());
        }
        editor.putString(key,encrptedValue);
        editor.apply();
    }

    /**
     * An empty results array counts as granted here; the platform delivers one when a permission
     * request is interrupted.
     */
    public static boolean checkUserPermissions(final int[] results) {
        for (int i = 0; i < results.length; i++) {
            if (results[i] != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * new Handler() binds to the looper of the thread making the first call, so that thread must
     * have a looper. Every later caller shares the same handler.
     */
    public static Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    public static void setHandler(Handler handler) {
        SystemManager.handler = handler;
    }

    /**
     * True only when a FragmentActivity host can be resolved and it is neither finishing nor
     * destroyed. Every alert helper checks this before building its fragment.
     */
    public static boolean canShowDialog(Context context) {
        FragmentActivity activity = resolveFragmentActivity(context);
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * A context that is not a FragmentActivity, such as the application context, falls back to the
     * current activity. null means there is no host.
     */
    public static FragmentActivity resolveFragmentActivity(Context context) {
        if (context instanceof FragmentActivity) {
            return (FragmentActivity) context;
        }

        FragmentActivity current = getCurrentActivity();
        if (current != null) {
            return current;
        }

        return null;
    }

    /**
     * numberSec and method go to the countdown dialog. Errors while building or showing it are
     * swallowed, and then the runnable never runs.
     */
    public static void showAlertCountdown( final Context context, final String title, final String message, final int numberSec, final Runnable method) {
       runOnMainThread(() -> {
           if (!canShowDialog(context)) {
               return;
           }
           try {
               AppAlertDialogFragment fragment = AppAlertDialogFragment.newCountdown(title, message, numberSec)
                       .setCountdownOnFinish(method);
               AppAlertDialogFragment.show(resolveFragmentActivity(context), fragment);
           }catch (Exception ex){
           }

       });
    }

    /**
     * The typed text and the dialog reach the caller through InputCallback.onResult.
     */
    public static void showAlertWithInput(final Context context, final String title, final String message, final String hint, final String positiveButton, final InputCallback callback) {
        runOnMainThread(() -> {
            if (!canShowDialog(context)) {
                return;
            }
            AppAlertDialogFragment fragment = AppAlertDialogFragment.newInput(title, message, hint, positiveButton)
                    .setInputCallback(callback);
            AppAlertDialogFragment.show(resolveFragmentActivity(context), fragment);
        });
    }

    /**
     * image is a drawable resource id. The only button uses neutralCallback.
     */
    public static void showAlertImage(final Context context, final int image, final String title, final String message, final DialogInterface.OnClickListener neutralCallback) {
        runOnMainThread(() -> {
            if (!canShowDialog(context)) {
                return;
            }
            AppAlertDialogFragment fragment = AppAlertDialogFragment.newImage(title, message, image)
                    .setNeutralListener(neutralCallback);
            AppAlertDialogFragment.show(resolveFragmentActivity(context), fragment);
        });
    }

    /**
     * Single-button form: textToShow labels the button and method is its neutral listener. Some
     * callers pass null for both to show a plain notice.
     */
    public static void showAlert( final Context context, final String title, final String message, final String textToShow, final DialogInterface.OnClickListener method) {
        runOnMainThread(() -> {
            if (!canShowDialog(context)) {
                return;
            }
            try {
                AppAlertDialogFragment fragment = AppAlertDialogFragment.newOneButton(title, message, textToShow)
                        .setNeutralListener(method);
                AppAlertDialogFragment.show(resolveFragmentActivity(context), fragment);
            }catch (Exception ex){
            }
        });
    }

    /**
     * Two-button form used for confirmations such as leaving the app and rating. The positive and
     * negative listeners are attached separately.
     */
    public static void showAlert( final Context context, final String title, final String message, final String positiveMessage,
                                  final DialogInterface.OnClickListener positiveMethod, final String negativeMessage,
                                  final DialogInterface.OnClickListener negativeMethod) {
        runOnMainThread(() -> {
            if (!canShowDialog(context)) {
                return;
            }
            try {
                AppAlertDialogFragment fragment = AppAlertDialogFragment.newTwoButton(title, message, positiveMessage, negativeMessage)
                        .setPositiveListener(positiveMethod)
                        .setNegativeListener(negativeMethod);
                AppAlertDialogFragment.show(resolveFragmentActivity(context), fragment);
            }catch (Exception ex){
            }
        });
    }

    /**
     * Three-button form. Each of the three labels has its own listener, and any error while
     * showing is swallowed like in the other forms.
     */
    public static void showAlert( final Context context, final String title, final String message, final String positiveMessage,
                                  final DialogInterface.OnClickListener positiveMethod, final String negativeMessage,
                                  final DialogInterface.OnClickListener negativeMethod, final String neutralButton,
                                  final DialogInterface.OnClickListener neutralMethod) {
        runOnMainThread(() -> {
            if (!canShowDialog(context)) {
                return;
            }
            try {
                AppAlertDialogFragment fragment = AppAlertDialogFragment.newThreeButton(title, message, positiveMessage, negativeMessage, neutralButton)
                        .setPositiveListener(positiveMethod)
                        .setNegativeListener(negativeMethod)
                        .setNeutralListener(neutralMethod);
                AppAlertDialogFragment.show(resolveFragmentActivity(context), fragment);
            }catch (Exception ex){
            }
        });
    }

    /**
     * Each font is loaded once, from the first context that asks for it, and reused for the life
     * of the process.
     */
    private static Typeface fontBold, fontMedium, fontLight;
    private static boolean isDemoMode = false;
    private static boolean goToTreatment = false;
    private static final String preferenceFirstTimeConnect = "firstTimeConnect";
    private static String firstTimeConnect;
    private static boolean isReminderSwitchOn = false;
    private static boolean startBLEService;

    /**
     * Created lazily by its getter. Setting it to null, as the reset paths do, makes the next get
     * return a new empty map.
     */
    private static HashMap<TypeCharacteristic, STIMCharacteristic> stimCharacteristicHashMap;

    public static Typeface getFontBold(Context context){
        if (fontBold == null) {
            fontBold = context.getResources().getFont(R.font.font_bold);
        }
        return fontBold;
    }

    public static Typeface getFontMedium(Context context){
        if (fontMedium == null) {
            fontMedium = context.getResources().getFont(R.font.font_medium);
        }
        return fontMedium;
    }

    /**
     * Share of sessions left, rounded down. With 3 of 10 done, (10-3)*100/10 gives 70.
     * totalSessions 0 throws ArithmeticException from the integer division.
     */
    public static int getProgressTreatmentSessionPercent(int currentPosition, int totalSessions)
    {
        return ((totalSessions - currentPosition) * 100) / totalSessions;
    }

    public static Typeface getFontLight(Context context){
        if (fontLight == null) {
            fontLight = context.getResources().getFont(R.font.font_light);
        }
        return fontLight;
    }

    /**
     * Overwrites the static Typeface.DEFAULT through reflection, so views created afterwards that
     * use the default face get font. If the field cannot be found or set, the error is printed and
     * the default stays.
     */
    public static void replaceFont(Typeface font) {
        try {
                /* Get the Typeface class */
            Class<?> clazz = Typeface.class;

                /* Get the declared DEFAULT field */
            Field defaultField;
            defaultField = clazz.getDeclaredField("DEFAULT");

                /* Since it's a private field make it accessible */
            defaultField.setAccessible(true);

                /* Assign custom typeface to the DEFAULT field */
            defaultField.set(null, font);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public static boolean isGoToTreatment() {
        return goToTreatment;
    }

    public static void setGoToTreatment(boolean goToTreatment) {
        SystemManager.goToTreatment = goToTreatment;
    }

    /**
     * Null until setFirstTimeConnect has stored the resource string; resetInterfaceDemoMode and
     * resetInterfaceFailedHandshake store it again after wiping.
     */
    public static String getFirstTimeConnect(Context context) {
        return getPreferenceValue(context,preferenceFirstTimeConnect);
    }

    public static void setFirstTimeConnect(Context context ) {
        savePreferenceValue(context, preferenceFirstTimeConnect, context.getString(R.string.first_time_connect));
    }

    /**
     * The whole string must match: a local part of letters, digits and ._%+-, then @, then a
     * domain that has a dot and ends in at least two letters. A domain without a dot fails.
     */
    public static boolean validateEmail(String email){
        String emailPattern = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}";

        Pattern identifierEmailPattern = Pattern.compile(emailPattern);

        Matcher matcher = identifierEmailPattern.matcher(email);

        return matcher.matches();
    }

    /**
     * An optional leading plus, then 10 to 13 digits and nothing else. Spaces, dashes or brackets
     * make it fail, so a plain 10-digit number passes and a 9-digit one fails.
     */
    public static boolean validatePhone(String phone){
        String regEx = "^[+]?[0-9]{10,13}$";

        Pattern pattern = Pattern.compile(regEx);

        Matcher matcher = pattern.matcher(phone);

        return matcher.matches();
    }

    /**
     * Exactly ten hexadecimal characters, upper or lower case. Nine characters, or any letter past
     * f, fails.
     */
    public static boolean validateEnteredSerialNumber(String enteredSerialNumber){
        return enteredSerialNumber.matches("[a-fA-F0-9]{10}");
    }

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * A non-null activity also refreshes appContext, so the newest application context wins.
     * Passing null clears the current activity but keeps appContext.
     */
    public static void setCurrentActivity(@Nullable BaseActivity currentActivity) {
        SystemManager.currentActivity = currentActivity;
        if (currentActivity != null) {
            appContext = currentActivity.getApplicationContext();
        }
    }

    /**
     * Falls back to the current activity's application context and caches it. When neither is
     * known it returns null, and the preference helpers given that null return their defaults.
     */
    public static Context getAppContext() {
        if (appContext != null) {
            return appContext;
        }
        if (currentActivity != null) {
            appContext = currentActivity.getApplicationContext();
            return appContext;
        }
        return null;
    }

    /**
     * The first non-null context wins and later calls leave appContext alone. The application
     * context is preferred because it outlives any activity.
     */
    public static void ensureAppContext(@Nullable Context context) {
        if (context == null || appContext != null) {
            return;
        }
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    public static void hideSoftKeyBoard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * commit writes synchronously, so once this returns, reads and the writes
     * resetInterfaceDemoMode makes next all see the cleared store.
     */
    public static void clearSharedPreferences(Context context) {
        if (context == null) {
            return;
        } else {
            ensureAppContext(context);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();
        sharedPreferencesEditor.clear();
        sharedPreferencesEditor.commit();
    }

    /**
     * A missing key and a null context both read as false.
     */
    public static boolean getPreferenceBooleanValue(Context context, String key){
        if (context == null) {
            return false;
        } else {
            ensureAppContext(context);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean(key,false);
    }

    public static void savePreferenceValue(Context context, String key, boolean value){
        if (context == null) {
            return;
        } else {
            ensureAppContext(context);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key,value);

        editor.apply();
    }

    /**
     * A missing key and a null context both read as 0, as in getPreferenceIntValue.
     */
    public static long getPreferencelongValue(Context context, String key){
        if (context == null) {
            return 0;
        } else {
            ensureAppContext(context);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getLong(key,0);
    }

    public static void savePreferencelongValue(Context context, String key, long value){
        if (context == null) {
            return;
        } else {
            ensureAppContext(context);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key,value);

        editor.apply();
    }

    public static int getPreferenceIntValue(Context context, String key){
        if (context == null) {
            return 0;
        } else {
            ensureAppContext(context);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getInt(key,0);
    }

    public static void setPreferenceIntValue(Context context, String key, int value){
        if (context == null) {
            return;
        } else {
            ensureAppContext(context);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key,value);

        editor.apply();
    }

    private static final String preferenceAppHasBeenLaunched = "AppHasLaunched";


    /**
     * Only presence matters: any stored string counts as launched.
     */
    public static boolean appHasBeenLaunched(Context context){
        return getPreferenceValue(context, preferenceAppHasBeenLaunched) != null;
    }

    public static void setAppHasBeenLaunched(Context context){
        savePreferenceValue(context, preferenceAppHasBeenLaunched, context.getString(R.string.appHasBeenLaunched));
    }

    private static final String preferenceReminderTime = "SavedReminderTime";

    /**
     * With nothing stored, it returns a new STIMTime with that class's own defaults. The default
     * is not saved.
     */
    public static STIMTime getReminderTimeSelected(Context context) {
        String serializedReminderTimeSelected = getPreferenceValue(context, preferenceReminderTime);
        STIMTime defaultReminderTime = new STIMTime();

        if (serializedReminderTimeSelected != null) {
            return new Gson().fromJson(serializedReminderTimeSelected, STIMTime.class);
        }
        else {
            return defaultReminderTime;
        }
    }

    public static void setReminderTimeSelected(Context context, STIMTime remTime){
        String serializedRemTime = new Gson().toJson(remTime);
        savePreferenceValue(context, preferenceReminderTime, serializedRemTime);
    }

    private static final String preferenceReminderSwitchState = "ReminderSwitchState";

    public static boolean isReminderSwitchOn(Context context) {
        return getPreferenceBooleanValue(context, preferenceReminderSwitchState);
    }

    public static void setIsReminderSwitchOn(Context context, boolean isRemOn){
        savePreferenceValue(context, preferenceReminderSwitchState, isRemOn);
    }

    public static int getCurrent_status() {
        return current_status;
    }

    public static void setCurrent_status(int current_status) {
        SystemManager.current_status = current_status;
    }

    public static void setStimCharacteristicHashMap(HashMap<TypeCharacteristic, STIMCharacteristic> hash) {
        stimCharacteristicHashMap = hash;
    }

    public static HashMap<TypeCharacteristic, STIMCharacteristic> getStimCharacteristicHashMap() {
        if(stimCharacteristicHashMap == null)
            stimCharacteristicHashMap = new HashMap<TypeCharacteristic, STIMCharacteristic>();
        return stimCharacteristicHashMap;
    }

    /**
     * Splits seconds into hours, minutes and seconds. For 3725: 3725/3600 is 1 hour, 3725/60 is 62
     * and 62%60 is 2 minutes, and 3725%60 is 5 seconds.
     */
    public static TreatmentSessionTime getTreatmentSessionTime(int treatmentTime){
        return new TreatmentSessionTime(treatmentTime / 3600, treatmentTime / 60 % 60, treatmentTime % 60);
    }

    /**
     * Picks the key from language and country. fr-CA and es-US have their own keys; every other
     * locale, fr-FR included, gets the base key.
     */
    public static String getAndroidHelpResourceUrl() {
        Locale current = Locale.getDefault();
        String localeTag = current.getLanguage() + "-" + current.getCountry();
        if (localeTag.equals("fr-CA")) {
            return firebaseRemoteConfig.getString("Link_AndroidHelp_Resources_fr");
        } else if (localeTag.equals("es-US")) {
            return firebaseRemoteConfig.getString("Link_AndroidHelp_Resources_es");
        } else {
            return firebaseRemoteConfig.getString("Link_AndroidHelp_Resources");
        }
    }

    public static String getAndroidHelpPairScreenUrl() {
        Locale current = Locale.getDefault();
        String localeTag = current.getLanguage() + "-" + current.getCountry();
        if (localeTag.equals("fr-CA")) {
            return firebaseRemoteConfig.getString("Link_AndroidHelp_PairScreen_fr");
        } else if (localeTag.equals("es-US")) {
            return firebaseRemoteConfig.getString("Link_AndroidHelp_PairScreen_es");
        } else {
            return firebaseRemoteConfig.getString("Link_AndroidHelp_PairScreen");
        }
    }

    public static String getAndroidHelpTreatmentUrl() {
        return firebaseRemoteConfig.getString("Link_AndroidHelp_Treatment");
    }

    /**
     * Chooses the action-bar logo from the last model number stored in preferences, not from the
     * cached device. It does nothing without a current activity that has an action bar.
     */
    public static void updateLogo(int fromHomeScreen) {
        if (getCurrentActivity() == null || getCurrentActivity().getSupportActionBar() == null)
            return;

        // The pairing screen always shows the default logo.
        if (getCurrentActivity() instanceof PairDeviceActivity) {
            getCurrentActivity().getSupportActionBar().setLogo(R.drawable.ic_dalvirel_logo);
            return;
        }

        String modelNumber = SystemManager.getInstance().getLastModelNumberConnected(getCurrentActivity());

        // No stored model, help paused, or the ACHC flag set while fromHomeScreen is 0: each of
        // these falls back to the default logo.
        if (modelNumber == null || pauseHelp || (fromHomeScreen == 0 && achcOpen)) {
            getCurrentActivity().getSupportActionBar().setLogo(R.drawable.ic_dalvirel_logo);
            return;
        }

        switch (modelNumber) {
            case "4301":
                getCurrentActivity().getSupportActionBar().setLogo(R.drawable.logo_accel_stim);
                break;
            case "5212":
                getCurrentActivity().getSupportActionBar().setLogo(R.drawable.logo_spinal_stim);
                break;
            // For 5404 no logo call is made, so whatever logo the bar already shows stays.
            case "5404":
                break;
            case "5505":
                getCurrentActivity().getSupportActionBar().setLogo(R.drawable.logo_cervical_stim);
                break;
            default:
                // The default logo is set after each entry that does not match. A model in the
                // array therefore ends with the physio logo, one not in it ends with the default,
                // and an empty array leaves the bar untouched.
                for (int i = 0; i < TreatmentFragment.PHYSIO_STIM_MODEL.length; i++) {
                    if (TreatmentFragment.PHYSIO_STIM_MODEL[i].equals(modelNumber)) {
                        getCurrentActivity().getSupportActionBar().setLogo(R.drawable.logo_physio_stim);
                        return;
                    }
                    getCurrentActivity().getSupportActionBar().setLogo(R.drawable.ic_dalvirel_logo);
                }
                break;
        }
    }

    /**
     * Saves the BLE copy only when it has a model number, so a read without one does not replace
     * the stored device.
     */
    public void updateStimDeviceInfoFromBle(StimDevice bleStimDevice, Context context) {
        if (bleStimDevice != null && bleStimDevice.getModelNumber() != null) {
            SystemManager.setStimDevice(context, bleStimDevice);
        }
    }

    /**
     * At density 2.0, 100 px gives 50 dp, and pxFromDp turns 50 dp back into 100 px.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    private static final String preferenceStartBLEService = "startBLEService";

    public static boolean isStartBLEService(Context context) {
        return getPreferenceBooleanValue(context, preferenceStartBLEService);
    }

    public static void setStartBLEService(Context context, boolean isStartBLEService) {
        savePreferenceValue(context, preferenceStartBLEService, isStartBLEService);
    }

    /**
     * Expired once a full year has passed since the first treatment, the exact instant included.
     * With no first treatment date the base is now, so the device counts as not expired. It reads
     * the cached stimDevice, so getStimDevice must have loaded it first.
     */
    public boolean isDeviceExpired() {
        Date firstTreatmentDate = stimDevice.getFirstTreatmentDate();
        boolean isExpired = false;

        Calendar calFirstTreatment = Calendar.getInstance();
        if (firstTreatmentDate != null)
        {
            calFirstTreatment.setTime(firstTreatmentDate);
        }
        calFirstTreatment.add(Calendar.YEAR, 1);

        Calendar currentDateTime = Calendar.getInstance();
        isExpired = calFirstTreatment.before(currentDateTime);
        isExpired = isExpired | calFirstTreatment.equals(currentDateTime);

        return isExpired;
    }

    private String lastIndexSessionSentToCloud;

    /**
     * True only when the device's last recorded session count string equals the string stored
     * after the last upload. Any missing piece gives false, and then sendComplianceDataToTheServer
     * uploads.
     */
    public static boolean isDataSentToCloudToday(Context context) {
        StimDevice stDev = getStimDevice(context);
        DeviceInfo devInfo = stDev != null ? DeviceInfo.findDeviceBySerialNumber(stDev.getSerialNumber()) : null;
        if (stDev != null && stDev.getSerialNumber() != null && devInfo != null) {
            String sessionIndexForDevice = devInfo.getLastRecordSessionCount(stDev.getSerialNumber());
            if (sessionIndexForDevice == null) {
                return false;
            }
            String lastIndexSessionSentToCloudFromPreferences = getlastIndexSessionSentToCloud(context);
            if (lastIndexSessionSentToCloudFromPreferences == null) {
                return false;
            } else {
                return sessionIndexForDevice.equals(lastIndexSessionSentToCloudFromPreferences);
            }
        } else {
            return false;
        }
    }

    /**
     * Reads the whole asset as UTF-8 in one go. An I/O error returns null.
     */
    public static String loadJsonFromAsset(Context context, String filePath) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(filePath);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }
    /**
     * Preference key of the session index last sent to the server, compared in
     * isDataSentToCloudToday.
     */
    private static final String preferenceLastIndexSessionSentToCloud = "Index,Session";

    public static String getlastIndexSessionSentToCloud(Context context) {
        return getPreferenceValue(context, preferenceLastIndexSessionSentToCloud);
    }

    public static void setlastIndexSessionSentToCloud(Context context, String lastIndexSessionSentToCloud) {
        savePreferenceValue(context, preferenceLastIndexSessionSentToCloud, lastIndexSessionSentToCloud);
    }

    public static String getServerUrl() {
        return "";
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    /**
     * The first call creates the analytics instance from currentActivity, so an activity must have
     * been set before the first event. Later calls reuse that instance.
     */
    public static void logEvent(String eventName, Bundle bundle) {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(SystemManager.currentActivity);
        }
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two upper-case hex digits per byte, high nibble first. Masking with 0xFF turns
     * negative bytes positive, so (byte) -1 becomes FF and 10 becomes 0A. An empty array gives an
     * empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static boolean isForceShowProgressDialog() {
        return forceShowProgressDialog;
    }

    public static void setForceShowProgressDialog(boolean forceShowProgressDialog) {
        SystemManager.forceShowProgressDialog = forceShowProgressDialog;
    }

    private static boolean forceShowProgressDialog = false;

    /**
     * ISO-8859-1 maps each byte value 0-255 to exactly one char and back, so an array saved by
     * setBytes comes back with the same bytes and length.
     */
    public static byte[] getBytes(Context context, String key) {
        if (context == null) {
            return null;
        } else {
            ensureAppContext(context);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        byte[] bytes = null;
        String stringBytes = preferences.getString(key, null);
        if (stringBytes != null) {
            bytes = stringBytes.getBytes(StandardCharsets.ISO_8859_1);
        }
        return bytes;
    }

    /**
     * A null array is ignored and does not clear the key. commit makes the write synchronous.
     */
    public static void setBytes(Context context, String key, byte[] bytes) {
        if (context == null) {
            return;
        }
        if (bytes == null) {
            return;
        } else {
            ensureAppContext(context);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        String converted = new String(bytes, StandardCharsets.ISO_8859_1);
        editor.putString(key, converted);
        editor.commit();
    }

    public static Survey getCurrentSurvey() {
        return currentSurvey;
    }

    public static void setCurrentSurvey(Survey survey) {
        currentSurvey = survey;
    }

    public static void setCurrentSurveyType(String surveyType) {
        currentSurveyType = surveyType;
    }

    public static String getCurrentSurveyType() {
        return currentSurveyType;
    }

    /**
     * Sets the static flag that getEncryptedSN reads and saves it under demo_mode.
     */
    public void setSettingsDemoMode(Context context, boolean isDemoMode) {
        SystemManager.isDemoMode = isDemoMode;
        savePreferenceValue(context, "demo_mode", isDemoMode);
    }

    /**
     * These model checks read the last model number saved in preferences, so they reflect the last
     * connection even when no device is cached. No stored model gives false.
     */
    public static boolean isClinicalDevice(Context context) {
        String modelNumberConnected = getInstance().getLastModelNumberConnected(context);
        if (modelNumberConnected == null) {
            return false;
        }
        return modelNumberConnected.equals("5404");
    }

    public static boolean isSpinalStimDevice(Context context) {
        String modelNumberConnected = getInstance().getLastModelNumberConnected(context);
        if (modelNumberConnected == null) {
            return false;
        }
        return modelNumberConnected.equals("5212");
    }

    public static boolean isCervicalStimDevice(Context context) {
        String modelNumberConnected = getInstance().getLastModelNumberConnected(context);
        if (modelNumberConnected == null) {
            return false;
        }
        return modelNumberConnected.equals("5505");
    }

    /**
     * Physio covers several model numbers, so membership in TreatmentFragment.PHYSIO_STIM_MODEL is
     * tested instead of one equals call.
     */
    public static boolean isPhysioStimDevice(Context context) {
        String modelNumberConnected = getInstance().getLastModelNumberConnected(context);
        if (modelNumberConnected == null) {
            return false;
        }
        return arrayContainsString(TreatmentFragment.PHYSIO_STIM_MODEL, modelNumberConnected);
    }

    public static boolean isAccelStimDevice(Context context) {
        StimDevice stimDevice = getStimDevice(context);
        String modelNumberConnected = getInstance().getLastModelNumberConnected(context);
        if (modelNumberConnected == null) {
            return false;
        }
        return modelNumberConnected.equals("4301");
    }

    /**
     * Uses ar[i].equals, so a null entry in the array throws, while a null str simply gives false.
     */
    public static boolean arrayContainsString(String[] ar, String str){
        for(int i = 0; i < ar.length; i++){
            if(ar[i].equals(str)){
                return true;
            }
        }
        return false;
    }

    /**
     * Runs once: later calls return at once because the instance is already set. Values from the
     * XML defaults apply until a fetch has been activated.
     */
    public static void initFirebaseConfig() {
        if (firebaseRemoteConfig != null) {
            return;
        }
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Allows a new fetch at most every 2 seconds.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(2)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // Set default Remote Config parameter values.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        fetchRemoteConfig();
    }

    /**
     * fetch(0) asks for values no older than zero seconds. On success they are activated, so the
     * getters return remote values from then on. A failed fetch keeps the defaults or the values
     * activated earlier.
     */
    private static void fetchRemoteConfig() {
        firebaseRemoteConfig.fetch(0)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            firebaseRemoteConfig.activate();
                        }
                    }
                });
    }

    public static Boolean getShowTrackerTab() {
        return false;
    }

    /**
     * Guarded: false until initFirebaseConfig has run.
     */
    public static boolean getShowTrackerAlert() {
        return firebaseRemoteConfig == null ? false : firebaseRemoteConfig.getBoolean("showTrackerAlert");
    }

    /**
     * Schedules a one-off check 60000 ms later on the main thread. A stored trackerAlertShown
     * skips scheduling entirely; otherwise the remote flag is read when the timer fires, not now.
     */
    public static void scheduleTrackerAlert(Context context) {
        if (context != null) {
            Context appCtx = context.getApplicationContext() != null
                    ? context.getApplicationContext()
                    : context;
            ensureAppContext(appCtx);
        }

        Context prefCtx = getAppContext();
        if (prefCtx != null && getPreferenceBooleanValue(prefCtx, "trackerAlertShown")) {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!getShowTrackerAlert()) {
                    return;
                }
                // Shown on whatever activity is current when the timer fires. canShowDialog drops
                // it if there is none.
                showTrackerAlert(getCurrentActivity());
            }
        }, 60000);
    }

    /**
     * trackerAlertShown is written only from the OK listener, so an alert that was never shown or
     * not confirmed is offered again the next time scheduleTrackerAlert runs.
     */
    public static void showTrackerAlert(final Activity activity) {
        if (!canShowDialog(activity)) {
            return;
        }
        Context pref = getAppContext();
        if (pref == null) {
            pref = activity.getApplicationContext();
            ensureAppContext(pref);
        }
        final Context prefCtx = pref;
        showAlert(activity, "",
                activity.getString(R.string.tracker_alert_message),
                activity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savePreferenceValue(prefCtx, "trackerAlertShown", true);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    public static String getTrackerHelpUrl() {
        Locale current = Locale.getDefault();
        String localeTag = current.getLanguage() + "-" + current.getCountry();
        if (localeTag.equals("fr-CA")) {
            return firebaseRemoteConfig.getString("Link_AndroidHelp_TrackerConnect_fr");
        } else if (localeTag.equals("es-US")) {
            return firebaseRemoteConfig.getString("Link_AndroidHelp_TrackerConnect_es");
        } else {
            return firebaseRemoteConfig.getString("Link_AndroidHelp_TrackerConnect");
        }
    }

    /**
     * Falls back to 7 when the remote text is not an integer, the empty string of a missing key
     * included. getDaysHRDisplay below works the same way.
     */
    public static int getDaysStepsDisplay() {
        String days = firebaseRemoteConfig.getString("days_Steps_display");
        int result = 7;
        if (days != null) {
            try {
                result = Integer.parseInt(days);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static int getDaysHRDisplay() {
        String days = firebaseRemoteConfig.getString("days_HR_diaplay");
        int result = 7;
        if (days != null) {
            try {
                result = Integer.parseInt(days);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static String getCalendarHelpUrl() {
        Locale current = Locale.getDefault();
        String localeTag = current.getLanguage() + "-" + current.getCountry();
        if (localeTag.equals("fr-CA")) {
            return firebaseRemoteConfig.getString("Link_AndroidHelp_Calendar_fr");
        } else if (localeTag.equals("es-US")) {
            return firebaseRemoteConfig.getString("Link_AndroidHelp_Calendar_es");
        } else {
            return firebaseRemoteConfig.getString("Link_AndroidHelp_Calendar");
        }
    }

    /**
     * Runs initFirebaseConfig itself if needed. A blank remote value falls back to a fixed address
     * for that locale.
     */
    public static String getPrivacyUrl() {
        if (firebaseRemoteConfig == null)
            initFirebaseConfig();
        String privacyUrl = null;
        Locale current = Locale.getDefault();
        String localeTag = current.getLanguage() + "-" + current.getCountry();
        if (localeTag.equals("fr-CA")) {
            privacyUrl = firebaseRemoteConfig.getString("privacy_url_fr");
            if (privacyUrl == null || privacyUrl.trim().isEmpty())
                privacyUrl = "https://verification.vendor.example/OTC%20FR/";
        } else if (localeTag.equals("es-US")) {
            privacyUrl = firebaseRemoteConfig.getString("privacy_url_es");
            if (privacyUrl == null || privacyUrl.trim().isEmpty())
                privacyUrl = "https://verification.vendor.example/OTC%20ES/";
        } else {
            privacyUrl = firebaseRemoteConfig.getString("privacy_url");
            if (privacyUrl == null || privacyUrl.trim().isEmpty())
                privacyUrl = "https://verification.vendor.example/OTC/";
        }
        return privacyUrl;
    }

    public static String getSpinalStimVideosId(){
        return firebaseRemoteConfig.getString("Spinal_Videos_en");
    }

    public static String getSpinalStimVideosId_fr(){
        return firebaseRemoteConfig.getString("Spinal_Videos_fr");
    }

    public static String getSpinalStimVideosId_es(){
        return firebaseRemoteConfig.getString("Spinal_Videos_es");
    }

    public static String getPhysioStimVideosId(){
        return firebaseRemoteConfig.getString("Physio_Videos_en");
    }

    public static String getPhysioStimVideosId_fr(){
        return firebaseRemoteConfig.getString("Physio_Videos_fr");
    }

    public static String getPhysioStimVideosId_es(){
        return firebaseRemoteConfig.getString("Physio_Videos_es");
    }

    public static String getCervicalStim_VideosId(){
        return firebaseRemoteConfig.getString("Cervical_Videos_en");
    }

    public static String getCervicalStim_VideosId_fr(){
        return firebaseRemoteConfig.getString("Cervical_Videos_fr");
    }

    public static String getCervicalStim_VideosId_es(){
        return firebaseRemoteConfig.getString("Cervical_Videos_es");
    }

    public static String getAccelStim_VideosId(){
        return firebaseRemoteConfig.getString("Accel_Videos_en");
    }

    public static String getAccelStim_VideosId_fr(){
        return firebaseRemoteConfig.getString("Accel_Videos_fr");
    }

    public static String getAccelStim_VideosId_es(){
        return firebaseRemoteConfig.getString("Accel_Videos_es");
    }

    public static  String getModels_Hide_PROM_Tab(){
        return  firebaseRemoteConfig.getString("Models_Hide_PROM_2_1");
    }

    public static boolean enablePromTab(Context context) {
        return true;
    }


    /**
     * These remote texts have every double-quote character removed, so a value stored with
     * surrounding quotes comes back bare.
     */
    public static String getODI_Introduction() {
        return firebaseRemoteConfig.getString("ODI_Introduction").replace("\"", "");
    }

    public static String getNDI_Introduction() {
        return firebaseRemoteConfig.getString("NDI_Introduction").replace("\"", "");
    }

    public static String getUEFI_Introduction() {
        return firebaseRemoteConfig.getString("UEFI_Introduction").replace("\"", "");
    }

    public static String getLEFI_Introduction() {
        return firebaseRemoteConfig.getString("LEFI_Introduction").replace("\"", "");
    }

    public static String getSource_LEFI() { return firebaseRemoteConfig.getString("Source_LEFI").replace("\"", "");}

    public static String getSource_UEFI() { return firebaseRemoteConfig.getString("Source_UEFI").replace("\"", "");}

    public static String getSource_ODI() { return  firebaseRemoteConfig.getString("Source_ODI").replace("\"", "");}

    public static String getSource_NDI() { return firebaseRemoteConfig.getString("Source_NDI").replace("\"", "");}

    public static String getLatestDemoAppVersionNumber() { return firebaseRemoteConfig.getString("Demo_Android_Latest_Version_Supported").replace("\"", ""); }

    public static String getAppVersionNumber() { return firebaseRemoteConfig.getString("Android_Minimum_Version_Supported").replace("\"", ""); }

    public static String getSupportedFirmwareVersion() { return firebaseRemoteConfig.getString("Firmware_Version").replace("\"", ""); }

    public static String getLegendInterpretationNDI_ODI() { return firebaseRemoteConfig.getString("Legend_Interpretation_NDI_ODI").replace("\"", "");}

    public static String getNDIIntroduction() {
        return firebaseRemoteConfig.getString("NDI_Introduction").replace("\"", "");
    }

    public static String getLegendInterpretationUEFI_LEFS() {return firebaseRemoteConfig.getString("Legend_Interpretation_UEFI_LEFS").replace("\"", "");}

    public static String getODISurveyLink() {
        return firebaseRemoteConfig.getString("ODI_survey_internet_link").replace("\"", "");
    }

    public static String getNDISurveyLink() {
        return firebaseRemoteConfig.getString("NDI_survey_internet_link").replace("\"", "");
    }

    public static String getUEFISurveyLink() {
        return firebaseRemoteConfig.getString("UEFI_survey_internet_link").replace("\"", "");
    }

    public static String getSurveyContactNDI() { return firebaseRemoteConfig.getString("survey_contact_NDI").replace("\"", "");}

    public static String getSurveyContactODI() { return firebaseRemoteConfig.getString("survey_contact_ODI").replace("\"", "");}

    public static String getSurveyContactUEFI() { return firebaseRemoteConfig.getString("survey_contact_UEFI").replace("\"", "");}

    public static String getSurveyContactLEFI() { return firebaseRemoteConfig.getString("survey_contact_LEFI").replace("\"", "");}

    public static String getNDIInstructions() { return firebaseRemoteConfig.getString("NDI_Instructions").replace("\"", "");}

    public static String getODIInstructions() { return firebaseRemoteConfig.getString("ODI_Instructions").replace("\"", "");}

    /**
     * Unlike its neighbours, this returns the value with any quote characters kept.
     */
    public static String getNDISectionHeader() { return firebaseRemoteConfig.getString("NDI_SectionHeader");}

    public static String getODISectionHeader() { return firebaseRemoteConfig.getString("ODI_SectionHeader").replace("\"", "");}

    public static String getUEFISectionHeader() { return firebaseRemoteConfig.getString("UEFI_SectionHeader").replace("\"", "");}

    public static String getLEFISectionHeader() { return firebaseRemoteConfig.getString("LEFI_SectionHeader").replace("\"", "");}

    public static String getODIIntroduction() { return firebaseRemoteConfig.getString("ODI_Introduction").replace("\"", "");}

    public static String getUEFI_Instructions() { return firebaseRemoteConfig.getString("UEFI_Instructions").replace("\"", "");}

    public static String getLEFI_Instructions() { return firebaseRemoteConfig.getString("LEFI_Instructions").replace("\"", "");}

    public static String getFaqWebLink() { return firebaseRemoteConfig.getString("Link_Faq").replace("\"", "");}

    public static String getPatientGuideWebLink() {
        Locale current = Locale.getDefault();
        String localeTag = current.getLanguage() + "-" + current.getCountry();
        if (localeTag.equals("fr-CA")) {
            return firebaseRemoteConfig.getString("Link_PatientGuide_fr").replace("\"", "");
        } else if (localeTag.equals("es-US")) {
            return firebaseRemoteConfig.getString("Link_PatientGuide_es").replace("\"", "");
        } else {
            return firebaseRemoteConfig.getString("Link_PatientGuide").replace("\"", "");
        }
    }

    public static String getBioStimWebLink() { return firebaseRemoteConfig.getString("Link_BoneGrowthTherapy").replace("\"", "");}
    public static String getEmailWebLink() { return firebaseRemoteConfig.getString("Link_Email").replace("\"", "");}
    public static String getClinicalManualWebLink() { return firebaseRemoteConfig.getString("Clinical_Link_Manual").replace("\"", "");}
    public static String getClinicalFaqWebLink() { return firebaseRemoteConfig.getString("Clinical_Link_Faq").replace("\"", "");}
    public static String getUpdateEncryptionPairPopup() { return firebaseRemoteConfig.getString("Update_Encryption_Pair_Popup").replace("\"", "");}

    /**
     * The remote day count (default 5) grows by one full step for each stored decline. 5 days with
     * 2 declines gives 5 + 2*5 = 15, and with no declines it stays 5.
     */
    public static int getAppRatingTreatmentDaysCondition() {
        String days = firebaseRemoteConfig.getString("AppRating_TreatmentDays_Condition");
        int result = 5;
        if (days != null) {
            try {
                result = Integer.parseInt(days);
            } catch (Exception e) {
            }
        }
        // Read through getAppContext. Without a recorded context the lookup gives null, which the
        // next lines turn into 0 declines.
        String timesDeclined = getPreferenceValue(getAppContext(), "noTimeDeclined");
        if (timesDeclined == null || timesDeclined.trim().isEmpty())
            timesDeclined = "0";
        int declines = Integer.parseInt(timesDeclined);
        if (timesDeclined != null || !timesDeclined.trim().isEmpty())
            result += (declines * result);
        return result;
    }

    /**
     * Remote minutes (default 1) converted to milliseconds, so 3 gives 180000.
     */
    public static int getAppRatingWaitingTime() {
        String minutes = firebaseRemoteConfig.getString("AppRating_WaitTime_ConditionInMin");
        int result = 1;
        if (minutes != null) {
            try {
                result = Integer.parseInt(minutes);
            } catch (Exception e) {
            }
        }
        return result * 60000;
    }

    /**
     * Number of declines after which showRateAppAlert stops prompting; 2 unless the remote value
     * is an integer.
     */
    public static int getAPpRatingNoOfTimesDecline() {
        String noOfTimes = firebaseRemoteConfig.getString("AppRating_NoOfTimes_Decline");
        int result = 2;
        if (noOfTimes != null) {
            try {
                result = Integer.parseInt(noOfTimes);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Concatenates the video ids of each device-type check that matches, using the key set for the
     * current locale. With no stored model nothing matches and the result is empty.
     */
    public static String getVideosIds(Context context) {
        String result = "";
        Locale current = Locale.getDefault();
        String localLang = current.getLanguage() + "-" + current.getCountry();
        switch (localLang) {
            case "fr-CA":
                if (isSpinalStimDevice(context)) {
                    result += getSpinalStimVideosId_fr();
                }
                if (isPhysioStimDevice(context)) {
                    result += getPhysioStimVideosId_fr();
                }
                if (isCervicalStimDevice(context)) {
                    result += getCervicalStim_VideosId_fr();
                }
                if (isAccelStimDevice(context)) {
                    result += getAccelStim_VideosId_fr();
                }

                break;
            case "es-US":
                if (isSpinalStimDevice(context)) {
                    result += getSpinalStimVideosId_es();
                }
                if (isPhysioStimDevice(context)) {
                    result += getPhysioStimVideosId_es();
                }
                if (isCervicalStimDevice(context)) {
                    result += getCervicalStim_VideosId_es();
                }
                if (isAccelStimDevice(context)) {
                    result += getAccelStim_VideosId_es();
                }
                break;
            default:
                if (isSpinalStimDevice(context)) {
                    result += getSpinalStimVideosId();
                }
                if (isPhysioStimDevice(context)) {
                    result += getPhysioStimVideosId();
                }
                if (isCervicalStimDevice(context)) {
                    result += getCervicalStim_VideosId();
                }
                if (isAccelStimDevice(context)) {
                    result += getAccelStim_VideosId();
                }
        }
        return result;
    }

    public static boolean isRequiredAskForPermissions() {
        return true;
    }

    /**
     * Looks at the active network only, and counts it as connected while it is still connecting.
     */
    public static boolean isConnectedToNetwork(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }


    /**
     * Does a blocking name lookup, so it must run off the main thread, where Android forbids
     * network calls. It returns true whenever the name resolves and false after an
     * UnknownHostException.
     */
    public boolean isInternetAvailable() {
        try {
            InetAddress inetAddress = InetAddress.getByName("www.google.com");
            return !inetAddress.equals("");
        } catch (UnknownHostException e) {
            Log.e("ERROR", e.getMessage());
        }
        return false;
    }

    /**
     * Skips the upload when isDataSentToCloudToday reports that the newest session index was
     * already sent.
     */
    public static void sendComplianceDataToTheServer(Context context) {
        UploadDataToServer dataToServer = new UploadDataToServer();
        if (isDataSentToCloudToday(context)) {
            return;
        }
        dataToServer.uploadData(context);
    }

    public static void synchronizeACHC(Context context){
        UploadDataToServer dataToServer = new UploadDataToServer();
        dataToServer.synchronizeACHC(context);
    }

    /**
     * Until DeviceInfoUploadedOnce is set, a compliance upload is tried before the survey and ACHC
     * syncs.
     */
    public static void synchronizeSurveyData(Context context) {
        if (!getPreferenceBooleanValue(context, "DeviceInfoUploadedOnce")) {
            sendComplianceDataToTheServer(context);
        }

        UploadDataToServer dataToServer = new UploadDataToServer();
        dataToServer.synchronizeSurveyData(context);
        dataToServer.synchronizeACHC(context);
    }

    private boolean instant_gratification = false;
    private static final String INSTANT_GRATIFICATION = "instant_gratification";

    public void setInstant_gratification(Context context, boolean newStatus)
    {
        savePreferenceValue(context, INSTANT_GRATIFICATION, newStatus);
        this.instant_gratification = newStatus;
    }

    public boolean isInstant_gratification(Context context) {
        return getPreferenceBooleanValue(context, INSTANT_GRATIFICATION);
    }

    private int progress_percent = 0;
    private static final String PROGRESS_TREATMENT_SESSION = "progress_percent";

    /**
     * 0 doubles as "not loaded", so a stored 0 is read from preferences again on every call. Any
     * other value is cached on the singleton. getPrescribed_time and getProgress_time below work
     * the same way.
     */
    public int getProgress_percent(Context context)
    {
        if(progress_percent == 0)
            progress_percent = getPreferenceIntValue(context, PROGRESS_TREATMENT_SESSION);
        return progress_percent;
    }

    public void setProgress_percent(Context context, int percent)
    {
        setPreferenceIntValue(context, PROGRESS_TREATMENT_SESSION, percent);
        this.progress_percent = percent;
    }

    private int prescribed_time = 0;
    private static final String PRESCRIBED_TIME = "prescribed_time";

    public int getPrescribed_time(Context context)
    {
        if(prescribed_time == 0)
            prescribed_time = getPreferenceIntValue(context, PRESCRIBED_TIME);
        return prescribed_time;
    }

    public void setPrescribed_time(Context context, int mins) {
        setPreferenceIntValue(context, PRESCRIBED_TIME, mins);
        this.prescribed_time = mins;
    }

    private int progress_time = 0;
    private static final String PROGRESS_TIME = "progress_time";

    public int getProgress_time(Context context)
    {
        if(progress_time == 0)
            progress_time = getPreferenceIntValue(context, PROGRESS_TIME);
        return progress_time;
    }

    public void setProgress_time(Context context, int day) {
        setPreferenceIntValue(context, PROGRESS_TIME, day);
        this.progress_time = day;
    }

    private String date_progress_info_was_recorded;
    private static final String DATE_PROGRESS_INFO = "date_progress_info_was_recorded";

    /**
     * Null means "not loaded", so a missing key is looked up again on every call.
     */
    public String getDate_progress_info_was_recorded(Context context) {
        if(date_progress_info_was_recorded == null)
            date_progress_info_was_recorded = getPreferenceValue(context, DATE_PROGRESS_INFO);
        return date_progress_info_was_recorded;
    }

    /**
     * Stores the day of the month and the zero-based month joined by a dash, such as 5-0 for the
     * fifth of the first month. No year is kept, and getTodayDate's day offset applies.
     */
    public void setDate_progress_info_was_recorded(Context context)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getTodayDate());
        String date = "";
        date = date + calendar.get(Calendar.DAY_OF_MONTH);
        date = date + "-" + calendar.get(Calendar.MONTH);
        savePreferenceValue(context, DATE_PROGRESS_INFO, date);
        this.date_progress_info_was_recorded = date;
    }

    private static final String PROGRESS_LAST_TREATMENT_DATE = "ProgressLastTreatmentDate";

    /**
     * Stored as epoch milliseconds in a string. A missing key gives the epoch itself, new Date(0).
     * The result is cached for the process, and setProgressLastTreatmentDate updates both the
     * cache and the store.
     */
    public static Date getProgressLastTreatmentDate(Context context)
    {
        String date;
        if(progress_last_treatment_date == null)
        {
            date = getPreferenceValue(context, PROGRESS_LAST_TREATMENT_DATE);
            if(date != null)
                progress_last_treatment_date = new Date(Long.parseLong(date));
            else
                progress_last_treatment_date = new Date(0);
        }
        else
            return progress_last_treatment_date;
        return progress_last_treatment_date;
    }

    public static void setProgressLastTreatmentDate(Context context, Date date)
    {
        savePreferenceValue(context, PROGRESS_LAST_TREATMENT_DATE, "" + date.getTime());
        progress_last_treatment_date = date;
    }

    /**
     * Loads the stored day-month string onto the singleton and compares it with today's value in
     * the same day-month form.
     */
    public void verifyDateInfoWasRecorded(Context context)
    {
        String infosDay;
        infosDay = getDate_progress_info_was_recorded(context);
        if(date_progress_info_was_recorded == null || date_progress_info_was_recorded.isEmpty())
            return;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getTodayDate());
        String date = "";
        date = date + calendar.get(Calendar.DAY_OF_MONTH);
        date = date + "-" + calendar.get(Calendar.MONTH);
        if(date_progress_info_was_recorded != null && date_progress_info_was_recorded.equals(date))
            return;
    }

    private String lastModelNumberConnected;
    private final static String LAST_MODEL_CONNECTED = "lastModelNumberConnected";

    /**
     * Reads preferences on every call, so a value from setLastModelNumberConnected, or a store
     * just cleared, is seen at once.
     */
    public String getLastModelNumberConnected(Context context) {
        lastModelNumberConnected = getPreferenceValue(context, LAST_MODEL_CONNECTED);
        return lastModelNumberConnected;
    }

    public void setLastModelNumberConnected(Context context, String lastModelNumberConnected) {
        savePreferenceValue(context, LAST_MODEL_CONNECTED, lastModelNumberConnected);
        this.lastModelNumberConnected = lastModelNumberConnected;
    }

    private static RequestQueue requestQueue;

    /**
     * One queue per process, created with the first context passed; Volley keeps that context's
     * application context.
     */
    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    /**
     * Month/day/four-digit year in the default locale. Other methods compare these strings to test
     * whether two dates fall on the same calendar day.
     */
    public static String getFormatedDate( Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");//02/29/2002

        return  sdf.format(date);
    }

    public static String getFormatedTime( Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        return  sdf.format(date);
    }

    /**
     * Expects the date as month/day/year and the time as hours:minutes with optional seconds,
     * which default to 0. The month is reduced by one for Calendar's zero-based months.
     * Milliseconds are not set and keep the current time's value. Missing parts or non-numeric
     * text throw.
     */
    public static Date getDateFromStrings(String strDate, String strTime) {
        String[] dayTmp = strDate.split("/");
        String[] timeTmp = strTime.split(":");
        int  month;
        int  year;
        int  dayItem;
        int  hours;
        int  minutes;
        int  seconds = 0;
        Calendar calendar = Calendar.getInstance();

        if(timeTmp.length > 2)
            seconds = Integer.parseInt(timeTmp[2]);

        year = Integer.parseInt(dayTmp[2]);
        month = Integer.parseInt(dayTmp[0]) - 1;
        dayItem = Integer.parseInt(dayTmp[1]);

        hours = Integer.parseInt(timeTmp[0]);
        minutes = Integer.parseInt(timeTmp[1]);

        calendar.set(year, month, dayItem, hours, minutes, seconds);
        return calendar.getTime();
    }

    private static String previousSerialNumber;

    /**
     * Cached after the first non-empty read; the read goes through getAppContext.
     */
    public static String getPreviousSerialNumber() {
        if (previousSerialNumber == null || previousSerialNumber.isEmpty()) {
            previousSerialNumber = getPreferenceValue(getAppContext(), "previousSerialNumber");
        }
        return previousSerialNumber;
    }

    public static void setPreviousSerialNumber(String previousSerialNumber) {
        SystemManager.previousSerialNumber = previousSerialNumber;
        savePreferenceValue(getAppContext(), "previousSerialNumber", previousSerialNumber);
    }

    /**
     * Builds serial~--~type~--~ANDROID~--~demo flag~--~isoCode and passes it to
     * UploadDataToServer.encodeString. The type starts as SPINAL: 4301 gives ACCEL, 5505 gives
     * CERVICAL, a model in PHYSIO_STIM_MODEL gives PHYSIO, and 5212 or any other model keeps
     * SPINAL. The demo flag is 1 when isDemoMode is set, otherwise 0. Returns null when no device
     * is stored.
     */
    public static String getEncryptedSN(Context context) {
        String encodedString = null;
        StimDevice stimDevice = SystemManager.getStimDevice(context);
        if (stimDevice == null) {
            return encodedString;
        }

        String deviceType = "SPINAL";
        String demoAppModeString = String.valueOf(0);

        if (isDemoMode) {
            demoAppModeString = String.valueOf(1);
        }
        switch (stimDevice.getModelNumber()) {
            case "4301":
                deviceType = "ACCEL";
                break;
            case "5505":
                deviceType = "CERVICAL";
                break;
            case "5212":
                break;
            default:
                for (int i = 0; i < TreatmentFragment.PHYSIO_STIM_MODEL.length; i++) {
                    if (TreatmentFragment.PHYSIO_STIM_MODEL[i].equals(stimDevice.getModelNumber())) {
                        deviceType = "PHYSIO";
                        break;
                    }
                }
        }

        String mobileDeviceType = "ANDROID";
        String encodedStringTemp = stimDevice.getSerialNumber() + "~--~" + deviceType + "~--~" + mobileDeviceType + "~--~" + demoAppModeString + "~--~" + SystemManager.isoCode;
        encodedString = UploadDataToServer.encodeString(encodedStringTemp, true);
        return encodedString;

    }

    private static final String FORCE_INSTANT_GRATIFICATION_KEY="forceInstantGratificationToFalse";
    private static boolean forceInstantGratificationToFalse;

    /**
     * Reads the persisted flag through getAppContext, so it is false until a context has been
     * recorded.
     */
    public static boolean isForceInstantGratificationToFalse() {
        return getPreferenceBooleanValue(getAppContext(), FORCE_INSTANT_GRATIFICATION_KEY);
    }
    public static void setForceInstantGratificationToFalse(boolean force) {
        forceInstantGratificationToFalse = force;
        savePreferenceValue(getAppContext(), FORCE_INSTANT_GRATIFICATION_KEY, force);
    }

    /**
     * Adds one record with today's date and time, only for a serial number not yet stored. Later
     * calls with the same serial do nothing.
     */
    public static void updateSurveyStimDeviceInfo(String serialNumber) {
        boolean doesExist = false;
        List<SurveyStimDeviceInfo> surveys = SurveyStimDeviceInfo.find(SurveyStimDeviceInfo.class, null);

        for (int i = 0; i < surveys.size(); i++){
           if (surveys.get(i).getSerialNumber().equals(serialNumber)) {
               doesExist = true;
               break;
           }
        }
        if (!doesExist) {
             Date today = SystemManager.getTodayDate();
             SurveyStimDeviceInfo s = new SurveyStimDeviceInfo(serialNumber, SystemManager.getFormatedDate(today), SystemManager.getFormatedTime(today));
            s.save();
        }

    }

    /**
     * Writes every stored survey and its questions to the debug log under DB_DUMP.
     */
    public static void logAllSurveysAndQuestions() {
        List<Survey> allSurveys = Survey.listAll(Survey.class);
        for (Survey s : allSurveys) {
            android.util.Log.d("DB_DUMP", "Survey id=" + s.getId() + ", name=" + s.getName()
                    + ", serial=" + s.getSerialNumber()
                    + ", questions=" + (s.getQuestions() == null ? "null" : s.getQuestions().size()));
            List<SurveyQuestions> qs = SurveyQuestions.find(SurveyQuestions.class, "survey = ?", String.valueOf(s.getId()));
            for (SurveyQuestions q : qs) {
                android.util.Log.d("DB_DUMP", "  Q id=" + q.getId()
                        + ", text=" + q.getQuestion()
                        + ", answers=" + q.getAnswerOptions()
                        + ", resultToAnswers=" + q.getResultToAnswers());
            }
        }
    }

    /**
     * Returns the first ACHC survey for the stored device's serial, with its questions attached,
     * or null. getStimDevice must return a device because its serial is read directly.
     */
    public static Survey getAchcSurvey(Context context) {
        List<Survey> surveys = Survey.find(Survey.class,  "name = ? and serial_number = ?", "ACHC", getStimDevice(context).getSerialNumber());
        Survey s = null;
        if(surveys != null && surveys.size() > 0)
        {
            List<SurveyQuestions> questions = SurveyQuestions.find(SurveyQuestions.class, "survey = ? ", Long.toString(surveys.get(0).getId()));
                    for (int a = 0; a < questions.size(); a++)
                    {
                        questions.get(a).getAnswerOptions();
                        questions.get(a).getResultToAnswers();
                    }
            surveys.get(0).setQuestions(questions);
            return surveys.get(0);
        }
        return s;
    }

    /**
     * Among surveys with this name and the device serial, returns the first whose creation date
     * formats to today's month/day/year, with its questions attached. Returns null if there is
     * none.
     */
    public static Survey getTodaySurveyStoragedByName(Context context, String name) {
        List<Survey> surveys = Survey.find(Survey.class,  "name = ? and serial_number = ? ", String.valueOf(name), String.valueOf(getStimDevice(context).getSerialNumber()));
        Survey s = null;
        Log.d("PainChartTest", "get today " + surveys);
        if(surveys != null && surveys.size() > 0) {
            Calendar calendar = Calendar.getInstance();
            Date date = calendar.getTime();
            String dateString = getFormatedDate(date);

            for (int i = 0; i < surveys.size(); i++)
            {
                String str = getFormatedDate(surveys.get(i).getCreationDate());
                if (str.equals(dateString)) {
                    List<SurveyQuestions> questions = SurveyQuestions.find(SurveyQuestions.class, "survey = ? ", Long.toString(surveys.get(i).getId()));
                    for (int a = 0; a < questions.size(); a++)
                    {
                        questions.get(a).getAnswerOptions();
                        questions.get(a).getResultToAnswers();
                    }
                    surveys.get(i).setQuestions(questions);
                    return surveys.get(i);
                }
            }
        }
        return s;
    }

    /**
     * Like getTodaySurveyStoragedByName, but for any survey of today not marked completed. A
     * missing device or a database error, such as the table not existing yet, gives null.
     */
    public static Survey isThereInCompletedSurvey(Context context) {
        try
        {
            StimDevice stimDevice = getStimDevice(context);
            if (stimDevice == null)
                return null;
            List<Survey> surveys = Survey.find(Survey.class,  "serial_number = ? and is_completed = 0", String.valueOf(stimDevice.getSerialNumber()));
            Survey s = null;
            if(surveys != null && surveys.size() > 0){
                Calendar calendar = Calendar.getInstance();
                Date date = calendar.getTime();
                String dateString = getFormatedDate(date);

                for (int i = 0; i < surveys.size(); i++)
                {
                    String str = getFormatedDate(surveys.get(i).getCreationDate());
                    if (str.equals(dateString)) {
                        List<SurveyQuestions> questions = SurveyQuestions.find(SurveyQuestions.class, "survey = ? ", Long.toString(surveys.get(i).getId()));
                        for (int a = 0; a < questions.size(); a++)
                        {
                            questions.get(a).getAnswerOptions();
                            questions.get(a).getResultToAnswers();
                        }
                        surveys.get(i).setQuestions(questions);
                        return surveys.get(i);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Log.e("ERROR",  "Survey table does not exist yet in the database. Please check more details about this exception: " + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Asynchronous. When the token arrives, the listener creates the notification channel, stores
     * the token under deviceTokenFCM for savePhoneInfo and updateReminderTime to read, and
     * subscribes to the global topic. On failure only a warning is logged and nothing is stored.
     */
    public static void updatePushNotificationToken(Context context){

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("ERROR", "getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                String token = task.getResult();

                // Create channel to show notifications.
                String channelId  = context.getString(R.string.default_notification_channel_id);
                String channelName = context.getString(R.string.default_notification_channel_name);
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);

                StringBuilder strBuild = new StringBuilder();
                strBuild.append(android.os.Build.MANUFACTURER)
                        .append(" ")
                        .append(android.os.Build.MODEL)
                        .append(" ")
                        .append(android.os.Build.VERSION.RELEASE)
                        .append(" ")
                        .append(android.os.Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName());

                String deviceName = strBuild.toString();

                savePreferenceValue(context, "deviceTokenFCM", token);
                Log.e("FCM", "The FCM (notification) token was received");
                FirebaseMessaging.getInstance().subscribeToTopic(context.getString(R.string.global_topic));
            }
        });
    }

    /**
     * Compares the built-in 307 with the minimum version from remote config. A remote 310 forces
     * an update, 307 or lower does not, and non-numeric text gives false.
     */
    public static boolean forceUpdateIsNeeded() {
        boolean forceUpdateNeeded = false;
        int appVersion = 307;

        String appVersionStr = getAppVersionNumber();

        try {
            if (appVersionStr != null) {
                int versionFromServer = Integer.parseInt(appVersionStr);
                if (appVersion < versionFromServer) {
                    forceUpdateNeeded = true;
                }
            }
        } catch (Exception ex) {}
        return forceUpdateNeeded;
    }

    /**
     * True only when 307 is less than the parsed remote value. Non-numeric input gives false.
     */
    public static boolean optionalUpdateIsNeeded() {
        boolean updateIsNeeded = false;
        int appVersion = 307;

        String appVersionStr = getLatestDemoAppVersionNumber();

        try {
            if (appVersionStr != null) {
                int versionFromServer = Integer.parseInt(appVersionStr);
                if (appVersion < versionFromServer) {
                    updateIsNeeded = true;
                }
            }
        } catch (Exception ex) {}
        return updateIsNeeded;
    }

    /**
     * Tries the store app's market scheme first and falls back to the web page when no app handles
     * it.
     */
    public static void openStimOnTrackOnPlayStore(Context context) {
        final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Opens the fixed direct-download page in whatever app handles web links.
     */
    public static void openDemoAppOnDirectLink(Context context) {
        final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://direct.vendor.example/directappdownload/")));
    }

    /**
     * Current time moved by incrementingDaysForTesting days; every date the rest of this class
     * builds from getTodayDate carries the same offset.
     */
    public static Date getTodayDate()
    {
        Calendar newDate = Calendar.getInstance();
        newDate.add(Calendar.DATE, incrementingDaysForTesting);
        return newDate.getTime();
    }

    private static Date lastTreatmentDay;

    public static void setLastTreatmentDay(Context context, Date date) {
        savePreferenceValue(context, "last_treatment_day", "" + date.getTime());
    }

    /**
     * Loaded once, then cached for the process. A missing key caches today's date from
     * getTodayDate.
     */
    public static Date getLastTreatmentDay(Context context) {
        String date;
        if (lastTreatmentDay == null) {
            date = getPreferenceValue(context, "last_treatment_day");
            if (date != null)
                lastTreatmentDay = new Date(Long.parseLong(date));
            else
                lastTreatmentDay = SystemManager.getTodayDate();
        }
        return lastTreatmentDay;
    }

    /**
     * Needs a stored device. Days in treatment are the whole days since the first treatment, or 0
     * without one. If they equal the stored calendar usage, or no usage is stored, today is
     * returned. One day more than usage returns yesterday. Any other gap returns the device's last
     * treatment date, or today when that is null. Example: first treatment 10 days ago and usage 9
     * gives 10, then 9 after the decrement, so yesterday.
     */
    public static Date getRealLastTreatmentDate(Context context) {
        StimDevice stimDevice = getStimDevice(context);
        DeviceInfo stimDeviceDB = DeviceInfo.findDeviceBySerialNumber(stimDevice.getSerialNumber());
        Date lastTreatment = stimDevice.getLastTreatmentDate();
        Date today = SystemManager.getTodayDate();

        long timeElapsedSinceFirstTreatment = stimDevice.getFirstTreatmentDate() != null ? today.getTime() - stimDevice.getFirstTreatmentDate().getTime() : 0;
        // Conversion truncates, so 10 days and 20 hours count as 10.
        int daysInTreatment = (int) TimeUnit.DAYS.convert(timeElapsedSinceFirstTreatment, TimeUnit.MILLISECONDS);

        if (stimDeviceDB == null || stimDeviceDB.getTotalCalendarUsage() == null || daysInTreatment == stimDeviceDB.getTotalCalendarUsage()) {
            return today;
        } else {
            Calendar lastTreatmentDate = Calendar.getInstance();
            lastTreatmentDate.setTime(today);
            daysInTreatment -= 1;
            if (daysInTreatment == stimDeviceDB.getTotalCalendarUsage()) {
                lastTreatmentDate.add(Calendar.DAY_OF_YEAR, -1);
                return lastTreatmentDate.getTime();
            } else {
                    if (lastTreatment == null)
                        return lastTreatmentDate.getTime();
                    else
                        return lastTreatment;


            }
        }

    }

    public static int getReadAginComplianceOnCorruptData() {
        return readAginComplianceOnCorruptData;
    }

    public static void setReadAginComplianceOnCorruptData(int readAginComplianceOnCorruptData) {
        SystemManager.readAginComplianceOnCorruptData = readAginComplianceOnCorruptData;
    }

    /**
     * Opens url in ResourcesWebActivity under INTENT_EXTRA_WEB. The result comes back to the
     * caller under requestCode.
     */
    public static void openLinkInApp(String url, android.app.Activity context, int requestCode) {
        Intent myIntent = new Intent(context, ResourcesWebActivity.class);
        myIntent.putExtra(INTENT_EXTRA_WEB, url);
        context.startActivityForResult(myIntent, requestCode);
    }

    /**
     * Asks before leaving the app. Only Continue opens url in an outside viewer; Cancel just
     * dismisses the dialog.
     */
    public static void openLinkOutside(String url, android.app.Activity context) {
        SystemManager.showAlert(context, context.getString(R.string.leaving_sot), context.getString(R.string.open_link), context.getString(R.string.continue_txt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(newIntent);
            }
        },context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Compares the month/day/year of the survey start with now. A survey started before midnight
     * gives true after it; one started earlier the same day gives false.
     */
    public static boolean hasDayChanged(Survey s) {
        String createDate = getFormatedDate(s.getSurveyStartTime());
        String today = getFormatedDate(Calendar.getInstance().getTime());

        return !createDate.equals(today);
    }

    /**
     * Warns only when an uncompleted survey from today exists and the clock reads 23:45 to 23:59.
     */
    public static void verifyIfIsCloseToMidNight(Context context) {
        if (isThereInCompletedSurvey(context) == null)
            return;
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        if (hour == 23 && minute >= 45) {
            int currentMinutes = minute % 5;
            int previousMinutes = minutesOfLastAlert % 5;

            // Both remainders are always below 5, so this skips the alert whenever the last alert
            // minute is less than 5 away. With the last alert at 47, 50 is skipped, while 52
            // alerts and records 52.
            if ((Math.abs(minute - minutesOfLastAlert) < 5) && ((currentMinutes < 5 && previousMinutes < 5) || (currentMinutes > 5 && previousMinutes > 5))) {
                return;
            }
            minutesOfLastAlert = minute;
            SystemManager.showAlert(context, context.getString(R.string.alert), context.getString(R.string.close_to_midnight), null, null);
        }
    }

    /**
     * Rounds by the first decimal digit of the float's text form. The integer part goes up by one
     * only when that digit is above 5, so 2.6 gives 3 while 2.5 and 2.49 give 2.
     */
    public static int roundMapi(float value) {
        String text = value+"";
        String[] split = text.split("\\.");
        String left = split[0];
        int rounded = Integer.parseInt(left);
        if(split.length > 1)
        {
            String right = split[1];
            int firstDecimal = Integer.parseInt(right.charAt(0) + "");
            if(firstDecimal > 5)
            {
                rounded++;
            }
        }
        return rounded;
    }

    /**
     * Stores 307 as the new previous version before deciding. A previous value below 208 wipes and
     * recreates the database, and that includes 0 on a fresh install with nothing stored.
     */
    public static void verifyIfAppWasUpdated(Context context) {
        int actualVersion = 307;
        int previousVersion = SystemManager.getPreferenceIntValue(context, PREVIOUS_VERSION_NUMBER);
        SystemManager.setPreferenceIntValue(context, PREVIOUS_VERSION_NUMBER, actualVersion);

        if (previousVersion < actualVersion && previousVersion < 208) {
           cleanDatabase(context);
        }
    }

    /**
     * Shuts down the ORM context, drops every table, starts the context again and recreates the
     * schema, in that order.
     */
    public static void cleanDatabase(Context context) {
        SugarContext.terminate();
        SchemaGenerator schemaGenerator = new SchemaGenerator(context);
        schemaGenerator.deleteTables(new SugarDb(context).getDB());
        SugarContext.init(context);
        schemaGenerator.createDatabase(new SugarDb(context).getDB());
    }

    /**
     * Lists the devices before anything is cleared, and returns early if the database is not
     * ready. Preferences are wiped, but countryCode and TC_Version are written back; a null value
     * is written as null, which the editor treats as removing the key. Each demo device found
     * triggers a full database wipe.
     */
    public static void resetInterfaceDemoMode(Context context) {
        List<DeviceInfo> devices;
        try {
            devices = DeviceInfo.listAll(DeviceInfo.class);
        }catch (IllegalStateException ex){
            Log.e("ERROR", ex.getMessage());
            ex.printStackTrace();
            return;
        }

        // Drops the cached device so the next getStimDevice reads the store that is about to be
        // cleared.
        stimDevice = null;

        String countryCode = getPreferenceValue(context, "countryCode");
        String tcVersion = getPreferenceValue(context, "TC_Version");

        clearSharedPreferences(context);

        savePreferenceValue(context,"countryCode", countryCode);
        savePreferenceValue(context,"TC_Version", tcVersion);

        // Restores the first-time-connect marker after the wipe.
        SystemManager.setFirstTimeConnect(context);

        for (DeviceInfo device : devices) {
            if (device.isDemo()) {
                cleanDatabase(context);
            }
        }
    }

    /**
     * Forgets both the saved device and its backup, drops the characteristic map and the new-model
     * flag, and restores the first-time-connect marker.
     */
    public static void resetInterfaceFailedHandshake(Context context) {
        clearSavedStimDevice(context);
        clearBackupStimDevice(context);
        setStimCharacteristicHashMap(null);
        readNewModel = false;
        setFirstTimeConnect(context);
    }

    /**
     * The memory cache is cleared even with a null context. commit removes the stored copy
     * synchronously.
     */
    public static void clearSavedStimDevice(Context context) {
        stimDevice = null;
        if (context == null) {
            return;
        }
        ensureAppContext(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().remove("SavedStimDevice").commit();
    }

    /**
     * Saves an encrypted copy of the device under a separate key, so restoreBackupStimDevice can
     * put it back later. A device without an address is ignored.
     */
    public static void backupStimDeviceBeforePairAttempt(Context context, StimDevice device) {
        if (context == null || device == null || device.getAddress() == null) {
            return;
        }
        String serializedStimDevice = new Gson().toJson(device);
        encryptAndSavePreferenceValue(context, PREVIOUS_SAVED_STIM_DEVICE, serializedStimDevice);
    }

    public static void clearBackupStimDevice(Context context) {
        if (context == null) {
            return;
        }
        ensureAppContext(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().remove(PREVIOUS_SAVED_STIM_DEVICE).commit();
    }

    /**
     * Makes the backup the current device again, marked as disconnected manually, then deletes the
     * backup and resets the characteristic map and the new-model flag. A missing, unreadable or
     * address-less backup gives null; in that case no backup is removed and no device is set.
     */
    public static StimDevice restoreBackupStimDevice(Context context) {
        if (context == null) {
            return null;
        }
        try {
            String serializedStimDevice = getAndDecryptPreferenceValue(context, PREVIOUS_SAVED_STIM_DEVICE);
            if (serializedStimDevice == null) {
                return null;
            }
            StimDevice backupDevice = new Gson().fromJson(serializedStimDevice, StimDevice.class);
            if (backupDevice == null || backupDevice.getAddress() == null) {
                return null;
            }
            backupDevice.setDisconnectedManually(true);
            SystemManager.setStimDevice(context, backupDevice);
            clearBackupStimDevice(context);
            setStimCharacteristicHashMap(null);
            readNewModel = false;
            return backupDevice;
        } catch (Exception ex) {
            Log.e("ERROR", ex.getMessage());
            return null;
        }
    }

    /**
     * Checks only that the key exists, not that its value can be decrypted.
     */
    public static boolean hasBackupStimDevice(Context context) {
        if (context == null) {
            return false;
        }
        ensureAppContext(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.contains(PREVIOUS_SAVED_STIM_DEVICE);
    }

    /**
     * Starts pairing and finishes the caller, so Back does not return to it.
     */
    public static void navigateToPairDeviceForDemoMode(Activity activity) {
        Intent i = new Intent(activity, PairDeviceActivity.class);
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Opens pairing with extras asking it to allow going back and to show the invalid-serial
     * message, then finishes the caller.
     */
    public static void navigateToPairDeviceAfterFailedHandshake(Activity activity) {
        Intent i = new Intent(activity, PairDeviceActivity.class);
        i.putExtra("navigate_back", true);
        i.putExtra("show_invalid_serial", true);
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Returns to the existing main screen if it is in the stack, asking it to show the
     * invalid-serial message. It sets the flags that restart the BLE service and force the
     * progress dialog, and finishes the caller unless it is the main screen itself.
     */
    public static void navigateToMainAfterFailedHandshakeRestore(Activity activity) {
        Intent i = new Intent(activity, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("show_invalid_serial", true);
        setStartBLEService(activity, true);
        setForceShowProgressDialog(true);
        activity.startActivity(i);
        if (!(activity instanceof MainActivity)) {
            activity.finish();
        }
    }

    private static final String IS_DEMO_TREND_DATA_POPULATED = "IsDemoTrendDataPopulated";

    /**
     * Runs once per preference store. It saves four completed VAS surveys for the stored device: a
     * baseline score of 10 sixty days back, then 8, 4 and 5 at 45, 30 and 15 days back. A flag
     * then blocks repeats until preferences are cleared.
     */
    public static void populateTrendData(Context context) {
        String serialNumber = getStimDevice(context).getSerialNumber();
        String modelNumber = getStimDevice(context).getModelNumber();
        if (!getPreferenceBooleanValue(context, IS_DEMO_TREND_DATA_POPULATED)) {
            Survey baseline = generateSurvey(serialNumber, 10, 0, 60, "VAS", true);
            baseline.save();

            Survey today = generateSurvey(serialNumber, 8, 0, 45, "VAS", false);
            today.save();

            today = generateSurvey(serialNumber, 4, 0, 30, "VAS", false);
            today.save();

            today = generateSurvey(serialNumber, 5, 0, 15, "VAS", false);
            today.save();
            savePreferenceValue(context, IS_DEMO_TREND_DATA_POPULATED, true);
        }
    }

    /**
     * daysAgo is subtracted from now and the time of day is kept. The survey is marked completed
     * but not saved here.
     */
    public static Survey generateSurvey(String serialNumber, int score, int percentageScore, int daysAgo, String surveyName, boolean isBaseLine) {
        Survey s = new Survey();
        s.setName(surveyName);
        s.setScore(score);
        s.setSerialNumber(serialNumber);
        s.setPercentageScore(percentageScore);
        s.setBaseline(isBaseLine);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, daysAgo*-1);
        s.setCreationDate(calendar.getTime());
        s.setCompleted(true);
        return s;
    }

    /**
     * Skips devices without a model, clinical 5404 devices, a rating flow that is done, and
     * devices without a compliance record. Otherwise it counts the days whose used minutes reach
     * the prescribed minutes and prompts once the count reaches
     * getAppRatingTreatmentDaysCondition. With a condition of 5, four such days show nothing. Demo
     * devices are never prompted.
     */
    public static void checkRateApp(Activity activity) {
        if (activity == null)
            return;
        DeviceInfo info = DeviceInfo.findDeviceBySerialNumber(getStimDevice(activity).getSerialNumber());
        List<ComplianceDetail> details = null;
        if(info != null)
            details = info.getComplianceDetailsOrderByDayIndex(getStimDevice(activity).getSerialNumber());

        if (getStimDevice(activity).getModelNumber() == null || getStimDevice(activity).getModelNumber().equals("5404") || getPreferenceBooleanValue(activity, "appRateDone") || details == null)
            return;

        int daysConditionCount = getAppRatingTreatmentDaysCondition();

        int acummulatedDays = 0;
        for (int i = 0; i < details.size(); i++) {
            if (details.get(i).getUsedMinutes() >= details.get(i).getPrescribedMinutes()) {
               acummulatedDays++;
            }
            if (acummulatedDays >= daysConditionCount) {
                break;
            }
        }

        if (acummulatedDays < daysConditionCount) return;
        getPreferenceValue(activity, "lastRateDisplayed");
        if (!info.isDemo()) {
            showRateAppAlert(activity);
        }
    }

    /**
     * Rate marks the flow done and opens the store page. Cancel adds one to noTimeDeclined,
     * records the time, and marks the flow done once declines reach getAPpRatingNoOfTimesDecline.
     * With the default of 2, the second cancel ends the prompts.
     */
    public static void showRateAppAlert(Activity activity) {
        SystemManager.showAlert(activity, activity.getString(R.string.rate_app_title), activity.getString(R.string.rate_app_message),
                activity.getString(R.string.rate_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SystemManager.savePreferenceValue(activity, "appRateDone", true);
                        Intent rateIntent = getRateIntent(activity);
                        activity.startActivity(rateIntent);
                        dialog.dismiss();
                    }
                }, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String timesDeclined = getPreferenceValue(activity, "noTimeDeclined");

                        if (timesDeclined == null || timesDeclined.trim().isEmpty())
                            timesDeclined = "0";
                        int declines = Integer.parseInt(timesDeclined);
                        savePreferenceValue(activity, "noTimeDeclined", "" + (declines+1));
                        long currentMilis = Calendar.getInstance().getTimeInMillis();
                        SystemManager.savePreferenceValue(activity, "lastRateDisplayed", "" + currentMilis);
                        if ((++declines) >= getAPpRatingNoOfTimesDecline())
                            SystemManager.savePreferenceValue(activity, "appRateDone", true);
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * Uses the market scheme when an app handles it, otherwise the web page. The flags open the
     * store in a separate task that leaves no history entry.
     */
    private static Intent getRateIntent(Context c) {
        String url = "https://play.google.com/store/apps/details";
        if (isMarketAppInstalled(c))
            url = "market://details";

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, c.getPackageName())));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    /**
     * Probes with a search URI; any activity that resolves it counts as installed.
     */
    private static boolean isMarketAppInstalled(Context c) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=anyText"));
        List<ResolveInfo> list = c.getPackageManager().queryIntentActivities(intent, 0);
        return list.size() > 0;
    }

    /**
     * When a different stored version is found, it resets the rating state and runs appUpdated. If
     * that fails, the new version is not stored, so the next launch tries again. With no stored
     * version it only stores 307.
     */
    public static void checkIfAppVersionChanged(Activity activity) {
        String appVersion = SystemManager.getPreferenceValue(activity, "appVersionSaved");
        if (appVersion != null && !appVersion.isEmpty() && !appVersion.equals("307")) {
            SystemManager.savePreferenceValue(activity, "appRateDone", false);
            SystemManager.savePreferenceValue(activity, "noTimeDeclined", "0");
            savePreferenceValue(activity, "lastRateDisplayed", "0");
            boolean updateApp = appUpdated(activity);
            if (!updateApp)
                return;
        }
        SystemManager.savePreferenceValue(activity, "appVersionSaved", "307");
    }

    public static boolean isCanReadInstantGratification() {
        return canReadInstantGratification;
    }

    public static void setCanReadInstantGratification(boolean canReadInstantGratification) {
        SystemManager.canReadInstantGratification = canReadInstantGratification;
    }

    /**
     * Writes the token only when the record has none, so an existing token is kept even when a new
     * one arrives.
     */
    public static void saveDeviceTokenInDB(String token, DeviceInfo deviceInfo) {
        if (deviceInfo == null)
            return;
        if (deviceInfo.getDeviceTokenFCM() == null) {
            deviceInfo.setDeviceToken(token);
            deviceInfo.setDeviceTokenFCM(token);
            deviceInfo.save();
        }
    }

    /**
     * Fills the sales rep fields only when the record has no rep name and the resources provide
     * one. It fills phone details only when no phone model is stored, then saves the record.
     */
    public static void saveRepInfoPhoneDataInDB(Context context) {
        if (SystemManager.getInstance().getStimDevice(context) != null) {
            DeviceInfo deviceInfo = DeviceInfo.findDeviceBySerialNumber(SystemManager.getInstance().getStimDevice(context).getSerialNumber());
            StimResources res = new StimResources();
            if (deviceInfo != null) {
                if (deviceInfo.getRepName() == null && res.getSalesRepName(context) != null) {
                    deviceInfo.setRepName(res.getSalesRepName(context));
                    deviceInfo.setRepPhone(res.getSalesRepPhone(context));
                }
                if (deviceInfo.getPhoneModel() == null)
                    savePhoneInfo(context, deviceInfo);

                deviceInfo.save();
            }
        }
    }

    /**
     * Sets 4.1.0 on every stored device whose version differs. Returns false if listing or saving
     * throws, which also stops checkIfAppVersionChanged from storing the new version.
     */
    public static boolean updateAppSoftwareVersionOnAllDevices() {
        List<DeviceInfo> devices = null;
        try {
            devices = DeviceInfo.listAll(DeviceInfo.class);
            if (devices == null) {
                return false;
            }
            for (DeviceInfo device : devices) {
                if (device != null && !"4.1.0".equals(device.getAppSoftwareVersion())) {
                    device.setAppSoftwareVersion("4.1.0");
                    device.save();
                }
            }
        } catch (Exception ex) {
            Log.e("ERROR", "updateAppSoftwareVersionOnAllDevices: " + ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Writes the phone model, OS release, device type and app version onto the record, plus the
     * stored messaging token if the record has none, then saves it.
     */
    public static void savePhoneInfo(Context context, DeviceInfo deviceInfo) {
        if (deviceInfo == null)
            return;

        deviceInfo.setPhoneModel(android.os.Build.MODEL);
        deviceInfo.setPhoneOS(android.os.Build.VERSION.RELEASE);
        deviceInfo.setMobileDeviceType("Android");
        deviceInfo.setAppSoftwareVersion("4.1.0");
        String token = getPreferenceValue(context, "deviceTokenFCM");
        saveDeviceTokenInDB(token, deviceInfo);
        deviceInfo.setSendPushNotification(true);

        try {
            // The vendor UI version lookup can throw, and it also deletes caches when that version
            // changes. On an error the field keeps its old value.
            String ver = getOneUiVersion(context);
            deviceInfo.setMobileVendorOS(ver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        deviceInfo.save();
    }

    /**
     * Resends the reminder if its switch is on, then stamps the app version on all devices. The
     * result is only that of the version stamp.
     */
    public static boolean appUpdated(Context context) {
        resumeReminderNotification(context);

        return updateAppSoftwareVersionOnAllDevices();
    }

    /**
     * Deletes the internal cache directory, then the external one. An exception stops the
     * remaining steps without notice.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDirectory(dir);
            Log.e("cache","@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ CACHE");
            deleteDirectory(context.getExternalCacheDir());
        } catch (Exception e) { e.printStackTrace();}
    }

    /**
     * Depth first: children are removed before their directory, and the first failure stops the
     * walk with false, leaving the rest in place. The directory itself is deleted too. null or a
     * missing path gives false.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir!= null && dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteDirectory(new File(dir, children[i]));
                if (!success)
                {
                    return false;
                }
            }
            return dir.delete();
        }
        else if(dir!= null && dir.isFile())
        {
            return dir.delete();
        }
        else
        {
            return false;
        }
    }

    /**
     * Sends the reminder time to the server in UTC, with the enabled flag, device serial, device
     * name and stored messaging token. Nothing is sent without a stored device serial.
     */
    public static void updateReminderTime(boolean isEnabled, Date notiDateTime, Context context) {
        StimDevice stimDevice = SystemManager.getStimDevice(context);
        if (stimDevice != null && stimDevice.getSerialNumber() != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String UtcTimeTxt = dateFormat.format(notiDateTime);
            NotificationReminderPost notiReminderPost = new NotificationReminderPost();
            notiReminderPost.setDateTimeUTC(UtcTimeTxt);
            notiReminderPost.setIsEnabled(isEnabled);
            notiReminderPost.setSerialNumber(stimDevice.getSerialNumber());
            notiReminderPost.setDeviceName(stimDevice.getDeviceName());
            String strDeviceToken = SystemManager.getPreferenceValue(context, "deviceTokenFCM");
            notiReminderPost.setDeviceTokenFCM(strDeviceToken);

            Log.e("SystemManager", "ReminderTroubleshooting: STIMTime.. DateTime: " + notiDateTime.toString() + " UtcTimeTxt: " + UtcTimeTxt);

            UploadDataToServer dataToServer = new UploadDataToServer();
            dataToServer.updateReminderTime(notiReminderPost, context);
        }
    }

    /**
     * Sends a disabled reminder for today at the saved hour and minute, then turns the local
     * switch off. With no stored device it stops before either step.
     */
    public static void removeReminderNotification(Context context) {
        StimDevice stimDevice = SystemManager.getStimDevice(context);
        if (stimDevice == null || stimDevice.getSerialNumber() == null)
            return;
        Log.e("SystemManager", "ReminderTroubleshooting: removeReminderNotification ");
        STIMTime remTime = SystemManager.getReminderTimeSelected(context);
        Calendar reminderCalendar = Calendar.getInstance();

        // Seconds and milliseconds keep the current time's values.
        reminderCalendar.set(Calendar.HOUR_OF_DAY, remTime.getHour24());
        reminderCalendar.set(Calendar.MINUTE, remTime.getMinute());

        SystemManager.updateReminderTime(false, reminderCalendar.getTime(), context);
        SystemManager.setIsReminderSwitchOn(context, false);
    }

    /**
     * Only when the switch is on, it resends today's date at the saved hour and minute as an
     * enabled reminder.
     */
    public static void resumeReminderNotification(Context context) {
        if (SystemManager.isReminderSwitchOn(context)) {
            Log.e("SystemManager", "ReminderTroubleshooting: resumeReminderNotification ");
            STIMTime remTime = SystemManager.getReminderTimeSelected(context);
            Calendar reminderCalendar = Calendar.getInstance();

            reminderCalendar.set(Calendar.HOUR_OF_DAY, remTime.getHour24());
            reminderCalendar.set(Calendar.MINUTE, remTime.getMinute());

            SystemManager.updateReminderTime(true, reminderCalendar.getTime(), context);
        }
    }

    /**
     * Maps consecutive integer keys, starting at support, to "MMM dd" labels, one for each day
     * from startTime to finishTime inclusive. The loop runs at least once, so a start after the
     * finish still gives one entry. Example: support 1 over three days gives keys 1, 2 and 3.
     */
    public static Map<String, String> getDays(Date startTime, Date finishTime, int support, int monthPartOverAYear){

        Map<String, String> days = new HashMap<String, String>();

        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();

        c1.setTime(startTime);
        c2.setTime(finishTime);

        int  d1 = c1.get(Calendar.DAY_OF_YEAR); // current day in the year
        int d2 = c2.get(Calendar.DAY_OF_YEAR);

        do {
            Log.e("MAP","**** startNumber **    "+support);
            days.put("" + support, new SimpleDateFormat("MMM dd").format(startTime));

            support = support+1;

            //Increment one day at a time
            Calendar c3 = Calendar.getInstance();
            c3.setTime(startTime);
            // A new Calendar per step, adding one calendar day, so month and year ends roll over
            // correctly.
            c3.add(Calendar.DATE, 1);
            startTime = c3.getTime();
        } while (startTime.compareTo(finishTime) <= 0);

        return days;
    }

    /**
     * Day of the year, 1 to 365 or 366, in the default time zone.
     */
    public static int getDate(Date jDate) {
        Calendar startTime = Calendar.getInstance();
        startTime.setTime(jDate);
        return startTime.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Fits a least-squares line through (day, score) points and returns {slope, intercept}. The
     * list must be non-empty and in creation-date order. x is the day of the year plus the length
     * of each year from the first entry's year up to the entry's own year. Example: days 10, 11 and
     * 12 with scores 4, 6 and 8 give n=3, Sx=33, Sy=18, Sxy=202 and Sx2=365. The slope is
     * (606-594)/(1095-1089) = 2 and the intercept is (18-66)/3 = -16.
     */
    public static float[] calculateSlopeAndOffset(List<Survey> surveys, boolean calculatePercentages) {
        float n, Sx, Sy, Sxy, Sx2, m, b;
        int dayOfYear;
        float[] results;

        n = Sx = Sy = Sxy = Sx2 = m = b = 0;
        dayOfYear = 0;
        int lastDay = 0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(surveys.get(0).getCreationDate());
        int firstYear = calendar.get(Calendar.YEAR);

        for (int i = 0;i < surveys.size(); i++) {

            Survey s = surveys.get(i);

            // Entries with a negative score are skipped entirely: neither counted nor added to any
            // sum.
            if (s.getScore() >= 0) {
                n = n + 1;
                dayOfYear = SystemManager.getDate(s.getCreationDate());
                // Each year from the first survey's year up to this survey's year adds its own
                // length. Example in a non-leap starting year: Dec 30 is 364, a following Jan 2
                // becomes 2 + 365 = 367, and the Jan 2 after that 2 + 365 + 365 = 732 (or 733).
                dayOfYear += SystemManager.daysInYearsBefore(firstYear, s.getCreationDate());
                lastDay = dayOfYear;
                float score = 0;
                // Percentage mode fits percentageScore instead of score, with the same x values.
                if (calculatePercentages)
                    score = s.getPercentageScore();
                else
                    score = s.getScore();

                Sx = Sx + lastDay;
                Sy = Sy + score;
                Sxy = Sxy + (lastDay * score);
                Sx2 = Sx2 + (lastDay * lastDay);
            }
        }
        float numerator = n * Sxy - Sx * Sy;
        float denominator = n * Sx2 - Sx * Sx;
        // When all counted x values are equal, for example with a single entry, the denominator is
        // 0. The slope is then 0 and the intercept is the mean score, so one entry with score 7
        // gives {0, 7}; with no entries counted, both are 0.
        if (denominator == 0)
        {
            results = new float[2];
            results[0] = 0;
            if (n > 0)
                results[1] = Sy / n;
            else
                results[1] = 0;
            return results;
        }
        else
            m = ((numerator)/(denominator));
        // The intercept places the line through the mean point (Sx/n, Sy/n).
        b = ((Sy - (Sx * m))/n);
        results = new float[2];
        results[0] = m;
        results[1] = b;
        return results;
    }

    /**
     * Keeps the last of each run of neighbouring entries with the same month-day label. Two
     * entries on one day followed by one on the next day keeps the second and the third. Only
     * neighbours are compared, and the label has no year.
     */
    public static List<Survey> removeDuplicatedSurvey(List<Survey> surveys) {
        List<Survey> list = new LinkedList<>();
        int i = 0;
        while (i < surveys.size()) {
            Survey s = surveys.get(i);
            String currentDate = new SimpleDateFormat("MMM dd").format(s.getCreationDate());
            i++;
            if (i < surveys.size()) {
                String nextDate = new SimpleDateFormat("MMM dd").format(surveys.get(i).getCreationDate());
                if (currentDate.equals(nextDate)) continue;
            }
            list.add(s);
        }
        return list;
    }

    /**
     * Asks the calendar for the year's largest day of year, 366 in a leap year.
     */
    public static boolean isLeapYear(int year) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        return cal.getActualMaximum(Calendar.DAY_OF_YEAR) > 365;
    }

    /**
     * The length of each year from firstYear up to the date's own year. Added to the date's day of
     * the year, it makes chart x values count on across any number of year ends. Example: with a
     * non-leap firstYear, Jan 2 of the next year gives 365, so x = 2 + 365 = 367.
     */
    public static int daysInYearsBefore(int firstYear, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int days = 0;
        for (int y = firstYear; y < cal.get(Calendar.YEAR); y++) {
            days += isLeapYear(y) ? 366 : 365;
        }
        return days;
    }

    /**
     * A provider check that throws counts as disabled. When both the GPS and the network provider
     * are off, it shows a warning and returns false.
     */
    public static boolean checkIfLocationIsEnable(Context context) {
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {}

        if (gps_enabled == false && network_enabled == false) {
            SystemManager.showAlert(context, context.getString(R.string.warning), context.getString(R.string.location_disable), null, null);
            return false;
        }
        return true;
    }

    /**
     * Adds a line to the log attached to crash reports, not a separate report.
     */
    public static void reportError(String message) {
        FirebaseCrashlytics.getInstance().log("E/TAG:" + message);
    }

    /**
     * Hands the tracker token to UploadDataToServer; the methods that follow delegate the same
     * way.
     */
    public static void sendFitbitToken(Context context, ApiPostFitbit apiFitbit) {
        UploadDataToServer dataToServer = new UploadDataToServer();
        dataToServer.pushFitbitData(context, apiFitbit);
    }

    public static void deregisterFitbit(Context context) {
        UploadDataToServer dataToServer = new UploadDataToServer();
        dataToServer.deleteFitbitData(context);
    }

    public static void getFitbitData(Context context) {
        UploadDataToServer dataToServer = new UploadDataToServer();
        dataToServer.getFitbitData(context);
    }

    public static String getHelpHeaderVideo() { return firebaseRemoteConfig.getString("Pemf_Video");}

    public static String getHelpHeaderVideo_fr(){return firebaseRemoteConfig.getString("Pemf_Video_fr");}

    public static String getHelpHeaderVideo_es(){return firebaseRemoteConfig.getString("Pemf_Video_es");}

    public static String getHelpHeaderVideoAccel(){return firebaseRemoteConfig.getString("Lipus_Video");}

    public static String getHelpHeaderVideoAccel_fr(){return firebaseRemoteConfig.getString("Lipus_Video_fr");}

    public static String getHelpHeaderVideoAccel_es(){return firebaseRemoteConfig.getString("Lipus_Video_es");}

    /**
     * null or an empty list counts as an empty chart.
     */
    public static boolean emptyStepChart(List<Steps> steps) {
        boolean empty = true;
        if (steps == null || steps.size() < 1)
            return true;
        else
            return false;
    }

    public static boolean emptyHeartRateChart(List<HeartRates> rates) {
        boolean empty = true;
        if (rates == null || rates.size() < 1)
            return true;
        else
            return false;
    }

        /**
         * Same least-squares fit as calculateSlopeAndOffset, with step counts as y and x taken
         * from the parsed text date. Negative step counts are skipped.
         */
        public static float[] calculateSlopeAndOffsetSteps(List<Steps> steps) {
        float n, Sx, Sy, Sxy, Sx2, m, b;
        int dayOfYear;
        float[] results;

        n = Sx = Sy = Sxy = Sx2 = m = b = 0;
        dayOfYear = 0;
        int lastDay = 0;

        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:SS aa");
        Calendar calendar = Calendar.getInstance();
        // If the first date cannot be parsed, the calendar stays at the current time, so the days
        // count on from the current year.
        try {
            calendar.setTime(format.parse(steps.get(0).getDate()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int firstYear = calendar.get(Calendar.YEAR);

        for (int i = 0;i < steps.size(); i++) {

            Steps s = steps.get(i);

            // A negative count is skipped entirely, so it changes neither n nor the sums.
            if (s.getNumOfSteps() >= 0) {
                n = n + 1;
                try {
                    // Each year from the first entry's year up to this one's adds its own length.
                    Date date = format.parse(s.getDate());
                    dayOfYear = SystemManager.getDate(date) + SystemManager.daysInYearsBefore(firstYear, date);
                } catch (ParseException e) {
                    e.printStackTrace();
                    // An unparseable entry is still counted and placed at x = 0.
                    dayOfYear = 0;
                }
                lastDay = dayOfYear;

                float score = s.getNumOfSteps();

                Sx = Sx + lastDay;
                Sy = Sy + score;
                Sxy = Sxy + (lastDay * score);
                Sx2 = Sx2 + (lastDay * lastDay);
            }
        }
        float numerator = n * Sxy - Sx * Sy;
        float denominator = n * Sx2 - Sx * Sx;
        if (denominator == 0)
        {
            results = new float[2];
            results[0] = 0;
            if (n > 0)
                results[1] = Sy / n;
            else
                results[1] = 0;
            return results;
        }
        else
            m = ((numerator)/(denominator));
        b = ((Sy - (Sx * m))/n);
        results = new float[2];
        results[0] = m;
        results[1] = b;
        return results;
    }

    /**
     * Same fit for heart rates. If the first date cannot be parsed, the base year is the current
     * one, and an unparseable reading is still counted at x = 0.
     */
    public static float[] calculateSlopeAndOffsetHeartRates(List<HeartRates> heartRates) {
        float n, Sx, Sy, Sxy, Sx2, m, b;
        int dayOfYear;
        float[] results;

        n = Sx = Sy = Sxy = Sx2 = m = b = 0;
        dayOfYear = 0;
        int lastDay = 0;

        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:SS aa");
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(heartRates.get(0).getDate()));
            Log.d("Charts", "slope date: " + format.parse(heartRates.get(0).getDate()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int firstYear = calendar.get(Calendar.YEAR);

        for (int i = 0; i < heartRates.size(); i++) {

            HeartRates s = heartRates.get(i);

            if (s.getHeartRate() >= 0) {
                n = n + 1;
                try {
                    // Each year from the first reading's year up to this one's adds its own length.
                    Date date = format.parse(s.getDate());
                    dayOfYear = SystemManager.getDate(date) + SystemManager.daysInYearsBefore(firstYear, date);
                } catch (ParseException e) {
                    e.printStackTrace();
                    dayOfYear = 0;
                }
                lastDay = dayOfYear;

                float score = s.getHeartRate();

                Sx = Sx + lastDay;
                Sy = Sy + score;
                Sxy = Sxy + (lastDay * score);
                Sx2 = Sx2 + (lastDay * lastDay);
            }
        }
        float numerator = n * Sxy - Sx * Sy;
        float denominator = n * Sx2 - Sx * Sx;
        if (denominator == 0)
        {
            results = new float[2];
            results[0] = 0;
            if (n > 0)
                results[1] = Sy / n;
            else
                results[1] = 0;
            return results;
        }
        else
            m = ((numerator)/(denominator));
        b = ((Sy - (Sx * m))/n);
        results = new float[2];
        results[0] = m;
        results[1] = b;
        return results;
    }

    /**
     * Asks UploadDataToServer to fetch a popup; getPopup, checkTrackerData and refreshTokenCheck
     * each build a new uploader per call.
     */
    public static void getPopup(Context context) {
        UploadDataToServer dataToServer = new UploadDataToServer();
        dataToServer.getPopUp(context);
    }

    public static void checkTrackerData(Context context) {
        UploadDataToServer dataToServer = new UploadDataToServer();
        dataToServer.checkForActivityData(context);
    }

    public static void refreshTokenCheck(Context context) {
        UploadDataToServer dataToServer = new UploadDataToServer();
        dataToServer.refreshFitbitToken(context);
    }

    /**
     * Same key as getClinicalFaqWebLink, but the value is returned with quote characters kept.
     */
    public static String getRCFaqLink() {
        return firebaseRemoteConfig.getString("Clinical_Link_Faq");
    }

    public static String getRCBrochureLink() {
        return firebaseRemoteConfig.getString("Clinical_Link_Manual");
    }

    public static void getSurveyData(Context context) {
        UploadDataToServer dataToServer = new UploadDataToServer();
        dataToServer.getSurveyData(context);
    }

    /**
     * A null, empty or literal "null" image URL is dropped. Otherwise the request is queued on the
     * main thread and shown at once if no popup is up.
     */
    public static void showInformationDialog(String title, String imageUrl) {
        if (imageUrl == null || imageUrl.equals("null") || imageUrl.isEmpty()) {
            return;
        }
        runOnMainThread(() -> {
            infoPopupQueue.offer(new InfoPopupRequest(title, imageUrl));
            maybeShowNextInfoPopup();
        });
    }

    /**
     * Clears the showing flag, dismisses any information popup still attached to the current
     * activity, then checks the queue for the next one.
     */
    public static void onInformationDialogDismissed() {
        runOnMainThread(() -> {
            infoPopupShowing = false;
            BaseActivity activity = getCurrentActivity();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && activity.getSupportFragmentManager() != null) {
                // Iterates a copy so the loop is not affected by the dismissals changing the
                // manager's list.
                List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
                for (Fragment fragment : fragments) {
                    if (fragment instanceof InformationPopupDialog) {
                        ((InformationPopupDialog) fragment).dismissAllowingStateLoss();
                    }
                }
            }
            // Posted instead of called directly, so the next check runs after the dismissals above
            // have been processed.
            mainHandler.post(SystemManager::maybeShowNextInfoPopup);
        });
    }

    /**
     * Shows at most one queued popup, and only when a live host can accept a fragment and no other
     * information popup is attached.
     */
    private static void maybeShowNextInfoPopup() {
        BaseActivity activity = getCurrentActivity();
        // Without a live host the flag is cleared and the queue is left as it is, for a later
        // dismiss or request to retry.
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || activity.getSupportFragmentManager() == null) {
            infoPopupShowing = false;
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // After state is saved no fragment can be shown, so the request stays queued until a later
        // call.
        if (fragmentManager.isStateSaved()) {
            return;
        }

        // Popups appear one at a time; the next one waits for onInformationDialogDismissed.
        if (hasVisibleInfoPopup(fragmentManager)) {
            infoPopupShowing = true;
            return;
        }

        infoPopupShowing = false;

        InfoPopupRequest request = infoPopupQueue.poll();
        if (request == null) {
            return;
        }

        InformationPopupDialog dialog = InformationPopupDialog.newInstance(request.name, request.imageUrl);
        String tag = InformationPopupDialog.tagFor(request.name, request.imageUrl);
        try {
            // showNow commits synchronously, so the popup is attached before hasVisibleInfoPopup
            // runs again. If showing fails, this request is lost but the rest stay queued.
            dialog.showNow(fragmentManager, tag);
            infoPopupShowing = true;
        } catch (Exception ex) {
            infoPopupShowing = false;
            Log.w("SystemManager", "Failed to show information dialog", ex);
        }
    }

    private static boolean hasVisibleInfoPopup(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            // A popup being removed no longer counts, so one that is still closing does not block
            // the next.
            if (fragment instanceof InformationPopupDialog && fragment.isAdded() && !fragment.isRemoving()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Above API 30 the Bluetooth scan and connect permissions are added to the two location
     * permissions. On API 30 and lower only location is requested.
     */
    public static String[] getBleRequiredPermissions() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT};
        } else {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
        }
    }

    /**
     * Turns the vendor platform integer into major.minor after subtracting 90000. A field of
     * 100500 gives 10500, then 10500/10000 = 1 and (10500%10000)/100 = 5, so 1.5. A result below
     * zero, or a device without the vendor features, gives an empty string. When the text differs
     * from the stored one, first run included, caches are deleted.
     */
    public static String getOneUiVersion(Context context) throws Exception {
        if (!isSemAvailable(context)) {
            return "";
        }
        final int SEM_PLATFORM_INT_NOUGAT = 90000;

        // Reads a static int field that exists only on devices with these features. A missing
        // field throws, and savePhoneInfo catches that.
        Field field = Build.VERSION.class.getDeclaredField("SEM_PLATFORM_INT");
        int semPlatformIntField = field.getInt(null);
        int semPlatformIntStandardVersionNumber = semPlatformIntField - SEM_PLATFORM_INT_NOUGAT;

        if (semPlatformIntStandardVersionNumber < 0) {
            return "";
        } else {
            int semPlatformLastFourDigitsHundreds = semPlatformIntStandardVersionNumber % 10000;
            String result = (semPlatformIntStandardVersionNumber / 10000) + "." + (semPlatformLastFourDigitsHundreds / 100);
            String prevOneUI = getPreferenceValue(context, "OneUIVersion");
            savePreferenceValue(context, "OneUIVersion", result);
            if (prevOneUI == null || !prevOneUI.equals(result)) {
                Log.e("PrevOneUIVersion", "****************  " + prevOneUI);
                deleteCache(context);
            }
            Log.e("OneUIVersion", result);
            Log.e("PrevOneUIVersion", "#######" + prevOneUI);
            return result;
        }
    }

    /**
     * True when either of the two vendor system features is present. A null context gives false.
     */
    public static boolean isSemAvailable(Context context) {
        return context != null && (context.getPackageManager().hasSystemFeature("com.samsung.feature.samsung_experience_mobile") ||
                context.getPackageManager().hasSystemFeature("com.samsung.feature.samsung_experience_mobile_lite"));
    }


}
