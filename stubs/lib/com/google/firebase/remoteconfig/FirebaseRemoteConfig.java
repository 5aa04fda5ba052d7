// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (firebase-config is not served by
// any registry). There is no server: values are the app's own XML defaults, parsed for real,
// unless a test has set a fetched value with setFetchedValueForTest. Tasks complete at once.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final Pattern TRUE_VALUE =
            Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;
    // Static so that an instance a caller already holds sees what a later test sets.
    private static final Map<String, String> fetchedValues = new ConcurrentHashMap<>();

    private final Context context;
    private final Map<String, String> defaults = new ConcurrentHashMap<>();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /** Throws IllegalStateException, as Firebase does, while no default FirebaseApp exists. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are ignored and the task always succeeds, whereas Firebase applies them,
        // including the minimum fetch interval that fetch honours.
        return Tasks.forResult(null);
    }

    /** Reads the defaultsMap/entry/key/value XML resource; fails the task if it cannot. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try {
            defaults.clear();
            defaults.putAll(parseDefaults(resourceId));
            return Tasks.forResult(null);
        } catch (RuntimeException | XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        }
    }

    /** No server to ask: completes successfully at once. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.forResult(null);
    }

    public Task<Boolean> activate() {
        // Always true here, whereas Firebase's activate yields false when no newly fetched values
        // were waiting.
        return Tasks.forResult(true);
    }

    /** The fetched value set by a test, else the default, else "". */
    public String getString(String key) {
        String value = fetchedValues.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value != null ? value : "";
    }

    /** True for 1, true, t, yes, y or on (any case); false otherwise and when missing. */
    public boolean getBoolean(String key) {
        return TRUE_VALUE.matcher(getString(key)).matches();
    }

    /** Test only: the value the stand-in serves for key, over any default, from now on. */
    public static void setFetchedValueForTest(String key, String value) {
        fetchedValues.put(key, value);
    }

    /** Test only: forgets the instance and every fetched value set by a test. */
    public static synchronized void resetForTest() {
        instance = null;
        fetchedValues.clear();
    }

    private Map<String, String> parseDefaults(int resourceId)
            throws XmlPullParserException, IOException {
        Map<String, String> values = new ConcurrentHashMap<>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String element = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    element = parser.getName();
                    if ("entry".equals(element)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(element)) {
                        key = (key != null ? key : "") + parser.getText();
                    } else if ("value".equals(element)) {
                        value = (value != null ? value : "") + parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        values.put(key, value != null ? value : "");
                    }
                    element = null;
                }
            }
        } finally {
            parser.close();
        }
        return values;
    }
}
