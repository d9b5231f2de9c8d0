/*
 * Submits the subscribe form in a SubscribeUsModel to the server and records the outcome in
 * PreferenceHelper. The constructor executes the task when a model is given. onPreExecute creates
 * the network handler and calls onStart, so a non-null callback is required. doInBackground posts
 * the form once to the primary domain and then up to three times to the backup domain. parseData
 * writes preferences according to data.ErrorCode and keeps the server's ErrorMessage.
 * onPostExecute shows that message as a long toast and calls onComplete only when the code was
 * USER_TYPE_CODE_WS_SUCCESS, and onError otherwise.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.models.SubscribeUsModel;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;
import com.welnera.radioworld.utils.PreferenceHelper;

import org.json.JSONObject;

public class SubscribeUsTask extends AsyncTask<Void, Void, Void> {
    /**
     * Set in onPreExecute, which runs inside execute(), so it exists before cancel() can find the
     * task running.
     */
    private NetworkAPIHandler handler;
    private Callback callback;

    // App related Variables
    private SubscribeUsModel subscribeUsModel;
    /**
     * The server's ErrorMessage from the last parsed reply; it is shown as a toast on both success
     * and error.
     */
    private String errorMessage;
    /**
     * Set only by the USER_TYPE_CODE_WS_SUCCESS case, so every other code, including
     * USER_TYPE_CODE_ANDROID_SUCCESS, ends in onError.
     */
    private boolean isSubscribeTaskComplete = false;


    public interface Callback {
        void onStart();

        void onComplete();

        void onCancel();

        void onError();
    }

    /**
     * The parseData switch handles the five non-zero codes; USER_TYPE_CODE_WS_EXPIRED_SUBSRIPTION
     * is also stored by SubscribeUsCheckTask.
     */
    public static final int USER_TYPE_CODE_NONE = 0;
    public static final int USER_TYPE_CODE_ANDROID_REPEAT = 20;
    public static final int USER_TYPE_CODE_ANDROID_SUCCESS = -30;
    public static final int USER_TYPE_CODE_WS_SUCCESS = -31;
    public static final int USER_TYPE_CODE_WS_REPEAT = -32;
    public static final int USER_TYPE_CODE_WS_EXPIRED_SUBSRIPTION = -33;

    public SubscribeUsTask(SubscribeUsModel subscribeUsModel, Callback callback) {
        this.subscribeUsModel = subscribeUsModel;
        this.callback = callback;

        if (this.subscribeUsModel != null) {
            execute();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        handler = new NetworkAPIHandler();
        callback.onStart();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String data;

        try {
            data = handler.post(getAPI(false), getPostData());
            // An empty reply counts as a failure and moves on to the next attempt. A JSONException
            // from parseData does the same.
            if (TextUtils.isEmpty(data) && !isCancelled()) {
                throw new Exception("First Exception");
            }
            parseData(data);
        } catch (Exception e) {
            e.printStackTrace();

            try {
                // The second to fourth attempts all use the backup domain with the same request
                // body.
                data = handler.post(getAPI(true), getPostData());
                if (TextUtils.isEmpty(data) && !isCancelled()) {
                    throw new Exception("Second Exception");
                }

                parseData(data);

            } catch (Exception e1) {
                e1.printStackTrace();

                try {
                    data = handler.post(getAPI(true), getPostData());
                    if (TextUtils.isEmpty(data) && !isCancelled()) {
                        throw new Exception("Third Exception");
                    }

                    parseData(data);

                } catch (Exception e2) {
                    e2.printStackTrace();

                    try {
                        data = handler.post(getAPI(true), getPostData());
                        if (TextUtils.isEmpty(data) && !isCancelled()) {
                            throw new Exception("Forth Exception");
                        }
                        parseData(data);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (isCancelled()) {
            callback.onCancel();
            return;
        }

        // The toast, when there is one, is shown before the callback in both branches.
        if (isSubscribeTaskComplete) {

            if (!TextUtils.isEmpty(errorMessage)) {
                Toast.makeText(AppApplication.getInstance(), errorMessage, Toast.LENGTH_LONG).show();
            }
            callback.onComplete();

        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                Toast.makeText(AppApplication.getInstance(), errorMessage, Toast.LENGTH_LONG).show();
            }
            callback.onError();
        }
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        // AsyncTask calls this on the main thread instead of onPostExecute once the task was
        // cancelled.
        callback.onCancel();
    }


    /**
     * This overloads AsyncTask.cancel(boolean) and does nothing unless the task is running. The
     * in-flight request on the handler is aborted before the task is cancelled with interruption,
     * and any exception is only printed.
     */
    public void cancel() {
        try {
            if (getStatus() == Status.RUNNING) {
                handler.cancel();
                cancel(true);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    private void parseData(String data) throws Exception {
        Logger.show("SUBS: " + data);

        JSONObject jsonObject = new JSONObject(data);

        if (jsonObject.has("data")) {
            JSONObject dataJsonObj = jsonObject.getJSONObject("data");

            int userTypeCode = dataJsonObj.getInt("ErrorCode");
            // getString throws when ErrorMessage is absent, which makes this reply count as a
            // failed attempt.
            errorMessage = dataJsonObj.getString("ErrorMessage");

            Logger.show("SUBS: " + userTypeCode);

            // Preferences are only written when a Data object is present, although errorMessage is
            // already set by this point.
            if (dataJsonObj.has("Data")) {

                JSONObject dataObj = dataJsonObj.getJSONObject("Data");
                switch (userTypeCode) {
                    case USER_TYPE_CODE_WS_SUCCESS: {
                        // Only this case stores the email, validity date and source reported by
                        // the server; the other cases store the email typed into the form.
                        PreferenceHelper.setSubscriberEmail(AppApplication.getInstance(), dataObj.getString("user_email"));
                        PreferenceHelper.setSubscriberValidityDate(AppApplication.getInstance(), dataObj.getString("validity_upto"));
                        PreferenceHelper.setSubscriberType(AppApplication.getInstance(), dataObj.getString("source"));
                        PreferenceHelper.setSubscriberMessageCode(AppApplication.getInstance(), userTypeCode);

                        isSubscribeTaskComplete = true;
                        break;
                    }

                    case USER_TYPE_CODE_WS_REPEAT: {
                        // Unlike the other cases, the validity date is never changed here.
                        if (PreferenceHelper.getSubscriberMessageCode(AppApplication.getInstance()) != USER_TYPE_CODE_WS_SUCCESS) {
                            // Only overwrite the stored subscriber when no web-service subscription is saved yet
                            PreferenceHelper.setSubscriberEmail(AppApplication.getInstance(), subscribeUsModel.getEmail());
                            PreferenceHelper.setSubscriberType(AppApplication.getInstance(), dataObj.getString("source"));
                            PreferenceHelper.setSubscriberMessageCode(AppApplication.getInstance(), userTypeCode);
                        }

                        break;
                    }

                    case USER_TYPE_CODE_WS_EXPIRED_SUBSRIPTION: {
                        PreferenceHelper.setSubscriberEmail(AppApplication.getInstance(), subscribeUsModel.getEmail());
                        // Expiry clears the local validity date, the same value
                        // SubscribeUsCheckTask clears.
                        PreferenceHelper.setSubscriberValidityDate(AppApplication.getInstance(), "");
                        PreferenceHelper.setSubscriberType(AppApplication.getInstance(), dataObj.getString("source"));
                        PreferenceHelper.setSubscriberMessageCode(AppApplication.getInstance(), userTypeCode);

                        break;
                    }

                    // Both Android codes store the same fields as the expired case: the form
                    // email, an empty validity date, the source and the code.
                    case USER_TYPE_CODE_ANDROID_SUCCESS: {
                        PreferenceHelper.setSubscriberEmail(AppApplication.getInstance(), subscribeUsModel.getEmail());
                        PreferenceHelper.setSubscriberValidityDate(AppApplication.getInstance(), "");
                        PreferenceHelper.setSubscriberType(AppApplication.getInstance(), dataObj.getString("source"));
                        PreferenceHelper.setSubscriberMessageCode(AppApplication.getInstance(), userTypeCode);

                        break;
                    }
                    case USER_TYPE_CODE_ANDROID_REPEAT: {
                        PreferenceHelper.setSubscriberEmail(AppApplication.getInstance(), subscribeUsModel.getEmail());
                        PreferenceHelper.setSubscriberValidityDate(AppApplication.getInstance(), "");
                        PreferenceHelper.setSubscriberType(AppApplication.getInstance(), dataObj.getString("source"));
                        PreferenceHelper.setSubscriberMessageCode(AppApplication.getInstance(), userTypeCode);

                        break;
                    }
                }
            }
        }
    }

    private String getAPI(boolean isBackup) {
        return DomainHelper.getDomain(AppApplication.getInstance(), isBackup) + AppApplication.getInstance().getString(R.string.api_user_subscribe_us);
    }

    /**
     * Builds the request body from the form fields plus the device language, country code and
     * stored anonymous id.
     */
    private String getPostData() throws Exception {
        JSONObject object = new JSONObject();
        object.put("user_email", subscribeUsModel.getEmail());
        object.put("user_name", subscribeUsModel.getName());
        object.put("user_gender", subscribeUsModel.getGender());
        object.put("user_dob", subscribeUsModel.getDob());
        object.put("user_city", subscribeUsModel.getCity());
        object.put("user_country", subscribeUsModel.getCountry());
        object.put("dev_lang", subscribeUsModel.getLanguage());
        object.put("dev_lc", AppApplication.getDeviceLanguageISO3());
        object.put("dev_cc", AppApplication.getCountryCode());
        object.put("a_id", PreferenceHelper.getUserAnonymousId(AppApplication.getInstance().getApplicationContext()));

        return object.toString();
    }
}
