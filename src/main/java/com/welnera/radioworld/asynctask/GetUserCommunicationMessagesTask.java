/*
 * Posts a communication id to the messages endpoint on a background thread and hands the raw
 * response text to a CallBack on the UI thread. The constructor starts the task itself, but only
 * when a callback is given, so every later callback call can assume it is non-null. doInBackground
 * tries the primary domain once, then the switched domain up to three times, stopping at the first
 * attempt that does not throw. onPostExecute reports either onError or onComplete, and cancelAsync
 * stops both the task and the shared network handler.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.NetworkAPIHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserCommunicationMessagesTask extends AsyncTask<Void, Void, Void> {

    private String mCommId;
    /**
     * Starts as an empty string, so a request that succeeds with an empty body still reaches
     * onComplete with "" rather than null.
     */
    private String mResponse = "";
    private boolean mIsError = false;
    private NetworkAPIHandler mNetworkApiHandler;
    private CallBack mCallBackListener;

    public GetUserCommunicationMessagesTask(String TempCommId, CallBack TempCallBackListener) {
        mCommId = TempCommId;
        mCallBackListener = TempCallBackListener;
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

        String response = null;

        try {
            // The first attempt uses the primary domain; only a thrown exception, not an empty
            // body, moves on to the retries below.
            response = mNetworkApiHandler.post(getAPI(false), getPostData());

            if (!TextUtils.isEmpty(response)) {
                mResponse = response;
            }

        } catch (Exception e) {

            try {
                // Retries use getAPI(true), so attempts two, three and four all go to the switched
                // domain.
                response = mNetworkApiHandler.post(getAPI(true), getPostData());

                if (!TextUtils.isEmpty(response)) {
                    mResponse = response;
                }


            } catch (Exception further) {
                try {
                    response = mNetworkApiHandler.post(getAPI(true), getPostData());

                    if (!TextUtils.isEmpty(response)) {
                        mResponse = response;
                    }

                } catch (Exception even_further) {
                    try {
                        response = mNetworkApiHandler.post(getAPI(true), getPostData());

                        if (!TextUtils.isEmpty(response)) {
                            mResponse = response;
                        }
                    } catch (Exception more) {
                        // The error is reported from onPostExecute on the UI thread, instead of
                        // onComplete(mResponse).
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

        // Results are reported only if the task was not cancelled; mIsError is true only when all
        // four posts threw.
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

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        mCallBackListener.onCancel();
    }

    private String getAPI(boolean shouldSwitchDomain) {
        return DomainHelper.getDomain(AppApplication.getInstance(), shouldSwitchDomain) + AppApplication.getInstance().getString(R.string.api_get_user_communication_messages);
    }

    /**
     * Builds a one-field body, for example {"com_id":"42"} for id "42".
     */
    private String getPostData() throws Exception {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("com_id", mCommId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public void cancelAsync() {

        try {
            // Only a running task is cancelled; a pending or finished task is left alone, and any
            // exception raised here is swallowed.
            if (getStatus() == AsyncTask.Status.RUNNING) {
                cancel(true);

                if (mNetworkApiHandler != null) {
                    // The handler comes from getInstance, so its cancel is called in addition to
                    // the task's own cancel.
                    mNetworkApiHandler.cancel();
                }
            }
        } catch (Exception e) {
        }
    }

    public interface CallBack {
        void onStart();

        void onError();

        void onCancel();

        void onComplete(String response);
    }
}
