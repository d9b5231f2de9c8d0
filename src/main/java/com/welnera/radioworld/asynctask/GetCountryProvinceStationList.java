/*
 * Fetches the stations of one province of a country on a background thread and hands them to an
 * OnCountryStationListCallback. The constructor starts the task. onPreExecute creates the result
 * list and signals onStart. doInBackground posts the country code, province id and device
 * language, and parse and getStation turn the line-based reply into StationModel objects. A first
 * request goes to the primary domain; while a step throws or the list stays empty, up to three
 * more go to the backup domain. The callback then gets onComplete with the list and the
 * StateModel, or onCancel.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.interfaces.OnCountryStationListCallback;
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

public class GetCountryProvinceStationList extends AsyncTask<Void, Void, Void> {

    /**
     * Taken in onPreExecute, so it stays null until the task actually runs; cancel checks it for
     * that reason.
     */
    private NetworkAPIHandler handler;
    private OnCountryStationListCallback callback;
    /**
     * Created once in onPreExecute and only appended to by parse, so rows added during one attempt
     * are still there when the next attempt parses; it is emptied only when parse notices
     * cancellation.
     */
    private List<StationModel> modelList;
    private String response, countryCode;
    private StateModel stateModel;

    /**
     * The task starts only when a state, a non-empty country code and a callback are all given;
     * otherwise nothing runs and the callback is never called. Because execute is called here, the
     * object must be built on the main thread as AsyncTask requires, and each instance can run
     * only once.
     */
    public GetCountryProvinceStationList(StateModel stateModel, String countryCode, OnCountryStationListCallback callback) {
        if (stateModel != null && !TextUtils.isEmpty(countryCode) && callback != null) {
            this.stateModel = stateModel;
            this.countryCode = countryCode;
            this.callback = callback;
            this.execute();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The check matches the constructor's guard, and it ensures handler and modelList exist
        // before doInBackground dereferences them.
        if (callback != null) {
            handler = NetworkAPIHandler.getInstance();
            modelList = new ArrayList<>();
            callback.onStart();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // First attempt, against the primary domain. An empty reply throws, and so does a parse
        // that leaves zero stations unless the task was cancelled, which sends control into the
        // retry chain below.
        try {
            response = handler.postFormRequest(getAPI(false), getPostData());
            if (TextUtils.isEmpty(response)) {
                throw new Exception("Retry_1");
            }
            parse();
            if (!isCancelled()) {
                if (modelList.size() == 0) {
                    throw new Exception("Retry_1");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Second attempt, against the backup domain, skipped once cancelled; the nested
            // catches repeat it for a third and fourth try, and after the fourth failure the
            // exception is only printed and whatever is in modelList is delivered.
            try {
                if (!isCancelled()) {
                    response = handler.postFormRequest(getAPI(true), getPostData());
                    if (TextUtils.isEmpty(response)) {
                        throw new Exception("Retry_2");
                    }
                    parse();
                    if (!isCancelled()) {
                        if (modelList.size() == 0) {
                            throw new Exception("Retry_2");
                        }
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                try {
                    if (!isCancelled()) {
                        response = handler.postFormRequest(getAPI(true), getPostData());
                        if (TextUtils.isEmpty(response)) {
                            throw new Exception("Retry_3");
                        }
                        parse();
                        if (!isCancelled()) {
                            if (modelList.size() == 0) {
                                throw new Exception("Retry_3");
                            }
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    try {
                        if (!isCancelled()) {
                            response = handler.postFormRequest(getAPI(true), getPostData());
                            if (TextUtils.isEmpty(response)) {
                                throw new Exception("Retry_4");
                            }
                            parse();
                            if (!isCancelled()) {
                                if (modelList.size() == 0) {
                                    throw new Exception("Retry_4");
                                }
                            }
                        }
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the reply line by line. Only lines containing "#" are taken as station rows, so blank
     * or other lines are dropped. On cancellation the list is cleared and reading stops, so a
     * cancelled task never hands out partial data.
     */
    private void parse() throws Exception {
        StationModel model;
        String inputLine;
        BufferedReader reader = new BufferedReader(new StringReader(response));
        Logger.show(response);
        while ((inputLine = reader.readLine()) != null) {
            if (isCancelled()) {
                modelList.clear();
                break;
            }
            if (inputLine.contains("#")) {
                model = getStation(inputLine);
                if (model != null) {
                    modelList.add(model);
                }
            }
        }
        reader.close();
    }

    /**
     * AsyncTask skips this method after cancellation, so this normally delivers onComplete; any
     * exception from the callback is swallowed on the main thread.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            Logger.show("GetCountryStateStationList onPostExecute");
            if (callback != null) {
                if (isCancelled())
                    callback.onCancel();
                else
                    callback.onComplete(modelList, stateModel);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Called on the main thread instead of onPostExecute once cancel(true) has taken effect; it
     * reports onCancel.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        try {
            if (callback != null && isCancelled()) {
                callback.onCancel();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The URL is the primary or backup domain, chosen by isBackup, followed by the
     * province-station path from string resources.
     */
    private String getAPI(boolean isBackup) {
        return DomainHelper.getDomain(AppApplication.getInstance(), isBackup) + AppApplication.getInstance().getString(R.string.api_country_province_station);
    }

    /**
     * The form sends cc as the country code, cs as the province id from stateModel, and lc as the
     * default locale's three-letter language code. getISO3Language throws MissingResourceException
     * when no such code exists, and lc is then sent empty.
     */
    private FormBody getPostData() {
        String lcNo;
        try {
            Locale locale = Locale.getDefault();
            lcNo = locale.getISO3Language();
        } catch (Exception ex) {
            lcNo = "";
        }

        Logger.show("ST_ID:" + stateModel.getStateId());

        FormBody formBody = new FormBody.Builder()
                .add("cc", countryCode)
                .add("cs", stateModel.getStateId())
                .add("lc", lcNo)
                .build();

        return formBody;
    }

    /**
     * Maps one "#"-separated row onto a StationModel by position, from 0 (id) through 19; extra
     * columns are ignored. A "~" makes most setters skip, but columns 0, 1, 12, 14–17 and 19 are
     * stored as given. split drops trailing empty fields, so "7#Name##" yields two columns and
     * leaves everything after the name unset, while a line of just "#" yields zero columns and
     * returns null.
     */
    private StationModel getStation(String str) {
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
                            // The image URL is the configured image base URL with the file name
                            // appended, for example base + "12.png". An empty value or "~" leaves
                            // it unset.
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
            // A row finished after cancellation returns null, so parse does not add it.
            if (!isCancelled()) {
                return model;
            }
        }
        return null;
    }

    /**
     * Acts only on a RUNNING task. cancel(true) interrupts the worker, and the network handler is
     * also told to cancel. A task the constructor never started stays PENDING and is left alone.
     * Errors are swallowed.
     */
    public void cancel() {
        try {
            if (getStatus() == Status.RUNNING) {
                cancel(true);
                if (handler != null) {
                    handler.cancel();
                }
            }
        } catch (Exception ignored) {
        }
    }
}
