/*
 * Keeps the Firebase Realtime Database connection online only while one of three tracked
 * activities is started. Start callbacks for those activities raise a counter, cancel any pending
 * offline task and call goOnline. Stop callbacks lower the counter and, when it reaches zero,
 * schedule goOffline after a delay. The same callbacks also record the most recently seen activity
 * for getActiveActivity.
 */
package com.welnera.radioworld.helper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.database.FirebaseDatabase;
import com.welnera.radioworld.AppApplication;

public class FireBaseDatabaseConnectionHandler implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = FireBaseDatabaseConnectionHandler.class.getSimpleName();
    /**
     * The number of tracked activities currently started; it is raised and lowered only for the
     * same three names.
     */
    private int count = 0;
    /**
     * The no-argument Handler is bound to the looper of the thread that creates this object.
     */
    private Handler mHandler = new Handler();
    private Activity mCurrentActivity;

    private Runnable offlineRunnable = new Runnable() {
        @Override
        public void run() {
            // The count is checked again when the task runs, so a tracked start after the post
            // keeps the connection online.
            if (count == 0) {
                Log.e(TAG, " run: Going Offline..");
                FirebaseDatabase.getInstance().goOffline();
            } else {
                Log.e(TAG, " run: Not going offline..");
            }
        }
    };

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        this.mCurrentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Every activity start, tracked or not, is reported to the application.
        AppApplication.getInstance().setActiveActivity(activity);
        // Matching uses the package-relative class name, so renaming or moving these activities
        // stops the count from changing.
        if (activity.getLocalClassName().equals("activities.RecentMessagesActivity") ||
                activity.getLocalClassName().equals("activities.UserCommentActivity") ||
                activity.getLocalClassName().equals("ShortCut")) {
            count++;
            if (mHandler != null) {
                mHandler.removeCallbacks(offlineRunnable);
            }

            if (count > 0) {
                FirebaseDatabase.getInstance().goOnline();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.mCurrentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.mCurrentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.mCurrentActivity = activity;
        if (activity.getLocalClassName().equals("activities.RecentMessagesActivity") ||
                activity.getLocalClassName().equals("activities.UserCommentActivity") ||
                activity.getLocalClassName().equals("ShortCut")) {
            // The offline call is delayed by 30000 ms, that is 30 seconds, once the last tracked
            // activity stops.
            count--;
            if (count == 0) {
                // go offline after a delay unless a tracked activity starts again
                mHandler.postDelayed(offlineRunnable, 30000);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        this.mCurrentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        this.mCurrentActivity = activity;
    }

    /**
     * Returns the activity from the latest callback that sets the field; onActivityStarted does
     * not set it, so the result may be an activity that was paused, stopped or destroyed.
     */
    public Activity getActiveActivity() {
        return mCurrentActivity;
    }
}
