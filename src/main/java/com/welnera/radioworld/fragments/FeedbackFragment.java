/*
 * Collects a user's feedback message and submits it through UserReportTask, with the user id and
 * email read from stored preferences. If no user is stored, sign-in is started with request code
 * 98; onActivityResult reloads the user on success, or asks again on cancel. The host sets the
 * station id and name, then calls setSubject, after the view exists, because setSubject writes to
 * the title and message views and can prefill the station name. A reply whose data has ErrorCode 3
 * sets RESULT_OK on the host activity and finishes it; any other reply only shows its message.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welnera.radioworld.R;
import com.welnera.radioworld.activities.UserSignInActivity;
import com.welnera.radioworld.asynctask.UserReportTask;
import com.welnera.radioworld.models.messages.UserDetail;
import com.welnera.radioworld.utils.NetworkAPIHandler;
import com.welnera.radioworld.utils.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends Fragment implements View.OnTouchListener, View.OnClickListener {
    private EditText message;
    private ProgressDialog stationTaskProg;
    private String stationID = "", stationName = "";
    private TextView submitButton, titleText;
    private AlertDialog mDialog;

    private UserReportTask mUserReportTask;

    /**
     * mProblemType is the category label sent to the server and is set only by setSubject.
     * mMessage is the trimmed text captured on submit. mMobileDate is the device-side timestamp of
     * the send.
     */
    private String mProblemType = "", mMessage = "", mMobileDate = "", mCommId = "";

    private String mUserId, mUserEmail;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback_dialog, container, false);
        message = (EditText) view.findViewById(R.id.ed_message);
        titleText = (TextView) view.findViewById(R.id.txt_feedback_title);
        submitButton = (TextView) view.findViewById(R.id.btn_submit);

        // Runs on every view creation. If no user is stored, it launches sign-in before the form
        // is even shown.
        getUserDetails();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        submitButton.setOnClickListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        ev.getAction();
        // Returning false leaves the touch event unconsumed, so normal handling continues.
        return false;
    }

    @Override
    public void onClick(View v) {
        // The network check comes first, so while offline any click shows the dialog, whichever
        // view was tapped.
        if (NetworkAPIHandler.isNetworkAvailable(getActivity())) {
            if (v.getId() == R.id.btn_submit) {
                // A message of only whitespace, such as "   ", trims to length 0 and is ignored
                // with no error shown.
                if (message.getText().toString().trim().length() > 0) {
                    mMessage = message.getText().toString().trim();
                    sendFeedback();
                }

            }
        } else {
            noInternetDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 98 matches the sign-in launches in this class. A cancelled result of any request
        // code brings up the login prompt again.
        if (resultCode == Activity.RESULT_OK && requestCode == 98) {
            getUserDetails();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            showLoginDialog();
            return;
        }

    }

    private void getUserDetails() {
        try {
            // A null return means no user is stored. Otherwise the string is parsed as JSON by
            // UserDetail, which can throw JSONException; that error is only printed, leaving the
            // user fields unset.
            String UserData = PreferenceHelper.getUserData(getActivity());
            if (UserData != null) {
                UserDetail detail = new UserDetail(UserData);
                mUserId = detail.getUserId();
                mUserEmail = detail.getUserEmail();
            } else {
                Intent login_intent = new Intent(getActivity(), UserSignInActivity.class);
                // The result arrives in onActivityResult, which re-runs this method on success.
                startActivityForResult(login_intent, 98);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void showLoginDialog() {
        // The dialog cannot be cancelled, so the user must choose. The positive button restarts
        // sign-in, and the negative one (labelled with yes_txt) closes the host activity.
        new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.login_alert_dialog_txt))
                .setPositiveButton(R.string.login_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent login_intent = new Intent(getActivity(), UserSignInActivity.class);
                        startActivityForResult(login_intent, 98);
                    }
                }).setNegativeButton(R.string.yes_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getActivity().finish();
            }
        }).setCancelable(false).show();

    }


    /**
     * Maps a subject code to the category label sent with the report and updates the title and
     * hint. Codes 0 to 4 are handled, and any other value leaves everything unchanged.
     */
    public void setSubject(int value) {
        switch (value) {
            case 0:
                mProblemType = "Problem with app";
                titleText.setText(getString(R.string.feedback_default_subject_problem));
                message.setHint(getString(R.string.type_your_message));
                break;
            case 1:
                mProblemType = "New Feature";
                titleText.setText(getString(R.string.new_feature_request));
                message.setHint(getString(R.string.type_your_message));
                break;

            case 2:
                mProblemType = "Station Not Working";
                titleText.setText(getString(R.string.menu_fav_report_not_working));
                // Uses stationName as it stands now, so setStationName must be called before
                // setSubject(2) or the prefilled text starts with an empty name.
                String str = stationName + " " + getString(R.string.not_working);
                message.setText(str);
                try {
                    if (message.getText().toString().length() > 0) {
                        // Puts the cursor after the prefilled text so the user's typing continues
                        // it.
                        message.setSelection(message.getText().length());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                mProblemType = "Rating";
                // Rating only changes the title and keeps whatever hint the layout had.
                titleText.setText(getString(R.string.rate_now_edit_text_hint));
                break;
            case 4:
                mProblemType = "Feedback";
                message.setHint(R.string.rate_now_edit_text_hint);
                titleText.setText(R.string.id_native_exit_ad_send_feedback_txt);
                break;
            default:
                break;
        }
    }

    public void setStationID(String stationID) {
        this.stationID = stationID;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    private void sendFeedback() {
        long currentDateMillis = System.currentTimeMillis();

        // A fixed pattern with Locale.US gives ASCII digits and the same layout on every device
        // locale.
        mMobileDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(currentDateMillis));

        if (isRequiredFieldCompleted()) {
            // isAdded guards the getActivity and getString calls in the callbacks below.
            if (isAdded()) {
                // The six trailing empty strings fill optional report fields that this screen does
                // not collect.
                mUserReportTask = new UserReportTask(mUserId, mUserEmail, mProblemType, mMessage, mMobileDate, stationID, stationName, "", "", "", "", "", "", new UserReportTask.CallBack() {
                    @Override
                    public void onStart() {
                        stationTaskProg = new ProgressDialog(getActivity());
                        stationTaskProg.setMessage(getString(R.string.please_wait));
                        stationTaskProg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                try {
                                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                        if (mUserReportTask != null) {
                                            // Back cancels the request. Returning false still
                                            // leaves the key to the dialog's own handling.
                                            mUserReportTask.cancelAsync();
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                return false;
                            }
                        });
                        // Only touches outside the dialog are blocked, so the back key is the way
                        // to cancel.
                        stationTaskProg.setCanceledOnTouchOutside(false);
                        stationTaskProg.show();
                    }

                    @Override
                    public void onComplete(String response) {
                        try {
                            if (stationTaskProg != null && stationTaskProg.isShowing()) {
                                stationTaskProg.dismiss();
                            }
                            try {
                                JSONObject feedbackResponse = new JSONObject(response);

                                // Only an HTTP 200 reply with a data object is acted on. Anything
                                // else, or JSON that fails to parse, leaves the form open with no
                                // message.
                                if (feedbackResponse.getInt("http_response_code") == 200) {
                                    if (feedbackResponse.has("data")) {
                                        JSONObject jsonObject = feedbackResponse.getJSONObject("data");
                                        int errorCode = jsonObject.getInt("ErrorCode");
                                        String errorMessage = jsonObject.getString("ErrorMessage");
                                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();

                                        // ErrorCode 3 is the success case: the comment id is kept
                                        // if present, and the host activity finishes with
                                        // RESULT_OK. Other codes show their message and keep the
                                        // form open for a retry.
                                        if (errorCode == 3) {

                                            if (jsonObject.has("Data")) {
                                                mCommId = jsonObject.getJSONObject("Data").getString("com_id");
                                            }
                                            Intent intent = new Intent();
                                            getActivity().setResult(Activity.RESULT_OK, intent);
                                            getActivity().finish();
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onCancel() {

                        // Cancel and error only dismiss the progress dialog and keep the typed
                        // message, so the user can submit again.
                        try {
                            if (stationTaskProg != null && stationTaskProg.isShowing()) {
                                stationTaskProg.dismiss();
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError() {

                        try {
                            if (stationTaskProg != null && stationTaskProg.isShowing()) {
                                stationTaskProg.dismiss();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
    }

    private boolean isRequiredFieldCompleted() {
        boolean isFilled = true;

        // TextUtils.isEmpty covers both null and "". The EditText shows the error inline.
        if (TextUtils.isEmpty(mMessage)) {
            isFilled = false;
            message.setError(getString(R.string.feedback_error));
        }

        return isFilled;
    }

    private void noInternetDialog() {
        // Posting to the UI thread lets this be called from any thread. The check for a finishing
        // activity avoids showing a dialog on an activity that is closing.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.auto_internet_connectivity_error_message);
                    // The OK button needs no code, because clicking a dialog button closes the
                    // dialog by default.
                    builder.setPositiveButton(R.string.ok_txt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    mDialog = builder.create();
                    if (mDialog != null) {
                        if (!mDialog.isShowing()) {
                            mDialog.show();
                        }
                    }
                }
            }
        });
    }

}
