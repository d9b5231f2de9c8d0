/*
 * Fetches one station's details and its first stream, as the other station stream tasks do, but
 * from the api_station_info_json_dl endpoint and with the id sent under the key "sid". The
 * constructor starts the task when a listener is given. onPreExecute reports onStart, and
 * doInBackground makes up to four requests, one to the primary domain and three to the backup,
 * until parseJson yields a model. onPostExecute passes the model to onStreamResponse, or calls
 * onCancel when none was parsed. No analytics events are sent, and the retries do not check for
 * cancellation.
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

import java.util.Locale;

import org.json.JSONObject;

public class GetStationStreamForDL extends AsyncTask<Void, Void, Void> {
    /**
     * Sent as "sid" and returned unchanged to onStreamResponse.
     */
    private String stationId;
    /**
     * Set by parseJson on the background thread and read in onPostExecute on the main thread; null
     * means no usable station.
     */
    private StationModel responseStationModel;
    private NetworkAPIHandler handler;
    private OnStationStreamListener listener;


    /**
     * Calls execute() itself, so it must run on the main thread and the task must not be executed
     * again. With a null listener nothing starts.
     */
    public GetStationStreamForDL(String stationId, OnStationStreamListener listener) {
        this.stationId = stationId;
        this.listener = listener;
        if (listener != null) {
            this.handler = NetworkAPIHandler.getInstance();
            execute();
        }
    }

    /**
     * The listener is non-null here, because execute() runs only when one was supplied.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onStart();
    }

    /**
     * Each attempt throws when the model is still null, which moves control into the next catch
     * block. Attempt one uses the primary domain and attempts two to four the backup domain. A
     * failed fourth attempt is swallowed, leaving the model null. Only the first attempt logs the
     * raw response.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        try {
            String response = handler.post(getAPI(false), postJson());
            if (!TextUtils.isEmpty(response)) {
                Logger.show(response);
                parseJson(response);
            }

            // Covers empty, malformed, non-zero ErrorCode and stream-less responses alike, since
            // each leaves the model null.
            if (responseStationModel == null) {
                throw new Exception("Error 1");
            }
        } catch (Exception e) {
            try {
                String response = handler.post(getAPI(true), postJson());
                if (!TextUtils.isEmpty(response))
                    parseJson(response);

                if (responseStationModel == null) {
                    throw new Exception("Error 2");
                }
            } catch (Exception e2) {
                try {
                    String response = handler.post(getAPI(true), postJson());
                    if (!TextUtils.isEmpty(response))
                        parseJson(response);

                    if (responseStationModel == null) {
                        throw new Exception("Error 3");
                    }
                } catch (Exception e3) {
                    try {
                        String response = handler.post(getAPI(true), postJson());
                        if (!TextUtils.isEmpty(response))
                            parseJson(response);

                        if (responseStationModel == null) {
                            throw new Exception("Error 4");
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        return null;
    }

    /**
     * Exceptions from the listener are not caught here, so they reach the main thread. A missing
     * model is reported as onCancel.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (responseStationModel != null && !isCancelled()) {
            listener.onStreamResponse(responseStationModel, stationId);
        } else {
            listener.onCancel();
        }
    }

    /**
     * Only a RUNNING task is affected: the thread is interrupted and the handler's request is
     * cancelled.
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
     * The URL is the primary or backup domain followed by the fixed api_station_info_json_dl path;
     * there is no type switch here.
     */
    private String getAPI(boolean isBackUp) {
        return DomainHelper.getDomain(AppApplication.getInstance(), isBackUp) +
                AppApplication.getInstance().getString(R.string.api_station_info_json_dl);
    }

    /**
     * Produces a body such as {"sid":"123","lc":"eng"} for an English default locale. Note that
     * "sid" differs from the "st_id" key used by the other station tasks.
     */
    private String postJson() {
        String appLang = "";
        try {
            // A locale with no three-letter code throws here, and lc is then sent as an empty
            // string.
            appLang = Locale.getDefault().getISO3Language();
        } catch (Exception ignored) {
        }

        String postData = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sid", stationId);
            jsonObject.put("lc", appLang);
            postData = jsonObject.toString();
            Logger.show(jsonObject.toString());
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
        // Reads data.ErrorCode first and continues only on 0, then takes element 0 of data.Data
        // and element 0 of streams.data. Any missing key throws, which resets the model to null in
        // the catch block.
        try {
            JSONObject rootObj = new JSONObject(response).getJSONObject("data");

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
                // A count of zero discards the station that was just built, so the attempt counts
                // as failed and the next retry runs.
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
     * Callbacks arrive on the main thread: onStart first, then onCancel or onStreamResponse.
     */
    public interface OnStationStreamListener {
        void onStart();

        void onCancel();

        void onStreamResponse(StationModel stationModel, String stationId);
    }
}
