/*
 * Shows the user's support conversations in a list and lets them open one or start a new report
 * from a floating action menu. Loading is driven by broadcasts: a connectivity receiver registered
 * in onCreate calls getUserDetails, which reads the stored user JSON, sets mUserId and requests
 * the list, or opens sign-in when no user data is stored. getCommunicationList parses the server
 * reply in its callback into mCommList and the adapter, and onActivityResult reloads when a
 * conversation or feedback screen returns OK. A notification receiver, registered between onStart
 * and onStop, reloads once mUserId is known, and a stopped playback state closes the whole task.
 */
package com.welnera.radioworld.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welnera.radioworld.R;
import com.welnera.radioworld.adapters.SupportInboxListAdapter;
import com.welnera.radioworld.asynctask.GetUserCommunicationListTask;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.floatingbutton.FloatingActionButton;
import com.welnera.radioworld.floatingbutton.FloatingActionsMenu;
import com.welnera.radioworld.helper.ConnectivityStatus;
import com.welnera.radioworld.interfaces.OnMediaUpdate;
import com.welnera.radioworld.models.messages.UserDetail;
import com.welnera.radioworld.models.support.CommunicationsModel;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;
import com.welnera.radioworld.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief This activity displays the queries the user has already sent.
 * Also provide options to send a new query or feedback.
 */
