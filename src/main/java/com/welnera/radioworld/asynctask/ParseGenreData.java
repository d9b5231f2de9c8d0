/*
 * Splits a block of text into lines and turns each line containing "#" into a SearchGenreModel on
 * a background thread, then gives the list to a CallBack on the UI thread. The constructor runs
 * the task only when a callback is supplied, passing its text as the single parameter.
 * onPreExecute creates the list on the UI thread before doInBackground fills it, and onPostExecute
 * delivers it.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.models.SearchGenreModel;
import com.welnera.radioworld.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class ParseGenreData extends AsyncTask<String, Void, Void> {

    private String mSearchTerm;
    private List<SearchGenreModel> mGenreSearchData;
    private CallBack mCallback;

    public ParseGenreData(String tempSearchTerm, CallBack callback) {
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
        mGenreSearchData = new ArrayList<>();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        Logger.show("SRCH: " + mGenreSearchData.size());
        if (!isCancelled()) {
            // Both branches call onComplete, so an empty result is reported as completion and
            // onError is never called from this class.
            if (mGenreSearchData.size() > 0) {
                mCallback.onComplete(mGenreSearchData);
            } else {
                mCallback.onComplete(mGenreSearchData);
            }
        } else {
            // CALLBACK TASK IS CANCELLED
            mCallback.onCancel();
        }
    }

    private void parse(String result) throws IOException {

        BufferedReader reader = new BufferedReader(new StringReader(result));

        String line;

        while ((line = reader.readLine()) != null) {

            // Cancelling mid-parse clears the list so that no partial result is kept.
            if (isCancelled()) {
                mGenreSearchData.clear();
                break;
            }

            if (line.contains("#")) {
                SearchGenreModel SearchGenre = getGenre(line);
                mGenreSearchData.add(SearchGenre);
            }
        }
    }

    private SearchGenreModel getGenre(String line) {

        // Fields are positional: "12#Jazz" gives id "12" and title "Jazz", and fields past the
        // second are ignored. A line of only "#" splits to an empty array, because split drops
        // trailing empty strings, so null is returned.
        String[] split_data = line.split("#");

        if (split_data != null && split_data.length > 0) {

            SearchGenreModel SearchGenre = new SearchGenreModel();

            for (int i = 0; i < split_data.length; i++) {

                switch (i) {

                    case 0:
                        SearchGenre.setGenreId(split_data[i]);
                        break;

                    case 1:
                        SearchGenre.setGenreTitle(split_data[i]);
                        break;

                }
            }

            return SearchGenre;
        }

        return null;
    }

    public interface CallBack {
        void onStart();

        void onError();

        void onCancel();

        void onComplete(List<SearchGenreModel> data);
    }
}
