/*
 * Registers the device's push id and device details with the server, then stores the anonymous
 * user id the server returns. No constructor starts the task, so the caller must call execute.
 * doInBackground posts up to four times, first to the primary domain and then three times to the
 * backup, treating an empty reply as a failure. onPostExecute parses the JSON reply and saves its
 * "a_id" in preferences, and getPostData sends that stored id with later registrations.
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

import java.util.Locale;

import org.json.JSONObject;

public class PostAnonymousUserGCMIdTask extends AsyncTask<Void, Void, Void> {

    private NetworkAPIHandler handler;
    private String response;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Creates a new handler for this task instead of the shared getInstance handler used by
        // some other tasks in this package.
        handler = new NetworkAPIHandler();
        Logger.show("GCM Task Started");
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            response = handler.post(getAPI(false), getPostData());
            Logger.show("Response GCM: " + response);

            if (TextUtils.isEmpty(response)) {
                // Throwing on an empty body sends control into the catch, so an empty reply is
                // retried like a network error.
                throw new Exception("Retry_1");
            }

        } catch (Exception e) {
            try {
                response = handler.post(getAPI(true), getPostData());
                Logger.show("Response GCM: " + response);

                if (TextUtils.isEmpty(response)) {
                    throw new Exception("Retry_2");
                }
            } catch (Exception f) {
                try {
                    response = handler.post(getAPI(true), getPostData());
                    Logger.show("Response GCM: " + response);

                    if (TextUtils.isEmpty(response)) {
                        throw new Exception("Retry_2");
                    }
                } catch (Exception g) {
                    try {
                        // The fourth attempt does not check for an empty body; only an exception
                        // sets response to null.
                        response = handler.post(getAPI(true), getPostData());
                        Logger.show("Response GCM: " + response);

                    } catch (Exception h) {
                        response = null;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        String a_id;
        try {
            Logger.show("Response GCM POST ");
            if (!TextUtils.isEmpty(response)) {
                Logger.show("Response GCM: " + response);
                JSONObject myJson = new JSONObject(response);
                // getString throws if "a_id" is missing; the catch below absorbs it and leaves the
                // stored id unchanged.
                a_id = myJson.getString("a_id");
                if (!TextUtils.isEmpty(a_id)) {
                    Logger.show(a_id);
                    PreferenceHelper.setUserAnonymousId(AppApplication.getInstance(), a_id);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getAPI(boolean isBackup) {
        return DomainHelper.getDomain(AppApplication.getInstance(), isBackup)
                + AppApplication.getInstance().getString(R.string.api_post_user_anonymous_gcm_id);
    }

    private String getPostData() throws Exception {

        String language = "";
        JSONObject postobject = new JSONObject();
        String userID = PreferenceHelper.getUserAnonymousId(AppApplication.getInstance());
        // a_id is sent only once one has been stored, so the first registration omits it.
        if (!TextUtils.isEmpty(userID)) {
            postobject.put("a_id", userID);
        }
        try {
            // For an English default locale this gives "eng"; if the locale has no three-letter
            // code, the exception leaves language as "".
            language = Locale.getDefault().getISO3Language();
        } catch (Exception e) {
        }

        postobject.put("lc", language);//language code
        postobject.put("user_gcm", PreferenceHelper.getUserGCMId(AppApplication.getInstance()));//gcm id
        postobject.put("dev_cc", AppApplication.getCountryCode());//country code of device
        postobject.put("dev_make", AppApplication.getMobileMake());//mobile make of device
        postobject.put("dev_model", AppApplication.getMobileModel());//mobile model of device
        postobject.put("app_ver", AppApplication.getAppVersion());//version
        postobject.put("android_ver", AppApplication.getMobileOS());//android version
        postobject.put("app_usage_counter", AppApplication.getInstance().getAppCounter());//app usage counter

        Logger.show(postobject.toString());

        return postobject.toString();

    }

}
