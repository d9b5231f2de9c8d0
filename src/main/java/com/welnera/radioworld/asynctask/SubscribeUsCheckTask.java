/*
 * The constructor starts the task on the thread pool only when a subscriber email is stored and
 * AppApplication reports the user ad free up to the current date. Otherwise no network handler is
 * created and nothing runs. doInBackground posts {"user_email": email} once to the primary domain,
 * then up to three more times to the backup domain. It moves on whenever a post throws, returns
 * empty text or cannot be parsed. parseData acts only on replies whose data.ErrorCode equals
 * USER_TYPE_CODE_DATA_FOUND and whose data.Data.validity_upto is non-empty.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;
import com.welnera.radioworld.utils.PreferenceHelper;

import org.json.JSONObject;

// This does not report back through a callback. It checks the subscribed email's validity date on the
// server and clears the local validity date when the subscription has expired there.
public class SubscribeUsCheckTask extends AsyncTask<Void, Void, Void> {
    /**
     * Created only when the constructor decides to run the task, which is the only case in which
     * doInBackground uses it.
     */
    private NetworkAPIHandler handler;

    // App related Variables
    private String subscribeEmail;

    public interface Callback {
        void onStart();

        void onComplete();

        void onCancel();

        void onError();
    }

    /**
     * parseData compares data.ErrorCode against USER_TYPE_CODE_DATA_FOUND; any other code ends the
     * task without changing preferences.
     */
    public static final int USER_TYPE_CODE_DATA_FOUND = 0;
    public static final int USER_TYPE_CODE_NO_DATA_FOUND = -1;

    public SubscribeUsCheckTask() {
        subscribeEmail = PreferenceHelper.getSubscriberEmail(AppApplication.getInstance().getApplicationContext());
        if (!TextUtils.isEmpty(subscribeEmail) && AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()) {
            handler = new NetworkAPIHandler();
            // THREAD_POOL_EXECUTOR runs this check alongside other tasks instead of queuing it
            // behind them on the default serial executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String data;

        try {
            data = handler.post(getAPI(false), getPostData());
            // An empty reply is treated like a thrown error, so the next attempt is made.
            if (TextUtils.isEmpty(data) && !isCancelled()) {
                throw new Exception("First Exception");
            }
            parseData(data);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // The second to fourth attempts all go to the backup domain, and each one rebuilds
                // the same request body.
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

    /**
     * Throws on invalid JSON or a missing ErrorCode, which sends doInBackground to its next
     * attempt. A well-formed reply without "data", or with another code, returns normally and ends
     * the retries.
     */
    private void parseData(String data) throws Exception {
        Logger.show("SUBS: C " + data);

        JSONObject jsonObject = new JSONObject(data);

        if (jsonObject.has("data")) {
            JSONObject dataJsonObj = jsonObject.getJSONObject("data");

            int userTypeCode = dataJsonObj.getInt("ErrorCode");

            Logger.show("SUBS: C " + userTypeCode);


            if (userTypeCode == USER_TYPE_CODE_DATA_FOUND) {
                if (dataJsonObj.has("Data")) {
                    JSONObject dataObj = dataJsonObj.getJSONObject("Data");
                    if (dataObj.has("validity_upto")) {
                        String validityUpto = dataObj.getString("validity_upto");
                        if (!TextUtils.isEmpty(validityUpto)) {
                            if (!AppApplication.getInstance().isWSUserADFreeUptoDate(validityUpto)) {
                                // The server's validity date has passed: clear the local one and mark the subscription as expired
                                PreferenceHelper.setSubscriberValidityDate(AppApplication.getInstance().getApplicationContext(), "");
                                // The stored code is the expired-subscription constant that
                                // SubscribeUsTask also writes when the server itself reports
                                // expiry.
                                PreferenceHelper.setSubscriberMessageCode(AppApplication.getInstance().getApplicationContext(), SubscribeUsTask.USER_TYPE_CODE_WS_EXPIRED_SUBSRIPTION);
                            }
                        }
                    }
                }
            }
        }
    }

    private String getPostData() throws Exception {
        JSONObject object = new JSONObject();
        object.put("user_email", subscribeEmail);
        return object.toString();
    }

    /**
     * With isBackup false this uses the primary domain, and with true the backup one. The path
     * comes from the api_user_subscribe_us_check string resource.
     */
    private String getAPI(boolean isBackup) {
        return DomainHelper.getDomain(AppApplication.getInstance(), isBackup) + AppApplication.getInstance().getString(R.string.api_user_subscribe_us_check);
    }
}
