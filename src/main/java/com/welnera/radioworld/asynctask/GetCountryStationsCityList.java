/*
 * Fetches one country's radio stations and its city list from a server endpoint, then hands both
 * lists to a callback. The constructor starts the task. onPreExecute creates the lists and calls
 * onStart on the main thread. doInBackground posts the country ISO code and device language as a
 * form and feeds the plain-text reply to parse, which fills the lists line by line. onPostExecute
 * or onCancelled then reports back. Up to four requests are made, the first to the primary domain
 * and the rest to the fallback one, until a reply yields at least one station or city.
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

public class GetCountryStationsCityList extends AsyncTask<Void, Void, Void> {

    private NetworkAPIHandler networkAPIHandler;
    private OnCountryStationStateListCallback callback;
    private CountryModel countryModel;
    /**
     * Raw text of the latest reply. Each attempt overwrites it and parse reads from it, so parse
     * must run after the request that set it.
     */
    private String response;
    /**
     * Filled with StateModel objects from section 101 of the reply and passed to the callback as
     * the city list.
     */
    private List<Object> cityList;
    /**
     * Filled with StationModel objects from section 100 of the reply.
     */
    private List<Object> stationList;

    /**
     * Starts the task at once when both arguments are non-null. If either is null, the task is
     * never executed and the callback hears nothing. An AsyncTask can execute only once, so each
     * fetch needs a new instance.
     */
    public GetCountryStationsCityList(OnCountryStationStateListCallback callback, CountryModel countryModel) {
        this.callback = callback;
        this.countryModel = countryModel;

        if (null != callback && null != countryModel) {
            execute();
        }
    }

    /**
     * Runs on the main thread before doInBackground, so the lists exist before any parsing and
     * onStart is reported before any result.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        networkAPIHandler = NetworkAPIHandler.getInstance();
        cityList = new ArrayList<>();
        stationList = new ArrayList<>();
        callback.onStart();
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // An attempt counts as failed when the reply is empty, or when the task is not cancelled
        // and the reply yields no stations and no cities. An exception from the request or from
        // parse also moves on to the next attempt. For example, an empty first reply throws "Retry
        // 1", and the second attempt then asks the fallback domain.
        try {
            /*
             * 1st attempt
             * */
            response = networkAPIHandler.postFormRequest(getAPI(false), getPostData());

            if (TextUtils.isEmpty(response)) {
                throw new Exception("Retry 1");
            }

            parse();

            // The isCancelled test keeps a cancelled parse, which emptied both lists on purpose,
            // from being treated as a failure worth retrying.
            if (!isCancelled() && stationList.size() == 0 && cityList.size() == 0) {
                throw new Exception("Retry 1");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The nested catches chain attempts two to four. Each one checks isCancelled first, so
            // a cancelled task sends no more requests and falls through to return.
            try {
                /*
                 * 2nd attempt
                 * */
                if (!isCancelled()) {
                    // Attempts two, three and four all pass true, so only the first request goes
                    // to the primary domain.
                    response = networkAPIHandler.postFormRequest(getAPI(true), getPostData());

                    if (TextUtils.isEmpty(response)) {
                        throw new Exception("Retry 2");
                    }

                    parse();

                    if (!isCancelled() && stationList.size() == 0 && cityList.size() == 0) {
                        throw new Exception("Retry 2");
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                try {
                    /*
                    * 3rd attempt
                    * */
                    if (!isCancelled()) {
                        response = networkAPIHandler.postFormRequest(getAPI(true), getPostData());

                        if (TextUtils.isEmpty(response)) {
                            throw new Exception("Retry 3");
                        }

                        parse();

                        if (!isCancelled() && stationList.size() == 0 && cityList.size() == 0) {
                            throw new Exception("Retry 3");
                        }
                    }
                } catch (Exception e3) {
                    e3.printStackTrace();
                    try {
                        /*
                         * 4th attempt
                         * */
                        if (!isCancelled()) {
                            response = networkAPIHandler.postFormRequest(getAPI(true), getPostData());

                            if (TextUtils.isEmpty(response)) {
                                throw new Exception("Retry 4");
                            }

                            parse();

                            if (!isCancelled() && stationList.size() == 0 && cityList.size() == 0) {
                                throw new Exception("Retry 4");
                            }
                        }
                    } catch (Exception e4) {
                        // All four attempts failed, so both lists are emptied. onComplete then
                        // receives empty lists rather than whatever a failed parse had already
                        // added.
                        e4.printStackTrace();

                        if (null != stationList) {
                            stationList.clear();
                        }

                        if (null != cityList) {
                            cityList.clear();
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Any exception thrown by the callback is caught and ignored here.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        try {
            if (null != callback) {
                if (isCancelled()) {
                    callback.onCancel();
                } else {
                    callback.onComplete(cityList, stationList, countryModel);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute once cancel has taken effect, so the callback
     * sees onCancel rather than onComplete.
     */
    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);

        try {
            if (null != callback) {
                callback.onCancel();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the reply line by line. A line of the form HEAD#n selects the section for the lines
     * that follow. Section 100 lines become stations, section 101 lines become cities, and lines
     * of any other section are skipped. Example: "HEAD#100", "5#Radio One#...", "HEAD#101",
     * "7#Texas#12#tx.png" gives one station and one city.
     */
    private void parse() throws Exception {
        BufferedReader bufferedReader = new BufferedReader(new StringReader(response));
        Object object;
        String line;
        int head = 0;
        while ((line = bufferedReader.readLine()) != null) {

            // Checked on every line so a long reply stops early after cancel. Both lists are
            // emptied so no partial result remains.
            if (isCancelled()) {
                stationList.clear();
                cityList.clear();
                break;
            }

            // Lines without '#' are ignored entirely, including a bare "HEAD" line, which leaves
            // the current section unchanged.
            if (line.contains("#")) {
                if (line.startsWith("HEAD")) {
                    try {
                        // For "HEAD#101" the split gives ["HEAD", "101"] and head becomes 101.
                        // "HEAD#" splits to one element, so array[1] throws and the catch resets
                        // head to 0.
                        String array[] = line.split("#");
                        String value = array[1];
                        head = Integer.parseInt(value);
                        continue;
                    } catch (Exception e) {
                        // unreadable header: reset section and keep reading
                        head = 0;
                        continue;
                    }
                }

                object = null;

                // head stays 0 until a valid header arrives, so data lines before the first header
                // match no case and are dropped.
                switch (head) {
                    case 100:
                        object = getStation(line);
                        if (null != object) {
                            stationList.add(object);
                        }
                        break;

                    case 101:
                        object = getState(line);
                        if (null != object) {
                            cityList.add(object);
                        }
                        break;
                }
            }
        }

        bufferedReader.close();
    }

    /**
     * Splits one data line on '#' and copies each position into the matching StationModel field,
     * from 0 (id) to 19 (more-stations flag). Positions past 19 are ignored, and missing trailing
     * ones leave their fields untouched. "~" marks an absent value for most positions, but
     * positions 0, 1, 12, 14 to 17 and 19 are stored as given. Returns null when cancelled or when
     * the split is empty, as for the line "#".
     */
    private StationModel getStation(String result) {

        String array[] = result.split("#");
        int length = array.length;
        String value;

        if (array != null && length > 0) {

            StationModel stationModel = new StationModel();

            for (int i = 0; i < length; i++) {

                switch (i) {
                    case 0:
                        value = array[i];
                        stationModel.setStationId(value);
                        break;

                    case 1:
                        value = array[i];
                        stationModel.setStationName(value);
                        break;

                    case 2:
                        value = array[i];
                        // The image name is appended to the image base URL from the app config.
                        // For "abc.png" the stored URL is that base followed by "abc.png". An
                        // empty value or "~" leaves imageUrl unset.
                        if (!TextUtils.isEmpty(value) && !value.equals("~")) {
                            stationModel.setImageUrl(AppApplication.getInstance().getConfigModel().getImageBaseUrl() + value);
                            Logger.show(stationModel.getImageUrl());
                        }
                        break;

                    case 3:
                        value = array[i];
                        if (!value.equals("~")) {
                            stationModel.setStationWebUrl(value);
                        }
                        break;

                    case 4:
                        value = array[i];
                        if (!value.equals("~")) {
                            // The short-link code is appended to a fixed base URL, not the
                            // configured image base.
                            stationModel.setStationShortUrl("http://shortlink.example/r/" + value);
                        }
                        break;

                    case 5:
                        value = array[i];
                        if (!value.equals("~")) {
                            stationModel.setStationGenre(value);
                        }
                        break;

                    case 6:
                        value = array[i];
                        if (!value.equals("~")) {
                            stationModel.setStationISO3LanguageCode(value);
                        }
                        break;

                    case 7:
                        value = array[i];
                        if (!value.equals("~")) {
                            stationModel.setStationLanguage(value);
                        }
                        break;

                    case 8:
                        value = array[i];
                        if (!value.equals("~")) {
                            stationModel.setStationCallsign(value);
                        }
                        break;

                    case 9:
                        value = array[i];
                        if (!value.equals("~")) {
                            stationModel.setStationFrequency(value);
                        }
                        break;

                    case 10:
                        value = array[i];
                        if (!value.equals("~")) {
                            stationModel.setStationCity(value);
                        }
                        break;

                    case 11:
                        value = array[i];
                        if (!value.equals("~")) {
                            stationModel.setStationState(value);
                        }
                        break;

                    case 12:
                        value = array[i];
                        stationModel.setStationCountry(value);
                        break;

                    case 13:
                        value = array[i];
                        if (!value.equals("~")) {
                            stationModel.setStationCountryCode(value);
                        }
                        break;

                    case 14:
                        value = array[i];
                        stationModel.setPlayCount(value);
                        break;

                    case 15:
                        value = array[i];
                        stationModel.setFavoriteCount(value);
                        break;

                    case 16:
                        value = array[i];
                        stationModel.setStreamLink(value);
                        break;

                    case 17:
                        value = array[i];
                        stationModel.setStreamType(value);
                        break;

                    case 18:
                        value = array[i];
                        if (!value.equals("~")) {
                            stationModel.setStationBitrate(value);
                        }
                        break;

                    case 19:
                        value = array[i];
                        stationModel.setMoreStationFlag(value);
                        break;
                }
            }

            // A model built after cancel arrived is dropped, so parse adds nothing once cancelled.
            return (!isCancelled()) ? stationModel : null;
        }

        return null;
    }

    /**
     * Splits a section 101 line into a StateModel: 0 id, 1 name, 2 station count, 3 flag image;
     * later positions are ignored. Example: "7#Texas#12#tx.png" gives id "7", name "Texas", count
     * "12" and flag "tx.png".
     */
    private StateModel getState(String result) {

        String array[] = result.split("#");
        int length = array.length;
        String value;

        if (array != null && length > 0) {

            StateModel stateModel = new StateModel();

            for (int i = 0; i < length; i++) {

                switch (i) {
                    case 0:
                        value = array[i];
                        stateModel.setStateId(value);
                        break;

                    case 1:
                        value = array[i];
                        stateModel.setStateName(value);
                        break;

                    case 2:
                        value = array[i];
                        stateModel.setStationCount(value);
                        break;

                    case 3:
                        value = array[i];

                        // Unlike the station parser, this uses contains. Any value holding a "~"
                        // anywhere, or an empty value, becomes an empty flag string.
                        if (TextUtils.isEmpty(value))
                            stateModel.setStateFlagImg("");
                        else if (value.contains("~"))
                            stateModel.setStateFlagImg("");
                        else
                            stateModel.setStateFlagImg(value);
                        break;
                }
            }

            // Every entry is tagged with the requested country's name, whatever the line holds.
            // countryModel is non-null here because the constructor only executes when it is.
            stateModel.setStateCountry(countryModel.getCountryName());

            return (!isCancelled()) ? stateModel : null;
        }

        return null;
    }

    /**
     * Builds the endpoint URL from the primary or fallback domain, chosen by the flag, followed by
     * the city-list path from string resources.
     */
    private String getAPI(boolean fallback) {
        return DomainHelper.getDomain(AppApplication.getInstance(), fallback) + AppApplication.getInstance().getString(R.string.api_country_station_city);
    }

    private FormBody getPostData() {
        String locale = "";
        // getISO3Language throws MissingResourceException when the locale has no three-letter
        // code. In that case "lc" is sent as an empty string.
        try {
            locale = Locale.getDefault().getISO3Language();
        } catch (Exception e) {
        }

        // Rebuilt for each attempt, so every request posts the same country code and language.
        return new FormBody.Builder()
                .add("cc", countryModel.getCountryIsoCode())
                .add("lc", locale)
                .build();
    }

    /**
     * Does nothing unless the task is RUNNING, so a pending or finished task is left as it is.
     * cancel(true) lets the framework interrupt the background thread, and cancel is also called
     * on the network handler. Exceptions are swallowed.
     */
    public void cancel() {
        try {
            if (getStatus() == Status.RUNNING) {
                cancel(true);
                // AsyncTask marks the task RUNNING just before onPreExecute sets the handler, so
                // the handler can still be null for a moment.
                if (null != networkAPIHandler) {
                    networkAPIHandler.cancel();
                }
            }
        } catch (Exception e) {
        }
    }
}
