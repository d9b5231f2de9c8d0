/*
 * Fetches recommended radio stations by posting the country code together with location values
 * saved from an earlier response, then parses the '#'-delimited, line-based reply into
 * StationModel objects for an OnRecommendedStationListCallback. The first reply line holds
 * location fields that getRecommendData stores through PreferenceHelper, so getPostData sends them
 * back on the next request. Each later line that holds '#' becomes one station. doInBackground
 * treats a failed request or an empty parsed list as failure and retries against the backup domain
 * up to three times. onPostExecute passes the resulting list, which may be null or empty, to
 * onComplete, because the callback has no error method.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.interfaces.OnRecommendedStationListCallback;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;
import com.welnera.radioworld.utils.PreferenceHelper;

import java.io.BufferedReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class GetRecommendedStationTask extends AsyncTask<Void, Void, Void> {

    private OnRecommendedStationListCallback callback;
    private List<StationModel> mStationList;
    private NetworkAPIHandler networkAPIHandler;
    private String apiResponse;
    private boolean mIsIpDataFetched;

    /**
     * The task runs only with a non-null callback, so the lifecycle methods call the callback
     * without checking it. Since execute() is called here, the object must be constructed on the
     * main thread.
     */
    public GetRecommendedStationTask(OnRecommendedStationListCallback callback) {
        this.callback = callback;
        if (this.callback != null) {
            execute();
        }
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The handler is fetched before the background work starts so that cancel() can abort its
        // request.
        networkAPIHandler = NetworkAPIHandler.getInstance();
        callback.onStart();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // An attempt fails when the request throws, the response is empty, or parsing yields no
        // stations. In the last two cases an exception is thrown on purpose so that control drops
        // into the next catch and retries against the backup domain. After cancellation the
        // empty-list check does not throw, so the chain stops there.
        try {

            apiResponse = networkAPIHandler.postFormRequest(getAPI(false), getPostData());
            if (!TextUtils.isEmpty(apiResponse)) {
                Logger.show(apiResponse);
                mStationList = parse(apiResponse);
            }

            // For example, a reply holding only the location line parses to an empty list, so this
            // throws and the first backup attempt runs.
            if ((mStationList == null || mStationList.size() == 0) && !isCancelled()) {
                throw new Exception("Error 1");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (!isCancelled()) {
                    // Each backup attempt overwrites mStationList only when its response is
                    // non-empty. Otherwise the null or empty result of the earlier attempt stays
                    // in place and triggers the next retry.
                    apiResponse = networkAPIHandler.postFormRequest(getAPI(true), getPostData());
                    if (!TextUtils.isEmpty(apiResponse)) {
                        Logger.show(apiResponse);
                        mStationList = parse(apiResponse);
                    }

                    if ((mStationList == null || mStationList.size() == 0) && !isCancelled()) {
                        throw new Exception("Error 2");
                    }
                }

            } catch (Exception e1) {
                e1.printStackTrace();
                try {
                    if (!isCancelled()) {
                        apiResponse = networkAPIHandler.postFormRequest(getAPI(true), getPostData());
                        if (!TextUtils.isEmpty(apiResponse)) {
                            Logger.show(apiResponse);
                            mStationList = parse(apiResponse);
                        }

                        if ((mStationList == null || mStationList.size() == 0) && !isCancelled()) {
                            throw new Exception("Error 2");
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    try {
                        if (!isCancelled()) {
                            apiResponse = networkAPIHandler.postFormRequest(getAPI(true), getPostData());
                            if (!TextUtils.isEmpty(apiResponse)) {
                                Logger.show(apiResponse);
                                mStationList = parse(apiResponse);
                            }

                            if ((mStationList == null || mStationList.size() == 0) && !isCancelled()) {
                                throw new Exception("Error 3");
                            }
                        }

                    } catch (Exception e3) {
                        // After the fourth failure the exception is dropped. mStationList is then
                        // still null or empty, and that value is what onComplete receives.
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
        try {
            // Otherwise onComplete receives mStationList as it stands, so it can be null when no
            // request produced a response or when parsing stopped on cancellation.
            if (isCancelled()) {
                callback.onCancel();
            } else {
                callback.onComplete(mStationList);
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        try {
            callback.onCancel();
        } catch (Exception e) {

        }
    }

    private String getAPI(boolean isBackup) {
        String api = DomainHelper.getDomain(AppApplication.getInstance(), isBackup) + AppApplication.getInstance().getString(R.string.api_recommended_station);
        return api;
    }

    public boolean isFinished() {
        return this.getStatus() == AsyncTask.Status.FINISHED;
    }

    /**
     * ip, ipcc, city and state are whatever getRecommendData stored from a previous reply, so a
     * request sends stale values until a newer reply has been parsed.
     */
    private FormBody getPostData() {

        String cc = AppApplication.getCountryCode();

        String ip = PreferenceHelper.getPrefRecommendedIp(AppApplication.getInstance().getApplicationContext());
        String ipcc = PreferenceHelper.getPrefRecommendedIpCc(AppApplication.getInstance().getApplicationContext());
        String city = PreferenceHelper.getPrefRecommendedCity(AppApplication.getInstance().getApplicationContext());
        String state = PreferenceHelper.getPrefRecommendedState(AppApplication.getInstance().getApplicationContext());


        Log.e("CC", "---: " + cc);
        Log.e("IP", "---: " + ip);
        Log.e("IPCC", "---: " + ipcc);
        Log.e("CITY", "---: " + city);
        Log.e("STATE", "---: " + state);


        FormBody formBody = new FormBody.Builder()
                .add("cc", cc)
                .add("ip", ip)
                .add("ipcc", ipcc)
                .add("city", city)
                .add("state", state)
                .build();
        return formBody;
    }


    public void cancel() {
        try {
            if (this.getStatus() == AsyncTask.Status.RUNNING) {
                cancel(true);
                if (networkAPIHandler != null) {
                    networkAPIHandler.cancel();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * LineNumberReader counts the lines it has read, so getLineNumber() is 1 right after the first
     * readLine. This is how the location line is told apart from station lines. Lines without '#'
     * are skipped. When the task is cancelled partway through, this returns null, which
     * doInBackground treats the same as an empty list.
     */
    private List<StationModel> parse(String apiResponse) throws Exception {
        List<StationModel> searchStationsList = new ArrayList<StationModel>();
        LineNumberReader lineNumberReader = new LineNumberReader(new StringReader((apiResponse)));
        BufferedReader reader = new BufferedReader(new StringReader(apiResponse));

        String line;

        while ((line = lineNumberReader.readLine()) != null) {
            if (isCancelled()) {
                return null;
            }
            // The first line carries the client's location data, the rest are stations
            if (lineNumberReader.getLineNumber() == 1) {
                if (line.contains("#")) {
                    getRecommendData(line);
                }
            } else {
                // A line made only of '#' characters splits into zero fields, so getStation
                // returns null and the line is left out of the list.
                if (line.contains("#")) {
                    StationModel station = getStation(line);
                    if (station != null)
                        searchStationsList.add(station);
                }
            }
        }

        lineNumberReader.close();
        return searchStationsList;
    }

    /**
     * The line is split on '#' and read by position. Field 0 is only logged. Fields 1 to 4 are
     * saved as ip, ipcc, city and state, and any further fields are ignored. For example,
     * "a#b#c#d#e" stores b, c, d and e. Because String.split drops trailing empty strings, "a#b##"
     * yields only two fields, so the saved city and state keep their old values.
     */
    private void getRecommendData(String str) {
        Logger.show(str);
        String[] station = str.split("#");
        if (station != null && station.length > 0) {
            for (int i = 0; i < station.length; i++) {
                switch (i) {
                    case 0:
                        Log.e("0", "---------------------: " + station[i]);
                        break;
                    case 1:
                        Log.e("1", "---------------------: " + station[i]);
                        PreferenceHelper.setPrefRecommendedIp(AppApplication.getInstance().getApplicationContext(), station[i]);
                        break;
                    case 2:
                        Log.e("2", "---------------------: " + station[i]);
                        PreferenceHelper.setPrefRecommendedIpCc(AppApplication.getInstance().getApplicationContext(), station[i]);
                        break;
                    case 3:
                        Log.e("4", "---------------------: " + station[i]);
                        PreferenceHelper.setPrefRecommendedCity(AppApplication.getInstance().getApplicationContext(), station[i]);
                        break;
                    case 4:
                        Log.e("5", "---------------------: " + station[i]);
                        PreferenceHelper.setPrefRecommendedState(AppApplication.getInstance().getApplicationContext(), station[i]);
                        break;
                }
            }

            // The flag is set only when at least one field was split out. A line of only '#'
            // yields zero fields and leaves it unset.
            mIsIpDataFetched = true;
        }
    }

    /**
     * The line is split on '#' and each field is mapped by its position, from 0 to 19. Fields past
     * 19 are ignored, and a shorter line leaves the later setters uncalled. In most positions "~"
     * marks a missing value and is not stored. Positions 0, 1, 12, 14 to 17 and 19 are stored as
     * they are, including "~". The image field also skips an empty string.
     */
    private StationModel getStation(String str) {
        Logger.show(str);
        String[] station = str.split("#");
        String temp;
        if (station != null && station.length > 0) {
            StationModel stationItem = new StationModel();
            for (int i = 0; i < station.length; i++) {
                switch (i) {
                    case 0:
                        stationItem.setStationId(station[i]);
                        break;
                    case 1:
                        stationItem.setStationName(station[i]);
                        break;
                    case 2:
                        temp = station[i];
                        if (!TextUtils.isEmpty(temp) && !temp.equals("~")) {
                            stationItem.setImageUrl(temp);
                        }
                        break;
                    case 3:
                        if (!station[i].equals("~")) {
                            stationItem.setStationWebUrl(station[i]);
                        }
                        break;
                    case 4:
                        if (!station[i].equals("~")) {
                            // The short-link field holds only a trailing token, which is appended
                            // to a fixed URL prefix.
                            stationItem.setStationShortUrl("http://shortlink.example/r/" + station[i]);
                        }
                        break;
                    case 5:
                        if (!station[i].equals("~")) {
                            stationItem.setStationGenre(station[i]);
                        }
                        break;
                    case 6:
                        if (!station[i].equals("~")) {
                            stationItem.setStationISO3LanguageCode(station[i]);
                        }
                        break;
                    case 7:
                        if (!station[i].equals("~")) {
                            stationItem.setStationLanguage(station[i]);
                        }
                        break;
                    case 8:
                        if (!station[i].equals("~")) {
                            stationItem.setStationCallsign(station[i]);
                        }
                        break;
                    case 9:
                        if (!station[i].equals("~")) {
                            stationItem.setStationFrequency(station[i]);
                        }
                        break;
                    case 10:
                        if (!station[i].equals("~")) {
                            stationItem.setStationCity(station[i]);
                        }
                        break;
                    case 11:
                        if (!station[i].equals("~")) {
                            stationItem.setStationState(station[i]);
                        }
                        break;
                    case 12:
                        stationItem.setStationCountry(station[i]);
                        break;
                    case 13:
                        if (!station[i].equals("~")) {
                            stationItem.setStationCountryCode(station[i]);
                        }
                        break;
                    case 14:
                        stationItem.setPlayCount(station[i]);
                        break;
                    case 15:
                        stationItem.setFavoriteCount(station[i]);
                        break;
                    case 16:
                        stationItem.setStreamLink(station[i]);
                        break;
                    case 17:
                        stationItem.setStreamType(station[i]);
                        break;
                    case 18:
                        if (!station[i].equals("~")) {
                            stationItem.setStationBitrate(station[i]);
                        }
                        break;
                    case 19:
                        stationItem.setMoreStationFlag(station[i]);
                        break;
                }
            }
            return stationItem;
        } else {
            return null;
        }
    }

}
