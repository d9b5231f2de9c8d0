/*
 * Reports a station as not working by sending a GET whose query string carries the station id and
 * device details, then passes the server's message to a callback. The constructor executes the
 * task at once. onStart runs in onPreExecute and onComplete in onPostExecute. doInBackground tries
 * the primary domain, then the backup domain up to three times, and getApi rebuilds the full URL,
 * parameters included, for each attempt.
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

public class ReportStationNotWorkingTask extends AsyncTask<Void, Void, Void> {


    private String stationID;
    private OnReportCallback callback;
    private NetworkAPIHandler handler;
    private String userMessage;

    public ReportStationNotWorkingTask(String stationID, OnReportCallback callback) {
        this.stationID = stationID;
        this.callback = callback;
        // The task starts at once, so callback must not be null, because onPreExecute and
        // onPostExecute call it directly.
        execute();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        handler = NetworkAPIHandler.getInstance();
        callback.onStart();
    }

    @Override
    protected Void doInBackground(Void... params) {
        String response = null;
        try {
            response = handler.get(getApi(false));
            if (!TextUtils.isEmpty(response)) {
                Logger.show(response);
                // The message is the second "#"-separated field: "1#Thanks" gives "Thanks". A
                // non-empty reply without "#" throws ArrayIndexOutOfBoundsException, which moves
                // on to the next attempt like a network error. An empty reply does not throw, so
                // it ends the attempts with userMessage unset.
                userMessage = response.split("#")[1];
            }
        } catch (Exception e) {
            try {
                response = handler.get(getApi(true));
                if (!TextUtils.isEmpty(response)) {
                    Logger.show(response);
                    userMessage = response.split("#")[1];
                }
            } catch (Exception f) {
                try {
                    response = handler.get(getApi(true));
                    if (!TextUtils.isEmpty(response)) {
                        Logger.show(response);
                        userMessage = response.split("#")[1];
                    }
                } catch (Exception g) {
                    try {
                        response = handler.get(getApi(true));
                        if (!TextUtils.isEmpty(response)) {
                            Logger.show(response);
                            userMessage = response.split("#")[1];
                        }
                    } catch (Exception h) {
                        //Do Nothing Here
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // userMessage stays null if every attempt failed or the reply was empty, so onComplete
        // must accept null.
        callback.onComplete(userMessage);
    }

    private String getPostData() {

        String language = "";
        try {
            language = Locale.getDefault().getISO3Language();
        } catch (Exception e) {
        }

        // Each parameter starts with "&", and getApi appends the whole string directly after the
        // endpoint path.
        String mobile_make = "&mobile_make=" + AppApplication.getMobileMake();
        String mobile_model = "&mobile_model=" + AppApplication.getMobileModel();
        String mobile_os = "&mobile_os=" + AppApplication.getMobileOS();
        String app_version = "&app_version=" + AppApplication.getAppVersion();
        String country_code = "&country_code=" + AppApplication.getCountryCode();
        String imei = "&imei=" + "NA";
        String app_usage_count = "&appusage_cntr=" + AppApplication.getInstance().getAppCounter();

        String station_id = "&st_id_problem=" + stationID;
        String languageCode = "&lc=" + language;

        // Only the subject and body pass through getEncodedString; the other values are
        // concatenated as returned.
        String mail_subject = "&mail_subject=" + AppApplication.getEncodedString("Station Not Working");
        String mail_body = "&mail_message=" + AppApplication.getEncodedString("Station Not Working");

        String gcm = "&user_gcm=" + PreferenceHelper.getUserGCMId(AppApplication.getInstance());
        String a_id = "&a_id=" + PreferenceHelper.getUserAnonymousId(AppApplication.getInstance());


        String data = "" + mobile_make + mobile_model + mobile_os +
                app_version + country_code + imei + app_usage_count + station_id +
                languageCode + mail_subject + mail_body + gcm + a_id;

        return data;
    }

    private String getApi(boolean isBackup) {
        return DomainHelper.getDomain(AppApplication.getInstance().getApplicationContext(), isBackup)
                + AppApplication.getInstance().getString(R.string.api_report_station_not_working)
                + getPostData();
    }

    /**
     * Only the shared handler is cancelled, and any exception is ignored. AsyncTask.cancel is not
     * called, so isCancelled stays false and onPostExecute still calls onComplete when
     * doInBackground returns.
     */
    public void cancel() {
        try {
            if (getStatus() == Status.RUNNING) {
                handler.cancel();
            }
        } catch (Exception e) {
            //ignore
        }
    }


    /**
     * There is no error or cancel method; a failed report reaches onComplete with a null message.
     */
    public interface OnReportCallback {
        void onStart();

        void onComplete(String message);
    }
}
