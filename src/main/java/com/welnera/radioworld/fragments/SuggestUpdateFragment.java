/*
 * Lets a signed-in user suggest a radio station by collecting name, stream link, city, state,
 * genre, website and a country from the spinner, then posting them with a UserReportTask.
 * onCreateView binds the views and reads the stored session; with no session it opens the sign-in
 * screen for a result, and onActivityResult either reloads the session or, on cancel, shows a
 * login dialog that can close the host activity. A tap on the post button needs network, the three
 * required fields and an attached fragment before the task starts. The task's callbacks show and
 * dismiss a progress dialog and, when the server reports success, finish the host activity with
 * RESULT_OK.
 */
package com.welnera.radioworld.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.welnera.radioworld.R;
import com.welnera.radioworld.activities.UserSignInActivity;
import com.welnera.radioworld.asynctask.UserReportTask;
import com.welnera.radioworld.models.CountryModel;
import com.welnera.radioworld.models.messages.UserDetail;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.ApiDataHelper;
import com.welnera.radioworld.utils.NetworkAPIHandler;
import com.welnera.radioworld.utils.PreferenceHelper;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestUpdateFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Both sign-in launches use this code, so onActivityResult reloads the session only for this
     * request.
     */
    private static final int REQUEST_USER_SIGN_IN = 98;

    private EditText stationName, streamLink, city, state, genre, website;
    private Spinner spinner;
    private Button post;
    private ProgressDialog stationTaskProg;
    /**
     * Problem type and message are fixed texts set in getUserDetails, and only once a session
     * exists; until then they stay null.
     */
    private String mMessage, mProblemType;
    /**
     * Overwritten with a fresh timestamp on every submission.
     */
    private String mMobileDate = "";
    private String mUserId, mUserEmail;
    private UserReportTask mUserReportTask;
    private AlertDialog mDialog;
    /**
     * Holds the "com_id" returned by a successful post and stays empty until then.
     */
    private String mCommId = "";

    public SuggestUpdateFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_suggest_update, container, false);
        stationName = (EditText) rootView.findViewById(R.id.suggest_edit_station_name);
        streamLink = (EditText) rootView.findViewById(R.id.suggest_edit_station_link);
        city = (EditText) rootView.findViewById(R.id.suggest_edit_station_city);
        state = (EditText) rootView.findViewById(R.id.suggest_edit_station_state);
        genre = (EditText) rootView.findViewById(R.id.suggest_edit_station_genre);
        website = (EditText) rootView.findViewById(R.id.suggest_edit_station_website);
        spinner = (Spinner) rootView.findViewById(R.id.suggest_edit_spinner_country);
        post = (Button) rootView.findViewById(R.id.suggest_edit_button_post);

        // Reading the session while the view is built sends a user who is not signed in to the
        // sign-in screen straight away.
        getUserDetails();

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The country list is read from ApiDataHelper at this point, so countries loaded later do
        // not appear until the view is created again.
        spinner.setAdapter(getAdapter());
        post.setOnClickListener(this);
        AnalyticsHelper.getInstance().sendScreenNameEvent("Add");
    }

    @Override
    public void onClick(View v) {
        // Network is checked before the view id, so a click with no connection always shows the
        // connectivity dialog.
        if (NetworkAPIHandler.isNetworkAvailable(getActivity())) {
            // isAdded is checked because the task callbacks rely on getActivity and getString.
            if (v.getId() == R.id.suggest_edit_button_post && isRequiredFieldsEntered() & isAdded()) {
                userReportTask();
            }
        } else {
            noInternetDialog();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so normal handling continues.
        event.getAction();
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK with any other request code is ignored, but RESULT_CANCELED shows the login
        // dialog whatever the request code; for example, backing out of sign-in leads to the Login
        // or Exit choice.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_USER_SIGN_IN) {
                getUserDetails();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            showLoginDialog();
        }
    }

    private void getUserDetails() {
        try {
            // if user is already in session
            String userData = PreferenceHelper.getUserData(getActivity());
            if (userData != null) {
                // UserDetail parses the stored JSON string; on a JSONException the trace is
                // printed and the user fields keep their earlier values, which are null on first
                // use.
                UserDetail userDetail = new UserDetail(userData);
                mUserId = userDetail.getUserId();
                mUserEmail = userDetail.getUserEmail();
                // The same problem type and message are sent with every report from this screen.
                mProblemType = "Radio Station Request";
                mMessage = "Kindly add this station.";
            } else {
                // The result comes back through onActivityResult, which calls this method again
                // once sign-in succeeds.
                Intent userAccountIntent = new Intent(getActivity(), UserSignInActivity.class);
                startActivityForResult(userAccountIntent, REQUEST_USER_SIGN_IN);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showLoginDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.login_alert_dialog_txt));
        builder.setPositiveButton(R.string.login_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent userAccountIntent = new Intent(getActivity(), UserSignInActivity.class);
                startActivityForResult(userAccountIntent, REQUEST_USER_SIGN_IN);
            }
        });

        builder.setNegativeButton(R.string.action_string_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getActivity().finish();
            }
        });

        // The dialog cannot be dismissed with back or an outside tap, so the user must sign in or
        // leave; Exit finishes the host activity.
        builder.setCancelable(false)
                .show();
    }

    private void showHelpDialog() {
        if (isAdded()) {
            try {
                new AlertDialog.Builder(getActivity(), R.style.Theme_DialogFadeAnimation)
                        .setTitle(R.string.feedback_help_dialog_title)
                        .setMessage(R.string.feedback_help_dialog_message)
                        .setPositiveButton(R.string.ok_txt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (isAdded()) {
                                    dialog.dismiss();
                                }
                            }
                        })
                        .show();
            } catch (Exception e) {
            }
        }
    }

    private ArrayAdapter<String> getAdapter() {
        List<String> modelCountryList = new ArrayList<>();

        // A null list or entries that are not CountryModel give fewer or no names; an empty
        // spinner then has no selected item, which userReportTask sends as "".
        if (ApiDataHelper.getInstance().getCountryList() != null) {
            for (Object country : ApiDataHelper.getInstance().getCountryList()) {
                if (country instanceof CountryModel) {
                    modelCountryList.add(((CountryModel) country).getCountryName());
                }

            }
        }
        return new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, modelCountryList);
    }

    /**
     * Returns true only when name, stream link and genre are all non-empty. Checks stop at the
     * first empty field, so only one error shows at a time: with the name filled and both link and
     * genre empty, only the link is marked and the result is false. City, state and website are
     * optional.
     */
    private boolean isRequiredFieldsEntered() {
        boolean isAnyError = false;

        if (TextUtils.isEmpty(stationName.getText().toString())) {
            stationName.setError(getString(R.string.su_error));
        } else if (TextUtils.isEmpty(streamLink.getText().toString())) {
            streamLink.setError(getString(R.string.su_error));
        } else if (TextUtils.isEmpty(genre.getText().toString())) {
            genre.setError(getString(R.string.su_error));
        } else {
            isAnyError = true;
        }

        return isAnyError;
    }

    private void userReportTask() {
        long mobileDateTime = System.currentTimeMillis();
        // Formats the current time as 24-hour local time in the device's default time zone and
        // locale, for example "yyyy-MM-dd HH:mm:ss" gives four-digit year, month, day, hour,
        // minute and second.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String mobileDate = simpleDateFormat.format(new Date(mobileDateTime));
        mMobileDate = mobileDate;

        // Arguments are positional and must keep the UserReportTask constructor's order; the sixth
        // is passed empty.
        mUserReportTask = new UserReportTask(mUserId, mUserEmail, mProblemType, mMessage, mMobileDate, "",
                stationName.getText().toString(), website.getText().toString(),
                city.getText().toString(), state.getText().toString(),
                spinner.getSelectedItem() != null ? spinner.getSelectedItem().toString() : "",
                genre.getText().toString(), streamLink.getText().toString(), new UserReportTask.CallBack() {
            @Override
            public void onStart() {
                // The progress dialog is created each time the task starts and is shared with the
                // other callbacks through this field.
                stationTaskProg = new ProgressDialog(getActivity());
                stationTaskProg.setMessage(getString(R.string.please_wait));
                stationTaskProg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        try {
                            // Back asks the task to cancel. Returning false leaves the key
                            // unconsumed, so the cancelable progress dialog also closes.
                            if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                                if (mUserReportTask != null) {
                                    mUserReportTask.cancelAsync();
                                }
                            }
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
                // An outside tap cannot close the dialog, so back is the only way to leave it
                // while the task runs.
                stationTaskProg.setCanceledOnTouchOutside(false);
                stationTaskProg.show();
            }

            @Override
            public void onComplete(String result) {

                try {
                    // The dialog is dismissed before parsing, so it closes even when the response
                    // is malformed.
                    if (stationTaskProg != null && stationTaskProg.isShowing()) {
                        stationTaskProg.dismiss();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // The result must be a JSON wrapper holding "http_response_code". A code
                        // other than 200, or a missing "data" object, ends the handling silently
                        // and leaves the form open.
                        int httpResponseCode = jsonObject.getInt("http_response_code");
                        if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                            if (jsonObject.has("data")) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                int errorCode = data.getInt("ErrorCode");
                                // The server's ErrorMessage is shown as a toast whatever the
                                // ErrorCode is.
                                String errorMessage = data.getString("ErrorMessage");
                                // ErrorCode 3 means the report was posted

                                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                                // Any other code leaves the form filled so the user can correct it
                                // and post again.
                                if (errorCode == 3) {
                                    if (data.has("Data")) {
                                        JSONObject stationObject = data.getJSONObject("Data");
                                        // A successful post whose "Data" object has no "com_id"
                                        // throws here, and the catch below skips the finish.
                                        mCommId = stationObject.getString("com_id");
                                    }
                                    final Intent intent = new Intent();
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    getActivity().finish();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed result or a missing key ends processing here with only a
                        // printed trace; the outer catch covers failures such as a detached
                        // activity.
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onCancel() {
                // Cancel only closes the progress dialog, so the form stays as it was.
                try {
                    if (stationTaskProg != null && stationTaskProg.isShowing()) {
                        stationTaskProg.dismiss();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError() {
                // Errors close the progress dialog without showing any message.
                try {
                    if (stationTaskProg != null && stationTaskProg.isShowing()) {
                        stationTaskProg.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void noInternetDialog() {
        // Posting to the UI thread lets this run safely from any thread. The isFinishing check
        // stops a dialog being shown on an activity that is closing.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setMessage(R.string.auto_internet_connectivity_error_message);
                    // The empty listener means OK only closes the dialog.
                    dialogBuilder.setPositiveButton(R.string.ok_txt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    mDialog = dialogBuilder.create();
                    if (mDialog != null && !mDialog.isShowing()) {
                        mDialog.show();
                    }
                }
            }
        });
    }
}