public class UserSupportActivity extends MediaBaseActivity implements SupportInboxListAdapter.ItemClickListener,
        FloatingActionsMenu.OnFloatingActionsMenuUpdateListener, View.OnClickListener, OnMediaUpdate {

    /**
     * Request codes for startActivityForResult; each value is distinct so onActivityResult can
     * tell which screen returned. FEEDBACK_REQUEST is shared by FeedbackActivity and
     * SuggestUpdateActivity, so both lead to the same reload.
     */
    private static final int RC_SIGN_IN = 98;
    private static final int FEEDBACK_REQUEST = 34;
    private static final int COMMENT_REQUEST = 35;
    private static final int STATION_SELECTION = 33;

    private FloatingActionButton mNewFeature_fb;
    private FloatingActionButton mSuggestRadioStation_fb;
    private FloatingActionButton mReportNotWorking_fb;
    private FloatingActionButton mProblemWithApp_fb;
    private FloatingActionsMenu mMenuMultipleActions;

    /**
     * Held so the progress dialog's back-key handler can cancel the request in flight; replaced on
     * each getCommunicationList call.
     */
    private GetUserCommunicationListTask mUserCommunicationTask;
    private ProgressDialog mTaskProgress;
    private AlertDialog mDialog;
    /**
     * Set only by getUserDetails; ReceiveNotification skips reloading while it is null or empty.
     */
    private String mUserId;

    private Toolbar mToolbar;
    private TextView mEmptyList_tv;

    /**
     * Backing list for the adapter; onComplete replaces it with a new list and hands that list to
     * the adapter, so onItemClick indexes the same data the rows show.
     */
    private List<CommunicationsModel> mCommList;
    private SupportInboxListAdapter mListAdapter;
    private RecyclerView mCommunication_rv;

    /**
     * Extra keys under which onItemClick passes the selected conversation to
     * UserSupportMessagesActivity.
     */
    private static String KEY_COMMUNICATION_ID = "commId";
    private static String KEY_COMMUNICATION_TITLE = "commTitle";
    private static String KEY_COMMUNICATION_STATUS = "commStatus";
    private static String KEY_IS_MESSAGE_SEEN = "isMessageSeen";

    /**
     * Local database opened in onCreate and closed and cleared in onDestroy; onItemClick reads a
     * conversation's seen flag from it.
     */
    private DataSource dataSource;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_support);
        // Registered on the application context, so it has to be unregistered through that same
        // context, as onPause and onDestroy do. Nothing in onCreate fetches the list; the first
        // load comes when this receiver fires and calls getUserDetails.
        getApplicationContext().registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // The null check keeps an already-open source from being replaced by a second one.
        if (dataSource == null) {
            dataSource = new DataSource(this);
            dataSource.open();
        }
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Notification broadcasts refresh the list only while the screen is started; onStop
        // removes this receiver again.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.welnera.radioworld.notification.UPDATE");
            registerReceiver(ReceiveNotification, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Routes playback callbacks to this activity's onMetadataUpdate and onPlaybackStateUpdate.
        setPlayerUpdateListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The connectivity receiver is removed once the activity pauses; the catch absorbs the
        // IllegalArgumentException unregisterReceiver throws when it is no longer registered.
        try {
            if (receiver != null) {
                getApplicationContext().unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            unregisterReceiver(ReceiveNotification);
        } catch (IllegalArgumentException e) {
            // Only the "Receiver not registered" case is swallowed and logged; any other
            // IllegalArgumentException is rethrown.
            if (e.getMessage().contains("Receiver not registered")) {
                Log.i("TAG", "Tried to unregister the receiver when it's not registered");
            } else {
                throw e;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause has normally removed this receiver already, so this call can throw; the catch
        // lets destruction continue so the data source is still closed.
        try {
            if (receiver != null) {
                getApplicationContext().unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Going through onBackPressed means the toolbar arrow first collapses an expanded action
        // menu instead of leaving.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Handles the results of the sign-in, message, feedback and station selection screens.
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are matched on both result code and request code. A successful sign-in re-enters
        // getUserDetails so mUserId is read from the newly stored user data.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_SIGN_IN) {
            getUserDetails();
            return;
        } else if (resultCode == Activity.RESULT_OK && requestCode == COMMENT_REQUEST) {
            // A conversation screen returning OK refreshes the list; offline, the empty view shows
            // the connectivity error, the list is hidden and a dialog is raised instead.
            if (NetworkAPIHandler.isNetworkAvailable(this)) {
                getCommunicationList();
            } else {
                String errorMessage = getString(R.string.auto_internet_connectivity_error_message);
                mEmptyList_tv.setText(errorMessage);
                mEmptyList_tv.setVisibility(View.VISIBLE);
                mCommunication_rv.setVisibility(View.GONE);
                noInternetDialog();
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == FEEDBACK_REQUEST) {
            if (NetworkAPIHandler.isNetworkAvailable(this)) {
                getCommunicationList();
            } else {
                String errorMessage = getString(R.string.auto_internet_connectivity_error_message);
                mEmptyList_tv.setText(errorMessage);
                mEmptyList_tv.setVisibility(View.VISIBLE);
                mCommunication_rv.setVisibility(View.GONE);
                noInternetDialog();
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == STATION_SELECTION) {
            // The picked station is forwarded to FeedbackActivity with position 2, the station
            // report. A trailing space is appended to each value, and by string concatenation a
            // missing extra becomes the text "null ".
            String stationId = data.getStringExtra("st_id") + " ";
            String stationName = data.getStringExtra("st_name") + " ";

            Intent feedback_intent = new Intent(getApplicationContext(), FeedbackActivity.class);
            feedback_intent.putExtra("feedback_selected_position", 2);
            feedback_intent.putExtra("feedback_station_id", stationId);
            feedback_intent.putExtra("feedback_station_name", stationName);
            startActivityForResult(feedback_intent, FEEDBACK_REQUEST);

        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == RC_SIGN_IN) {
            showLoginDialog();
            return;
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == COMMENT_REQUEST) {
            return;
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == STATION_SELECTION) {
            return;
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == FEEDBACK_REQUEST) {
            return;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // position comes from the adapter and indexes mCommList directly. The seen flag is looked
        // up in the local database by communication id and passed along with the id, the problem
        // type as title, and the status.
        String communicationId = mCommList.get(position).getCommId();
        String communicationTitle = mCommList.get(position).getProblemType();
        String communicationStatus = mCommList.get(position).getStatus();
        boolean status = dataSource.getUserProblemConversationStatus(communicationId);

        Intent intent = new Intent(getApplicationContext(), UserSupportMessagesActivity.class);
        intent.putExtra(KEY_COMMUNICATION_ID, communicationId);
        intent.putExtra(KEY_COMMUNICATION_TITLE, communicationTitle);
        intent.putExtra(KEY_COMMUNICATION_STATUS, communicationStatus);
        intent.putExtra(KEY_IS_MESSAGE_SEEN, status);
        // COMMENT_REQUEST makes an OK return refresh the list in onActivityResult.
        startActivityForResult(intent, COMMENT_REQUEST);
    }

    /**
     * Called when FloatingActionsMenu is expanded.
     */
    @Override
    public void onMenuExpanded() {
        // parent_background is visible only while the menu is open; onMenuCollapsed hides it
        // again.
        findViewById(R.id.parent_background).setVisibility(View.VISIBLE);
    }

    /**
     * Called when FloatingActionsMenu is collapsed.
     */
    @Override
    public void onMenuCollapsed() {
        findViewById(R.id.parent_background).setVisibility(View.GONE);
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // The menu is collapsed before any launch so it is closed when the user returns.
        mMenuMultipleActions.collapse();

        // feedback_selected_position picks the feedback kind in FeedbackActivity: 0 for a problem
        // with the app, 1 for a new feature, and 2 for a station report, which is sent from
        // onActivityResult after ReportedStationsActivity returns a station under
        // STATION_SELECTION.
        switch (v.getId()) {
            case R.id.new_feature_fab_btn:
                Intent newFeatureIntent = new Intent(getApplicationContext(), FeedbackActivity.class);
                newFeatureIntent.putExtra("feedback_selected_position", 1);
                startActivityForResult(newFeatureIntent, FEEDBACK_REQUEST);
                break;
            case R.id.suggest_station_fab_btn:
                Intent suggestionIntent = new Intent(getApplicationContext(), SuggestUpdateActivity.class);
                startActivityForResult(suggestionIntent, FEEDBACK_REQUEST);
                break;
            case R.id.report_not_working_fab_btn:
                Intent reportIntent = new Intent(getApplicationContext(), ReportedStationsActivity.class);
                startActivityForResult(reportIntent, STATION_SELECTION);
                break;
            case R.id.problem_with_app_fab_btn:
                Intent problemIntent = new Intent(getApplicationContext(), FeedbackActivity.class);
                problemIntent.putExtra("feedback_selected_position", 0);
                startActivityForResult(problemIntent, FEEDBACK_REQUEST);
                break;
        }
    }

    /**
     * Listener for the back button.
     */
    @Override
    public void onBackPressed() {
        // Back first collapses an open action menu; only with the menu closed does back reach the
        // default handling.
        if (mMenuMultipleActions.isExpanded()) {
            mMenuMultipleActions.collapse();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onMetadataUpdate(MediaMetadataCompat metadata) {

    }

    @Override
    public void onPlaybackStateUpdate(PlaybackStateCompat state) {
        Logger.show("ST_TEST: onPlaybackStateUpdate UserSupportActivity " + state);

        // Callbacks can arrive after finish; null and STATE_NONE states are ignored too, so only a
        // real state reaches the switch.
        if (UserSupportActivity.this.isFinishing()) {
            return;
        }

        if (state == null) {
            return;
        }

        if (state.getState() == PlaybackStateCompat.STATE_NONE) {
            return;
        }
        Logger.show("FP: " + state.toString());
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_STOPPED:
                // Playback stopped: close this screen and the rest of the task
                try {
                    // The "finish" broadcast is for receivers registered for that action, and
                    // finishAffinity also closes the activities below this one in the task.
                    sendBroadcast(new Intent("finish"));
                    finish();
                    ActivityCompat.finishAffinity(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Other states, such as playing or paused, leave this screen alone.
            default:
                break;
        }
    }

    /**
     * Method to initialize the views.
     */
    private void initView() {

        // Must run after setContentView, since every findViewById here relies on that layout.
        // mCommList starts empty so the adapter and onItemClick have a list before the first load.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.menu_cc_support));
        mToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCommunication_rv = (RecyclerView) findViewById(R.id.id_user_queries_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mCommunication_rv.setLayoutManager(linearLayoutManager);
        mCommList = new ArrayList<>();
        mListAdapter = new SupportInboxListAdapter(mCommList, this);
        mCommunication_rv.setAdapter(mListAdapter);
        mListAdapter.setClickListener(this);

        mEmptyList_tv = (TextView) findViewById(R.id.empty_list_txt);

        mMenuMultipleActions = (FloatingActionsMenu) findViewById(R.id.multiple_actions);
        mNewFeature_fb = (FloatingActionButton) findViewById(R.id.new_feature_fab_btn);
        mSuggestRadioStation_fb = (FloatingActionButton) findViewById(R.id.suggest_station_fab_btn);
        mReportNotWorking_fb = (FloatingActionButton) findViewById(R.id.report_not_working_fab_btn);
        mProblemWithApp_fb = (FloatingActionButton) findViewById(R.id.problem_with_app_fab_btn);

        mNewFeature_fb.setIcon(R.drawable.ic_new_feature);
        mSuggestRadioStation_fb.setIcon(R.drawable.ic_suggest);
        mReportNotWorking_fb.setIcon(R.drawable.ic_report_not_working);
        mProblemWithApp_fb.setIcon(R.drawable.ic_problem_in_app);

        // The activity itself handles menu expand and collapse and all four button clicks; onClick
        // tells the buttons apart by view id.
        mMenuMultipleActions.setOnFloatingActionsMenuUpdateListener(this);
        mNewFeature_fb.setOnClickListener(this);
        mSuggestRadioStation_fb.setOnClickListener(this);
        mReportNotWorking_fb.setOnClickListener(this);
        mProblemWithApp_fb.setOnClickListener(this);
    }

    /**
     * Method to get the details of the user.
     */
    private void getUserDetails() {
        try {
            // Stored user data is a JSON string parsed by UserDetail; a JSONException there is
            // printed and nothing loads. With no stored data the sign-in screen opens, and its
            // result comes back here through onActivityResult.
            String userData = PreferenceHelper.getUserData(getApplicationContext());

            if (userData != null) {
                UserDetail userDetail = new UserDetail(userData);
                mUserId = userDetail.getUserId();
                getCommunicationList();
            } else {
                Intent intent = new Intent(UserSupportActivity.this, UserSignInActivity.class);
                startActivityForResult(intent, RC_SIGN_IN);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Show the login dialog.
     */
    private void showLoginDialog() {
        // setCancelable(false) forces a choice: the positive button restarts sign-in, and the
        // negative one, labelled with yes_txt, dismisses the dialog and finishes this screen.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.login_alert_dialog_txt))
                .setPositiveButton(R.string.login_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(UserSupportActivity.this, UserSignInActivity.class);
                        startActivityForResult(intent, RC_SIGN_IN);
                    }
                })
                .setNegativeButton(R.string.yes_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Method to get the communication list.
     */
    private void getCommunicationList() {
        // The callbacks run as onStart followed by one of onComplete, onCancel or onError; each of
        // the last three dismisses the progress dialog created in onStart.
        mUserCommunicationTask = new GetUserCommunicationListTask(mUserId, new GetUserCommunicationListTask.CallBack() {
            @Override
            public void onStart() {
                mTaskProgress = new ProgressDialog(UserSupportActivity.this);
                mTaskProgress.setMessage(getString(R.string.please_wait));
                mTaskProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        try {
                            // Back on the progress dialog cancels the task; returning false leaves
                            // the key to the dialog's own handling. onKey fires for both key down
                            // and key up, so cancelAsync can be called twice.
                            if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                                if (mUserCommunicationTask != null) {
                                    mUserCommunicationTask.cancelAsync();
                                }
                            }
                        } catch (Exception ex) {
                        }
                        return false;
                    }
                });

                // Touches outside do not close the dialog, so it stays until back is pressed or
                // the task ends.
                mTaskProgress.setCanceledOnTouchOutside(false);
                mTaskProgress.show();
            }

            @Override
            public void onComplete(String result) {
                try {
                    if (mTaskProgress != null && mTaskProgress.isShowing()) {
                        mTaskProgress.dismiss();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // The reply is read at two levels: http_response_code must be 200, then
                        // data.ErrorCode decides the outcome. Any other HTTP code, a missing data
                        // object or an unlisted ErrorCode changes nothing on screen.
                        if (jsonObject.getInt("http_response_code") == 200) {
                            if (jsonObject.has("data")) {
                                JSONObject messageJSON = jsonObject.getJSONObject("data");
                                int code = messageJSON.getInt("ErrorCode");
                                if (code == 1) {
                                    if (messageJSON.has("Data")) {
                                        JSONArray jsonArray = messageJSON.getJSONArray("Data");
                                        // A non-empty array rebuilds the list from scratch. An
                                        // empty one shows the empty view with whatever text it
                                        // last had, since its text is not set here.
                                        if (jsonArray.length() > 0) {
                                            mCommList = new ArrayList<>();
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject eachMessage = jsonArray.getJSONObject(i);
                                                // Every field is read with getString, so an entry
                                                // missing any of the six keys throws a
                                                // JSONException, which is printed and skips
                                                // updateData.
                                                CommunicationsModel communicationsModel = new CommunicationsModel(eachMessage.getString("com_id"), eachMessage.getString("message"), eachMessage.getString("problem_type"), eachMessage.getString("mobile_date"), eachMessage.getString("added_date"), eachMessage.getString("status"));
                                                mCommList.add(communicationsModel);
                                            }
                                            mListAdapter.updateData(mCommList);
                                            mEmptyList_tv.setVisibility(View.GONE);
                                            mCommunication_rv.setVisibility(View.VISIBLE);
                                        } else {
                                            mEmptyList_tv.setVisibility(View.VISIBLE);
                                            mCommunication_rv.setVisibility(View.GONE);
                                        }
                                    }
                                } else if (code == 2) {
                                    // ErrorCode 2 and -2 only toast the server message; -1 also
                                    // puts it in the empty view and hides the list. For example,
                                    // ErrorCode -1 with ErrorMessage "No queries" shows "No
                                    // queries" both as the empty text and in a toast.
                                    Toast.makeText(getApplicationContext(), messageJSON.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                                } else if (code == -1) {
                                    mEmptyList_tv.setVisibility(View.VISIBLE);
                                    mEmptyList_tv.setText(messageJSON.getString("ErrorMessage"));
                                    mCommunication_rv.setVisibility(View.GONE);
                                    Toast.makeText(getApplicationContext(), messageJSON.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                                } else if (code == -2) {
                                    Toast.makeText(getApplicationContext(), messageJSON.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                }

            }

            @Override
            public void onCancel() {
                try {
                    // Cancel and error only close the progress dialog; the list keeps its previous
                    // content.
                    if (mTaskProgress != null && mTaskProgress.isShowing())
                        mTaskProgress.dismiss();
                } catch (Exception ex) {
                }
            }

            @Override
            public void onError() {
                try {
                    if (mTaskProgress != null && mTaskProgress.isShowing())
                        mTaskProgress.dismiss();
                } catch (Exception ex) {
                }
            }
        });

    }

    private BroadcastReceiver ReceiveNotification = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            // Reloads for a notification only once getUserDetails has set a non-empty mUserId;
            // offline it shows the same error view and dialog as onActivityResult.
            if (NetworkAPIHandler.isNetworkAvailable(getApplicationContext())) {
                if (mUserId != null && mUserId.length() != 0) {
                    getCommunicationList();
                }
            } else {
                String errorMessage = getString(R.string.auto_internet_connectivity_error_message);
                mEmptyList_tv.setText(errorMessage);
                mEmptyList_tv.setVisibility(View.VISIBLE);
                mCommunication_rv.setVisibility(View.GONE);
                noInternetDialog();
            }
        }
    };

    /**
     * Called to show  No Connectivity Dialog
     */
    private void noInternetDialog() {
        // Posted to the UI thread and skipped while finishing, so no dialog is attached to a
        // window that is going away. The OK button has an empty handler, so pressing it only
        // closes the dialog.
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    AlertDialog.Builder altBld = new AlertDialog.Builder(UserSupportActivity.this);
                    altBld.setMessage(R.string.auto_internet_connectivity_error_message);
                    altBld.setPositiveButton(R.string.ok_txt, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    mDialog = altBld.create();
                    if (mDialog != null && !mDialog.isShowing())
                        mDialog.show();
                }
            }
        });
    }

    /**
     * receiver is for checking if internet is available or not;
     * it is triggered when any changes occur in the internet connectivity.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Each connectivity change either shows the network error text or, when connected,
            // repeats the user lookup and list load through getUserDetails, which opens sign-in
            // again if no user is stored.
            if (!ConnectivityStatus.isConnected(getApplicationContext())) {
                setNoConnectionMessage();
            } else {
                getUserDetails();
            }

        }
    };

    /**
     * Method to set the message to show that there is no connection available.
     */
    private void setNoConnectionMessage() {

        // Unlike the offline path in onActivityResult, this shows the network_error text and
        // raises no dialog.
        mCommunication_rv.setVisibility(View.GONE);
        mEmptyList_tv.setVisibility(View.VISIBLE);
        mEmptyList_tv.setText(getString(R.string.network_error));
    }
}
