/*
 * Tells the server that a user has seen a message by posting its com_id, then passes the raw reply
 * text back through CallBack. The task starts from its constructor, but only when a listener is
 * supplied, and it uses the shared NetworkAPIHandler. doInBackground tries the primary domain
 * first and then the backup domain up to three times. It stops at the first post that does not
 * throw, even when that post returned empty text. onPostExecute calls onComplete with the reply,
 * or with "" if none was stored, unless every attempt threw.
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

public class UserPostMessageSeenTask extends AsyncTask<Void, Void, Void> {
    private String mCommId;
    private UserPostMessageSeenTask.CallBack mCallBackListener;
    private NetworkAPIHandler mNetworkApiHandler;
    /**
     * Replaced only by a non-empty reply, so onComplete can receive "".
     */
    private String mResponse = "";
    private boolean mIsError = false;

    public UserPostMessageSeenTask(String commId, UserPostMessageSeenTask.CallBack callBackListener) {
        mCommId = commId;
        mCallBackListener = callBackListener;

        if (mCallBackListener != null) {
            // The handler is the shared instance, so cancelAsync aborts a request on that shared
            // object.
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
    protected Void doInBackground(Void... voids) {
        try {
            String resultString = mNetworkApiHandler.post(getAPI(false), getPostData());

            // An empty reply is accepted as a completed post, and no further attempt is made.
            if (!TextUtils.isEmpty(resultString)) {
                mResponse = resultString;
            }

        } catch (Exception e) {
            try {
                // Fallback attempts all go to the backup domain with the same body.
                String resultString = mNetworkApiHandler.post(getAPI(true), getPostData());

                if (!TextUtils.isEmpty(resultString)) {
                    mResponse = resultString;
                }

            } catch (Exception e1) {
                try {
                    String resultString = mNetworkApiHandler.post(getAPI(true), getPostData());

                    if (!TextUtils.isEmpty(resultString)) {
                        mResponse = resultString;
                    }

                } catch (Exception e2) {
                    try {
                        String resultString = mNetworkApiHandler.post(getAPI(true), getPostData());

                        if (!TextUtils.isEmpty(resultString)) {
                            mResponse = resultString;
                        }

                    } catch (Exception e4) {
                        // This is reached only after all four posts threw. onError is delivered
                        // on the main thread in onPostExecute instead of onComplete.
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

        // When cancelled, AsyncTask calls onCancelled rather than this method, and that also
        // reports onCancel.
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

    private String getAPI(boolean isBackup) {
        return DomainHelper.getDomain(AppApplication.getInstance(), isBackup) + AppApplication.getInstance().getString(R.string.api_post_user_message_seen);
    }

    /**
     * A JSONException while adding com_id is printed, and the body built so far, possibly "{}", is
     * posted anyway.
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

    /**
     * Does nothing unless the task is running, and swallows any exception from cancelling.
     */
    public void cancelAsync() {
        try {
            if (getStatus() == Status.RUNNING) {
                cancel(true);

                if (mNetworkApiHandler != null) {
                    mNetworkApiHandler.cancel();
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * onStart comes first on the main thread, followed by one of onComplete, onError or onCancel.
     */
    public interface CallBack {
        void onStart();

        void onComplete(String msgData);

        void onError();

        void onCancel();
    }
}
