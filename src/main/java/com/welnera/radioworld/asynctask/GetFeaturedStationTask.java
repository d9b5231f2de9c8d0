/*
 * Fetches the featured stations for the app's current country on a background thread and delivers
 * them to an OnStationListCallback. The constructor executes the task immediately, and
 * doInBackground posts the form from getPostData to the URL from getAPI. parse builds one
 * StationModel per '#' row with getStation, and onPostExecute or onCancelled reports the outcome.
 * The first request goes to the primary domain and up to three retries go to the backup domain,
 * until a response parses.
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

public class GetFeaturedStationTask extends AsyncTask<Void, Void, Void> {

    /**
     * Non-null while the task runs, because execution only starts when a listener is given.
     */
    private OnStationListCallback listener;

    /**
     * Body of the latest attempt, overwritten by each retry.
     */
    private String response;

    /**
     * Null after four failed attempts; otherwise the parsed stations, possibly none.
     */
    private List<StationModel> mDataList;

    private NetworkAPIHandler handler;


    /**
     * Executes the task at once unless the listener is null, in which case the task never starts.
     * AsyncTask requires this call on the main thread.
     */
    public GetFeaturedStationTask(OnStationListCallback listener) {

        this.listener = listener;

        if (this.listener != null)
            execute();

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Set on the main thread before doInBackground, so every attempt and cancel() use the same
        // handler.
        handler = NetworkAPIHandler.getInstance();

        listener.onStart();
    }

    /**
     * A retry is triggered when the body is empty, when parse throws, or when parse returns null
     * after a cancellation mid-read. A readable response with no rows ends the loop with an empty
     * list. After the fourth failure, mDataList is set to null.
     */
    @Override
    protected Void doInBackground(Void... params) {
        // first try
        try {
            response = handler.postFormRequest(this.getAPI(false), getPostData());

            if (TextUtils.isEmpty(response))
                throw new Exception("Blank Response");

            mDataList = parse(response);

            if (mDataList == null)
                throw new Exception("Blank Response");

        } catch (Exception error) {

            // second try
            try {
                response = handler.postFormRequest(this.getAPI(true), getPostData());

                if (TextUtils.isEmpty(response))
                    throw new Exception("Blank Response");

                mDataList = parse(response);

                if (mDataList == null)
                    throw new Exception("Blank Response");


            } catch (Exception exception1) {

                // third try
                try {
                    response = handler.postFormRequest(this.getAPI(true), getPostData());

                    if (TextUtils.isEmpty(response))
                        throw new Exception("Blank Response");

                    mDataList = parse(response);

                    if (mDataList == null)
                        throw new Exception("Blank Response");

                } catch (Exception exception2) {

                    // fourth try
                    try {
                        response = handler.postFormRequest(this.getAPI(true), getPostData());

                        if (TextUtils.isEmpty(response))
                            throw new Exception("Blank Response");

                        mDataList = parse(response);

                        if (mDataList == null)
                            throw new Exception("Blank Response");

                    } catch (Exception exception3) {

                        mDataList = null;

                    }

                }
            }
        }

        return null;
    }

    /**
     * Only a non-empty list reaches onComplete; an empty list and a null list both map to onError.
     * Any exception the listener throws is swallowed.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        try {

            if (listener != null) {

                if (isCancelled())
                    listener.onCancel();

                else {
                    if (mDataList != null) {

                        if (mDataList.size() > 0)
                            listener.onComplete(mDataList);
                        else
                            listener.onError();

                    } else {
                        listener.onError();
                    }
                }
            }

        } catch (Exception exception) {

        }
    }

    /**
     * AsyncTask calls this on the main thread in place of onPostExecute after a cancellation, so
     * the listener hears onCancel.
     */
    @Override
    protected void onCancelled(Void result) {
        super.onCancelled(result);
        try {
            if (listener != null) {
                listener.onCancel();
            }
        } catch (Exception e) {
            //Do nothing
        }
    }

    private String getAPI(boolean isBackupDomain) {

        // The flag chooses the primary or backup domain from DomainHelper, and the
        // featured-station path from a string resource is appended.
        return DomainHelper.getDomain(AppApplication.getInstance(), isBackupDomain) + AppApplication.getInstance().getString(R.string.api_featured_station);

    }

    /**
     * Sends "cc" from AppApplication.getCountryCode() and "lc" as the default locale's
     * three-letter language code. "lc" falls back to "" if getISO3Language throws.
     */
    private FormBody getPostData() {
        String languageCode = "";

        try {

            languageCode = Locale.getDefault().getISO3Language();

        } catch (Exception e) {

            //Ignored.
        }

        FormBody formBody = new FormBody.Builder()
                .add("cc", AppApplication.getCountryCode())
                .add("lc", languageCode)
                .build();

        return formBody;
    }

    /**
     * Does nothing unless the task is RUNNING. Otherwise it calls cancel(true), which interrupts
     * the worker, and then the handler's cancel().
     */
    public void cancel() {
        try {
            if (getStatus() == Status.RUNNING) {
                cancel(true);
                if (handler != null)
                    handler.cancel();
            }
        } catch (Exception e) {
            //ignored
        }
    }

    /**
     * Each line containing '#' is parsed as a station, and other lines are skipped. Cancellation
     * between lines makes parse return null rather than a partial list.
     */
    private List<StationModel> parse(String responseString) throws Exception {

        List<StationModel> list = new ArrayList<>();

        BufferedReader bufferedReader = new BufferedReader(new StringReader(responseString));

        String row;

        while ((row = bufferedReader.readLine()) != null) {

            if (isCancelled()) {
                list = null;
                break;
            }

            if (row.contains("#")) {

                StationModel model = getStation(row);

                if (model != null) {
                    list.add(model);
                }
            }
        }

        bufferedReader.close();

        return list;
    }

    /**
     * Columns 0 to 19 are assigned by position, and extra columns are ignored. In most columns an
     * exact "~" means no value, but columns 0, 1, 12, 14 to 17 and 19 keep whatever text they
     * hold. Because split drops trailing empty strings, "id#name##" fills only the id and name.
     */
    private StationModel getStation(String row) {

        String[] columns = row.split("#");

        if (columns != null && columns.length > 0) {
            StationModel model = new StationModel();

            for (int index = 0; index < columns.length; index++) {

                switch (index) {

                    case 0:
                        model.setStationId(columns[index]);
                        break;

                    case 1:
                        model.setStationName(columns[index]);
                        break;

                    case 2:
                        String logoUrl = columns[index];
                        // The logo path is used unchanged, appended directly to the configured
                        // image base URL.
                        if (!TextUtils.isEmpty(logoUrl) && !logoUrl.equals("~"))
                            model.setImageUrl(AppApplication.getInstance().getConfigModel().getImageBaseUrl() + logoUrl);
                        break;

                    case 3:
                        if (!columns[index].equals("~"))
                            model.setStationWebUrl(columns[index]);
                        break;

                    case 4:
                        // Only the key arrives in the column; the fixed short-link prefix is
                        // prepended to form the full link.
                        if (!columns[index].equals("~"))
                            model.setStationShortUrl("http://short-link.example/r/" + columns[index]);
                        break;

                    case 5:
                        if (!columns[index].equals("~"))
                            model.setStationGenre(columns[index]);
                        break;

                    case 6:
                        if (!columns[index].equals("~"))
                            model.setStationISO3LanguageCode(columns[index]);
                        break;

                    case 7:
                        if (!columns[index].equals("~"))
                            model.setStationLanguage(columns[index]);
                        break;

                    case 8:
                        if (!columns[index].equals("~"))
                            model.setStationCallsign(columns[index]);
                        break;

                    case 9:
                        if (!columns[index].equals("~"))
                            model.setStationFrequency(columns[index]);
                        break;

                    case 10:
                        if (!columns[index].equals("~"))
                            model.setStationCity(columns[index]);
                        break;

                    case 11:
                        if (!columns[index].equals("~"))
                            model.setStationState(columns[index]);
                        break;

                    case 12:
                        model.setStationCountry(columns[index]);
                        break;

                    case 13:
                        if (!columns[index].equals("~"))
                            model.setStationCountryCode(columns[index]);
                        break;

                    case 14:
                        model.setPlayCount(columns[index]);
                        break;

                    case 15:
                        model.setFavoriteCount(columns[index]);
                        break;

                    case 16:
                        model.setStreamLink(columns[index]);
                        break;

                    case 17:
                        model.setStreamType(columns[index]);
                        break;

                    case 18:
                        if (!columns[index].equals("~"))
                            model.setStationBitrate(columns[index]);
                        break;

                    case 19:
                        model.setMoreStationFlag(columns[index]);
                        break;
                }
            }

            return model;
        }
        return null;
    }
}
