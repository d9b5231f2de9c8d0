/*
 * Fetches one station's details and its first stream in the background, with the same flow as the
 * station stream task but defaulting to the updated-content endpoint. The constructor calls
 * execute() when a listener is given, and onPreExecute reports onStart. doInBackground posts the
 * postJson body to getAPI's URL, once on the primary domain and up to three times on the backup
 * domain, stopping retries once cancelled. parseJson fills responseStationModel, which
 * onPostExecute hands to onStreamResponse, or reports onCancel when it is null.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;
import com.welnera.radioworld.utils.PreferenceHelper;

import java.util.Locale;

import org.json.JSONObject;

public class GetUpdatesStationStream extends AsyncTask<Void, Void, Void> {
    /**
     * Sent as "st_id" and echoed back to onStreamResponse as given.
     */
    private String stationId;
    /**
     * Written on the background thread and read in onPostExecute. Only a parsed station with at
     * least one stream makes it non-null.
     */
    private StationModel responseStationModel;
    private NetworkAPIHandler handler;
    private OnStationStreamListener listener;
    /**
     * The default is TYPE_PLAY_UPDATED_CONTENT, so the two-argument constructor uses the
     * api_station_info_json_live_db path.
     */
    private int typeApi = 2212;

    /**
     * Values accepted for typeApi. Only 2212 changes the endpoint; 2211, 2213 and any unknown
     * value use api_station_info_json.
     */
    public static final int TYPE_PLAY_CONTENT = 2211;
    public static final int TYPE_PLAY_UPDATED_CONTENT = 2212;
    public static final int TYPE_PLAY_STATION_COMMENT = 2213;


    /**
     * Starts the task immediately, so it must be constructed on the main thread and never executed
     * again. A null listener means nothing runs and handler is never set.
     */
    public GetUpdatesStationStream(String stationId, int typeApi, OnStationStreamListener listener) {
        this.stationId = stationId;
        this.listener = listener;
        this.typeApi = typeApi;
        if (listener != null) {
            this.handler = NetworkAPIHandler.getInstance();
            execute();
        }
    }

    /**
     * Keeps typeApi at 2212, its field default.
     */
    public GetUpdatesStationStream(String stationId, OnStationStreamListener listener) {
        this.stationId = stationId;
        this.listener = listener;
        if (listener != null) {
            this.handler = NetworkAPIHandler.getInstance();
            execute();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onStart();
    }

    /**
     * Four nested attempts. A thrown post, or a model still null after parseJson, moves to the
     * next attempt. Only a null model sends sendStJsonFailWithServer, with the default domain from
     * PreferenceHelper. When all four attempts fail, sendFailSTJsonEvent follows for a non-empty
     * id.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        try {
            String response = handler.post(getAPI(false), postJson());
            if (!TextUtils.isEmpty(response)) {
                Logger.show(response);
                parseJson(response);
            }

            if (responseStationModel == null) {
                AnalyticsHelper.getInstance().sendStJsonFailWithServer(PreferenceHelper.getDefaultDomain(AppApplication.getInstance()), stationId);
                throw new Exception("Retry 1");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // After cancel(), this check skips the request without throwing, so the chain ends
                // quietly with a null model.
                if (!isCancelled()) {
                    // isBackUp is true for attempts two to four, so DomainHelper supplies the
                    // backup domain.
                    String response = handler.post(getAPI(true), postJson());
                    if (!TextUtils.isEmpty(response)) {
                        Logger.show(response);
                        parseJson(response);
                    }

                    if (responseStationModel == null) {
                        AnalyticsHelper.getInstance().sendStJsonFailWithServer(PreferenceHelper.getDefaultDomain(AppApplication.getInstance()), stationId);
                        throw new Exception("Retry 2");
                    }
                }
            } catch (Exception e2) {
                try {
                    e2.printStackTrace();
                    if (!isCancelled()) {
                        String response = handler.post(getAPI(true), postJson());
                        if (!TextUtils.isEmpty(response)) {
                            Logger.show(response);
                            parseJson(response);
                        }

                        if (responseStationModel == null) {
                            AnalyticsHelper.getInstance().sendStJsonFailWithServer(PreferenceHelper.getDefaultDomain(AppApplication.getInstance()), stationId);
                            throw new Exception("Retry 3");
                        }
                    }
                } catch (Exception e3) {
                    try {
                        e3.printStackTrace();
                        if (!isCancelled()) {
                            String response = handler.post(getAPI(true), postJson());
                            if (!TextUtils.isEmpty(response)) {
                                Logger.show(response);
                                parseJson(response);
                            }

                            if (responseStationModel == null) {
                                AnalyticsHelper.getInstance().sendStJsonFailWithServer(PreferenceHelper.getDefaultDomain(AppApplication.getInstance()), stationId);
                                throw new Exception("Retry 3");
                            }
                        }
                    } catch (Exception e4) {
                        e4.printStackTrace();
                        if (!TextUtils.isEmpty(stationId))
                            AnalyticsHelper.getInstance().sendFailSTJsonEvent(stationId);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Called instead of onPostExecute when the task was cancelled. Listener exceptions are
     * ignored.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        try {
            listener.onCancel();
        } catch (Exception ignored) {
        }
    }

    /**
     * onCancel covers both a cancelled task and a failed fetch; only a parsed model reaches
     * onStreamResponse.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        try {
            if (responseStationModel != null && !isCancelled()) {
                listener.onStreamResponse(responseStationModel, stationId);
            } else {
                listener.onCancel();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Only a RUNNING task is cancelled, with interruption, and the handler is asked to drop its
     * request; otherwise this is a no-op.
     */
    public void cancel() {
        try {
            if (this.getStatus() == Status.RUNNING) {
                this.cancel(true);
                handler.cancel();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The domain comes first, chosen by isBackUp, then the endpoint path resource picked by
     * typeApi.
     */
    private String getAPI(boolean isBackUp) {
        Logger.show("ApiType: " + typeApi);
        String response = "";
        switch (typeApi) {
            case TYPE_PLAY_CONTENT:
                response = DomainHelper.getDomain(AppApplication.getInstance(), isBackUp) +
                        AppApplication.getInstance().getString(R.string.api_station_info_json);
                break;
            case TYPE_PLAY_UPDATED_CONTENT:
                response = DomainHelper.getDomain(AppApplication.getInstance(), isBackUp) +
                        AppApplication.getInstance().getString(R.string.api_station_info_json_live_db);
                break;
            case TYPE_PLAY_STATION_COMMENT:
                response = DomainHelper.getDomain(AppApplication.getInstance(), isBackUp) +
                        AppApplication.getInstance().getString(R.string.api_station_info_json);
                break;
            default:
                response = DomainHelper.getDomain(AppApplication.getInstance(), isBackUp) +
                        AppApplication.getInstance().getString(R.string.api_station_info_json);
                break;
        }
        return response;
    }

    /**
     * Builds a body such as {"st_id":"123","lc":"eng"}, with lc taken from the default locale.
     */
    private String postJson() {
        String appLang = "";
        try {
            // Locales without a three-letter code make this throw, so lc falls back to an empty
            // string.
            appLang = Locale.getDefault().getISO3Language();
        } catch (Exception ignored) {
        }

        String postData = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("st_id", stationId);
            jsonObject.put("lc", appLang);
            postData = jsonObject.toString();
            Logger.show("PostData: " + postData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return postData;
    }

    /*
    * This method will parse JSON string and will set station info to related element of
    * responseStationModel object.
    *
    * */
    private void parseJson(String response) {
        // Needs data.ErrorCode equal to 0, then reads the first entry of data.Data and the first
        // entry of its streams.data. Any missing or mistyped field throws and clears the model.
        try {
            JSONObject rootObj = new JSONObject(response).getJSONObject("data");
            // A non-zero ErrorCode assigns nothing; the caller then still sees the null model and
            // retries.
            if (rootObj.getInt("ErrorCode") == 0) {
                JSONObject dataObj = new JSONObject(response).getJSONObject("data")
                        .getJSONArray("Data").getJSONObject(0);


                responseStationModel = new StationModel();
                responseStationModel.setStationId(dataObj.getString("st_id"));
                responseStationModel.setStationName(dataObj.getString("st_name"));
                responseStationModel.setImageUrl(dataObj.getString("st_logo"));
                responseStationModel.setStationGenre(dataObj.getString("st_genre"));

                responseStationModel.setStationCity(dataObj.getString("st_city"));
                responseStationModel.setStationCountry(dataObj.getString("st_country"));

                responseStationModel.setPlayCount(dataObj.getString("st_play_cnt"));
                responseStationModel.setFavoriteCount(dataObj.getString("st_fav_cnt"));

                responseStationModel.setStationCity(dataObj.getString("st_city"));

                // get NEW STATION STREAM INFO
                int streamCount = dataObj.getJSONObject("streams").getInt("count");
                // With no streams the built station is dropped, so this response counts as a
                // failure.
                if (streamCount > 0) {
                    JSONObject streamObj = dataObj.getJSONObject("streams").getJSONArray("data").getJSONObject(0);
                    responseStationModel.setStreamLink(streamObj.getString("stream_link"));
                    responseStationModel.setStationBitrate(streamObj.getString("stream_bitrate"));
                    responseStationModel.setStreamType(streamObj.getString("stream_type"));
                } else {
                    responseStationModel = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseStationModel = null;
        }
    }


    /**
     * Implemented by callers to receive main-thread callbacks: onStart, then onCancel or
     * onStreamResponse.
     */
    public interface OnStationStreamListener {
        void onStart();

        void onCancel();

        void onStreamResponse(StationModel stationModel, String stationId);
    }
}
