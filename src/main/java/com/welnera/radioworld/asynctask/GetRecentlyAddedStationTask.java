/*
 * Fetches the station list from the api_recently_added endpoint for the app's country code and the
 * device language, on a background thread, and reports it through OnStationListCallback.
 * Constructing the task with a listener starts it. onPreExecute takes the network handler and
 * signals onStart. doInBackground posts cc and lc to the primary domain; an empty body, a null
 * parse or any exception moves it on to the second domain, for up to three more attempts. parse
 * turns each '#'-separated line into a StationModel and prefixes image names with the configured
 * image base URL. onPostExecute passes the list to onComplete, or calls onError when every attempt
 * failed.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.interfaces.OnStationListCallback;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.NetworkAPIHandler;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

public class GetRecentlyAddedStationTask extends AsyncTask<Void, Void, Void> {

    /**
     * Stays null until a parse succeeds. If it is still null after the last attempt, onPostExecute
     * calls onError.
     */
    private List<StationModel> mDataList;
    private OnStationListCallback listener;
    private NetworkAPIHandler handler;
    /**
     * Holds the raw body of the latest attempt only.
     */
    private String response;

    public GetRecentlyAddedStationTask(OnStationListCallback _listener) {
        this.listener = _listener;
        // A null listener means the task is never executed and nothing is reported. Because
        // execute() must run on the main thread, the constructor must be called there too.
        if (listener != null) {
            execute();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Assigned before doInBackground starts, so that cancel() can reach it during a request.
        handler = NetworkAPIHandler.getInstance();
        listener.onStart();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The first attempt uses the primary domain. Each failure is turned into an exception
            // so that the catch below moves on.
            response = handler.postFormRequest(getAPI(false), getPostData());
            if (TextUtils.isEmpty(response)) {
                throw new Exception("Blank Response");
            } else {
                mDataList = parse(response);
                // parse returns null only when the task was cancelled mid-parse; an empty list
                // counts as success and is not retried.
                if (mDataList == null) {
                    throw new Exception("Blank Response");
                }
            }
        } catch (Exception e) {
            try {
                // This attempt and the two nested ones all use the second domain, so at most four
                // requests are made.
                response = handler.postFormRequest(getAPI(true), getPostData());
                if (TextUtils.isEmpty(response)) {
                    throw new Exception("Blank Response");
                } else {
                    mDataList = parse(response);
                    if (mDataList == null) {
                        throw new Exception("Blank Response");
                    }
                }
            } catch (Exception ex) {
                try {
                    response = handler.postFormRequest(getAPI(true), getPostData());
                    if (TextUtils.isEmpty(response)) {
                        throw new Exception("Blank Response");
                    } else {
                        mDataList = parse(response);
                        if (mDataList == null) {
                            throw new Exception("Blank Response");
                        }
                    }
                } catch (Exception exc) {
                    try {
                        response = handler.postFormRequest(getAPI(true), getPostData());
                        if (TextUtils.isEmpty(response)) {
                            throw new Exception("Blank Response");
                        } else {
                            mDataList = parse(response);
                            if (mDataList == null) {
                                throw new Exception("Blank Response");
                            }
                        }
                    } catch (Exception exe) {
                        //Do nothing, fail to parse
                        mDataList = null;
                    }
                }
            }
        }
        // The result travels in mDataList, not in the return value.
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        try {
            if (listener != null) {
                if (isCancelled()) {
                    listener.onCancel();
                } else {
                    // An empty list still counts as success and goes to onComplete.
                    if (mDataList != null) {
                        listener.onComplete(mDataList);
                    } else {
                        listener.onError();
                    }
                }
            }

        } catch (Exception e) {
            //Do nothing
        }
    }

    @Override
    protected void onCancelled(Void aVoid) {
        // AsyncTask calls this instead of onPostExecute once the task is cancelled.
        super.onCancelled(aVoid);
        try {
            if (listener != null) {
                listener.onCancel();
            }
        } catch (Exception e) {
            //Do nothing
        }
    }

    private String getAPI(boolean isSecondDomain) {
        return DomainHelper.getDomain(AppApplication.getInstance(), isSecondDomain) +
                AppApplication.getInstance().getString(R.string.api_recently_added);
    }

    /**
     * Built fresh for each attempt. getISO3Language throws MissingResourceException when the
     * locale has no three-letter code, and in that case an empty lc is sent.
     */
    private FormBody getPostData() {
        String language;
        try {
            language = Locale.getDefault().getISO3Language();
        } catch (Exception e) {
            language = "";
        }
        return new FormBody.Builder()
                .add("cc", AppApplication.getCountryCode())
                .add("lc", language)
                .build();
    }

    /**
     * Acts only while the task is RUNNING. cancel(true) interrupts the worker thread and the
     * handler is told to cancel; the listener then hears onCancel through onCancelled.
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
     * Each line containing '#' becomes a station, and other lines are skipped. Returns null only
     * on cancellation, which doInBackground treats as a failed attempt. A reader exception
     * propagates to the same retry path.
     */
    private List<StationModel> parse(String response) throws Exception {
        List<StationModel> mList = new ArrayList<>();
        BufferedReader bufferedReader = new BufferedReader(new StringReader(response));
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            if (isCancelled()) return null;
            if (line.contains("#")) {
                StationModel model = getStation(line);
                if (model != null) {
                    mList.add(model);
                }
            }
        }
        bufferedReader.close();
        return mList;
    }

    /**
     * Maps '#'-separated fields by position, indices 0 to 19. Later indices are ignored, absent
     * trailing fields leave their setters uncalled, and "~" in most fields leaves that field
     * unset. Returns null when the line splits to nothing, as a line made only of '#' characters
     * does.
     */
    private StationModel getStation(String line) {
        StationModel model;
        String data[] = line.split("#");
        if (data != null && data.length > 0) {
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
                        String image = data[i];
                        if (!TextUtils.isEmpty(image) && !image.equals("~")) {
                            // The field is a relative name joined to the image base URL from the
                            // app config. With base B and field x.png, the stored URL is Bx.png.
                            model.setImageUrl(AppApplication.getInstance().getConfigModel().getImageBaseUrl() + image);
                        }
                        break;
                    case 3:
                        if (!data[i].equals("~")) {
                            model.setStationWebUrl(data[i]);
                        }
                        break;
                    case 4:
                        if (!data[i].equals("~")) {
                            // Only the code arrives in the field; the fixed prefix is added here.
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

                        // Country, the two counts, stream link and type, and the final flag are
                        // stored even when they are "~".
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
            return model;
        }
        return null;
    }
}
