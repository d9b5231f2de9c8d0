/*
 * Sends a user's answer to a message, made of com_id, msg_id and value, to the server and returns
 * the raw reply text through CallBack. The constructor executes only when a listener is given and
 * uses the shared NetworkAPIHandler instance. doInBackground makes one post to the primary domain
 * and up to three more to the backup domain. Only a thrown exception triggers the next attempt.
 * onPostExecute reports onError only after all four posts threw, and otherwise calls onComplete
 * with the stored reply.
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

public class UserPostMessageResponseTask extends AsyncTask<Void, Void, Void> {
    private String mCommId;
    private String mMessageId;
    private String mValue;
    private UserPostMessageResponseTask.CallBack mCallBackListener;
    private NetworkAPIHandler mNetworkApiHandler;
    /**
     * Starts as "", so a reply that arrives empty is still delivered to onComplete as "".
     */
    private String mResponse = "";
    private boolean mIsError = false;

    /**
     * The argument order is messageId then commId.
     */
    public UserPostMessageResponseTask(String messageId, String commId, String value, UserPostMessageResponseTask.CallBack callBackListener) {
        mCommId = commId;
        mMessageId = messageId;
        mValue = value;
        mCallBackListener = callBackListener;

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
    protected Void doInBackground(Void... voids) {
        try {
            String resultString = mNetworkApiHandler.post(getAPI(false), getPostData());

            // Unlike the subscribe tasks, an empty reply is not an error here and does not cause a
            // retry.
            if (!TextUtils.isEmpty(resultString)) {
                mResponse = resultString;
            }

        } catch (Exception e) {
            try {
                // Each fallback attempt goes to the backup domain and rebuilds the same body.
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
                        // This runs on the background thread after the fourth failure.
                        // onPostExecute then reports the error on the main thread.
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

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        mCallBackListener.onCancel();
    }

    private String getAPI(boolean isBackup) {
        return DomainHelper.getDomain(AppApplication.getInstance(), isBackup) + AppApplication.getInstance().getString(R.string.api_post_user_satisfied_message);
    }

    /**
     * A JSONException from any put skips the remaining puts, and the object built so far is still
     * sent.
     */
    private String getPostData() throws Exception {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("com_id", mCommId);
            jsonObject.put("msg_id", mMessageId);
            jsonObject.put("value", mValue);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Acts only while the task is running. It cancels the task with interruption and then aborts
     * the shared handler's request, ignoring any exception.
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
     * onStart runs on the main thread before the request. Afterwards exactly one of onComplete,
     * onError or onCancel follows.
     */
    public interface CallBack {
        void onStart();

        void onComplete(String msgData);

        void onError();

        void onCancel();
    }
}
