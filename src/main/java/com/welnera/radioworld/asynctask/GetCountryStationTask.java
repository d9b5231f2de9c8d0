/*
 * Loads all stations of one country in the background and reports them to an
 * OnCountryStationListCallback together with the CountryModel. The constructor starts the task
 * when a callback and a country with an ISO code are given; isSecond selects which of two station
 * endpoints getAPI targets. doInBackground posts country code and device language, and parse
 * builds a fresh list from the "#" rows via getStation on each attempt. Each failure or empty
 * result is reported to analytics and retried: one attempt on the primary domain, then up to three
 * on the backup domain. The callback finally gets onComplete or onCancel on the main thread.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.interfaces.OnCountryStationListCallback;
import com.welnera.radioworld.models.CountryModel;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;
import com.welnera.radioworld.utils.PreferenceHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

public class GetCountryStationTask extends AsyncTask<Void, Void, Void> {

    /**
     * Set from the constructor; true makes getAPI use the api_station_2 path, false the
     * api_station_1 path.
     */
    private boolean isSecondApi = false;
    /**
     * Replaced by each attempt's parse result rather than appended to. It stays null if no
     * non-empty reply was ever parsed, so onComplete can receive null after four failed attempts;
     * it is also null when parse saw cancellation.
     */
    private List<StationModel> mStationList;
    private NetworkAPIHandler networkAPIHandler;
    private CountryModel countryModel;
    private String apiResponse;
    private OnCountryStationListCallback callback;

    /**
     * Fields are stored before the check, but execute runs only when a callback, a country and its
     * ISO code are all present; otherwise the task stays PENDING and the callback is never called.
     * Building the object triggers execute, so it must be done on the main thread.
     */
    public GetCountryStationTask(OnCountryStationListCallback mCallback, CountryModel mModel, boolean isSecond) {
        this.callback = mCallback;
        this.countryModel = mModel;
      this.isSecondApi=isSecond;
        if (callback != null && countryModel != null && !TextUtils.isEmpty(countryModel.getCountryIsoCode())) {
            execute();
        }
    }

    @Override
    protected void onPreExecute() {
        // callback.onStart needs no null check here, because the task only executes when the
        // constructor saw a callback.
        super.onPreExecute();
        networkAPIHandler = NetworkAPIHandler.getInstance();
        callback.onStart();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Primary-domain attempt. An empty reply skips parsing and leaves mStationList as it was;
        // the null-or-empty check then throws unless the task is cancelled, which moves control
        // into the retry chain.
        try {
            apiResponse = networkAPIHandler.postFormRequest(getAPI(false), getPostData());
            if (!TextUtils.isEmpty(apiResponse)) {
                Logger.show(apiResponse);
                mStationList = parse(apiResponse);
            }

            if (mStationList == null || mStationList.size() == 0) {
                if (!isCancelled()) {
                    throw new Exception("Error 1");
                }
            }

        } catch (Exception e) {
            // Every failed attempt reports the default domain and the country's ISO code to
            // analytics before the next try. The final catch only reports and prints.
            AnalyticsHelper.getInstance().sendStationFailWithServer(PreferenceHelper.getDefaultDomain(AppApplication.getInstance()), countryModel.getCountryIsoCode());
            e.printStackTrace();
            // Attempts two to four all target the backup domain and are skipped once the task has
            // been cancelled.
            try {
                if (!isCancelled()) {
                    apiResponse = networkAPIHandler.postFormRequest(getAPI(true), getPostData());
                    if (!TextUtils.isEmpty(apiResponse)) {
                        Logger.show(apiResponse);
                        mStationList = parse(apiResponse);
                    }

                    if (mStationList == null || mStationList.size() == 0) {
                        if (!isCancelled()) {
                            throw new Exception("Error 2");
                        }
                    }
                }
            } catch (Exception e1) {
                AnalyticsHelper.getInstance().sendStationFailWithServer(PreferenceHelper.getDefaultDomain(AppApplication.getInstance()), countryModel.getCountryIsoCode());
                e1.printStackTrace();
                try {
                    if (!isCancelled()) {
                        apiResponse = networkAPIHandler.postFormRequest(getAPI(true), getPostData());
                        if (!TextUtils.isEmpty(apiResponse)) {
                            Logger.show(apiResponse);
                            mStationList = parse(apiResponse);
                        }

                        if (mStationList == null || mStationList.size() == 0) {
                            if (!isCancelled()) {
                                throw new Exception("Error 2");
                            }
                        }
                    }
                } catch (Exception e2) {
                    AnalyticsHelper.getInstance().sendStationFailWithServer(PreferenceHelper.getDefaultDomain(AppApplication.getInstance()), countryModel.getCountryIsoCode());
                    e2.printStackTrace();
                    try {
                        if (!isCancelled()) {
                            apiResponse = networkAPIHandler.postFormRequest(getAPI(true), getPostData());
                            if (!TextUtils.isEmpty(apiResponse)) {
                                Logger.show(apiResponse);
                                mStationList = parse(apiResponse);
                            }

                            if (mStationList == null || mStationList.size() == 0) {
                                if (!isCancelled()) {
                                    throw new Exception("Error 3");
                                }
                            }
                        }
                    } catch (Exception e3) {
                        AnalyticsHelper.getInstance().sendStationFailWithServer(PreferenceHelper.getDefaultDomain(AppApplication.getInstance()), countryModel.getCountryIsoCode());
                        e3.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * AsyncTask does not call this after cancellation, so the else branch is the normal path;
     * callback exceptions are swallowed on the main thread.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        try {
            if (isCancelled()) {
                callback.onCancel();
            } else {
                callback.onComplete(mStationList, countryModel);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * This overload receives doInBackground's return value, which is always null here, and reports
     * onCancel.
     */
    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        try {
            callback.onCancel();
        } catch (Exception ignored) {
        }
    }

    /**
     * Combines the primary or backup domain (from isBackup) with one of two station paths (from
     * isSecondApi), giving four possible URLs.
     */
    private String getAPI(boolean isBackup) {
        if (isSecondApi) {
            return DomainHelper.getDomain(AppApplication.getInstance(), isBackup) + AppApplication.getInstance().getString(R.string.api_station_2);
        }
        return DomainHelper.getDomain(AppApplication.getInstance(), isBackup) + AppApplication.getInstance().getString(R.string.api_station_1);
    }

    /**
     * True once AsyncTask has finished delivering the outcome, whether through onPostExecute or
     * onCancelled.
     */
    public boolean isFinished() {
        return getStatus() == Status.FINISHED;
    }

    /**
     * Only cc (the country ISO code) and lc are sent, with no state or province id. lc falls back
     * to empty when the default locale has no three-letter language code.
     */
    private FormBody getPostData() {
        String lcNo;
        try {
            Locale locale = Locale.getDefault();
            lcNo = locale.getISO3Language();
        } catch (Exception ex) {
            lcNo = "";
        }

        FormBody formBody = new FormBody.Builder()
                .add("cc", countryModel.getCountryIsoCode())
                .add("lc", lcNo)
                .build();

        return formBody;
    }

    /**
     * Applies only to a RUNNING task: cancel(true) interrupts the worker thread, and the network
     * handler is told to cancel when it exists. Errors are ignored.
     */
    public void cancel() {
        try {
            if (getStatus() == Status.RUNNING) {
                cancel(true);
                if (networkAPIHandler != null) {
                    networkAPIHandler.cancel();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns a new list per call, or null as soon as cancellation is noticed. Because the
     * caller's empty check does not throw once cancelled, a null result ends the retries. Lines
     * without "#" are skipped.
     */
    private List<StationModel> parse(String response) throws Exception {
        List<StationModel> modelList = new ArrayList<>();

        BufferedReader br = new BufferedReader(new StringReader(response));
        String inputLine;
        StationModel model;

        while ((inputLine = br.readLine()) != null) {
            if (isCancelled())
                return null;

            if (inputLine.contains("#")) {
                model = getStation(inputLine);
                if (model != null) {
                    modelList.add(model);
                }
            }
        }
        br.close();
        return modelList;
    }

    /**
     * Logs the raw row, then assigns columns by position 0 to 19. Most setters skip "~", but
     * columns 0, 1, 12, 14–17 and 19 are stored as given. With no cancellation check here, any row
     * with at least one column becomes a model. For example, "3#Name#~#~#k1" gives id 3, name
     * "Name", no image or web URL, and a short link built from "k1". A bare "#" splits into zero
     * columns and returns null.
     */
    private StationModel getStation(String str) {
        Logger.show(str);
        String[] temp = str.split("#");
        if (temp != null && temp.length > 0) {
            StationModel model = new StationModel();
            int i = 0;
            String tmp1;

            for (i = 0; i < temp.length; i++) {
                switch (i) {
                    case 0:
                        model.setStationId(temp[i]);
                        break;
                    case 1:
                        model.setStationName(temp[i]);
                        break;
                    case 2:
                        tmp1 = temp[i];
                        if (!TextUtils.isEmpty(tmp1) && !tmp1.equals("~")) {
                            // The image URL is the config's image base URL plus the file name; an
                            // empty value or "~" leaves it unset.
                            model.setImageUrl(AppApplication.getInstance().getConfigModel().getImageBaseUrl() + tmp1);
                        }
                        break;
                    case 3:
                        if (!temp[i].equals("~"))
                            model.setStationWebUrl(temp[i]);
                        break;
                    case 4:
                        if (!temp[i].equals("~"))
                            model.setStationShortUrl("http://radio-short.example/r/" + temp[i]);
                        break;
                    case 5:
                        if (!temp[i].equals("~"))
                            model.setStationGenre(temp[i]);
                        break;
                    case 6:
                        if (!temp[i].equals("~"))
                            model.setStationISO3LanguageCode(temp[i]);
                        break;
                    case 7:
                        if (!temp[i].equals("~"))
                            model.setStationLanguage(temp[i]);
                        break;
                    case 8:
                        if (!temp[i].equals("~"))
                            model.setStationCallsign(temp[i]);
                        break;
                    case 9:
                        if (!temp[i].equals("~"))
                            model.setStationFrequency(temp[i]);
                        break;
                    case 10:
                        if (!temp[i].equals("~"))
                            model.setStationCity(temp[i]);
                        break;
                    case 11:
                        if (!temp[i].equals("~"))
                            model.setStationState(temp[i]);
                        break;
                    case 12:
                        model.setStationCountry(temp[i]);
                        Logger.show("Country --- : " + model.getStationCountry());
                        break;
                    case 13:
                        if (!temp[i].equals("~"))
                            model.setStationCountryCode(temp[i]);
                        break;
                    case 14:
                        model.setPlayCount(temp[i]);
                        break;
                    case 15:
                        model.setFavoriteCount(temp[i]);
                        break;
                    case 16:
                        model.setStreamLink(temp[i]);
                        break;
                    case 17:
                        model.setStreamType(temp[i]);
                        break;
                    case 18:
                        if (!temp[i].equals("~"))
                            model.setStationBitrate(temp[i]);
                        break;
                    case 19:
                        model.setMoreStationFlag(temp[i]);
                        break;
                    default:
                        break;
                }
            }
            return model;
        }
        return null;
    }
}
