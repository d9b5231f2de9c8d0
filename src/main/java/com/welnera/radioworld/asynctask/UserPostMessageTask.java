/*
 * Sends a user's message for a communication thread to the server as a JSON POST on a background
 * thread and reports the outcome through CallBack. Creating the object starts the task at once
 * when a callback is given. onPreExecute fires onStart on the UI thread, doInBackground posts the
 * body from getPostData to the URL from getAPI, and onPostExecute chooses onError or onComplete
 * from the mResponse and mIsError values the background step left. cancelAsync stops the task and
 * the network handler while it runs.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.NetworkAPIHandler;
import com.welnera.radioworld.utils.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

//This asynctask class is for Communication Message
public class UserPostMessageTask extends AsyncTask<Void, Void, Void> {
    private String mUserId, mCommId, mMessage, mMobileDate;
    private CallBack mCallBackListener;
    /**
     * Stays empty unless a post returns a non-empty body, so a request that returns no body still
     * reaches onComplete with an empty string.
     */
    private String mResponse = "";
    private boolean mIsError = false;
    private NetworkAPIHandler mNetworkApiHandler;

    public interface CallBack {
        void onStart();

        void onComplete(String response);

        void onCancel();

        void onError();
    }

    /**
     * With a null callback nothing runs and no handler is fetched, so every lifecycle method can
     * call the listener without a null check. Because execute is called here, AsyncTask requires
     * the object to be created on the UI thread, and the task cannot be run again.
     */
    public UserPostMessageTask(String userId, String commId, String message, String mobileDate, CallBack callBack) {
        mUserId = userId;
        mCommId = commId;
        mMessage = message;
        mMobileDate = mobileDate;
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
        // The first attempt goes to the primary domain, and each failure drops into the next
        // nested catch, which retries on the fallback domain, for at most four posts. For example,
        // if the primary and the first fallback throw and the second fallback returns a body,
        // mResponse holds that body and mIsError stays false.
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
                        // Set only after all four attempts have thrown. onPostExecute reads it on
                        // the UI thread after this method returns.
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
     * Joins the domain that DomainHelper picks for the fallback flag with the endpoint path kept
     * in a string resource.
     */
    private String getAPI(boolean fallback) {
        return DomainHelper.getDomain(AppApplication.getInstance(), fallback) + AppApplication.getInstance().getString(R.string.api_post_user_communication_message);
    }
    /**
     * Rebuilt on every attempt, so the FCM id is read from preferences each time. Android's
     * JSONObject removes a key when its value is null, so a null argument leaves that field out of
     * the body.
     */
    private String getPostData() throws Exception {
        JSONObject messageDetails = new JSONObject();
        try {
            messageDetails.put("user_id", mUserId);
            messageDetails.put("com_id", mCommId);
            messageDetails.put("mobile_date", mMobileDate);
            messageDetails.put("message", mMessage);
            messageDetails.put("fcm_id", PreferenceHelper.getUserGCMId(AppApplication.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageDetails.toString();
    }

    /**
     * Acts only while the task is RUNNING. cancel(true) interrupts the background thread, and the
     * handler's cancel is also called. Any exception is swallowed, so callers may invoke this at
     * any time.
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
