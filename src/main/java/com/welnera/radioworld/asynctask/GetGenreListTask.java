/*
 * Downloads the genre list from the radio API in the background and hands it to an
 * OnGenreListCallback on the main thread. The constructor starts the task itself. onPreExecute
 * gets the shared NetworkAPIHandler and reports the start, then doInBackground makes up to four
 * GET attempts, each running parse to fill mList. mList is the only result passed from the worker
 * thread to onPostExecute: null means nothing usable arrived, and it is what triggers the next
 * attempt. Genres named in the country preferences are moved to the head of the list.
 */
package com.welnera.radioworld.asynctask;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.interfaces.OnGenreListCallback;
import com.welnera.radioworld.models.GenreModel;
import com.welnera.radioworld.utils.ApiDataHelper;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class GetGenreListTask extends AsyncTask<Void, Void, Void> {
    /**
     * Held only to check, before starting, that the activity is not finishing.
     */
    private Activity activity;
    private OnGenreListCallback callback;
    /**
     * Parsed genres; null until a parse yields at least one entry, and reset to null on any parse
     * failure or cancellation.
     */
    private List<GenreModel> mList;
    private NetworkAPIHandler handler;

    /**
     * Starts execution at once on the shared thread pool, but only when both arguments are
     * non-null and the activity is not finishing; otherwise the object is built and never runs, so
     * callers do not call execute themselves.
     */
    public GetGenreListTask(Activity activity, OnGenreListCallback callback) {
        this.activity = activity;
        this.callback = callback;
        if (this.activity != null && this.callback != null) {
            if (!activity.isFinishing()) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The handler is resolved here rather than in the constructor, and cancel() checks it for
        // null because it is set only once the task has begun.
        if (handler == null) {
            handler = NetworkAPIHandler.getInstance();
        }
        // callback is non-null here because the constructor only executes the task when it is.
        callback.onStartTask();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The first attempt uses the primary domain (getAPI(false)), and each later one asks
        // DomainHelper for the second domain. An attempt ends the task when parse produced a list
        // or the task was cancelled; otherwise it throws so the next catch block tries again.
        try {
            String res = handler.get(getAPI(false));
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
                String res = handler.get(getAPI(true));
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
                    String res = handler.get(getAPI(true));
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
                        String res = handler.get(getAPI(true));
                        if (!TextUtils.isEmpty(res)) {
                            parse(res);
                        }
                        if (mList != null || isCancelled()) {
                            return null;
                        } else {
                            throw new Exception("Retry 4");
                        }

                    } catch (Exception e4) {
                        // After the fourth failed attempt mList is still null, so onPostExecute
                        // passes a null list to onCompleteTask.
                        return null;
                    }
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            // Any exception thrown by the callback itself is turned into a cancel notification.
            if (callback != null) {
                if (isCancelled()) {
                    callback.onCancelTask();
                } else {
                    callback.onCompleteTask(mList);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onCancelTask();
            }
        }
    }

    /**
     * Aborts the in-flight request through the shared handler before flagging the AsyncTask as
     * cancelled; it does nothing unless the task is RUNNING, and any error is swallowed.
     */
    public void cancel() {
        try {
            if (getStatus() == Status.RUNNING) {
                if (handler != null) {
                    handler.cancel();
                }
                cancel(true);
            }
        } catch (Exception e) {
        }
    }

    private void parse(String res) {
        try {
            // preferred genres of the country are placed before the rest
            List<JSONObject> list = ApiDataHelper.getInstance().getCountryPreferencesList("Genre");
            // One slot per preference entry; a preferred genre is stored at its preference
            // position instead of being appended, so slot order fixes the order of the preferred
            // block.
            GenreModel[] empty = new GenreModel[list.size()];
            // The reversal happens before getPosition is asked for a slot, so positions refer to
            // the reversed list.
            Collections.reverse(list);

            BufferedReader bufferedReader = new BufferedReader(new StringReader(res));
            mList = new ArrayList<GenreModel>();
            String line = "";

            while ((line = bufferedReader.readLine()) != null) {
                // Cancelling mid-parse drops the partial list; mList ends null either way, since
                // the code after the loop then fails on the null list and the catch resets it.
                if (isCancelled()) {
                    mList = null;
                    break;
                }
                if (line.contains("#")) {
                    Logger.show(line);
                    GenreModel model = new GenreModel();
                    // Fields are read in order id, title, station count, image; StringTokenizer
                    // skips empty tokens, so a line like id##count moves the count into the title
                    // field.
                    StringTokenizer st = new StringTokenizer(line.trim(), "#");
                    if (st.hasMoreTokens()) {
                        model.setGenreId(st.nextToken());
                    }
                    if (st.hasMoreTokens()) {
                        model.setGenreTitle(st.nextToken());
                    }
                    if (st.hasMoreTokens()) {
                        model.setGenreStationCount(st.nextToken());
                    }
                    if (st.hasMoreTokens()) {
                        // "~" marks a missing image
                        final String genreImage = st.nextToken();
                        if (!TextUtils.isEmpty(genreImage) && !genreImage.equals("~")) {
                            // The image token is a path relative to the configured image base URL.
                            model.setGenreImage(AppApplication.getInstance().getConfigModel().getImageBaseUrl() + genreImage);
                        }
                    }

                    /**
                     * A preferred genre goes into its preference slot, which ends up at the top of the list.
                     */
                    if (list.size() != 0) {
                        if (ApiDataHelper.getInstance().contains(list, model.getGenreId())) {
                            // If two lines carry the same preferred id, the later one overwrites
                            // the earlier one in the slot.
                            empty[ApiDataHelper.getInstance().getPosition(list, model.getGenreId())] = model;
                        } else {
                            mList.add(model);
                        }
                    } else {
                        mList.add(model);
                    }

                }
            }
            List<GenreModel> genreModelFinalArray = new ArrayList<GenreModel>(Arrays.asList(empty));
            // Unfilled slots, meaning preferred genres absent from the response, are removed
            // before the block is prepended. Example: three preferences with only slots 0 and 2
            // filled give a two-item block placed ahead of all other genres.
            genreModelFinalArray.removeAll(Collections.singleton(null));
            if (genreModelFinalArray.size() != 0) {
                mList.addAll(0, genreModelFinalArray);
            }
            // An empty result is treated like a failure, so doInBackground tries again.
            if (mList.size() == 0) {
                mList = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            mList = null;
        }
    }

    private String getAPI(boolean isSecond) {
        // Builds domain plus genre endpoint resource plus query parameters; isSecond selects which
        // domain DomainHelper returns.
        return DomainHelper.getDomain(AppApplication.getInstance(), isSecond) + AppApplication.getInstance().getString(R.string.api_genre) + getPostData();
    }

    private String getPostData() {
        StringBuilder builder = new StringBuilder();
        String local_code = "";
        try {
            // getISO3Language gives the three-letter code, e.g. eng for an English locale; if it
            // throws because no such code exists, lc is sent empty.
            local_code = Locale.getDefault().getISO3Language();
        } catch (Exception e) {
            // Do Nothing
        }

        builder.append("&lc=" + local_code);
        builder.append("&cc=" + AppApplication.getCountryCode());
        Logger.show(builder.toString());
        return builder.toString();
    }
}
