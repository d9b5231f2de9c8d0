/*
 * Searches genres by sending a GET request with the search term appended as an "&s=" parameter. It
 * parses '#'-delimited reply lines into SearchGenreModel objects (id, title) and reports the
 * result through CallBack. Each raw reply is first stored through
 * AppApplication.addToSearchApiBackup under type "2", stamped with the task's creation time. The
 * primary domain is tried first, then the backup domain up to three more times, and an attempt
 * fails when it adds no rows. Unlike the call-sign search, each retry is skipped once the task has
 * been cancelled.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.models.SearchApiBackupModel;
import com.welnera.radioworld.models.SearchGenreModel;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GetSearchGenreTask extends AsyncTask<Void, Void, Void> {

    private List<SearchGenreModel> mGenreSearchData;
    private NetworkAPIHandler mHandler;
    private String mSearchTerm;
    private CallBack mCallback;
    private Calendar mCalenderObj;


    /**
     * The Calendar is taken once, so all backup entries from this task share one timestamp. The
     * task starts at once only when a callback is given, which requires construction on the main
     * thread.
     */
    public GetSearchGenreTask(String searchTerm, CallBack callback) {
        mCallback = callback;
        mCalenderObj = Calendar.getInstance();
        mSearchTerm = searchTerm;
        if (mCallback != null) {
            mHandler = NetworkAPIHandler.getInstance();
            this.execute();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mCallback.onStart();
        // The list is created on the main thread before the background work starts. It is shared
        // by all attempts, and a retry happens only while it is still empty.
        mGenreSearchData = new ArrayList<SearchGenreModel>();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {

            String apiResponse = mHandler.get(getAPI(false));
            if (!TextUtils.isEmpty(apiResponse)) {
                parse(apiResponse);
            }

            if (mGenreSearchData.size() == 0)
                throw new Exception("Error 1");

        } catch (Exception e) {
            // Returning here stops the retry chain once cancel has been requested. The cancelled
            // task then reports through onCancelled rather than onPostExecute.
            if (isCancelled()) return null;
            try {
                String apiResponse = mHandler.get(getAPI(true));
                if (!TextUtils.isEmpty(apiResponse)) {
                    parse(apiResponse);
                }
                if (mGenreSearchData.size() == 0)
                    throw new Exception("Error 2");
            } catch (Exception e1) {
                if (isCancelled()) return null;
                try {
                    String apiResponse = mHandler.get(getAPI(true));
                    if (!TextUtils.isEmpty(apiResponse)) {
                        parse(apiResponse);
                    }
                    if (mGenreSearchData.size() == 0)
                        throw new Exception("Error 3");
                } catch (Exception e2) {
                    if (isCancelled()) return null;
                    try {
                        String apiResponse = mHandler.get(getAPI(true));
                        if (!TextUtils.isEmpty(apiResponse)) {
                            parse(apiResponse);
                        }
                        if (mGenreSearchData.size() == 0)
                            throw new Exception("Error 4");
                    } catch (Exception e3) {
                        // Reached after four failures. onPostExecute still runs afterwards and
                        // reports onError on the UI thread unless cancelled.
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Logger.show("SRCH: " + mGenreSearchData.size());
        if (!isCancelled()) {
            if (mGenreSearchData.size() > 0) {
                // A single row whose title trims to "-3" is turned into an empty onComplete.
                // onError is used only when no row was parsed.
                if (mGenreSearchData.size() == 1 && mGenreSearchData.get(0).getGenreTitle().trim().equals("-3")) {
                    mGenreSearchData.clear();
                    mCallback.onComplete(mGenreSearchData);
                } else {
                    mCallback.onComplete(mGenreSearchData);
                }
            } else {
                mCallback.onError();
            }
        } else {
            mCallback.onCancel();
        }
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        mCallback.onCancel();
    }

    private String getAPI(boolean isBackup) {
        // The URL is built from the domain, the genre search resource and "&s=" followed by the
        // raw term, with no encoding added in this class.
        String api = DomainHelper.getDomain(AppApplication.getInstance(), isBackup) + AppApplication.getInstance().getString(R.string.api_search_genre) + getPostData();
        return api;
    }

    private String getPostData() {
        StringBuilder data = new StringBuilder();
        data.append("&s=" + mSearchTerm);
        Logger.show(data.toString());
        return data.toString();
    }

    /**
     * The reply is stored in the search backup before parsing. Cancellation seen during parsing
     * clears the list, so a partial result is never reported.
     */
    private void parse(String searchApiBackup) throws IOException {
        AppApplication.getInstance().addToSearchApiBackup(new SearchApiBackupModel("2", mCalenderObj.getTimeInMillis(), searchApiBackup));
        String line;
        BufferedReader reader = new BufferedReader(new StringReader(searchApiBackup));
        while ((line = reader.readLine()) != null) {
            if (isCancelled()) {
                mGenreSearchData.clear();
                return;
            }
            if (line.contains("#")) {
                SearchGenreModel callSignModel = getGenre(line);
                // Unlike the call-sign parser, whatever getGenre returns is added without a null
                // check.
                mGenreSearchData.add(callSignModel);
            }
        }
    }

    /**
     * Position 0 becomes the genre id and position 1 the title, and further fields are ignored.
     * For example, "7#Jazz" gives the id "7" and the title "Jazz". A line of only '#' characters
     * splits into zero fields and yields null.
     */
    private SearchGenreModel getGenre(String str) {
        String[] callSignItem = str.split("#");
        if (callSignItem != null && callSignItem.length > 0) {
            SearchGenreModel searchCallSignModel = new SearchGenreModel();
            for (int i = 0; i < callSignItem.length; i++) {
                switch (i) {
                    case 0:
                        searchCallSignModel.setGenreId(callSignItem[i]);
                        break;
                    case 1:
                        searchCallSignModel.setGenreTitle(callSignItem[i]);
                        break;
                }
            }
            return searchCallSignModel;
        } else {
            return null;
        }
    }

    /**
     * This acts only while the task is RUNNING. It interrupts the worker, aborts the request and
     * swallows any exception.
     */
    public void cancelAsync() {
        try {
            if (this.getStatus() == Status.RUNNING) {
                cancel(true);
                if (mHandler != null) {
                    mHandler.cancel();
                }
            }
        } catch (Exception e) {

        }
    }

    public interface CallBack {
        void onStart();

        void onError();

        void onComplete(List<SearchGenreModel> response);

        void onCancel();
    }
}
