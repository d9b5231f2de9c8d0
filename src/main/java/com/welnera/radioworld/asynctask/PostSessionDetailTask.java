/*
 * Sends a summary of the current session to the server in a single post: its length, the recently
 * played station list and device details. The constructor reads the station list from the database
 * on the calling thread. It then starts itself on THREAD_POOL_EXECUTOR, so it can run alongside
 * other tasks instead of waiting in the serial queue. Only the primary domain is tried, and the
 * server reply is logged and otherwise ignored.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;
import com.welnera.radioworld.utils.PreferenceHelper;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class PostSessionDetailTask extends AsyncTask<Void, Void, Void> {

    private String stationList;
    private DataSource dataSource = new DataSource(AppApplication.getInstance());
    private NetworkAPIHandler handler;

    public PostSessionDetailTask() {
        // The database is opened and closed around the single read, so no connection is held while
        // the post runs.
        dataSource.open();
        stationList = dataSource.getSessionRecentList();
        dataSource.close();
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Logger.show("PostSessionDetailTask onPreExecute: " + stationList);
        handler = new NetworkAPIHandler();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String posted_result = handler.post(getAPI(), getPostData());
            Logger.show("PostSessionDetailTask doInBackground: " + posted_result);
        } catch (Exception e) {
            // A failure is only printed; there is no retry and no callback.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

    }

    private String getAPI() {
        return DomainHelper.getDomain(AppApplication.getInstance(), false) + AppApplication.getInstance().getString(R.string.api_post_user_session_details);
    }

    /**
     * Duration is the time since the session start in whole seconds: a start 90,500 ms ago gives
     * 90, because integer division truncates.
     */
    private String getPostData() throws Exception {

        //calculating session duration in seconds
        long sessionDuration = (Calendar.getInstance().getTimeInMillis() - AppApplication.getInstance().getSessionStartTime()) / 1000;

        String language = "";
        try {
            // For an English default locale this gives "eng"; if the locale has no three-letter
            // code, language stays "".
            language = Locale.getDefault().getISO3Language();
        } catch (Exception e) {
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("session_duration", sessionDuration); //session duration
        jsonObject.put("st_id_details", stationList); //recent stations of this session
        jsonObject.put("lc", language);//LC, param is language code
        jsonObject.put("a_id", PreferenceHelper.getUserAnonymousId(AppApplication.getInstance()));//anonymous user ID
        jsonObject.put("app_usage_cntr", AppApplication.getInstance().getAppCounter()); //app usage counter
        jsonObject.put("app_version", AppApplication.getAppVersion()); //app version
        jsonObject.put("app_installdate", AppApplication.getInstance().getAppInstallDate()); //app install date
        jsonObject.put("cc", AppApplication.getCountryCode()); //Country code

        Logger.show("Post: " + jsonObject.toString());
        return jsonObject.toString();
    }
}
