/*
 * Fetches recommended podcast data by posting the device country code to a URL built from the
 * primary or backup domain, and hands the raw response string to the caller's CallBack without
 * parsing it. The constructor starts the task at once when a callback is given. onPreExecute takes
 * the shared NetworkAPIHandler and calls onStart. doInBackground tries the primary URL, then the
 * backup URL up to three more times. onPostExecute or onCancelled then reports onComplete, onError
 * or onCancel, and cancel() stops both the task and the handler's request.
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

import java.util.List;

import okhttp3.FormBody;

public class GetRecommendedPodCastTask extends AsyncTask<Void, Void, Void> {

    private List<StationModel> mStationList;
    private NetworkAPIHandler networkAPIHandler;
    private String apiResponse;
    private CallBack mCallBackListener;
    private boolean mHasError;

    /**
     * The task runs only when a callback is supplied, so a task built with null never starts and
     * the lifecycle methods below need no null checks. Because execute() is called here, AsyncTask
     * requires the constructor to run on the main thread.
     */
    public GetRecommendedPodCastTask(CallBack mCallBackListener) {
        this.mCallBackListener = mCallBackListener;
        if (this.mCallBackListener != null) {
            execute();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The handler is taken before the background work starts so that cancel() can abort its
        // request. cancel() checks for null in case it is called before this runs.
        networkAPIHandler = NetworkAPIHandler.getInstance();
        mCallBackListener.onStart();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // An attempt counts as failed only when postFormRequest throws. A null or empty response
        // ends the chain with no error, and onComplete then receives that value. Each retry goes
        // to the backup domain and is skipped once the task is cancelled.
        try {
            apiResponse = networkAPIHandler.postFormRequest(getAPI(false), getPostData());
            if (!TextUtils.isEmpty(apiResponse)) {
                Logger.show(apiResponse);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (!isCancelled()) {
                    apiResponse = networkAPIHandler.postFormRequest(getAPI(true), getPostData());
                    if (!TextUtils.isEmpty(apiResponse)) {
                        Logger.show(apiResponse);
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                try {
                    if (!isCancelled()) {
                        apiResponse = networkAPIHandler.postFormRequest(getAPI(true), getPostData());
                        if (!TextUtils.isEmpty(apiResponse)) {
                            Logger.show(apiResponse);
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    try {
                        if (!isCancelled()) {
                            apiResponse = networkAPIHandler.postFormRequest(getAPI(true), getPostData());
                            if (!TextUtils.isEmpty(apiResponse)) {
                                Logger.show(apiResponse);
                            }
                        }
                    } catch (Exception e3) {
                        e3.printStackTrace();
                        // The error flag is set only after all four attempts have thrown, and
                        // onPostExecute reads it to choose onError over onComplete.
                        mHasError = true;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        try {
            // apiResponse may be null or empty here if an attempt returned nothing.
            if (!isCancelled()) {
                if (mHasError) {
                    mCallBackListener.onError();
                } else {
                    mCallBackListener.onComplete(apiResponse);
                }
            } else {
                mCallBackListener.onCancel();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        try {
            mCallBackListener.onCancel();
        } catch (Exception e) {
        }
    }

    /**
     * The URL is the domain DomainHelper gives for primary (false) or backup (true), joined
     * directly to the endpoint string resource. Any separator between the two must come from one
     * of those values.
     */
    private String getAPI(boolean isBackup) {
        String api = DomainHelper.getDomain(AppApplication.getInstance(), isBackup) + AppApplication.getInstance().getString(R.string.api_recommended_pod_cast);
        return api;
    }

    public boolean isFinished() {
        return this.getStatus() == AsyncTask.Status.FINISHED;
    }

    /**
     * The form has a single field, "cc", holding the app's country code. A new body is built for
     * each attempt.
     */
    private FormBody getPostData() {
        String cc = AppApplication.getCountryCode();
        FormBody formBody = new FormBody.Builder()
                .add("cc", cc)
                .build();
        return formBody;
    }


    /**
     * This acts only while the task is RUNNING, so a pending or finished task is left untouched.
     * cancel(true) interrupts the worker thread, and the handler's cancel aborts the request in
     * flight. Any exception is swallowed.
     */
    public void cancel() {
        try {
            if (this.getStatus() == AsyncTask.Status.RUNNING) {
                cancel(true);
                if (networkAPIHandler != null) {
                    networkAPIHandler.cancel();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * onStart is called on the main thread before the request is made. Afterwards the task reports
     * onComplete with the raw response, onError after four failures, or onCancel.
     */
    public interface CallBack {
        void onStart();

        void onComplete(String result);

        void onCancel();

        void onError();
    }
}
