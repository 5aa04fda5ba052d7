/*
 * open builds any screen through Robolectric's full start-up, tap clicks by label, next and
 * awaitNext read the screens an activity started, and follow turns such an intent back into a
 * running activity. fromDisclaimer chains them into one onboarding step.
 */
package com.dalvirel.demosot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.dalvirel.demosot.flows.disclaimer.DisclaimerActivity;

import org.robolectric.Robolectric;

import java.util.ArrayList;

/** Steps of the onboarding tests: open a screen, tap a labelled view, follow the screen it opens. */
public final class Screens {
    private Screens() {
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start, resume and visible, so views and click handlers exist; the
        // intent may be null.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the view showing the label (performClick, so an XML onClick handler runs). */
    public static void tap(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the label, ignoring case, so among several matches the
        // first is tapped.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) throw new AssertionError("no view shows " + label);
        found.get(0).performClick();
    }

    /**
     * The next screen the activity started, passing over the runtime-permission prompts BaseActivity
     * raises at start (left unanswered), or null.
     */
    public static Intent next(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /** Waits (the main looper running) until the activity starts its next screen, and returns it. */
    public static Intent awaitNext(Activity activity) {
        // A one-element array lets the lambda keep what it found, since a captured local must be
        // effectively final.
        Intent[] next = new Intent[1];
        // The intent that ends the wait is the one returned; waits 10 s at most.
        Fixtures.idleUntil(() -> (next[0] = next(activity)) != null, 10000);
        return next[0];
    }

    /** The Disclaimer: taps the country and opens the screen it leads to once the keys are in. */
    public static Activity fromDisclaimer(String countryLabel) {
        DisclaimerActivity disclaimer = open(DisclaimerActivity.class, null);
        tap(disclaimer, countryLabel);
        return follow(awaitNext(disclaimer));
    }

    /** Opens the screen an intent names, with that intent. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) {
        try {
            // Needs an explicit intent, since its component names the class to build; the same
            // intent carries its extras on.
            return open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
