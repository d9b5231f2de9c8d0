/*
 * Sends a user's problem report about a radio station to the server as a JSON POST on a background
 * thread and reports the result through CallBack. The constructor stores the report fields and
 * starts the task when a callback is given. doInBackground builds the body with getPostData, which
 * adds device, app and preference data to the caller's fields, and posts it to the URL from
 * getAPI, retrying on a fallback domain. Afterwards, either onPostExecute or onCancelled calls one
 * of the listener's result methods.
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

//This asynctask class is for user Reporting
public class UserReportTask extends AsyncTask<Void, Void, Void> {
    /**
     * The report fields are kept exactly as passed. Each one becomes one key of the JSON body, and
     * a null value drops that key, because Android's JSONObject removes a mapping that is put with
     * null.
     */
    private String mUserId;
    private String mUserEmail;
    private String mProblemType;
    private String mMessage;
    private String mMobileDate;
    private String mStationId;
    private String mStationName;
    private String mStationWebUrl;
    private String mCity;
    private String mState;
    private String mCountryName;
    private String mGenre;
    private String mStreamLink;
    private CallBack mCallBackListener;
    /**
     * Stays empty when the server answers with an empty body, so onComplete can receive an empty
     * string.
     */
    private String mResponse = "";
    /**
     * Set only when the primary attempt and all three fallback attempts have thrown.
     */
    private boolean mIsError = false;
    private NetworkAPIHandler mNetworkApiHandler;

    public interface CallBack {
        void onStart();

        void onComplete(String response);

        void onCancel();

        void onError();
    }

    /**
     * A null callback means the task is never executed and no handler is fetched. This is what
     * lets the lifecycle methods call the listener without checks. The constructor must run on the
     * UI thread because it calls execute.
     */
    public UserReportTask(String userId, String userEmai, String problemType, String message, String mobileDate,
                          String stId, String stName, String stWeburl, String city, String state, String country, String genre, String streamLink,
                          CallBack callBack) {
        mUserId = userId;
        mUserEmail = userEmai;
        mProblemType = problemType;
        mMessage = message;
        mMobileDate = mobileDate;
        mStationId = stId;
        mStationName = stName;
        mStationWebUrl = stWeburl;
        mCity = city;
        mState = state;
        mCountryName = country;
        mGenre = genre;
        mStreamLink = streamLink;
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
        // The primary domain is tried first, then the fallback domain up to three times through
        // the nested catches. The first attempt that does not throw ends the chain, even if it
        // returns an empty body.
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
                        // Read by onPostExecute to choose onError over onComplete.
                        mIsError = true;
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
            if (mIsError) {
                mCallBackListener.onError();
            } else {
                mCallBackListener.onComplete(mResponse);
            }
        } else {
            mCallBackListener.onCancel();
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute once cancel has been requested, so a task
     * stopped through cancelAsync reports onCancel from here.
     */
    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        mCallBackListener.onCancel();
    }

    /**
     * Combines the domain DomainHelper returns for the fallback flag with the reporting path from
     * a string resource.
     */
    private String getAPI(boolean fallback) {
        return DomainHelper.getDomain(AppApplication.getInstance(), fallback) + AppApplication.getInstance().getString(R.string.api_user_reporting);
    }
    /**
     * Called again on each retry, so every attempt reads fresh preference and device values.
     */
    private String getPostData() throws Exception {

        try {
            Locale.getDefault().getISO3Language();
        } catch (Exception e) {
        }
        // Preferences are read through the Facebook SDK's application context here, while getAPI
        // uses the AppApplication instance.
        String fcmId = PreferenceHelper.getUserGCMId(FacebookSdk.getApplicationContext());
        String anonymousId = PreferenceHelper.getUserAnonymousId(FacebookSdk.getApplicationContext());
        JSONObject reportUser = new JSONObject();
        try {
            reportUser.put("user_id", mUserId);
            reportUser.put("fcm_id", fcmId);
            reportUser.put("problem_type", mProblemType);
            reportUser.put("st_id", mStationId);
            reportUser.put("message", mMessage);
            reportUser.put("email_id", mUserEmail);
            // The country, language, device, OS, app version, usage counter and local IP come from
            // AppApplication helpers and are sent next to the station fields.
            reportUser.put("user_cc", AppApplication.getCountryCode());
            reportUser.put("user_lc", AppApplication.getDeviceLanguageISO3());
            reportUser.put("user_mob_make", AppApplication.getMobileMake());
            reportUser.put("user_mob_model", AppApplication.getMobileModel());
            reportUser.put("user_mob_os", AppApplication.getMobileOS());
            reportUser.put("user_app_version", AppApplication.getAppVersion());
            reportUser.put("user_app_usagecntr", AppApplication.getInstance().getAppCounter());
            reportUser.put("ip_addr", AppApplication.getLocalIpAddress());
            reportUser.put("mobile_date", mMobileDate);
            reportUser.put("st_name", mStationName);
            reportUser.put("st_weburl", mStationWebUrl);
            reportUser.put("st_city", mCity);
            reportUser.put("st_state", mState);
            reportUser.put("st_country_name", mCountryName);
            reportUser.put("st_genre", mGenre);
            reportUser.put("stream_link", mStreamLink);
            reportUser.put("a_id", anonymousId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reportUser.toString();
    }

    /**
     * Acts only while the task is RUNNING. It interrupts the background thread and calls the
     * handler's cancel, and it swallows any exception so it can be called at any point.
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
