/*
 * Searches station call signs by sending a GET request with the search term appended as an "&s="
 * parameter. It parses each '#'-delimited reply line into a SearchCallSignModel and reports the
 * result through CallBack. Before parsing, each raw reply is also stored through
 * AppApplication.addToSearchApiBackup under type "3", stamped with the task's creation time. The
 * primary domain is tried first, then the backup domain up to three more times, and an attempt
 * fails when it adds no rows. onPostExecute turns the list into onComplete or onError, and
 * cancelAsync stops the task and its request.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.models.SearchApiBackupModel;
import com.welnera.radioworld.models.SearchCallSignModel;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GetSearchCallSignTask extends AsyncTask<Void, Void, Void> {

    private List<SearchCallSignModel> mCallSignSearchData;
    private NetworkAPIHandler mHandler;
    private String mSearchTerm;
    private CallBack mCallback;
    private Calendar mCalenderObj;


    /**
     * The Calendar is captured once here, so every backup entry this task stores carries the same
     * timestamp. The handler is taken and the task started only when a callback is given. Because
     * of execute(), the constructor must run on the main thread.
     */
    public GetSearchCallSignTask(String searchTerm, CallBack callback) {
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
        // The list is created on the main thread before doInBackground starts and is shared across
        // attempts. A retry happens only when the list is still empty, so rows from different
        // replies are never mixed.
        mCallSignSearchData = new ArrayList<SearchCallSignModel>();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Retries here run without checking isCancelled. Only parse checks it, clearing the list
        // and stopping as soon as cancellation is seen.
        try {

            String apiResponse = mHandler.get(getAPI(false));
            if (!TextUtils.isEmpty(apiResponse)) {
                parse(apiResponse);
            }

            if (mCallSignSearchData.size() == 0)
                throw new Exception("Error 1");

        } catch (Exception e) {
            try {
                String apiResponse = mHandler.get(getAPI(true));
                if (!TextUtils.isEmpty(apiResponse)) {
                    parse(apiResponse);
                }
                if (mCallSignSearchData.size() == 0)
                    throw new Exception("Error 2");
            } catch (Exception e1) {
                try {
                    String apiResponse = mHandler.get(getAPI(true));
                    if (!TextUtils.isEmpty(apiResponse)) {
                        parse(apiResponse);
                    }
                    if (mCallSignSearchData.size() == 0)
                        throw new Exception("Error 3");
                } catch (Exception e2) {
                    try {
                        String apiResponse = mHandler.get(getAPI(true));
                        if (!TextUtils.isEmpty(apiResponse)) {
                            parse(apiResponse);
                        }
                        if (mCallSignSearchData.size() == 0)
                            throw new Exception("Error 4");
                    } catch (Exception e3) {
                        // Reached after four failed attempts. onPostExecute still follows and,
                        // unless cancelled, calls onError on the main thread.
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Logger.show("SRCH: " + mCallSignSearchData.size());
        if (!isCancelled()) {
            if (mCallSignSearchData.size() > 0) {
                // A reply made of a single row whose name trims to "-3" is turned into an empty
                // onComplete. onError is kept for the case where no row was parsed at all.
                if (mCallSignSearchData.size() == 1 && mCallSignSearchData.get(0).getCallSignName() != null && mCallSignSearchData.get(0).getCallSignName().trim().equals("-3")) {
                    mCallSignSearchData.clear();
                    mCallback.onComplete(mCallSignSearchData);
                } else {
                    mCallback.onComplete(mCallSignSearchData);
                }
            } else {
                mCallback.onError();
            }
        } else {
            mCallback.onCancel();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mCallback.onCancel();
    }

    private String getAPI(boolean isBackup) {
        // The URL is the primary or backup domain, then the search endpoint resource, then "&s="
        // followed by the term. The term is added as given, with no encoding in this class.
        String api = DomainHelper.getDomain(AppApplication.getInstance(), isBackup) + AppApplication.getInstance().getString(R.string.api_search_sign) + getPostData();
        return api;
    }

    private String getPostData() {
        StringBuilder data = new StringBuilder();
        data.append("&s=" + mSearchTerm);
        Logger.show(data.toString());
        return data.toString();
    }

    /**
     * The raw reply is stored in the search backup before any line is parsed, so even a reply that
     * yields no rows is kept. Each line holding '#' adds one row.
     */
    private void parse(String searchApiBackup) throws IOException {
        AppApplication.getInstance().addToSearchApiBackup(new SearchApiBackupModel("3", mCalenderObj.getTimeInMillis(), searchApiBackup));

        String line;
        BufferedReader reader = new BufferedReader(new StringReader(searchApiBackup));
        while ((line = reader.readLine()) != null) {
            if (isCancelled()) {
                mCallSignSearchData.clear();
                return;
            }
            if (line.contains("#")) {
                SearchCallSignModel callSignModel = getCallSign(line);
                if (callSignModel != null) {
                    mCallSignSearchData.add(callSignModel);
                }
            }
        }
    }

    /**
     * Position 0 becomes the code and position 1 the name, and further fields are ignored. For
     * example, "K1#Name#x" gives the code "K1" and the name "Name". A line of only '#' characters
     * splits into zero fields and returns null, which parse leaves out.
     */
    private SearchCallSignModel getCallSign(String str) {
        String[] callSignItem = str.split("#");
        if (callSignItem != null && callSignItem.length > 0) {
            SearchCallSignModel searchCallSignModel = new SearchCallSignModel();
            for (int i = 0; i < callSignItem.length; i++) {
                switch (i) {
                    case 0:
                        searchCallSignModel.setCallSignCode(callSignItem[i]);
                        break;
                    case 1:
                        searchCallSignModel.setCallSignName(callSignItem[i]);
                        break;
                }
            }
            return searchCallSignModel;
        } else {
            return null;
        }
    }

    /**
     * This acts only while the task is RUNNING. It interrupts the worker, aborts the handler's
     * request and swallows any exception.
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

    /**
     * onStart is called on the main thread before the request is made. Afterwards the task reports
     * onComplete with a possibly empty list, onError when no row was found, or onCancel.
     */
    public interface CallBack {
        void onStart();

        void onError();

        void onComplete(List<SearchCallSignModel> response);

        void onCancel();
    }
}
