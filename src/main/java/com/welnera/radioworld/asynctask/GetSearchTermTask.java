/*
 * Runs a full station search on a background thread. It posts the keyword together with location,
 * genre, call sign, frequency and country filters, and turns each "#"-delimited response line into
 * a StationModel. The constructor stores the filters and executes the task only when a callback is
 * supplied. onPreExecute reports onStart and creates the list that doInBackground fills through
 * parse and getStation. One attempt goes to the primary domain and up to three more go to the
 * backup domain, each built from a fresh form body. onPostExecute reports onComplete for any rows
 * and onError for none, and cancelAsync plus onCancelled lead to onCancel.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

public class GetSearchTermTask extends AsyncTask<Void, Void, Void> {

    private String searchTerm;
    /**
     * Filter values taken from the constructor and copied into the form body by getPostData;
     * nothing else assigns them after construction.
     */
    private String mSearchCallSign,
            mSearchFrequency,
            mSearchLocation,
            mSearchLocationCode,
            mSearchGenre,
            countryCode,
            genreName,
            mFrequencyType;
    private CallBack callback;
    private NetworkAPIHandler handler;
    /**
     * Created in onPreExecute, so it is null until execution. parse appends to it, and its size
     * decides whether another attempt runs.
     */
    private List<StationModel> mSearchTermData;

    public GetSearchTermTask(String mSearchTerm, String mSearchLocation, String mSearchLocationCode, String mSearchGenre,
                             String mSearchCallSign, String mSearchFrequency, String mFrequencyType, String countryCode, String genreName, CallBack callback) {
        this.searchTerm = mSearchTerm;
        this.mSearchLocation = mSearchLocation;
        this.mSearchLocationCode = mSearchLocationCode;
        this.mSearchGenre = mSearchGenre;
        this.mSearchCallSign = mSearchCallSign;
        this.mSearchFrequency = mSearchFrequency;
        this.mFrequencyType = mFrequencyType;
        this.countryCode = countryCode;
        this.genreName = genreName;
        this.callback = callback;
        // Without a callback the task never runs, which lets the lifecycle methods call callback
        // unchecked. execute must be called on the main thread, so the task has to be constructed
        // there.
        if (this.callback != null) {
            handler = NetworkAPIHandler.getInstance();
            execute();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onStart();
        mSearchTermData = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // The primary domain is tried first. A null or empty body skips parsing, and the size
            // check then throws into the backup chain.
            String data = handler.postFormRequest(getAPI(false), getPostData());
            if (!TextUtils.isEmpty(data)) {
                parse(data);
            }
            if (mSearchTermData.size() == 0) {
                throw new Exception("Error 1");
            }
        } catch (Exception ex) {
            try {
                // Backup domain; this attempt and the two nested ones below repeat the same
                // request, giving three backup tries in total.
                String data = handler.postFormRequest(getAPI(true), getPostData());
                if (!TextUtils.isEmpty(data)) {
                    parse(data);
                }
                if (mSearchTermData.size() == 0) {
                    throw new Exception("Error 2");
                }
            } catch (Exception ex1) {
                try {
                    String data = handler.postFormRequest(getAPI(true), getPostData());
                    if (!TextUtils.isEmpty(data)) {
                        parse(data);
                    }
                    if (mSearchTermData.size() == 0) {
                        throw new Exception("Error 3");
                    }
                } catch (Exception ex2) {
                    try {
                        String data = handler.postFormRequest(getAPI(true), getPostData());
                        if (!TextUtils.isEmpty(data)) {
                            parse(data);
                        }
                        if (mSearchTermData.size() == 0) {
                            throw new Exception("Error 4");
                        }
                    } catch (Exception ex3) {
                        // The list is left empty, so onPostExecute reports onError on the main
                        // thread.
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
            if (mSearchTermData.size() > 0) {
                // Exactly one row whose station id trims to "-3" is cleared and passed to
                // onComplete as an empty list, so the caller sees no results instead of an error.
                if (mSearchTermData.size() == 1 && mSearchTermData.get(0).getStationId().trim().equals("-3")) {
                    mSearchTermData.clear();
                    callback.onComplete(mSearchTermData);
                } else {
                    callback.onComplete(mSearchTermData);
                }
            } else {
                // Reached when every attempt threw or produced no rows, including the case where
                // parsing was cut short by cancellation and the list was cleared.
                callback.onError();
            }
        } else {
            callback.onCancel();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        callback.onCancel();
    }

    private String getAPI(boolean isBackup) {
        // The endpoint path comes from a string resource and is appended to either the primary or
        // the backup domain.
        String domain = DomainHelper.getDomain(AppApplication.getInstance(), isBackup);
        return domain + AppApplication.getInstance().getString(R.string.api_search_term);
    }

    private FormBody getPostData() {
        // Stays empty when getISO3Language throws, so the request still goes out with a blank lc
        // value.
        String mISO3Language = "";
        try {
            mISO3Language = Locale.getDefault().getISO3Language();
        } catch (Exception ignore) {
        }

        // Every value that goes into the body is logged before the body is built, on each attempt,
        // because getPostData is called once per request.
        Logger.show("---- Search Params ----");

        Logger.show("MobileMake --:" + AppApplication.getMobileMake());
        Logger.show("MobileModel --:" + AppApplication.getMobileModel());
        Logger.show("MobileOS --:" + AppApplication.getMobileOS());
        Logger.show("AppVersion --:" + AppApplication.getAppVersion());
        Logger.show("cc --:" + AppApplication.getCountryCode());
        Logger.show("AppUsageCounter --:" + String.valueOf(AppApplication.getInstance().getAppCounter()));
        Logger.show("LanguageCode --:" + mISO3Language);
        Logger.show("Keyword --: " + searchTerm);
        Logger.show("Location --:" + mSearchLocation);
        Logger.show("LocationCode --:" + mSearchLocationCode);
        Logger.show("Genre --:" + mSearchGenre);
        Logger.show("CallSign --:" + mSearchCallSign);
        Logger.show("Frequency --:" + mSearchFrequency);
        Logger.show("FrequencyType --:" + mFrequencyType);
        Logger.show("CountryCode --:" + countryCode);
        Logger.show("GenreName --:" + genreName);

        // Some form names differ from the field names: countryCode is sent as srch_cc, genreName
        // as srch_genre, mSearchGenre as genre, and the location pair as loc and loc_cc. Only srch
        // uses addEncoded, so the keyword is sent without form-encoding and must already be
        // encoded.
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("mobile_make", AppApplication.getMobileMake())
                .add("mobile_model", AppApplication.getMobileModel())
                .add("mobile_os", AppApplication.getMobileOS())
                .add("app_version", AppApplication.getAppVersion())
                .add("cc", AppApplication.getCountryCode())
                .add("appusage_cntr", String.valueOf(AppApplication.getInstance().getAppCounter()))
                .add("lc", mISO3Language)
                .add("srch_cc", countryCode)
                .add("callsign", mSearchCallSign)
                .add("freq", mSearchFrequency)
                .add("genre", mSearchGenre)
                .add("loc", mSearchLocation)
                .add("loc_cc", mSearchLocationCode)
                .add("srch_genre", genreName)
                .addEncoded("srch", searchTerm);

        return formBuilder.build();
    }

    private void parse(String data) throws IOException {
        StationModel stationModelObj;
        BufferedReader reader = new BufferedReader(new StringReader(data));
        String line;
        while ((line = reader.readLine()) != null) {
            // Checked on every line so a cancel from cancelAsync stops parsing early; clearing the
            // list makes the attempt count as empty.
            if (isCancelled()) {
                mSearchTermData.clear();
                break;
            }
            if (line.contains("#")) {
                stationModelObj = getStation(line);
                // getStation returns null when split yields no parts. A line made only of "#",
                // such as "##", splits into zero parts, so such lines are dropped here instead of
                // added as null.
                if (stationModelObj != null) {
                    mSearchTermData.add(stationModelObj);
                }
            }
        }
    }

    private StationModel getStation(String line) {
        // split drops trailing empty fields, so "42#Name#" sets only the id and name and leaves
        // the other fields at the model defaults. Indexes past 19 are ignored.
        String[] parts = line.split("#");
        StationModel stationModelObj = null;
        if (parts != null && parts.length > 0) {
            String value;
            stationModelObj = new StationModel();
            for (int index = 0; index < parts.length; index++) {
                switch (index) {
                    case 0:
                        value = parts[index];
                        stationModelObj.setStationId(value);
                        break;
                    case 1:
                        value = parts[index];
                        stationModelObj.setStationName(value);
                        break;
                    case 2:
                        value = parts[index];
                        // The image field is skipped when it is empty or "~"; otherwise the
                        // relative path is appended to the image base URL from the app config.
                        if (!TextUtils.isEmpty(value) && !value.equals("~")) {
                            stationModelObj.setImageUrl(AppApplication.getInstance().getConfigModel().getImageBaseUrl() + value);
                        }
                        break;
                    case 3:
                        value = parts[index];
                        // "~" marks a missing value. The field is left at the model default, while
                        // an empty string is still stored.
                        if (!value.equals("~")) {
                            stationModelObj.setStationWebUrl(value);
                        }
                        break;
                    case 4:
                        value = parts[index];
                        if (!value.equals("~")) {
                            // The value is appended to a fixed short-link prefix to form the full
                            // short URL.
                            stationModelObj.setStationShortUrl("http://short-link.example/r/" + value);
                        }
                        break;
                    case 5:
                        value = parts[index];
                        if (!value.equals("~")) {
                            stationModelObj.setStationGenre(value);
                        }
                        break;
                    case 6:
                        value = parts[index];
                        if (!value.equals("~")) {
                            stationModelObj.setStationISO3LanguageCode(value);
                        }
                        break;
                    case 7:
                        value = parts[index];
                        if (!value.equals("~")) {
                            stationModelObj.setStationLanguage(value);
                        }
                        break;
                    case 8:
                        value = parts[index];
                        if (!value.equals("~")) {
                            stationModelObj.setStationCallsign(value);
                        }
                        break;
                    case 9:
                        value = parts[index];
                        if (!value.equals("~")) {
                            stationModelObj.setStationFrequency(value);
                        }
                        break;
                    case 10:
                        value = parts[index];
                        if (!value.equals("~")) {
                            stationModelObj.setStationCity(value);
                        }
                        break;
                    case 11:
                        value = parts[index];
                        if (!value.equals("~")) {
                            stationModelObj.setStationState(value);
                        }
                        break;
                    // Country, play and favorite counts, stream link, stream type and the
                    // more-station flag skip the "~" check, so a "~" in them is stored literally.
                    case 12:
                        value = parts[index];
                        stationModelObj.setStationCountry(value);
                        break;
                    case 13:
                        value = parts[index];
                        if (!value.equals("~")) {
                            stationModelObj.setStationCountryCode(value);
                        }
                        break;
                    case 14:
                        value = parts[index];
                        stationModelObj.setPlayCount(value);
                        break;
                    case 15:
                        value = parts[index];
                        stationModelObj.setFavoriteCount(value);
                        break;
                    case 16:
                        value = parts[index];
                        stationModelObj.setStreamLink(value);
                        break;
                    case 17:
                        value = parts[index];
                        stationModelObj.setStreamType(value);
                        break;
                    case 18:
                        value = parts[index];
                        if (!value.equals("~")) {
                            stationModelObj.setStationBitrate(value);
                        }
                        break;
                    case 19:
                        value = parts[index];
                        stationModelObj.setMoreStationFlag(value);
                        break;
                }
            }
        }
        return stationModelObj;
    }

    /**
     * Used to cancel AsyncTask
     */
    public void cancelAsync() {
        try {
            // Acts only on a running task. cancel(true) interrupts the background thread and the
            // handler's cancel is also called; any exception from either is swallowed.
            if (getStatus() == Status.RUNNING) {
                cancel(true);
                if (handler != null) {
                    handler.cancel();
                }
            }
        } catch (Exception ignore) {
        }
    }

    public interface CallBack {
        void onStart();

        void onComplete(List<StationModel> items);

        void onCancel();

        void onError();
    }
}
