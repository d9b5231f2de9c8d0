/*
 * Full-screen start screen that records whether it was opened from a notification and, for a
 * notification of type 11, which station that notification names. It then shows the splash
 * fragment and may post the stored push id anonymously. shouldShowAd and getNotificationStationId
 * expose the recorded state, and Back presses go to the fragment when the layout provides one.
 */
package com.welnera.radioworld.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.asynctask.PostAnonymousUserGCMIdTask;
import com.welnera.radioworld.fragments.SplashFragment;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.PreferenceHelper;

public class SplashActivity extends BaseActivity {
    public static final String TAG = "SplashActivity";
    public static final String KEY_LAUNCHED_FROM_NOTIFICATION = "isLaunchedFromNotification";
    /**
     * Set by the presence of the extra alone, whatever its value.
     */
    private boolean isLaunchedFromNotification = false;
    /**
     * Changes only for a type 11 notification. If that notification lacks the station_id key,
     * Bundle.getString makes this null.
     */
    private String mNotificationStationId = "";
    private String mNotificationStationName;

    private SplashFragment splashFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getIntent() != null) {
            if (getIntent().hasExtra(KEY_LAUNCHED_FROM_NOTIFICATION)) {
                isLaunchedFromNotification = true;
            }
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Only notification type 11 fills the station id and name; any other type leaves
                // both fields as they were.
                if (extras.containsKey("noti_type")) {
                    String notification_type = extras.getString("noti_type");
                    if (notification_type != null) {
                        if (notification_type.equals("11")) {
                            mNotificationStationId = extras.getString("station_id");
                            mNotificationStationName = extras.getString("station_name");
                        }
                    }
                }

            } else {
                // Reached when the intent carries no extras at all.
                Logger.show("Intent Null");
            }
        }
        AppApplication.getInstance().reset();
        setContentView(R.layout.activity_splash);
        splashFragment = (SplashFragment)
                getSupportFragmentManager().findFragmentById(R.id.frag_splash);
        try {
            // The push id is posted only when one is stored and no anonymous id exists yet, so a
            // device that already has an anonymous id does not post it again. Any exception in
            // this block is discarded.
            if (!isFinishing()) {
                String userGCMId = PreferenceHelper.getUserGCMId(getApplicationContext());
                Logger.show("GCM: " + userGCMId);
                String userAnonymousId = PreferenceHelper.getUserAnonymousId(getApplicationContext());
                Logger.show("A_ID: " + userAnonymousId);
                if (!TextUtils.isEmpty(userGCMId) && TextUtils.isEmpty(userAnonymousId)) {
                    new PostAnonymousUserGCMIdTask().execute();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the splash fragment when the layout provided one; otherwise the default
        // handling runs.
        if (splashFragment != null) {
            splashFragment.onBackPressed();
        } else super.onBackPressed();
    }

    public boolean shouldShowAd() {
        // No ad is shown when the activity was opened from a notification.
        return !isLaunchedFromNotification;
    }

    public String getNotificationStationId() {
        return mNotificationStationId;
    }
}
