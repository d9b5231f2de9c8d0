/*
 * Loads the stations of one state of a country in the background and reports them to an
 * OnCountryStationListCallback along with the StateModel. The constructor validates its arguments
 * and executes at once. onPreExecute prepares the network handler and result list and calls
 * onStart. doInBackground posts country code, state id and language, and parse fills modelList
 * from each "#" row via getStation. Failures and empty results lead to one try on the primary
 * domain followed by up to three tries on the backup domain. The main thread then gets onComplete
 * or onCancel.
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

public class GetCountryStateStationList extends AsyncTask<Void, Void, Void> {

    /**
     * Assigned only in onPreExecute, so cancel must null-check it for a task that never ran.
     */
    private NetworkAPIHandler handler;
    /**
     * Holds the listener that receives onStart, onComplete or onCancel; it is non-null whenever
     * the task runs, because the constructor starts the task only when one is supplied.
     */
    private OnCountryStationListCallback OnCountryStationListCallback;
    /**
     * A single list shared by all attempts. parse only adds to it, and it is emptied just when
     * cancellation is seen during reading.
     */
    private List<StationModel> modelList;
    private String response, countryCode;
    private StateModel stateModel;

    /**
     * Invalid input (no state, empty country code or no callback) leaves the task unstarted and
     * silent. Otherwise execute runs here, so construction must happen on the main thread and the
     * instance cannot be reused.
     */
    public GetCountryStateStationList(StateModel stateModel, String countryCode, OnCountryStationListCallback OnCountryStationListCallback) {
        if (stateModel != null && !TextUtils.isEmpty(countryCode) && OnCountryStationListCallback != null) {
            this.stateModel = stateModel;
            this.countryCode = countryCode;
            this.OnCountryStationListCallback = OnCountryStationListCallback;
            this.execute();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The guard always passes when the task runs, and it creates handler and modelList before
        // doInBackground dereferences them.
        if (OnCountryStationListCallback != null) {
            handler = NetworkAPIHandler.getInstance();
            modelList = new ArrayList<>();
            OnCountryStationListCallback.onStart();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Primary-domain attempt. An empty response or a parse yielding no stations throws; after
        // cancellation the zero-station throw is suppressed, so no retry follows.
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
            // Backup-domain retry, skipped if cancelled. Two more identical nested retries follow;
            // the fourth failure is printed and swallowed, leaving modelList possibly empty for
            // onComplete.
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
     * Reads the response one line at a time and keeps only lines containing "#". If the task is
     * cancelled mid-read, everything collected so far is cleared and the loop ends.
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
     * Not called after cancellation, so in practice it passes modelList and stateModel to
     * onComplete. Exceptions thrown by the callback are caught so they cannot escape on the main
     * thread.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            Logger.show("GetCountryStateStationList onPostExecute");
            if (OnCountryStationListCallback != null) {
                if (isCancelled())
                    OnCountryStationListCallback.onCancel();
                else
                    OnCountryStationListCallback.onComplete(modelList, stateModel);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on the main thread when the task was cancelled and reports onCancel in place of
     * onPostExecute.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        try {
            if (OnCountryStationListCallback != null && isCancelled()) {
                OnCountryStationListCallback.onCancel();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Concatenates the domain picked by isBackup with the state-station path from string
     * resources.
     */
    private String getAPI(boolean isBackup) {
        return DomainHelper.getDomain(AppApplication.getInstance(), isBackup) + AppApplication.getInstance().getString(R.string.api_country_state_station);
    }

    /**
     * Posts cc (country code), cs (state id from stateModel) and lc (the default locale's ISO
     * 639-2 language code). lc becomes empty when getISO3Language throws because the locale has no
     * such code.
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
     * Splits a row on "#" and assigns columns by index: 0 id, 1 name, 2 image file, and so on up
     * to 19; columns beyond 19 fall to the default case. "~" skips most setters, but columns 0, 1,
     * 12, 14–17 and 19 are stored verbatim. Since split drops trailing empty fields, "5#Jazz#~"
     * yields three columns with no image, and a bare "#" yields none, so null is returned.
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
                            // Prefixes the file name with the image base URL from the app's config
                            // model; an empty value or "~" skips it.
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
            // Drops a row completed after cancellation by returning null.
            if (!isCancelled()) {
                return model;
            }
        }
        return null;
    }

    /**
     * Cancels only while RUNNING: cancel(true) interrupts doInBackground, then the network
     * handler's own cancel is called. A PENDING task, one the constructor never started, is not
     * touched. Exceptions are ignored.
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
