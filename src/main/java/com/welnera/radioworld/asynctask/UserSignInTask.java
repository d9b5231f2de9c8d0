/*
 * Signs a user in by posting their social profile and device details as JSON on a background
 * thread and reports the server reply through CallBack. The constructor stores the profile fields
 * and starts the task when a callback is given. doInBackground sends the body from getPostData to
 * the sign-in URL, falling back to another domain on failure. onPostExecute or onCancelled then
 * tells the listener the result, and mFailed carries the failure state from the background thread
 * to the UI thread.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.NetworkAPIHandler;
import com.welnera.radioworld.utils.PreferenceHelper;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

//This asynctask class is for User Sign In

public class UserSignInTask extends AsyncTask<Void, Void, Void> {
    private String mUserId;
    private String mUserName;
    private String mUserEmail;
    private String mUserImage;
    private String mUserGender;
    private String mUserDOB;
    private String mUserAccessToken;
    private String mLoginType;
    /**
     * Keeps the default empty string if the successful post returned nothing.
     */
    private String mResponse = "";
    /**
     * Becomes true only after four posts in a row have thrown.
     */
    private boolean mFailed = false;
    private CallBack mCallBackListener;
    private NetworkAPIHandler mNetworkApiHandler;

    public interface CallBack {
        void onStart();

        void onComplete(String response);

        void onCancel();

        void onError();
    }

    /**
     * The task is executed only when callBack is non-null, and execute requires this constructor
     * to run on the UI thread. getPostData trims every string argument, so null arguments make the
     * task fail.
     */
    public UserSignInTask(String userId, String username, String email, String profileImage, String gender,
                          String userDOB, String userAccessToken, String loginType, CallBack callBack) {
        mUserId = userId;
        mUserName = username;
        mUserEmail = email;
        mUserImage = profileImage;
        mUserGender = gender;
        mUserDOB = userDOB;
        mUserAccessToken = userAccessToken;
        mLoginType = loginType;
        mCallBackListener = callBack;
        if (mCallBackListener != null) {
            mNetworkApiHandler = NetworkAPIHandler.getInstance();
            execute();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mCallBackListener.onStart();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The first post targets the primary domain. Each thrown exception moves to the fallback
        // domain, for up to three more posts, and the body is rebuilt for each one.
        try {
            String response = mNetworkApiHandler.post(getAPI(false), getPostData());
            if (!TextUtils.isEmpty(response)) {
                mResponse = response;
            }
        } catch (Exception e) {
            try {
                String response = mNetworkApiHandler.post(getAPI(true), getPostData());
                if (!TextUtils.isEmpty(response)) {
                    mResponse = response;
                }
            } catch (Exception e1) {
                try {
                    String response = mNetworkApiHandler.post(getAPI(true), getPostData());
                    if (!TextUtils.isEmpty(response)) {
                        mResponse = response;
                    }
                } catch (Exception e2) {
                    try {
                        String response = mNetworkApiHandler.post(getAPI(true), getPostData());
                        if (!TextUtils.isEmpty(response)) {
                            mResponse = response;
                        }
                    } catch (Exception e3) {
                        // Makes onPostExecute call onError rather than onComplete.
                        mFailed = true;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (!isCancelled()) {
            if (mFailed) {
                mCallBackListener.onError();
            } else {
                mCallBackListener.onComplete(mResponse);
            }
        } else {
            mCallBackListener.onCancel();
        }
    }

    /**
     * Called by AsyncTask in place of onPostExecute after cancel, so a cancelled sign-in ends with
     * onCancel.
     */
    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        mCallBackListener.onCancel();
    }

    /**
     * Builds the URL from the domain DomainHelper chooses for the fallback flag and the sign-in
     * path in a string resource.
     */
    private String getAPI(boolean fallback) {
        return DomainHelper.getDomain(AppApplication.getInstance(), fallback) + AppApplication.getInstance().getString(R.string.api_user_sign_in);
    }
    private String getPostData() throws Exception {

        // getISO3Language throws MissingResourceException when the locale has no three-letter
        // code, and in that case an empty dev_lang is sent.
        String deviceLang = "";
        try {
            deviceLang = Locale.getDefault().getISO3Language();
        } catch (Exception e) {
            deviceLang = "";
        }
        String fcmId = PreferenceHelper.getUserGCMId(FacebookSdk.getApplicationContext());

        String anonymousId = PreferenceHelper.getUserAnonymousId(FacebookSdk.getApplicationContext());
        JSONObject userSignIn = new JSONObject();
        try {
            userSignIn.put("a_id", anonymousId);
            // trim on a null field throws NullPointerException, which this catch does not handle.
            // It escapes getPostData, so each attempt fails in the same way and the task ends in
            // onError.
            userSignIn.put("social_id", mUserId.trim());
            userSignIn.put("user_name", mUserName.trim());
            userSignIn.put("user_email", mUserEmail.trim());
            userSignIn.put("user_image", mUserImage.trim());
            // The password, address and phone keys are always sent as empty strings.
            userSignIn.put("user_password", "");
            userSignIn.put("user_gender", mUserGender.trim());
            userSignIn.put("user_dob", mUserDOB.trim());
            userSignIn.put("access_token", mUserAccessToken.trim());
            userSignIn.put("login_type", mLoginType.trim());
            userSignIn.put("user_city", "");
            userSignIn.put("user_state", "");
            userSignIn.put("user_country", "");
            userSignIn.put("user_pincode", "");
            userSignIn.put("user_phone", "");
            userSignIn.put("fcm_id", fcmId);
            userSignIn.put("dev_cc", AppApplication.getCountryCode());
            userSignIn.put("dev_make", AppApplication.getMobileMake());
            userSignIn.put("dev_model", AppApplication.getMobileModel());
            userSignIn.put("app_ver", AppApplication.getAppVersion());
            // The usage counter is converted to a string before it is put.
            userSignIn.put("app_usage_counter", String.valueOf(AppApplication.getInstance().getAppCounter()));
            userSignIn.put("android_ver", AppApplication.getMobileOS());
            userSignIn.put("dev_lang", deviceLang);
        } catch (JSONException e) {
            // Only a JSONException is caught here, and after it the partly filled object is still
            // returned.
            e.printStackTrace();
        }
        return userSignIn.toString();
    }
    /**
     * Only a RUNNING task is cancelled. The handler's cancel is called too, and any exception is
     * ignored.
     */
    public void cancelAsync() {
        try {
            if (getStatus() == Status.RUNNING) {
                cancel(true);
                if (mNetworkApiHandler != null)
                    mNetworkApiHandler.cancel();
            }
        } catch (Exception ignored) {
        }
    }
}
