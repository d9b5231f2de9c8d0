/*
 * Fetches the stations and states of one country from a remote endpoint on a background thread and
 * hands both lists to a callback. The constructor starts the task at once. onPreExecute creates
 * the two lists, then doInBackground posts the form from getPostData to the URL from getAPI. parse
 * splits the text response into lines and routes each row to getStation or getState according to
 * the section header seen last. Up to four requests are made, the first to the primary domain and
 * the rest to the backup domain, until one yields at least one row or the task is cancelled.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.interfaces.OnCountryStationStateListCallback;
import com.welnera.radioworld.models.CountryModel;
import com.welnera.radioworld.models.StateModel;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

public class GetCountryStationsStateList extends AsyncTask<Void, Void, Void> {

    /**
     * Receives onStart, onComplete and onCancel. It is non-null whenever the task runs, because
     * the constructor only executes when it has one.
     */
    private OnCountryStationStateListCallback callback;

    /**
     * Raw body of the latest request; each attempt overwrites it before parse reads it.
     */
    private String response;

    /**
     * Holds StateModel rows from the section headed 101, while stationList holds StationModel rows
     * from section 100. Both are created in onPreExecute, before any attempt, and are only read by
     * the callback after doInBackground ends.
     */
    private List<Object> stateList;
    private List<Object> stationList;

    /**
     * Supplies the ISO code sent as "cc" and the country name stamped on every parsed state.
     */
    private CountryModel countryModel;

    /**
     * Kept in a field so that cancel() can also call the handler's own cancel().
     */
    private NetworkAPIHandler networkAPIHandler;

    /**
     * Starts the task immediately, but only when both arguments are non-null; otherwise nothing
     * runs and the callback is never called. AsyncTask.execute must be called from the main
     * thread, so the task has to be constructed there.
     */
    public GetCountryStationsStateList(OnCountryStationStateListCallback callback, CountryModel countryModel) {

        this.callback = callback;
        this.countryModel = countryModel;

        if (this.callback != null && this.countryModel != null)
            execute();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the main thread before doInBackground, so the lists exist before the worker
        // touches them and onStart fires before any network work.
        networkAPIHandler = NetworkAPIHandler.getInstance();
        stateList = new ArrayList<>();
        stationList = new ArrayList<>();

        callback.onStart();
    }

    /**
     * Four attempts are nested in catch blocks. Each attempt throws to move on when the body is
     * empty, when parse fails, or, unless cancelled, when both lists stay empty. Attempts two to
     * four use the backup domain and are skipped once the task is cancelled. If the fourth attempt
     * also fails, both lists are cleared, so onComplete receives two empty lists rather than any
     * error signal.
     */
    @Override
    protected Void doInBackground(Void... params) {

        // first try
        try {
            response = networkAPIHandler.postFormRequest(this.getAPI(false), getPostData());

            if (TextUtils.isEmpty(response))
                throw new Exception("Retry 1");

            parse();

            if (!isCancelled()) {
                // The emptiness check is skipped after cancellation, so a cancelled run does not
                // throw and fire another request.
                if (stationList.size() == 0 && stateList.size() == 0) {
                    throw new Exception("Retry 1");
                }
            }


        } catch (Exception error) {
            error.printStackTrace();

            // second try
            try {
                if (!isCancelled()) {

                    response = networkAPIHandler.postFormRequest(this.getAPI(true), getPostData());

                    if (TextUtils.isEmpty(response))
                        throw new Exception("Retry 2");

                    parse();

                    if (!isCancelled()) {
                        if (stationList.size() == 0 && stateList.size() == 0) {
                            throw new Exception("Retry 2");
                        }
                    }
                }

            } catch (Exception exception1) {
                exception1.printStackTrace();

                // third try
                try {
                    if (!isCancelled()) {
                        response = networkAPIHandler.postFormRequest(this.getAPI(true), getPostData());

                        if (TextUtils.isEmpty(response))
                            throw new Exception("Retry 3");

                        parse();

                        if (!isCancelled()) {
                            if (stationList.size() == 0 && stateList.size() == 0)
                                throw new Exception("Retry 3");
                        }
                    }

                } catch (Exception exception2) {
                    exception2.printStackTrace();

                    // fourth try
                    try {
                        if (!isCancelled()) {
                            response = networkAPIHandler.postFormRequest(this.getAPI(true), getPostData());

                            if (TextUtils.isEmpty(response))
                                throw new Exception("Retry 4");

                            parse();
                            if (!isCancelled()) {
                                if (stationList.size() == 0 && stateList.size() == 0)
                                    throw new Exception("Retry 4");
                            }
                        }

                    } catch (Exception exception3) {
                        exception3.printStackTrace();
                        // Drops any rows left behind by an attempt that failed partway through
                        // parse, so the caller gets empty lists, not a fragment.
                        if (stationList != null)
                            stationList.clear();

                        if (stateList != null)
                            stateList.clear();
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Exceptions thrown by the callback are swallowed here and do not reach the framework.
        try {

            if (this.callback != null) {

                if (isCancelled())
                    callback.onCancel();

                else
                    callback.onComplete(stateList, stationList, countryModel);
            }

        } catch (Exception exception) {
            //ignore this
        }
    }

    @Override
    protected void onCancelled(Void result) {
        // AsyncTask calls this on the main thread instead of onPostExecute once the task is
        // cancelled, so this is where a cancelled run reports onCancel.
        super.onCancelled(result);

        try {
            if (this.callback != null)
                callback.onCancel();
        } catch (Exception exception) {
            //ignore this
        }
    }

    /**
     * Reads the response line by line and ignores lines without '#', so a header must contain one
     * too. A line starting with HEAD sets the current section from the number after its first '#'.
     * Rows in section 100 go to getStation and rows in section 101 go to getState. Rows under any
     * other section are dropped, including the initial section 0. For example, "HEAD#101" followed
     * by "s1#North#12#~" adds one state with id s1, name North, count 12 and an empty flag.
     */
    private void parse() throws Exception {
        BufferedReader bufferedReader = new BufferedReader(new StringReader(response));
        String row;
        int index = 0;
        Object object;

        while ((row = bufferedReader.readLine()) != null) {
            // Cancellation empties both lists and stops reading, so a cancelled run returns
            // nothing partial.
            if (isCancelled()) {
                stationList.clear();
                stateList.clear();
                break;
            } else if (row.contains("#")) {
                if (row.startsWith("HEAD")) {
                    try {
                        // Only the second piece is parsed, so "HEAD#100#x" still selects 100.
                        // "HEAD#abc" throws a NumberFormatException and "HEAD#" throws an index
                        // exception because split leaves only "HEAD"; both fall to the catch.
                        index = Integer.parseInt(row.split("#")[1]);
                    } catch (Exception e) {
                        // a malformed header leaves the following rows without a section
                        index = 0;
                    }

                    continue;
                }

                switch (index) {
                    case 100:
                        object = getStation(row);

                        if (object != null)
                            stationList.add(object);

                        break;

                    case 101:
                        object = getState(row);

                        if (object != null)
                            stateList.add(object);

                        break;
                }
            }
        }

        bufferedReader.close();
    }

    /**
     * Maps '#'-separated columns to StationModel fields by position, from 0 to 19. Columns past 19
     * are ignored, and a short row leaves the remaining fields unset. In most columns an exact "~"
     * leaves the field unset, but columns 0, 1, 12, 14 to 17 and 19 are stored as given.
     * String.split drops trailing empty columns, so "id#name##" yields just two columns, and a row
     * of only '#' yields none, which returns null.
     */
    private StationModel getStation(String row) {
        String[] columns = row.split("#");

        if (columns != null && columns.length > 0) {
            StationModel model = new StationModel();

            for (int index = 0; index < columns.length; index++) {
                switch (index) {

                    case 0:
                        model.setStationId(columns[index]);
                        break;

                    case 1:
                        model.setStationName(columns[index]);
                        break;

                    case 2:
                        String logoUrl = columns[index];
                        if (!TextUtils.isEmpty(logoUrl) && !logoUrl.equals("~")) {
                            // The configured image base URL is prefixed to the logo path as it
                            // stands, with no separator added.
                            model.setImageUrl(AppApplication.getInstance().getConfigModel().getImageBaseUrl() + logoUrl);
                            Logger.show(model.getImageUrl());
                        }
                        break;

                    case 3:
                        if (!columns[index].equals("~"))
                            model.setStationWebUrl(columns[index]);
                        break;

                    case 4:
                        if (!columns[index].equals("~"))
                            model.setStationShortUrl("http://short-link.example/r/" + columns[index]);
                        break;

                    case 5:
                        if (!columns[index].equals("~"))
                            model.setStationGenre(columns[index]);
                        break;

                    case 6:
                        if (!columns[index].equals("~"))
                            model.setStationISO3LanguageCode(columns[index]);
                        break;

                    case 7:
                        if (!columns[index].equals("~"))
                            model.setStationLanguage(columns[index]);
                        break;

                    case 8:
                        if (!columns[index].equals("~"))
                            model.setStationCallsign(columns[index]);
                        break;

                    case 9:
                        if (!columns[index].equals("~"))
                            model.setStationFrequency(columns[index]);
                        break;

                    case 10:
                        if (!columns[index].equals("~"))
                            model.setStationCity(columns[index]);
                        break;

                    case 11:
                        if (!columns[index].equals("~"))
                            model.setStationState(columns[index]);
                        break;

                    case 12:
                        model.setStationCountry(columns[index]);
                        break;

                    case 13:
                        if (!columns[index].equals("~"))
                            model.setStationCountryCode(columns[index]);
                        break;

                    case 14:
                        model.setPlayCount(columns[index]);
                        break;

                    case 15:
                        model.setFavoriteCount(columns[index]);
                        break;

                    case 16:
                        model.setStreamLink(columns[index]);
                        break;

                    case 17:
                        model.setStreamType(columns[index]);
                        break;

                    case 18:
                        if (!columns[index].equals("~"))
                            model.setStationBitrate(columns[index]);
                        break;

                    case 19:
                        model.setMoreStationFlag(columns[index]);
                        break;
                }
            }

            // Returns null when cancelled, so no model is added for the row.
            if (!isCancelled())
                return model;
        }

        return null;
    }

    /**
     * Columns are id, name, station count and flag image, and any further columns are ignored. The
     * flag is stored as "" when it is missing, empty or contains "~" anywhere. Station columns
     * differ, since they only treat an exact "~" as absent.
     */
    private StateModel getState(String row) {
        String[] columns = row.split("#");

        if (columns != null && columns.length > 0) {
            StateModel model = new StateModel();

            for (int index = 0; index < columns.length; index++) {
                switch (index) {

                    case 0:
                        model.setStateId(columns[index]);
                        break;

                    case 1:
                        model.setStateName(columns[index]);
                        break;

                    case 2:
                        model.setStationCount(columns[index]);
                        break;

                    case 3:
                        if (!TextUtils.isEmpty(columns[index])) {
                            if (columns[index].contains("~"))
                                model.setStateFlagImg("");
                            else
                                model.setStateFlagImg(columns[index]);

                        } else {
                            model.setStateFlagImg("");
                        }
                        break;

                }
            }

            // Every state gets the requesting country's name, since no column supplies it.
            model.setStateCountry(countryModel.getCountryName());

            if (!isCancelled())
                return model;
        }

        return null;
    }

    /**
     * The flag chooses between the primary and backup domain from DomainHelper, and the endpoint
     * path from a string resource is appended to it.
     */
    private String getAPI(boolean isBackupDomain) {
        return DomainHelper.getDomain(AppApplication.getInstance(), isBackupDomain) + AppApplication.getInstance().getString(R.string.api_country_station_state);
    }

    /**
     * Builds the form sent with each attempt. "cc" is the country's ISO code and "lc" is the
     * default locale's three-letter language code. "lc" falls back to "" when getISO3Language
     * throws a MissingResourceException because the locale has no such code.
     */
    private FormBody getPostData() {
        String languageCode = "";
        try {
            languageCode = Locale.getDefault().getISO3Language();
        } catch (Exception e) {
            //Ignored.
        }

        FormBody formBody = new FormBody.Builder()
                .add("cc", countryModel.getCountryIsoCode())
                .add("lc", languageCode)
                .build();
        return formBody;
    }

    /**
     * Takes no arguments, unlike AsyncTask.cancel(boolean), and acts only while the task is
     * RUNNING. cancel(true) marks the task cancelled and interrupts the worker thread, and then
     * the handler's cancel() is called as well.
     */
    public void cancel() {
        try {
            if (getStatus() == Status.RUNNING) {
                cancel(true);
                if (networkAPIHandler != null)
                    networkAPIHandler.cancel();
            }
        } catch (Exception e) {
            //ignored
        }
    }
}
