/*
 * Downloads the list of station languages from the radio API in the background and delivers it to
 * an OnLanguageListCallback on the main thread. The constructor starts the task, and onPreExecute
 * obtains the shared NetworkAPIHandler and reports the start. doInBackground then makes up to four
 * GET attempts, each running parse to fill mList. A null mList means nothing usable was received,
 * and it is what sends control to the next attempt. Languages listed in the country preferences
 * are placed at the head of the result in preference-slot order.
 */
package com.welnera.radioworld.asynctask;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.interfaces.OnLanguageListCallback;
import com.welnera.radioworld.models.language.LanguageModel;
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

public class GetLanguageListTask extends AsyncTask<Void, Void, Void> {
    private Activity activity;
    private OnLanguageListCallback callback;
    /**
     * Parsed languages; null until a parse produces at least one entry, and reset to null on
     * failure or cancellation.
     */
    private List<LanguageModel> mList;
    private NetworkAPIHandler handler;

    /**
     * Runs on the thread pool right away, but only with a non-null callback and an activity that
     * is not finishing; otherwise nothing executes.
     */
    public GetLanguageListTask(Activity activity, OnLanguageListCallback callback) {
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
        if (handler == null) {
            handler = NetworkAPIHandler.getInstance();
        }
        callback.onStartTask();
    }

    // this is where the call to server happens
    @Override
    protected Void doInBackground(Void... params) {
        // Attempt one uses the primary domain and attempts two to four the second domain. Each
        // attempt ends the chain on a non-null list or cancellation, and otherwise throws into the
        // next catch.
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
                        // All four attempts failed, so onPostExecute delivers a null list.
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
            // An exception from the callback becomes a cancel notification.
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
     * Aborts the request through the shared handler, then flags the task cancelled; it has no
     * effect unless the task is RUNNING, and errors are swallowed.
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
            // preferred languages of the country are placed before the rest
            List<JSONObject> list = ApiDataHelper.getInstance().getCountryPreferencesList("Language");
            // One slot per preference entry, filled by language code; the order of the slots
            // decides the order of the preferred block.
            LanguageModel[] empty = new LanguageModel[list.size()];
            // Slots are looked up after this reversal, so positions index the reversed list.
            Collections.reverse(list);

            BufferedReader bufferedReader = new BufferedReader(new StringReader(res));
            mList = new ArrayList<LanguageModel>();
            String line = "";

            while ((line = bufferedReader.readLine()) != null) {
                // A cancel drops the partial list; the code after the loop then fails on the null
                // list and the catch keeps mList null.
                if (isCancelled()) {
                    mList = null;
                    break;
                }
                if (line.contains("#")) {
                    Logger.show(line);
                    LanguageModel model = new LanguageModel();
                    // Tokens are name, code, station count and image; StringTokenizer ignores
                    // empty tokens, so an empty field shifts the ones after it.
                    StringTokenizer st = new StringTokenizer(line.trim(), "#");
                    if (st.hasMoreTokens()) {
                        model.setLanguageName(st.nextToken());
                    }
                    if (st.hasMoreTokens()) {
                        model.setLanguageCode(st.nextToken());
                    }
                    if (st.hasMoreTokens()) {
                        model.setLanguageCount(st.nextToken());
                    }
                    if (st.hasMoreTokens()) {
                        // "~" marks a missing image
                        final String stationImage = st.nextToken();
                        if (!TextUtils.isEmpty(stationImage) && !stationImage.equals("~")) {
                            // Unlike genre images, the language image is stored as received,
                            // without the image base URL.
                            model.setLanguageImageUrl(stationImage);
                        }
                    }
                    if (list.size() != 0) {
                        if (ApiDataHelper.getInstance().contains(list, model.getLanguageCode())) {
                            // A repeated preferred code overwrites the earlier entry in its slot.
                            empty[ApiDataHelper.getInstance().getPosition(list, model.getLanguageCode())] = model;
                        } else {
                            mList.add(model);
                        }
                    } else {
                        mList.add(model);
                    }

                }
            }
            List<LanguageModel> languageModelFinalArray = new ArrayList<LanguageModel>(Arrays.asList(empty));
            // Preferred languages missing from the response leave null slots, which are dropped
            // here before the block is prepended.
            languageModelFinalArray.removeAll(Collections.singleton(null));
            if (languageModelFinalArray.size() != 0) {
                mList.addAll(0, languageModelFinalArray);
            }

            // An empty list counts as a failure, so another attempt is made.
            if (mList.size() == 0) {
                mList = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            mList = null;
        }
    }

    private String getAPI(boolean isSecond) {
        // Builds the domain chosen by isSecond, then the language endpoint resource, then the &lc
        // and &cc parameters.
        return DomainHelper.getDomain(AppApplication.getInstance(), isSecond) + AppApplication.getInstance().getString(R.string.api_language) + getPostData();
    }

    private String getPostData() {
        StringBuilder builder = new StringBuilder();
        String local_code = "";
        try {
            // Three-letter language code of the default locale; left empty if the lookup throws.
            local_code = Locale.getDefault().getISO3Language();
        } catch (Exception e) {
        }

        builder.append("&lc=" + local_code);
        builder.append("&cc=" + AppApplication.getCountryCode());
        Logger.show(builder.toString());
        return builder.toString();
    }
}
