/*
 * Posts a user id to the user communication list endpoint and passes the raw response text to a
 * CallBack, without parsing it. The constructor calls execute() when a listener is given, and
 * onStart fires first. doInBackground tries the primary domain and then up to three backup
 * attempts, but moves on only when post throws. onPostExecute then reports onCancel, onError or
 * onComplete, in that order of priority.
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

/**
 * Used to get User Communication List from the SERVER.
 */
public class GetUserCommunicationListTask extends AsyncTask<Void, Void, Void> {

    private String mUserId;
    private NetworkAPIHandler mNetworkApiHandler;
    /**
     * Stays an empty string if every successful post returned an empty body, so onComplete can
     * receive "".
     */
    private String mResponse = "";
    /**
     * Set only when all four posts throw.
     */
    private boolean mIsError = false;
    private CallBack mCallBackListener;


    /**
     * Starts the task itself, so it must be built on the main thread and not executed again; with
     * a null listener nothing runs.
     */
    public GetUserCommunicationListTask(String userId, CallBack listener) {
        this.mUserId = userId;
        this.mCallBackListener = listener;
        if (listener != null) {
            this.mNetworkApiHandler = NetworkAPIHandler.getInstance();
            execute();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mCallBackListener.onStart();
    }

    /**
     * An empty response is not a failure here. The result is kept only when it is non-empty, and
     * no retry follows it, because retries happen only on exceptions.
     */
    @Override
    protected Void doInBackground(Void... voids) {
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
            } catch (Exception e2) {
                try {
                    String response = mNetworkApiHandler.post(getAPI(true), getPostData());
                    if (!TextUtils.isEmpty(response)) {
                        mResponse = response;
                    }
                } catch (Exception e3) {
                    try {
                        String response = mNetworkApiHandler.post(getAPI(true), getPostData());
                        if (!TextUtils.isEmpty(response)) {
                            mResponse = response;
                        }
                    } catch (Exception e4) {
                        // This runs on the background thread. onPostExecute reports the error
                        // on the main thread instead of calling onComplete.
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
        // Cancellation takes priority over the error flag, and the error flag over a result.
        if (isCancelled())
            mCallBackListener.onCancel();
        else if (mIsError)
            mCallBackListener.onError();
        else
            mCallBackListener.onComplete(mResponse);
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so the listener still gets
     * onCancel.
     */
    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        mCallBackListener.onCancel();
    }

    /**
     * Joins the primary or backup domain from DomainHelper with the communication list path
     * resource.
     */
    private String getAPI(boolean isBackUp) {
        return DomainHelper.getDomain(AppApplication.getInstance(), isBackUp)
                + AppApplication.getInstance().getString(R.string.api_get_user_communication_list);
    }

    /**
     * Produces a body such as {"user_id":"42"}; a JSONException while putting the key is only
     * logged.
     */
    private String getPostData() throws Exception {
        JSONObject mainParam = new JSONObject();
        try {
            mainParam.put("user_id", mUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mainParam.toString();
    }

    /**
     * Callbacks run on the main thread: onStart first, then exactly one of onCancel, onError or
     * onComplete.
     */
    public interface CallBack {
        void onStart();

        void onCancel();

        void onError();

        void onComplete(String response);
    }

    /**
     * Acts only while the task is RUNNING, and checks the handler for null because it is unset
     * when no listener was given.
     */
    public void cancelAsync() {
        try {
            if (this.getStatus() == Status.RUNNING) {
                this.cancel(true);
                if (mNetworkApiHandler != null) {
                    mNetworkApiHandler.cancel();
                }
            }
        } catch (Exception ignored) {
        }
    }
}
