/*
 * Gives its subclasses a navigation drawer whose items open the app's other screens, along with a
 * count of unread support replies. initViews() wires the views from the subclass layout and
 * registers a receiver. The count is read from DataSource in onResume and again on each
 * ACTION_SUPPORT_UPDATE broadcast, and onDestroy unregisters the receiver. Back closes an open
 * drawer before it leaves the screen.
 */
package com.welnera.radioworld.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.models.AlarmModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.Logger;

/**
 * Screen with the navigation drawer. Subclasses call initViews() right after setContentView; it
 * looks up R.id.toolbar, R.id.drawer_layout and R.id.nav_view in their layout and wires the
 * drawer toggle, the destinations and the unread-support badge.
 */
public class DrawerBaseActivity extends CastBaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The broadcast action that refreshes the badge; the receiver listens for it from initViews()
     * until onDestroy.
     */
    private static final String ACTION_SUPPORT_UPDATE = "com.welnera.radioworld.notification.UPDATE";

    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private TextView mSupportBadge_tv;
    /**
     * Set only after registration, so onDestroy unregisters only when initViews() found a nav_view
     * and registered the receiver; subclasses that never call initViews skip the unregistering.
     */
    private boolean isSupportReceiverRegistered = false;

    protected void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Each of the three views is optional, and each use is null-checked so a layout without it
        // does not crash.
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);

        // With both a drawer and a toolbar, the toggle puts the drawer icon on the toolbar and
        // syncState matches that icon to the drawer's current open state; otherwise an existing
        // action bar gets an up arrow instead.
        if (mDrawerLayout != null && mToolbar != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                    R.string.screens_drawer_open, R.string.screens_drawer_close);
            mDrawerLayout.addDrawerListener(toggle);
            toggle.syncState();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (mNavigationView != null) {
            // The default destinations are inflated only when the layout declared no menu, so a
            // menu given in XML is kept and not duplicated.
            if (mNavigationView.getMenu().size() == 0) {
                mNavigationView.inflateMenu(R.menu.drawer_navigation_screens);
            }
            mNavigationView.setNavigationItemSelectedListener(this);
            MenuItem supportItem = mNavigationView.getMenu().findItem(R.id.nav_screens_customer_support);
            // The badge TextView lives inside the support item's action view; if the item or its
            // action view is absent, the field stays null and updateSupportBadge returns at once.
            if (supportItem != null && supportItem.getActionView() != null) {
                mSupportBadge_tv = (TextView) supportItem.getActionView().findViewById(R.id.screens_nav_badge_tv);
            }
            // Registered here and not in onResume, so the badge also updates while the screen is
            // stopped, until onDestroy unregisters it.
            registerReceiver(mSupportUpdateReceiver, new IntentFilter(ACTION_SUPPORT_UPDATE));
            isSupportReceiverRegistered = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every return to the screen, since replies may have arrived while another
        // screen was in front.
        updateSupportBadge();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isSupportReceiverRegistered) {
            // A failure to unregister is logged instead of thrown, and the flag is cleared either
            // way.
            try {
                unregisterReceiver(mSupportUpdateReceiver);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            isSupportReceiverRegistered = false;
        }
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the number of unread customer-support replies next to the support item.
     */
    private void updateSupportBadge() {
        // Without a badge view there is nothing to update, so the database is not opened.
        if (mSupportBadge_tv == null) {
            return;
        }
        int count = 0;
        // Any failure to open or query the database leaves count at 0, which hides the badge.
        try {
            DataSource dataSource = new DataSource(getApplicationContext());
            dataSource.open();
            count = dataSource.getSupportNotificationCount();
            dataSource.close();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        // For example, a count of 3 shows "3"; a count of 0 sets the view to GONE so it takes no
        // space in the row.
        if (count > 0) {
            mSupportBadge_tv.setText(String.valueOf(count));
            mSupportBadge_tv.setVisibility(View.VISIBLE);
        } else {
            mSupportBadge_tv.setVisibility(View.GONE);
        }
    }

    private BroadcastReceiver mSupportUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSupportBadge();
        }
    };

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer closes before any item is handled, including the ones that only show a dialog
        // or a toast.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        switch (item.getItemId()) {
            case R.id.nav_screens_home:
                openScreen(PlayerActivityDrawer.class);
                break;
            case R.id.nav_screens_featured:
                openScreen(FeaturedStationActivityDrawer.class);
                break;
            case R.id.nav_screens_recently_added:
                openScreen(RecentlyAddedActivityDrawer.class);
                break;
            case R.id.nav_screens_recently_updated:
                openScreen(RecentlyUpdatedActivityDrawer.class);
                break;
            case R.id.nav_screens_chat:
                // The chat screen shows the current station, so it needs one.
                if (AppApplication.getInstance().getCurrentModel() != null) {
                    AnalyticsHelper.getInstance().sendEventOnChatOpened("OpenFromDrawer");
                    startActivity(new Intent(getApplicationContext(), RecentMessagesActivity.class));
                } else {
                    Toast.makeText(getApplicationContext(), R.string.screens_chat_no_station, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.nav_screens_customer_support:
                startActivity(new Intent(getApplicationContext(), UserSupportActivity.class));
                break;
            case R.id.nav_screens_add_station:
                startActivity(new Intent(getApplicationContext(), WebViewActivity.class));
                break;
            case R.id.nav_screens_settings: {
                // EXTRA_SHOW_FRAGMENT together with EXTRA_NO_HEADERS makes PreferenceActivity open
                // straight into SettingsFragment, without its header list.
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.SettingsFragment.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(intent);
                break;
            }
            case R.id.nav_screens_alarm:
                openAlarm();
                break;
            case R.id.nav_screens_sleep_timer:
                startActivity(new Intent(getApplicationContext(), SleepTimerActivity.class));
                break;
            case R.id.nav_screens_feedback:
                openFeedbackMenu();
                break;
            case R.id.nav_screens_suggest_station:
                startActivity(new Intent(getApplicationContext(), SuggestUpdateActivity.class));
                break;
            case R.id.nav_screens_share:
                try {
                    AppApplication.getInstance().shareApp();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                break;
            case R.id.nav_screens_exit:
                exitApp();
                break;
        }
        // Returning false keeps the tapped item from being shown as selected in the drawer.
        return false;
    }

    /**
     * Brings the main screen back by clearing what is above it; other destinations open anew.
     * The destination of this screen itself only closes the drawer.
     */
    private void openScreen(Class<?> screen) {
        // Compares the exact runtime class, so a subclass of the destination does not count as the
        // same screen.
        if (getClass() == screen) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), screen);
        if (screen == PlayerActivityDrawer.class) {
            // If PlayerActivityDrawer is already in the task, the screens above it are finished,
            // and SINGLE_TOP hands the intent to that instance's onNewIntent instead of creating a
            // second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(intent);
    }

    private void openAlarm() {
        try {
            DataSource dataSource = new DataSource(getApplicationContext());
            dataSource.open();
            // Final so that the dialog listener can pass it on later; the database is already
            // closed by the time the dialog appears.
            final AlarmModel alarm = dataSource.getAlarm();
            dataSource.close();
            if (alarm == null) {
                startActivity(new Intent(getApplicationContext(), AlarmActivity.class));
            } else {
                // Index 0 of start_alarm_activity_options opens ViewAlarmActivity with the saved
                // alarm as "key_previous_alarm", and index 1 opens AlarmActivity; any other index
                // does nothing.
                new AlertDialog.Builder(this).setItems(R.array.start_alarm_activity_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == 0) {
                            Intent intent = new Intent(getApplicationContext(), ViewAlarmActivity.class);
                            intent.putExtra("key_previous_alarm", alarm);
                            startActivity(intent);
                        } else if (which == 1) {
                            startActivity(new Intent(getApplicationContext(), AlarmActivity.class));
                        }
                    }
                }).create().show();
            }
        } catch (Exception e) {
            // Any failure here is logged, and no alarm screen opens.
            Crashlytics.logException(e);
        }
    }

    private void openFeedbackMenu() {
        new AlertDialog.Builder(this).setItems(R.array.feedback_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent intent = new Intent(getApplicationContext(), FeedbackActivity.class);
                // The tapped index is passed unchanged under FeedbackActivity's
                // KEY_SELECTED_POSITION, so the order of entries in R.array.feedback_menu decides
                // which subject the feedback screen selects.
                intent.putExtra("feedback_selected_position", which);
                startActivity(intent);
            }
        }).show();
    }

    /**
     * Stops playback when the controller is connected, then closes every screen of the task.
     */
    protected void exitApp() {
        try {
            // A stop is sent only when the controller is connected; a failure is logged and the
            // exit still goes ahead.
            if (isMediaControllerConnected()) {
                MediaControllerCompat.getMediaController(this).getTransportControls().stop();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        Logger.show("Exit from drawer");
        // finishAffinity finishes this activity and the activities below it in the task that share
        // its affinity.
        ActivityCompat.finishAffinity(this);
    }
}
