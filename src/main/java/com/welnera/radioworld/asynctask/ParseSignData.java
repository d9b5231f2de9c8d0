/*
 * Splits a block of text into lines and turns each line containing "#" into a SearchCallSignModel
 * on a background thread, then hands the list to a CallBack on the UI thread. The constructor runs
 * the task only when a callback is supplied, passing its text as the single parameter.
 * onPreExecute creates the list before doInBackground fills it; onPostExecute delivers it, and
 * onCancelled reports cancellation.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.models.SearchCallSignModel;
import com.welnera.radioworld.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class ParseSignData extends AsyncTask<String, Void, Void> {

    private String mSearchTerm;
    private List<SearchCallSignModel> mCallSignSearchData;
    private CallBack mCallback;

    public ParseSignData(String tempSearchTerm, CallBack callback) {
        mCallback = callback;
        mSearchTerm = tempSearchTerm;

        if (mCallback != null) {
            execute(mSearchTerm);
        }
    }

    @Override
    protected Void doInBackground(String... params) {

        try {
            // Null or empty text skips parsing, so onComplete still receives an empty list; a
            // parse exception is only printed, and lines added before it are kept.
            if (!TextUtils.isEmpty(params[0])) {
                parse(params[0]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mCallback.onStart();
        mCallSignSearchData = new ArrayList<>();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        Logger.show("SRCH: " + mCallSignSearchData.size());
        if (!isCancelled()) {
            // Both branches call onComplete, so an empty result counts as completion and onError
            // is never called from this class.
            if (mCallSignSearchData.size() > 0) {
                mCallback.onComplete(mCallSignSearchData);
            } else {
                mCallback.onComplete(mCallSignSearchData);
            }
        } else {
            // CALLBACK TASK IS CANCELLED
            mCallback.onCancel();
        }
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        // CALLBACK TASK IS CANCELLED
        mCallback.onCancel();
    }

    private void parse(String result) throws IOException {

        BufferedReader reader = new BufferedReader(new StringReader(result));

        String line;

        while ((line = reader.readLine()) != null) {

            // Cancelling mid-parse clears the list so that no partial result is kept.
            if (isCancelled()) {
                mCallSignSearchData.clear();
                break;
            }

            if (line.contains("#")) {
                SearchCallSignModel searchCallSign = getCallSign(line);
                mCallSignSearchData.add(searchCallSign);
            }
        }
    }

    private SearchCallSignModel getCallSign(String line) {

        // Fields are positional: "ABC#Radio One" gives code "ABC" and name "Radio One", and extra
        // fields are ignored. A line of only "#" splits to an empty array, because trailing empty
        // strings are dropped, so null is returned.
        String[] split_data = line.split("#");

        if (split_data != null && split_data.length > 0) {

            SearchCallSignModel searchCallSign = new SearchCallSignModel();

            for (int i = 0; i < split_data.length; i++) {

                switch (i) {

                    case 0:
                        searchCallSign.setCallSignCode(split_data[i]);
                        break;

                    case 1:
                        searchCallSign.setCallSignName(split_data[i]);
                        break;

                }
            }

            return searchCallSign;
        }

        return null;
    }

    public interface CallBack {
        void onStart();

        void onError();

        void onCancel();

        void onComplete(List<SearchCallSignModel> data);
    }
}
