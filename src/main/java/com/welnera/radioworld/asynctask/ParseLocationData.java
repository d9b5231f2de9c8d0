/*
 * Splits a block of text into lines and turns each line containing "#" into a SearchLocationModel
 * on a background thread, then hands the list to a CallBack on the UI thread. The constructor runs
 * the task only when a callback is supplied, passing its text as the single parameter.
 * onPreExecute creates the list before doInBackground fills it; onPostExecute delivers it, and
 * onCancelled reports cancellation instead.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.models.SearchLocationModel;
import com.welnera.radioworld.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class ParseLocationData extends AsyncTask<String, Void, Void> {

    private String mSearchTerm;
    private List<SearchLocationModel> mLocationSearchData;
    private CallBack mCallback;

    public ParseLocationData(String tempSearchTerm, CallBack callback) {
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
        mLocationSearchData = new ArrayList<>();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        Logger.show("SRCH: " + mLocationSearchData.size());
        if (!isCancelled()) {
            // Both branches call onComplete, so an empty result counts as completion and onError
            // is never called from this class.
            if (mLocationSearchData.size() > 0) {
                mCallback.onComplete(mLocationSearchData);
            } else {
                mCallback.onComplete(mLocationSearchData);
            }
        } else {
            // CALLBACK TASK IS CANCELLED
            mCallback.onCancel();
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once the task has been cancelled, so this
        // is where onCancel normally reaches the callback.
        super.onCancelled();
        mCallback.onCancel();
    }

    private void parse(String result) throws IOException {

        BufferedReader reader = new BufferedReader(new StringReader(result));

        String line;

        while ((line = reader.readLine()) != null) {

            // Cancelling mid-parse clears the list so that no partial result is kept.
            if (isCancelled()) {
                mLocationSearchData.clear();
                break;
            }

            if (line.contains("#")) {
                SearchLocationModel searchLocation = getLocation(line);
                mLocationSearchData.add(searchLocation);
            }
        }
    }

    private SearchLocationModel getLocation(String line) {

        // Fields are positional: "A#B#C#D" sets name A, code B, country name C and type D. A line
        // with fewer fields, such as "A#B", sets only name and code, and a line of only "#" splits
        // to an empty array, so null is returned.
        String[] split_data = line.split("#");

        if (split_data != null && split_data.length > 0) {

            SearchLocationModel searchLocation = new SearchLocationModel();

            for (int i = 0; i < split_data.length; i++) {

                switch (i) {

                    case 0:
                        searchLocation.setLocationName(split_data[i]);
                        break;

                    case 1:
                        searchLocation.setLocationCode(split_data[i]);
                        break;

                    case 2:
                        searchLocation.setLocationCountryName(split_data[i]);
                        break;

                    case 3:
                        searchLocation.setLocationType(split_data[i]);
                        break;

                }
            }

            return searchLocation;
        }

        return null;
    }

    public interface CallBack {
        void onStart();

        void onError();

        void onCancel();

        void onComplete(List<SearchLocationModel> data);
    }
}
