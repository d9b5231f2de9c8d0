/*
 * Fetches the radio stations for one city of a country from a form POST API, retrying on failure,
 * and hands the result to a callback on the UI thread. The constructor validates its arguments and
 * starts the task at once. onPreExecute prepares the network handler and the result list and fires
 * onStart. doInBackground runs up to four attempts, each calling parse, which turns every
 * '#'-separated response line into a StationModel through getStation. The callback then receives
 * onComplete with the list and the city, or onCancel if cancel() interrupted the work.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.interfaces.OnCountryStationListCallback;
import com.welnera.radioworld.models.StateModel;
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

/**
 * @Class : GetCountryCityStationList
 * @Description : Async class to fetch stations according to
 * City.
 */

public class GetCountryCityStationList extends AsyncTask<Void, Void, Void> {

    // variables declaration area
    private NetworkAPIHandler mNetworkAPIHandler_obj;
    /**
     * This stays null when the constructor rejects its arguments, and every lifecycle method
     * checks it before acting.
     */
    private OnCountryStationListCallback mCountryStationListCallback_intf;
    /**
     * Created in onPreExecute and filled by parse; it also serves as the task's result, since
     * doInBackground returns null.
     */
    private List<StationModel> mSationListData;
    private String mUrlResponse_str, mCountry_pStr;

    /**
     * The city is carried as a StateModel, and its state id is sent to the server as the "cs"
     * field.
     */
    private StateModel mCityModel_obj;

    /*
        * @Method : Constructor
        * @Params : City object , country code,
        *           OnCountryStationListCallback instance.
    *
    * */

