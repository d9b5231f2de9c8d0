/*
 * Fetches the stations of one genre with a form POST, parses the '#'-separated reply into
 * StationModel objects and passes them, together with the genre, to an OnGenreStationListCallback.
 * The constructor starts the task on the default serial executor. doInBackground makes up to four
 * POST attempts, each calling parse, which builds mList line by line through getStation. mList is
 * shared between the worker and the main thread, and null means no usable result. On completion,
 * stations whose country code matches the user's country are moved to the front before the
 * callback receives the list.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.interfaces.OnGenreStationListCallback;
import com.welnera.radioworld.models.GenreModel;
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

public class GetGenreStationTask extends AsyncTask<Void, Void, Void> {
    /**
     * Supplies gen_id for the request and is passed back unchanged with the result.
     */
    private GenreModel genreModel;
    private List<StationModel> mList;
    private OnGenreStationListCallback callback;
    /**
     * Chooses between the two genre-station endpoint resources; this is independent of the primary
     * or second domain chosen per attempt.
     */
    private boolean isSecondApi = false;
    private NetworkAPIHandler handler;

    /**
     * Uses execute(), so unlike the list tasks this one runs on AsyncTask's serial executor;
     * nothing runs unless callback and genreModel are non-null.
     */
    public GetGenreStationTask(OnGenreStationListCallback callback, GenreModel genreModel, boolean isSecondApi) {
        this.callback = callback;
        this.genreModel = genreModel;
        this.isSecondApi = isSecondApi;
        if (callback != null && genreModel != null) {
            execute();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (handler == null) {
            handler = NetworkAPIHandler.getInstance();
        }
        // callback is non-null here because the constructor only executes when it is.
        callback.onStart();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The first attempt goes to the primary domain and the three retries to the second one. An
        // attempt returns when mList is non-null or the task is cancelled, and otherwise throws
        // into the next catch; getPostData is rebuilt for every attempt.
        try {
            String res = handler.postFormRequest(getApi(false), getPostData());
            if (!TextUtils.isEmpty(res)) {
                parse(res);
            }
            if (mList != null || isCancelled()) {
                return null;
            } else {
                throw new Exception("Retry 1");
            }

        } catch (Exception e1) {
            try {
                String res = handler.postFormRequest(getApi(true), getPostData());
                if (!TextUtils.isEmpty(res)) {
                    parse(res);
                }
                if (mList != null || isCancelled()) {
                    return null;
                } else {
                    throw new Exception("Retry 2");
                }

            } catch (Exception e2) {
                try {
                    String res = handler.postFormRequest(getApi(true), getPostData());
                    if (!TextUtils.isEmpty(res)) {
                        parse(res);
                    }
                    if (mList != null || isCancelled()) {
                        return null;
                    } else {
                        throw new Exception("Retry 3");
                    }

                } catch (Exception e3) {
                    try {
                        String res = handler.postFormRequest(getApi(true), getPostData());
                        if (!TextUtils.isEmpty(res)) {
                            parse(res);
                        }
                        if (mList != null || isCancelled()) {
                            return null;
                        } else {
                            throw new Exception("Retry 4");
                        }

                    } catch (Exception e4) {
                        // Four failures leave mList null.
                        return null;
                    }
                }
            }
        }
    }

    private void parse(String res) {
        try {
            Logger.show(res);
            BufferedReader bufferedReader = new BufferedReader(new StringReader(res));
            mList = new ArrayList<StationModel>();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                // A cancel during parsing discards everything read so far; the size check below
                // then fails on the null list and the catch keeps it null.
                if (isCancelled()) {
                    mList = null;
                    break;
                }
                // Only lines containing '#' are treated as station records; other lines are
                // skipped.
                if (line.contains("#")) {
                    StationModel station = getStation(line);
                    if (station != null) {
                        mList.add(station);
                    }
                }
            }
            // An empty station list counts as a failure, so the next attempt runs.
            if (mList.size() == 0) {
                mList = null;
            }

        } catch (Exception e) {
            mList = null;

        }
    }

    // fields are separated by "#", "~" marks an empty field
    private StationModel getStation(String line) {
        // String.split keeps empty fields between separators but drops trailing empty ones, so
        // positions stay aligned and a short line just leaves the later fields unset. A line made
        // only of '#' characters splits to an empty array and yields null.
        String args[] = line.split("#");
        if (args != null && args.length > 0) {
            StationModel model = new StationModel();
            // The index selects the field: 0 id, 1 name, 2 logo, 3 web URL, 4 short-URL key, 5
            // genre, 6 ISO3 language, 7 language, 8 callsign, 9 frequency, 10 city, 11 state, 12
            // country, 13 country code, 14 play count, 15 favorite count, 16 stream link, 17
            // stream type, 18 bitrate, 19 more-stations flag; fields past 19 are ignored.
            for (int i = 0; i < args.length; i++) {
                switch (i) {
                    case 0:
                        model.setStationId(args[i]);
                        break;
                    case 1:
                        model.setStationName(args[i]);
                        break;
                    case 2:
                        final String stationLogo = args[i];
                        if (!TextUtils.isEmpty(stationLogo) && !stationLogo.equals("~")) {
                            // The logo is a path relative to the configured image base URL.
                            model.setImageUrl(AppApplication.getInstance().getConfigModel().getImageBaseUrl() + stationLogo);
                        }
                        break;
                    case 3:
                        if (!args[i].equals("~")) {
                            model.setStationWebUrl(args[i]);
                        }
                        break;
                    case 4:
                        if (!args[i].equals("~")) {
                            // The key is appended to a fixed short-link base.
                            String shortUrl = "http://short.example/r/" + args[i];
                            model.setStationShortUrl(shortUrl);
                        }
                        break;
                    case 5:
                        if (!args[i].equals("~")) {
                            model.setStationGenre(args[i]);
                        }
                        break;
                    case 6:
                        if (!args[i].equals("~")) {
                            model.setStationISO3LanguageCode(args[i]);
                        }
                        break;
                    case 7:
                        if (!args[i].equals("~")) {
                            model.setStationLanguage(args[i]);
                        }
                        break;
                    case 8:
                        if (!args[i].equals("~")) {
                            model.setStationCallsign(args[i]);
                        }
                        break;
                    case 9:
                        if (!args[i].equals("~")) {
                            model.setStationFrequency(args[i]);
                        }
                        break;
                    case 10:
                        if (!args[i].equals("~")) {
                            model.setStationCity(args[i]);
                        }
                        break;
                    case 11:
                        if (!args[i].equals("~")) {
                            model.setStationState(args[i]);
                        }
                        break;
                    // Fields 0, 1, 12, 14 to 17 and 19 are stored as given, even when they hold
                    // '~'.
                    case 12:
                        model.setStationCountry(args[i]);
                        break;
                    case 13:
                        if (!args[i].equals("~")) {
                            model.setStationCountryCode(args[i]);
                        }
                        break;
                    case 14:
                        model.setPlayCount(args[i]);
                        break;
                    case 15:
                        model.setFavoriteCount(args[i]);
                        break;
                    case 16:
                        model.setStreamLink(args[i]);
                        break;
                    case 17:
                        model.setStreamType(args[i]);
                        break;
                    case 18:
                        if (!args[i].equals("~")) {
                            model.setStationBitrate(args[i]);
                        }
                        break;
                    case 19:
                        model.setMoreStationFlag(args[i]);
                        break;
                    default:
                        break;
                }
            }
            return model;
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            if (callback != null) {
                if (isCancelled()) {
                    callback.onCancel();
                } else {
                    try {
                        if (mList != null) {
                            // The user's country code is lowercased for comparison, and the value
                            // na disables the reordering.
                            String country_code = AppApplication.getCountryCode().toLowerCase();
                            if (!country_code.equals("na")) {
                                int index = 0;
                                // Each match is inserted at index, and its old copy, now shifted
                                // to i + 1, is removed, so matches keep their relative order.
                                // Example with code us and countries [us, de, us]: i = 0 leaves
                                // the list unchanged with index 1, then i = 2 moves the last
                                // station to position 1, giving [us, us, de].
                                for (int i = 0; i < mList.size(); i++) {
                                    // Move stations of the user's country to the front
                                    if (country_code.equals(mList.get(i).getStationCountryCode().toLowerCase())) {
                                        mList.add(index, mList.get(i));
                                        mList.remove(i + 1);
                                        index += 1;
                                    }
                                }
                            }
                        } else {
                            callback.onCancel();
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                    // Reached on every run that was not cancelled, with mList possibly null.
                    callback.onComplete(mList, genreModel);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls onCancelled instead of onPostExecute once cancel has been requested, so
        // this is where the callback learns of a cancellation.
        super.onCancelled();
        if (callback != null) {
            callback.onCancel();
        }
    }

    /**
     * Unlike the list tasks, this flags cancellation before aborting the request through the
     * shared handler; it acts only while RUNNING and swallows any error.
     */
    public void cancel() {
        try {
            if (getStatus() == Status.RUNNING) {
                cancel(true);
                if (handler != null) {
                    handler.cancel();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * True only after onPostExecute or onCancelled has run.
     */
    public boolean isFinished() {
        return getStatus() == Status.FINISHED;
    }

    private String getApi(boolean isSecond) {
        // isSecondApi picks the endpoint resource, and isSecond picks the domain.
        if (isSecondApi) {
            return DomainHelper.getDomain(AppApplication.getInstance(), isSecond) + AppApplication.getInstance().getString(R.string.api_genre_station_2);
        }
        return DomainHelper.getDomain(AppApplication.getInstance(), isSecond) + AppApplication.getInstance().getString(R.string.api_genre_station_1);
    }

    // return post data.
    private FormBody getPostData() {
        Logger.show("GenID: " + genreModel.getGenreId());
        String local_code = "";
        try {
            local_code = Locale.getDefault().getISO3Language();
        } catch (Exception e) {
        }
        // gen_id is the genre id as text and lc is the three-letter locale language code, left
        // empty if none could be determined.
        return new FormBody.Builder().add("gen_id", String.valueOf(genreModel.getGenreId())).add("lc", local_code).build();
    }
}
