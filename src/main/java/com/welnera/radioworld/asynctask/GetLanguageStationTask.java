/*
 * Fetches the station list for one language with a form-encoded POST on a background thread and
 * reports it through OnLanguageStationListCallback. Construction starts the task at once.
 * onPreExecute signals onStart. doInBackground tries the primary domain and then the second domain
 * up to three more times, and each attempt parses the line-based response into mList.
 * onPostExecute moves stations matching the app's country code to the front, then passes the list
 * and the original LanguageModel to onComplete, or calls onCancel when nothing was parsed. The
 * flag given at construction picks which of two endpoint paths every attempt uses.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.interfaces.OnLanguageStationListCallback;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.models.language.LanguageModel;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class GetLanguageStationTask extends AsyncTask<Void, Void, Void> {

    /**
     * Holds the result of the last parse. Null means no usable station line, a cancelled parse or
     * a parse error, and null is the signal both for retrying and for reporting onCancel.
     */
    private List<StationModel> mList;

    private OnLanguageStationListCallback callback;

    private NetworkAPIHandler handler;
    /**
     * Sent as lang_code in every request and handed back unchanged to onComplete.
     */
    private LanguageModel mLanguageModel;

    /**
     * Chooses api_language_station_2 over api_language_station_1 for every attempt; it has no
     * effect on which domain is used.
     */
    private boolean isSecondApi = false;

    public GetLanguageStationTask(OnLanguageStationListCallback listener, LanguageModel model, boolean flag) {
        this.callback = listener;
        this.mLanguageModel = model;
        this.isSecondApi = flag;

        // The task only starts when both are present; otherwise it never runs and no callback
        // fires. AsyncTask requires execute() on the main thread, so this constructor must be
        // called there too.
        if (callback != null && mLanguageModel != null) {
            execute();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Obtained here, before doInBackground, so that cancel() has a handler to stop once the
        // task is running.
        if (handler == null) {
            handler = NetworkAPIHandler.getInstance();
        }
        callback.onStart();
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            // The first attempt uses the primary domain.
            String response = handler.postFormRequest(getApi(false), getPostData());
            if (!TextUtils.isEmpty(response)) {
                parse(response);
            }
            // Skipped when cancelled. parse leaves mList null on cancellation, and not throwing
            // here ends the chain without further requests.
            if (mList == null && !isCancelled()) {
                throw new Exception("Retry 1");
            }
        } catch (Exception ex) {
            // This catch also receives network exceptions from postFormRequest. This attempt and
            // the two nested ones all use the second domain, so at most four requests are made in
            // total.
            try {
                String response = handler.postFormRequest(getApi(true), getPostData());
                if (!TextUtils.isEmpty(response)) {
                    parse(response);
                }
                if (mList == null && !isCancelled()) {
                    throw new Exception("Retry 2");
                }
            } catch (Exception e) {
                try {
                    String response = handler.postFormRequest(getApi(true), getPostData());
                    if (!TextUtils.isEmpty(response)) {
                        parse(response);
                    }
                    if (mList == null && !isCancelled()) {
                        throw new Exception("Retry 3");
                    }
                } catch (Exception e2) {
                    try {
                        String response = handler.postFormRequest(getApi(true), getPostData());
                        if (!TextUtils.isEmpty(response)) {
                            parse(response);
                        }
                        if (mList == null && !isCancelled()) {
                            throw new Exception("Retry 4");
                        }
                    } catch (Exception e3) {
                        //Do nothing, fail to parse
                    }
                }
            }
        }

        // The result travels in mList, not in the return value.
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        try {
            if (callback != null) {
                if (isCancelled()) {
                    callback.onCancel();
                } else {
                    try {
                        if (mList != null) {
                            // Reordering is skipped when the app's code is "na".
                            String code = AppApplication.getCountryCode().toLowerCase();
                            if (!code.equals("na")) {
                                // Move stations of the user's country to the top of the list
                                int position = 0;
                                // Each match is moved to the next front slot, and relative order
                                // is kept. With code us and [A us, B fr, C us]: at i=0 A is moved
                                // to the front, giving [A,B,C] with position 1; at i=2 C is
                                // inserted at 1, giving [A,C,B,C], and index 3 is removed, leaving
                                // [A,C,B]. Because position never exceeds i, index i+1 always
                                // holds the shifted original.
                                for (int i = 0; i < mList.size(); i++) {
                                    if (code.equals(mList.get(i).getStationCountryCode().toLowerCase())) {
                                        mList.add(position, mList.get(i));
                                        mList.remove(i + 1);
                                        position++;
                                    }
                                }
                            }
                        } else {
                            // An empty or failed result is reported as a cancellation, not as
                            // completion.
                            callback.onCancel();
                            return;
                        }
                    } catch (Exception e) {
                        // Do nothing
                    }
                    // If the reordering throws, the exception is swallowed and onComplete still
                    // receives the list as far as it was reordered.
                    callback.onComplete(mList, mLanguageModel);
                }
            }
        } catch (Exception e) {
            //Do nothing
        }
    }

    @Override
    protected void onCancelled(Void aVoid) {
        // AsyncTask calls this instead of onPostExecute once the task is cancelled, so this is
        // where the caller hears of cancellation.
        super.onCancelled(aVoid);
        try {
            if (callback != null) {
                callback.onCancel();
            }
        } catch (Exception e) {
            //Do nothing
        }
    }

    /**
     * Acts only while the task is RUNNING; PENDING and FINISHED tasks are left alone. cancel(true)
     * interrupts the worker thread, and the handler is also told to cancel.
     */
    public void cancel() {
        try {
            if (this.getStatus() == Status.RUNNING) {
                this.cancel(true);
                if (handler != null) {
                    handler.cancel();
                }
            }
        } catch (Exception e) {
            //Do nothing
        }
    }

    /**
     * True once onPostExecute or onCancelled has run.
     */
    public boolean isFinished() {
        return this.getStatus() == Status.FINISHED;
    }

    /**
     * isSecondDomain picks the domain from DomainHelper, and isSecondApi picks the path resource
     * appended to it.
     */
    private String getApi(boolean isSecondDomain) {
        if (isSecondApi)
            return DomainHelper.getDomain(AppApplication.getInstance(), isSecondDomain) +
                AppApplication.getInstance().getString(R.string.api_language_station_2);
        else
            return DomainHelper.getDomain(AppApplication.getInstance(), isSecondDomain) +
                    AppApplication.getInstance().getString(R.string.api_language_station_1);
    }

    private FormBody getPostData() {
        // Logged on every attempt, because a fresh body is built for each request.
        Logger.show("Language Code: " + mLanguageModel.getLanguageCode());
        return new FormBody.Builder()
                .add("lang_code", mLanguageModel.getLanguageCode())
                .build();
    }

    /**
     * Each line containing '#' becomes one station, and other lines are ignored. mList is replaced
     * rather than appended to, so a retry never mixes stations from an earlier response.
     */
    private void parse(String response) {
        try {
            Logger.show(response);
            BufferedReader bufferedReader = new BufferedReader(new StringReader(response));

            mList = new ArrayList<>();
            String line = "";

            while ((line = bufferedReader.readLine()) != null) {
                // Checked on each line so that a cancelled task stops parsing early. Null then
                // tells doInBackground not to retry.
                if (isCancelled()) {
                    mList = null;
                    break;
                } else {
                    if (line.contains("#")) {
                        StationModel model = getStation(line);
                        if (model != null) {
                            mList.add(model);
                        }
                    }
                }
            }

            // An empty list becomes null so that doInBackground treats it as a failure and
            // retries.
            if (mList.size() == 0) {
                mList = null;
            }

        } catch (Exception e) {
            // Any read or field error discards the whole response.
            mList = null;
        }
    }

    /**
     * Fields are positional and separated by '#'. Index i selects the setter, indices past 19 are
     * ignored, and missing trailing fields leave their setters uncalled. For "7#Jazz FM#~" the id
     * becomes 7, the name becomes Jazz FM, and the image is left unset.
     */
    private StationModel getStation(String line) {
        StationModel model = null;
        String[] data = line.split("#");
        // A line made only of '#' characters splits to an empty array, so null is returned and
        // parse skips it.
        if (data.length > 0) {
            model = new StationModel();
            for (int i = 0; i < data.length; i++) {
                switch (i) {
                    case 0:
                        model.setStationId(data[i]);
                        break;
                    case 1:
                        model.setStationName(data[i]);
                        break;
                    case 2:
                        // Stored as received; unlike the other list tasks, no image base URL is
                        // prefixed.
                        String image = data[i];
                        if (!TextUtils.isEmpty(image) && !image.equals("~")) {
                            model.setImageUrl(image);
                        }
                        break;
                    case 3:
                        if (!data[i].equals("~")) {
                            model.setStationWebUrl(data[i]);
                        }
                        break;
                    case 4:
                        if (!data[i].equals("~")) {
                            // The field carries only a code, and the fixed prefix is added here.
                            model.setStationShortUrl("http://shortlink.example/r/" + data[i]);
                        }
                        break;
                    case 5:
                        if (!data[i].equals("~")) {

                            model.setStationGenre(data[i]);
                        }
                        break;
                    case 6:
                        if (!data[i].equals("~")) {
                            model.setStationISO3LanguageCode(data[i]);
                        }
                        break;
                    case 7:
                        if (!data[i].equals("~")) {
                            model.setStationLanguage(data[i]);
                        } break;
                    case 8:
                        if (!data[i].equals("~")) {
                            model.setStationCallsign(data[i]);
                        } break;
                    case 9:
                        if (!data[i].equals("~")) {
                            model.setStationFrequency(data[i]);
                        } break;
                    case 10:
                        if (!data[i].equals("~")) {
                            model.setStationCity(data[i]);
                        } break;
                    case 11:
                        if (!data[i].equals("~")) {
                            model.setStationState(data[i]);
                        } break;
                    case 12:
                        // Country, play and favourite counts, stream link and type, and the final
                        // flag are stored even when they are "~".
                        model.setStationCountry((data[i]));
                        break;
                    case 13:
                        if (!data[i].equals("~")) {
                            model.setStationCountryCode(data[i]);
                        }
                        break;
                    case 14:
                        model.setPlayCount(data[i]);
                        break;
                    case 15:
                        model.setFavoriteCount(data[i]);
                        break;
                    case 16:
                        model.setStreamLink(data[i]);
                        break;
                    case 17:
                        model.setStreamType(data[i]);
                        break;
                    case 18:
                        if (!data[i].equals("~")) {
                            model.setStationBitrate(data[i]);
                        }
                        break;
                    case 19:
                        model.setMoreStationFlag((data[i]));
                        break;

                }
            }
        }
        return model;
    }
}