    public GetCountryCityStationList(StateModel mCityModel_pObj,
                                     String mCountry_pStr,
                                     OnCountryStationListCallback mCountryStationListCallback_pIntf) {

        // If any argument is missing, the constructor returns without calling execute, so the task
        // never runs and no callback fires.
        if (mCityModel_pObj == null
                || TextUtils.isEmpty(mCountry_pStr)
                || mCountryStationListCallback_pIntf == null)
            return;


        this.mCityModel_obj = mCityModel_pObj;
        this.mCountry_pStr = mCountry_pStr;
        this.mCountryStationListCallback_intf = mCountryStationListCallback_pIntf;

        // Constructing the object starts the task. AsyncTask instances run only once, so each
        // request needs a new instance, and execute must be called on the UI thread.
        execute();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // run pre-execute method only when "OnCountryStationListCallback" instance passed as constructor
        // else
        // no execution of this method

        if (mCountryStationListCallback_intf != null) {
            // onStart runs on the UI thread before any background work begins.
            mNetworkAPIHandler_obj = NetworkAPIHandler.getInstance();
            mSationListData = new ArrayList<>();
            mCountryStationListCallback_intf.onStart();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        // to get stations list, retrying on the fallback domain on failure
        try {
            // There are up to four attempts: the first uses getAPI(false) and the other three use
            // getAPI(true). An attempt fails on an empty response, an exception from parse, or
            // zero stations while the task is not cancelled, and each catch starts the next
            // attempt only if the task is not cancelled. If all four fail, the list stays empty
            // and onComplete still receives it.
            mUrlResponse_str = mNetworkAPIHandler_obj.postFormRequest(
                    getAPI(false), getPostData());
            if (TextUtils.isEmpty(mUrlResponse_str))
                throw new Exception("Retry_1");
            parse();
            // When the task has been cancelled, an empty list does not trigger a retry, because
            // parse has already cleared the list on purpose.
            if (!isCancelled() && mSationListData.size() == 0)
                throw new Exception("Retry_1");
        } catch (Exception e1) {
            e1.printStackTrace();
            try {
                if (!isCancelled()) {
                    mUrlResponse_str = mNetworkAPIHandler_obj
                            .postFormRequest(getAPI(true), getPostData());
                    if (TextUtils.isEmpty(mUrlResponse_str))
                        throw new Exception("Retry_2");
                    parse();
                    if (!isCancelled() && mSationListData.size() == 0)
                        throw new Exception("Retry_2");
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                try {
                    if (!isCancelled()) {
                        mUrlResponse_str = mNetworkAPIHandler_obj
                                .postFormRequest(getAPI(true), getPostData());
                        if (TextUtils.isEmpty(mUrlResponse_str))
                            throw new Exception("Retry_3");
                        parse();
                        if (!isCancelled() && mSationListData.size() == 0)
                            throw new Exception("Retry_3");
                    }
                } catch (Exception e3) {
                    e3.printStackTrace();
                    try {
                        if (!isCancelled()) {
                            mUrlResponse_str = mNetworkAPIHandler_obj
                                    .postFormRequest(getAPI(true),
                                            getPostData());
                            if (TextUtils.isEmpty(mUrlResponse_str))
                                throw new Exception("Retry_4");
                            parse();
                            if (!isCancelled() && mSationListData.size() == 0)
                                throw new Exception("Retry_4");
                        }
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        try {
            // Exceptions thrown by the callback are caught and dropped below, so a failing
            // listener cannot crash the UI thread.
            Logger.show("GetCountryStateStationList onPostExecute");

            // to give call back to calling place with the result or the cancellation
            if (mCountryStationListCallback_intf != null) {
                if (isCancelled())
                    mCountryStationListCallback_intf.onCancel();
                else
                    mCountryStationListCallback_intf
                            .onComplete(mSationListData, mCityModel_obj);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCancelled() {
        // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so this is the
        // path by which onCancel normally reaches the caller.
        super.onCancelled();

        try {

            // to give call to cancel call back of calling place
            // when this class receives  as cancellation notice
            if (mCountryStationListCallback_intf != null && isCancelled())
                mCountryStationListCallback_intf.onCancel();
        } catch (Exception e) {
        }
    }

    // private method : return an API
    private String getAPI(boolean mFlow_pBln) {
        // The flag picks the domain through DomainHelper, and the API path from the string
        // resource is appended to it.
        return DomainHelper.getDomain(AppApplication.getInstance(), mFlow_pBln)
                + AppApplication.getInstance().getString(
                R.string.api_country_city_station);
    }

    private FormBody getPostData() {
        // "lc" falls back to an empty string if the default locale has no ISO3 language code, in
        // which case getISO3Language throws MissingResourceException.
        String current_country_code = "";
        try {
            current_country_code = Locale.getDefault()
                    .getISO3Language();
        } catch (Exception e) {
        }

        Logger.show("ST_ID:" + mCityModel_obj.getStateId());
        return new FormBody.Builder()
                .add("cc", mCountry_pStr)
                .add("cs", mCityModel_obj.getStateId()).add("lc", current_country_code)
                .build();
    }

    /**
     * Only lines containing '#' are treated as stations, so blank lines and other text in the
     * response are skipped.
     */
    private void parse() throws Exception {
        BufferedReader mBufferedReader = new BufferedReader(
                new StringReader(mUrlResponse_str));
        Logger.show(mUrlResponse_str);
        String mLineReader_str = null;

        while ((mLineReader_str = mBufferedReader.readLine()) != null) {

            // On cancellation the list is cleared, so no partial result survives.
            if (isCancelled()) {
                mSationListData.clear();
                break;
            }
            if (!mLineReader_str.contains("#"))
                continue;

            StationModel mStationData = getStation(mLineReader_str);
            if (mStationData != null)
                mSationListData.add(mStationData);
        }
        // close buffered reader
        mBufferedReader.close();
    }

    private StationModel getStation(String mLineReader_pStr) {
        StationModel mStationModelData = null;

        // split drops trailing empty strings, so a line whose last fields are empty yields fewer
        // parts and the later setters are never called; a line made only of '#' characters yields
        // an empty array and null.
        String parts[] = mLineReader_pStr.split("#");
        if (parts != null && parts.length > 0) {
            mStationModelData = new StationModel();
            for (int i = 0; i < parts.length; i++) {

                switch (i) {

                    // Fields are positional, from 0 (id) to 19 (more-station flag), and any parts
                    // past index 19 are ignored. A "~" marks an absent value for most fields, but
                    // fields 0, 1, 12, 14 to 17 and 19 are stored as given.
                    case 0:
                        mStationModelData.setStationId(parts[i]);
                        break;

                    case 1:
                        mStationModelData.setStationName(parts[i]);
                        break;

                    case 2: {
                        String mImageUrl_str = parts[i];
                        // The image field is a relative path; it is prefixed with the image base
                        // URL from the app config and skipped when it is empty or "~".
                        if (!TextUtils.isEmpty(mImageUrl_str)
                                && !mImageUrl_str.equals("~"))
                            mStationModelData.setImageUrl(AppApplication.getInstance()
                                    .getConfigModel().getImageBaseUrl()
                                    + mImageUrl_str);
                        break;
                    }

                    case 3:
                        if (!parts[i].equals("~"))
                            mStationModelData.setStationWebUrl(parts[i]);
                        break;

                    case 4:
                        // The short code is appended to a fixed short-link base URL.
                        if (!parts[i].equals("~"))
                            mStationModelData.setStationShortUrl("http://shortlink.example/r/" + parts[i]);
                        break;

                    case 5:
                        if (!parts[i].equals("~"))
                            mStationModelData.setStationGenre(parts[i]);
                        break;

                    case 6:
                        if (!parts[i].equals("~"))
                            mStationModelData
                                    .setStationISO3LanguageCode(parts[i]);
                        break;

                    case 7:
                        if (!parts[i].equals("~"))
                            mStationModelData.setStationLanguage(parts[i]);
                        break;

                    case 8:
                        if (!parts[i].equals("~"))
                            mStationModelData.setStationCallsign(parts[i]);
                        break;

                    case 9:
                        if (!parts[i].equals("~"))
                            mStationModelData.setStationFrequency(parts[i]);
                        break;

                    case 10:
                        if (!parts[i].equals("~"))
                            mStationModelData.setStationCity(parts[i]);
                        break;

                    case 11:
                        if (!parts[i].equals("~"))
                            mStationModelData.setStationState(parts[i]);
                        break;

                    case 12:
                        mStationModelData.setStationCountry(parts[i]);
                        break;

                    case 13:
                        if (!parts[i].equals("~"))
                            mStationModelData.setStationCountryCode(parts[i]);
                        break;

                    case 14:
                        mStationModelData.setPlayCount(parts[i]);
                        break;

                    case 15:
                        mStationModelData.setFavoriteCount(parts[i]);
                        break;

                    case 16:
                        mStationModelData.setStreamLink(parts[i]);
                        break;

                    case 17:
                        mStationModelData.setStreamType(parts[i]);
                        break;

                    case 18:
                        if (!parts[i].equals("~"))
                            mStationModelData.setStationBitrate(parts[i]);
                        break;

                    case 19:
                        mStationModelData.setMoreStationFlag(parts[i]);
                        break;
                }
            }
            // A station mapped while cancellation was in progress is discarded by returning null.
            if (isCancelled())
                return null;
        }
        return mStationModelData;
    }

    // public method: to cancel the on going process of the class
    public void cancel() {
        // This acts only while the task is RUNNING: cancel(true) sets isCancelled and interrupts
        // the background thread, and the network handler is then asked to cancel its request. Any
        // exception during this is swallowed.
        try {

            // if class status is running so first change status to cancel by
            // passed request to parent
            if (getStatus() == Status.RUNNING) {
                // cancel task
                cancel(true);
                // check request initiation
                if (mNetworkAPIHandler_obj != null)
                    mNetworkAPIHandler_obj.cancel();
            }
        } catch (Exception e) {
        }
    }
}
