/*
 * Fetches location matches for a search term on a background thread and hands them to a CallBack
 * on the main thread. The constructor starts the task itself, but only when a callback is given.
 * onPreExecute then signals onStart and creates the result list, which doInBackground fills
 * through parse and getLocation. The request goes once to the primary domain and up to three more
 * times to the backup domain. Each later attempt runs only after the previous one threw or left
 * the list empty. onPostExecute or onCancelled then finishes the run with one of onComplete,
 * onError or onCancel.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.models.SearchApiBackupModel;
import com.welnera.radioworld.models.SearchLocationModel;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GetSearchLocationTask extends AsyncTask<Void, Void, Void> {

    private String mSearchTerm;
    private CallBack mCallback;
    private NetworkAPIHandler mHandler;
    /**
     * Captured once at construction, so every backup entry written by parse carries the time the
     * task was created, not the time the response arrived.
     */
    private Calendar mCalenderObj;
    /**
     * Created in onPreExecute, so it is null until the task is executed; parse appends to it and
     * onPostExecute reads its size to pick the outcome.
     */
    private List<SearchLocationModel> mLocationSearchData;

    public GetSearchLocationTask(String searchTerm, CallBack callback) {
        this.mCallback = callback;
        mCalenderObj = Calendar.getInstance();
        mSearchTerm = searchTerm;
        // Without a callback the task is never executed, which is why the lifecycle methods call
        // mCallback without null checks. AsyncTask requires execute to be called on the main
        // thread, so the task must be constructed there.
        if (this.mCallback != null) {
            mHandler = NetworkAPIHandler.getInstance();
            execute();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mCallback.onStart();
        mLocationSearchData = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // The first attempt uses the primary domain (isBackup false). A null or empty body
            // skips parsing and falls through to the size check, which throws to start the next
            // attempt.
            String data = mHandler.get(getAPI(false));
            if (!TextUtils.isEmpty(data)) {
                parse(data);
            }
            if (mLocationSearchData.size() == 0) {
                throw new Exception("Error 1");
            }
        } catch (Exception ex) {
            try {
                // This attempt and the two nested ones below all ask DomainHelper for the backup
                // domain, giving three backup tries; a network exception or an empty list moves on
                // to the next one.
                String data = mHandler.get(getAPI(true));
                if (!TextUtils.isEmpty(data)) {
                    parse(data);
                }
                if (mLocationSearchData.size() == 0) {
                    throw new Exception("Error 2");
                }
            } catch (Exception ex1) {
                try {
                    String data = mHandler.get(getAPI(true));
                    if (!TextUtils.isEmpty(data)) {
                        parse(data);
                    }
                    if (mLocationSearchData.size() == 0) {
                        throw new Exception("Error 3");
                    }
                } catch (Exception ex2) {
                    try {
                        String data = mHandler.get(getAPI(true));
                        if (!TextUtils.isEmpty(data)) {
                            parse(data);
                        }
                        if (mLocationSearchData.size() == 0) {
                            throw new Exception("Error 4");
                        }
                    } catch (Exception ex3) {
                        // All attempts failed; onPostExecute sees the empty list and reports the
                        // error on the main thread.
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Logger.show("SRCH: " + mLocationSearchData.size());
        if (!isCancelled()) {
            if (mLocationSearchData.size() > 0) {
                // A result of exactly one row whose name trims to "-3" becomes an empty
                // completion, not an error. For example, a body holding only "-3#x" yields
                // onComplete with an empty list, while a body with no rows yields onError.
                if (mLocationSearchData.size() == 1 && mLocationSearchData.get(0).getLocationName().trim().equals("-3")) {
                    mLocationSearchData.clear();
                    mCallback.onComplete(mLocationSearchData);
                } else {
                    mCallback.onComplete(mLocationSearchData);
                }
            } else {
                mCallback.onError();
            }
        } else {
            mCallback.onCancel();
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute once cancel has been requested, so the caller
     * gets onCancel even if doInBackground ran to the end.
     */
    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        mCallback.onCancel();
    }

    private String getAPI(boolean isBackup) {
        // The endpoint path comes from a string resource and is appended to either the primary or
        // the backup domain.
        String domain = DomainHelper.getDomain(AppApplication.getInstance(), isBackup);
        return domain + AppApplication.getInstance().getString(R.string.api_search_location);
    }

    private String getPostData() {
        StringBuilder params = new StringBuilder();
        params.append("&s=" + mSearchTerm);
        Logger.show(params.toString());
        return params.toString();
    }

    private void parse(String data) throws IOException {
        SearchLocationModel locationModelObj;
        // Each non-empty response body is stored under tag "1" before any line is parsed,
        // including bodies that turn out to hold no rows.
        AppApplication.getInstance().addToSearchApiBackup(new SearchApiBackupModel("1", mCalenderObj.getTimeInMillis(), data));
        BufferedReader reader = new BufferedReader(new StringReader(data));
        String line;
        while ((line = reader.readLine()) != null) {
            // Checked on every line so a cancel from cancelAsync stops parsing early; clearing the
            // list makes the attempt count as empty.
            if (isCancelled()) {
                mLocationSearchData.clear();
                break;
            }
            // Lines without a "#" are skipped and add nothing to the list.
            if (line.contains("#")) {
                locationModelObj = getLocation(line);
                mLocationSearchData.add(locationModelObj);
            }
        }
    }

    private SearchLocationModel getLocation(String line) {
        // String.split drops trailing empty fields, so "A#B#" gives two parts and only the name
        // and code setters run. Fields past index 3 are ignored.
        String[] parts = line.split("#");
        SearchLocationModel locationModelObj = null;
        if (parts != null && parts.length > 0) {
            String value;
            locationModelObj = new SearchLocationModel();
            for (int index = 0; index < parts.length; index++) {
                switch (index) {
                    case 0:
                        value = parts[index];
                        locationModelObj.setLocationName(value);
                        break;
                    case 1:
                        value = parts[index];
                        locationModelObj.setLocationCode(value);
                        break;
                    case 2:
                        value = parts[index];
                        locationModelObj.setLocationCountryName(value);
                        break;
                    case 3:
                        value = parts[index];
                        locationModelObj.setLocationType(value);
                        break;
                }
            }
        }
        return locationModelObj;
    }

    /**
     * Used to cancel AsyncTask
     */
    public void cancelAsync() {
        try {
            // Only a running task is cancelled. cancel(true) interrupts the background thread, the
            // handler's cancel is also called, and any exception from either is swallowed.
            if (getStatus() == Status.RUNNING) {
                cancel(true);
                if (mHandler != null) {
                    mHandler.cancel();
                }
            }
        } catch (Exception ignore) {
        }
    }

    public interface CallBack {
        void onStart();

        void onComplete(List<SearchLocationModel> items);

        void onCancel();

        void onError();
    }
}
