/*
 * Fetches one country's radio stations and its province list from a server endpoint, then delivers
 * both lists to a callback. Construction starts the task. onPreExecute prepares the lists and
 * reports onStart on the main thread. doInBackground posts the country ISO code and device
 * language, and parse turns the plain-text reply into station and province models. Either
 * onPostExecute or onCancelled reports the outcome. The request is tried up to four times, first
 * against the primary domain and then against the fallback one, until the reply yields at least
 * one station or province.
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

public class GetCountryStationsProvinceList extends AsyncTask<Void, Void, Void> {

    private NetworkAPIHandler networkAPIHandler;
    private OnCountryStationStateListCallback callback;
    private CountryModel countryModel;
    /**
     * Latest raw reply. Each attempt replaces it before calling parse, which reads only this
     * field.
     */
    private String response;
    /**
     * Receives StateModel objects from section 101. They reach the callback in the city-list slot
     * even though they come from the province endpoint.
     */
    private List<Object> cityList;
    /**
     * Receives StationModel objects from section 100.
     */
    private List<Object> stationList;

    /**
     * Executes immediately only when both arguments are non-null. Otherwise nothing runs and no
     * callback method is called. Since an AsyncTask runs only once, each fetch needs its own
     * instance.
     */
    public GetCountryStationsProvinceList(OnCountryStationStateListCallback callback, CountryModel countryModel) {
        this.callback = callback;
        this.countryModel = countryModel;

        if (null != callback && null != countryModel) {
            execute();
        }
    }

    /**
     * Main-thread setup that must precede doInBackground: the handler and both lists are created
     * here and onStart fires before any result.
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

        // A reply that is empty, or one that parses to zero stations and zero provinces without a
        // cancel, throws and triggers the next attempt. Network or parse exceptions do the same.
        // Example: a first reply containing only "HEAD#100" adds nothing, throws "Retry 1", and
        // the fallback domain is asked next.
        try {
            /*
             * 1st attempt
             * */
            response = networkAPIHandler.postFormRequest(getAPI(false), getPostData());

            if (TextUtils.isEmpty(response)) {
                throw new Exception("Retry 1");
            }

            parse();

            // Skipped when cancelled, because parse empties both lists on cancel and that must not
            // look like a failed reply.
            if (!isCancelled() && stationList.size() == 0 && cityList.size() == 0) {
                throw new Exception("Retry 1");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Attempts two to four are nested in successive catch blocks. Each first checks
            // isCancelled so a cancelled task stops requesting.
            try {
                /*
                 * 2nd attempt
                 * */
                if (!isCancelled()) {
                    // Only the first attempt passes false; every retry targets the fallback
                    // domain.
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
                        // After the fourth failure both lists are cleared, so onComplete receives
                        // empty lists instead of entries a failed parse had already added.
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
     * Exceptions thrown from the callback are caught and discarded.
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
     * Called by AsyncTask in place of onPostExecute after cancellation, so the callback gets
     * onCancel instead of onComplete.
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
     * Line-based parser. "HEAD#n" sets the current section, lines under 100 become stations, lines
     * under 101 become provinces, and lines under any other section are ignored. Example:
     * "HEAD#101" then "3#Ontario#40#on.png" adds one province and no station.
     */
    private void parse() throws Exception {
        BufferedReader bufferedReader = new BufferedReader(new StringReader(response));
        Object object;
        String line;
        int head = 0;
        while ((line = bufferedReader.readLine()) != null) {

            // Cancellation is checked per line. Both lists are cleared so a partial reply is never
            // delivered.
            if (isCancelled()) {
                stationList.clear();
                cityList.clear();
                break;
            }

            // A line without '#' is skipped, so a plain "HEAD" line does not change the section.
            if (line.contains("#")) {
                if (line.startsWith("HEAD")) {
                    try {
                        // "HEAD#100" yields head 100. "HEAD#x" fails parseInt and "HEAD#" has no
                        // second element; both reset head to 0.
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

                // With head 0, from the start or after a bad header, data lines match no case and
                // are dropped.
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
     * Maps positions of a '#'-separated line onto StationModel fields, 0 (id) through 19
     * (more-stations flag). Extra positions are ignored, and absent trailing ones leave fields
     * unset. Most positions treat "~" as no value, but 0, 1, 12, 14 to 17 and 19 are stored
     * verbatim. Returns null on cancel or when the split is empty, as for "#".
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
                        // A non-empty value other than "~" is prefixed with the configured image
                        // base URL. For "abc.png" the URL becomes that base plus "abc.png".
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
                            // The short link uses a fixed base URL instead of the configured image
                            // base.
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

            // Drops the model if cancel arrived while it was being built.
            return (!isCancelled()) ? stationModel : null;
        }

        return null;
    }

    /**
     * Builds a StateModel from positions 0 id, 1 name, 2 station count and 3 flag image; later
     * positions are ignored. Example: "3#Ontario#40#on.png" gives id "3", name "Ontario", count
     * "40" and flag "on.png".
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

                        // Uses contains, not equals, so an empty value or any value with a "~" in
                        // it stores an empty flag.
                        if (TextUtils.isEmpty(value))
                            stateModel.setStateFlagImg("");
                        else if (value.contains("~"))
                            stateModel.setStateFlagImg("");
                        else
                            stateModel.setStateFlagImg(value);
                        break;
                }
            }

            // Every province gets the requested country's name. countryModel cannot be null here,
            // since the constructor executes only with a non-null one.
            stateModel.setStateCountry(countryModel.getCountryName());

            return (!isCancelled()) ? stateModel : null;
        }

        return null;
    }

    /**
     * Endpoint URL is the primary or fallback domain, chosen by the flag, followed by the
     * province-list path from string resources.
     */
    private String getAPI(boolean fallback) {
        return DomainHelper.getDomain(AppApplication.getInstance(), fallback) + AppApplication.getInstance().getString(R.string.api_country_station_province);
    }

    private FormBody getPostData() {
        String locale = "";
        // getISO3Language throws MissingResourceException for a locale without a three-letter
        // code. Then "lc" is posted as an empty string.
        try {
            locale = Locale.getDefault().getISO3Language();
        } catch (Exception e) {
        }

        // Built anew for each attempt with the same country code and language.
        return new FormBody.Builder()
                .add("cc", countryModel.getCountryIsoCode())
                .add("lc", locale)
                .build();
    }

    /**
     * Acts only while the task is RUNNING, so pending or finished tasks are untouched.
     * cancel(true) may interrupt the background thread, and cancel is also called on the network
     * handler. Exceptions are swallowed.
     */
    public void cancel() {
        try {
            if (getStatus() == Status.RUNNING) {
                cancel(true);
                // The task is marked RUNNING just before onPreExecute assigns the handler, so it
                // can still be null briefly.
                if (null != networkAPIHandler) {
                    networkAPIHandler.cancel();
                }
            }
        } catch (Exception e) {
        }
    }
}
