/*
 * Base class for the main-screen fragments. It keeps the application context captured in onAttach
 * and offers helpers that run work only while the fragment is added and its activity is neither
 * finishing nor destroyed. Delayed callbacks are tracked so that onDestroyView can cancel them. It
 * also gives empty implementations of the ISTIMCommunication callbacks, which subclasses override.
 */
package com.dalvirel.demosot.flows.main.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.interfaces.ISTIMCommunication;
import com.dalvirel.demosot.models.STIMCharacteristic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaseMainFragment extends Fragment implements ISTIMCommunication {
    protected View currentView;
    protected int position;
    private Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pendingCallbacks = new ArrayList<>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The application context stays valid after the activity goes away. getAppContext returns
        // null before the first onAttach.
        appContext = context.getApplicationContext();
    }

    protected Context getAppContext() {
        return appContext;
    }

    public boolean isSafeForUi() {
        Activity activity = getActivity();
        return isAdded() && activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    protected void runIfAdded(@NonNull Runnable runnable) {
        if (isSafeForUi()) {
            runnable.run();
        }
    }

    /**
     * The check runs twice: once before posting, and again inside runIfAdded when the task runs on
     * the main thread, because the fragment can be detached in between.
     */
    protected void runOnUiThreadIfAdded(@NonNull Runnable runnable) {
        if (!isSafeForUi()) {
            return;
        }
        mainHandler.post(() -> runIfAdded(runnable));
    }

    protected void postDelayedIfAdded(@NonNull Runnable runnable, long delayMillis) {
        // A one-element array lets the lambda refer to itself, so that when it fires it removes
        // its own entry from pendingCallbacks.
        Runnable[] runnables = new Runnable[1];
        runnables[0] = () -> {
            pendingCallbacks.remove(runnables[0]);
            runIfAdded(runnable);
        };
        pendingCallbacks.add(runnables[0]);
        mainHandler.postDelayed(runnables[0], delayMillis);
    }

    /**
     * Each call starts a new plain thread. The background work runs unconditionally, and only the
     * UI callback is dropped if the fragment is no longer safe for UI when the work ends.
     */
    protected void runInBackground(@NonNull Runnable background, @Nullable Runnable uiCallback) {
        new Thread(() -> {
            background.run();
            if (uiCallback != null) {
                runOnUiThreadIfAdded(uiCallback);
            }
        }).start();
    }

    /**
     * Only tasks from postDelayedIfAdded are tracked here. Tasks posted by runOnUiThreadIfAdded
     * are not cancelled; they rely on their own re-check when they run.
     */
    protected void cancelPendingCallbacks() {
        Iterator<Runnable> iterator = pendingCallbacks.iterator();
        while (iterator.hasNext()) {
            mainHandler.removeCallbacks(iterator.next());
            iterator.remove();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling first means no tracked delayed task can run after the view reference has been
        // cleared.
        cancelPendingCallbacks();
        currentView = null;
        super.onDestroyView();
    }

    public int getPosition() {
        return position;
    }
    public void setPosition(int p){
        position=p;
    }

    //customize the chart
    protected void styleChart(@NonNull BarLineChartBase<?> chart) {
        // Nothing is styled when the fragment is not added, since requireContext would fail then.
        // The medium font is applied to the X axis, both Y axes and, if present, the legend.
        runIfAdded(() -> {
            Typeface typeface = ResourcesCompat.getFont(requireContext(), R.font.font_medium);
            chart.getXAxis().setTypeface(typeface);
            chart.getAxisLeft().setTypeface(typeface);
            chart.getAxisRight().setTypeface(typeface);
            if (chart.getLegend() != null) {
                chart.getLegend().setTypeface(typeface);
            }
        });
    }

    @Override
    public void onConnectionStateChange(int newCurrentState) {
    }

    @Override
    public void onError() {

    }

    @Override
    public void populateDataInTheUI(STIMCharacteristic stimCharacteristic) {

    }

    /**
     * Hook that subclasses override to bind their views; it does nothing here.
     */
    public void initView(View view) {
    }
    
}
