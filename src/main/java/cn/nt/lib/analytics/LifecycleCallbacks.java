/*
 * Activity callbacks that turn activity start/stop counts into app foreground and background
 * events on a shared AnalyticsSession. A start while the session is marked as background calls
 * onAppStart and flushes the sender. A stop that brings the started count to zero calls onAppStop,
 * and errors in either path are caught and printed.
 */
package cn.nt.lib.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity生命周期检测
 */
public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public final AnalyticsSession session;

    public LifecycleCallbacks(AnalyticsSession session) {
        this.session = session;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Counted before the background check. Moving between activities raises the count before
        // the old one stops, so it never reaches zero.
        ++session.activityCount;
        if (session.inBackground) {
            try {
                AnalyticsSession.onAppStart(session, activity);
                // sender is only created by NTAnalytics.reportSls, so it is null until that runs.
                if (session.sender != null) {
                    session.sender.flush();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        --session.activityCount;
        // Zero means no started activity remains, which is treated as the app going to the
        // background.
        if (session.activityCount == 0) {
            try {
                AnalyticsSession.onAppStop(session, activity);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
