/*
 * Sends usage, error and ad events to Google Analytics, each as a category, an action and a label.
 * Each public send method picks a category constant and action text and goes through one of two
 * private sendAnalyticsEvent overloads, which take the global tracker from getTracker's per-name
 * cache and send one event. Sending is gated by the app config's analytics flag; if reading that
 * flag throws, the event goes out anyway. Callers reach an instance through getInstance, which
 * asks AppApplication for it.
 */
package com.welnera.radioworld.utils;

import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;

import java.util.HashMap;

public class AnalyticsHelper {

    /**
     * Category strings, each sent verbatim as the event category, so renaming a value changes what
     * gets reported and not just the code.
     */
    private static final String CAT_SCREEN = "Screen";
    private static final String CAT_SETTINGS = "Settings";
    private static final String CAT_TIMER = "Timer";
    private static final String CAT_SHORTCUTS = "Shortcuts";
    private static final String CAT_STARTUP = "StartUps";
    private static final String CAT_STARTUP_AD_FAILED = "SplashAdFail";

    private static final String CAT_FAVORITES = "Favorites";
    private static final String CAT_SHARE = "Share";
    private static final String CAT_TIMEOUT = "Timeout";
    private static final String CAT_PLAYING = "Playing";
    private static final String CAT_ERRORS = "Errors";
    private static final String CAT_INTERSTITIAL = "Interstitial";

    private static final String CAT_CONSENT_EVENT_OPEN = "CONSENT_OPEN";
    private static final String CAT_CONSENT_EVENT_TYPE = "CONSENT_TYPE";
    private static final String CAT_CONSENT_EVENT_ERROR = "CONSENT_ERROR";
    private static final String CAT_CHAT_EVENT_OPEN = "CHAT_OPEN";
    private static final String CAT_CHAT_EVENT_COMMENT_POSTED = "CHAT_COMMENT_POSTED";

    private static final String CAT_SEARCH = "Search";
    private static final String CAT_DEEPLINKCOUNTRY = "DeepLinkCountry";
    private static final String CAT_DEEPLINKRADIO = "DeepLinkRadio";
    private static final String CAT_FAIL_ST_JSON_API = "STJSONFAIL";
    private static final String CAT_ST_JSON_FAIL_WITH_SERVER = "ST_JSON_FAIL_SERVER";
    private static final String CAT_STATION_FAIL_WITH_SERVER = "STATION_FAIL_SERVER";
    private static final String CAT_COUNTRY_FAIL_WITH_SERVER = "COUNTRY_FAIL_SERVER";
    private static final String CAT_SET_USER_VISIBLE_HINT_CRASH = "User_Visible_Hint_Fail";
    private static final String CAT_PLAYING_LOCATION = "PlayL";
    private static final String CAT_ERROR_REVIEW = "isFinishing";
    private static final String CAT_USER_STREAM_URL_SUCCESS = "UserStreamUrl";
    private static final String CAT_GCM_STATUS = "gcm";
    private static final String CAT_STATES = "States";
    private static final String CAT_FULL_PLAYER_OPENED = "FullPlayer";
    private static final String CAT_SHARE_APP = "ShareApp";
    private static final String CAT_PLAYERROR_NODATA = "PlayError_NoData";
    private static final String CAT_PLAYERROR_EOS = "PlayError_EOS";
    private static final String CAT_NATIVE_AD_FAILED_ERROR = "NativeAdFail";
    private static final String CAT_INTERSTITIAL_AD_FAILED_ERROR = "InterstitialAdFail";
    private static final String CAT_LOCAL_VOICE_SEARCH_LABEL = "LVSearch";
    private static final String CAT_AUTO_SEARCH_FAILED = "AutoSrchFail";
    private static final String CAT_ANDROID_DEVICE_TYPE = "AndroidDevice";

    private static final String CAT_APP_PACKAGE_NAME = "AppPackage";

    private static final String CAT_FILTER_SEARCH = "FILTER_SEARCH";
    private static final String CAT_USER_RATING = "UserRating";
    private static final String CAT_USER_ALARM = "Alarm";

    private static final String CAT_SOCIAL = "Social";

    private static final String CAT_FIREBASE_DATA_EVENTS = "FB_EVENTS";

    /**
     * Public type values; sendLocalVoiceSearchEvent passes whatever type it gets straight through
     * as the label.
     */
    public static final String CAT_LOCAL_VOICE_SEARCH_TYPE_COUNTRY = "COUNTRY";
    public static final String CAT_LOCAL_VOICE_SEARCH_TYPE_GENRE = "GENRE";
    public static final String CAT_LOCAL_VOICE_SEARCH_TYPE_LANGUAGE = "LANGUAGE";
    public static final String CAT_LOCAL_VOICE_SEARCH_TYPE_STATION = "STATION";
    public static final String CAT_LOCAL_VOICE_SEARCH_TYPE_RECOMMENDED = "RECOMMENDED";

    /**
     * Selects which tracker configuration getTracker builds.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Per-name tracker cache, read and written only inside getTracker under the instance lock.
     */
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Creates a tracker the first time a name is asked for and returns the cached one afterwards,
     * so each name maps to one tracker for this helper's lifetime. It is synchronized so two
     * threads can't both build and store a tracker for the same name.
     */
    synchronized Tracker getTracker(AppApplication application, TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(application.getApplicationContext());
            Tracker t;
            // APP_TRACKER takes its property id from a string resource; GLOBAL_TRACKER and any
            // other name (ECOMMERCE_TRACKER) load an XML tracker configuration.
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(application.getString(R.string.analytics_api_id));
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    /**
     * Labels every event with the country code; when the analytics flag is false, the event is
     * dropped without notice.
     */
    private void sendAnalyticsEvent(String cat, String action) {
        try {
            if (AppApplication.getInstance().getConfigModel().getAdModel().isAnalyticsAvailable()) {
                getTracker(AppApplication.getInstance(), TrackerName.GLOBAL_TRACKER)
                        .send(new HitBuilders.EventBuilder().setCategory(cat)
                                .setAction(action).setLabel(AppApplication
                                        .getCountryCode()).build());
            }
        } catch (Exception ignore) {
            // Reached when the config chain throws, for example on a null config or ad model. The
            // event is then sent without the gate, and an exception thrown here is not caught and
            // reaches the caller.
            getTracker(AppApplication.getInstance(), TrackerName.GLOBAL_TRACKER)
                    .send(new HitBuilders.EventBuilder().setCategory(cat)
                            .setAction(action).setLabel(AppApplication
                                    .getCountryCode()).build());
        }

    }

    /**
     * Same gate and fallback as the two-argument form, but with a caller-supplied label in place
     * of the country code.
     */
    private void sendAnalyticsEvent(String category, String action, String label) {
        try {
            if (AppApplication.getInstance().getConfigModel().getAdModel().isAnalyticsAvailable()) {
                getTracker(AppApplication.getInstance(), TrackerName.GLOBAL_TRACKER)
                        .send(new HitBuilders.EventBuilder().setCategory(category)
                                .setAction(action).setLabel(label).build());
            }
        } catch (Exception ignore) {
            getTracker(AppApplication.getInstance(), TrackerName.GLOBAL_TRACKER)
                    .send(new HitBuilders.EventBuilder().setCategory(category)
                            .setAction(action).setLabel(label).build());
        }
    }

    /**
     * Sets the screen name on the global tracker before sending the screen view. The name stays
     * set on the tracker for later hits, so the two steps must keep this order.
     */
    public void sendScreenNameEvent(String screenName) {
        try {
            if (AppApplication.getInstance().getConfigModel().getAdModel().isAnalyticsAvailable()) {
                Tracker t = getTracker(AppApplication.getInstance(), TrackerName.GLOBAL_TRACKER);
                t.setScreenName(screenName);
                t.send(new HitBuilders.ScreenViewBuilder().build());
            }
        } catch (Exception ignore) {

            // Fallback when the config check throws: the same two steps without the gate.
            Tracker t = getTracker(AppApplication.getInstance(), TrackerName.GLOBAL_TRACKER);
            t.setScreenName(screenName);
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

    }

    /**
     * Delegates to AppApplication, so the tracker cache used belongs to whichever instance that
     * call returns.
     */
    public static AnalyticsHelper getInstance() {
        return AppApplication.getInstance().getAnalytics();
    }


    /**
     * The action is the device make and model joined by "#", and the label is the country code.
     */
    public void sendAppStartupEvent() {
        sendAnalyticsEvent(CAT_STARTUP, AppApplication.getMobileMake()
                + "#" + AppApplication.getMobileModel());
    }


    /**
     * Uses the same action "Init" as sendAdShowedOnStartupEvent; only the category (Timeout or
     * Interstitial) tells the two apart.
     */
    public void sendAdFailedToLoadOnStartupEvent() {
        sendAnalyticsEvent(CAT_TIMEOUT, "Init");
    }


    /**
     * Puts the station id in the action and the country code in the label; the share and shortcut
     * events below have the same shape.
     */
    public void sendFavoriteAddedEvent(String stId) {
        sendAnalyticsEvent(CAT_FAVORITES, stId);
    }


    public void sendStationSharedEvent(String stId) {
        sendAnalyticsEvent(CAT_SHARE, stId);
    }


    public void sendShortcutAddedEvent(String sId) {
        sendAnalyticsEvent(CAT_SHORTCUTS, sId);
    }


    public void sendSettingsOpenEvent() {
        sendAnalyticsEvent(CAT_SETTINGS, CAT_SETTINGS);
    }


    public void sendSleepTimerSetEvent(String time) {
        sendAnalyticsEvent(CAT_TIMER, time);
    }

    /**
     * Social events share one category and differ only in their fixed action text.
     */
    public void sendSocialTermEvent() {
        sendAnalyticsEvent(CAT_SOCIAL, "Terms");
    }

    public void sendSocialRateEvent() {
        sendAnalyticsEvent(CAT_SOCIAL, "Rate");
    }

    public void sendSocialTwitterEvent() {
        sendAnalyticsEvent(CAT_SOCIAL, "Twitter");
    }

    public void sendSocialFacebookEvent() {
        sendAnalyticsEvent(CAT_SOCIAL, "Facebook");
    }

    public void sendSocialGooglePlusEvent() {
        sendAnalyticsEvent(CAT_SOCIAL, "GooglePlus");
    }

    public void sendSocialWebEvent() {
        sendAnalyticsEvent(CAT_SOCIAL, "Web");
    }

    public void sendSocialFAQEvent() {
        sendAnalyticsEvent(CAT_SOCIAL, "FAQ");
    }


    /**
     * Maps the chosen start tab to its name: 0 gives Stations, 1 Favorites, 2 Recent, and any
     * other value, such as -1 or 3, also reports Stations.
     */
    public void sendScreenSetForStartupEvent(int position) {
        switch (position) {
            case 0:
                sendAnalyticsEvent(CAT_SCREEN, "Stations");
                break;
            case 1:
                sendAnalyticsEvent(CAT_SCREEN, "Favorites");
                break;
            case 2:
                sendAnalyticsEvent(CAT_SCREEN, "Recent");
                break;
            default:
                sendAnalyticsEvent(CAT_SCREEN, "Stations");
                break;
        }
    }

    public void sendSuccessPlayEvent(String stId) {
        sendAnalyticsEvent(CAT_PLAYING, stId);
    }


    /**
     * Error events put the station id in the action and the device make#model in the label instead
     * of the country code; the EOS and no-data variants below differ only in category.
     */
    public void sendFailPlayingEvent(String stId) {
        sendAnalyticsEvent(CAT_ERRORS, stId,
                AppApplication.getMobileMake() + "#" + AppApplication.getMobileModel());
    }

    public void sendErrorPlayEOSEvent(String stId) {
        sendAnalyticsEvent(CAT_PLAYERROR_EOS, stId,
                AppApplication.getMobileMake() + "#" + AppApplication.getMobileModel());
    }

    public void sendErrorPlayNoDataEvent(String stId) {
        sendAnalyticsEvent(CAT_PLAYERROR_NODATA, stId,
                AppApplication.getMobileMake() + "#" + AppApplication.getMobileModel());
    }

    /**
     * Interstitial events record where the ad was shown through a fixed action under one category.
     */
    public void sendAdShowedOnStartupEvent() {
        sendAnalyticsEvent(CAT_INTERSTITIAL, "Init");
    }

    public void sendAdShowedOnPlayEvent() {
        sendAnalyticsEvent(CAT_INTERSTITIAL, "Play");
    }

    public void sendAdShowedOnFavoriteEvent() {
        sendAnalyticsEvent(CAT_INTERSTITIAL, "Like");
    }

    public void sendAdShowedOnBackPressEvent() {
        sendAnalyticsEvent(CAT_INTERSTITIAL, "BackPress");
    }


    /**
     * Raw search text goes out as the action.
     */
    public void sendSearchStringEvent(String searchString) {
        sendAnalyticsEvent(CAT_SEARCH, searchString);
    }


    public void sendDeepLinkCountryEvent(String countryName) {
        sendAnalyticsEvent(CAT_DEEPLINKCOUNTRY, countryName);
    }


    public void sendDeepLinkRadioEvent(String radioName) {
        sendAnalyticsEvent(CAT_DEEPLINKRADIO, radioName);

    }


    public void sendFailSTJsonEvent(String url) {
        sendAnalyticsEvent(CAT_FAIL_ST_JSON_API, url);
    }

    public void sendUserRatingEvent(String value) {
        sendAnalyticsEvent(CAT_USER_RATING, value);
    }

    public void sendAlarmEvent(String value) {
        sendAnalyticsEvent(CAT_USER_ALARM, value);
    }


    /**
     * Puts the failing URL or station id in the action and the server in the label.
     */
    public void sendStJsonFailWithServer(String st_url, String server) {
        sendAnalyticsEvent(CAT_ST_JSON_FAIL_WITH_SERVER, st_url, server);
    }

    public void sendStationFailWithServer(String st_id, String server) {
        sendAnalyticsEvent(CAT_STATION_FAIL_WITH_SERVER, st_id, server);

    }

    /**
     * Sends only the server as the action, with the country code as label.
     */
    public void sendCountryFailWithServer(String server) {
        sendAnalyticsEvent(CAT_COUNTRY_FAIL_WITH_SERVER, server);
    }

    /**
     * The flag becomes "true" or "false" through string concatenation and goes in the action, with
     * the URL in the label.
     */
    public void sendUserVisibleHintFailEvent(boolean hint, String url) {
        sendAnalyticsEvent(CAT_SET_USER_VISIBLE_HINT_CRASH,
                hint + "", url);

    }

    public void sendPlayLocationEvent(String st_id) {
        sendAnalyticsEvent(CAT_PLAYING_LOCATION, st_id);
    }


    public void sendIsFinishingEvent(String reference) {
        sendAnalyticsEvent(CAT_ERROR_REVIEW, reference);
    }

    public void sendUserStreamUrlPlayedEvent(String streamUrl) {
        sendAnalyticsEvent(CAT_USER_STREAM_URL_SUCCESS, streamUrl);
    }

    public void sendGCMStatus(String status) {
        sendAnalyticsEvent(CAT_GCM_STATUS, status);
    }

    /**
     * The country goes in the action and the state in the label.
     */
    public void sendStatesClickedEvent(String countryName, String stateName) {
        sendAnalyticsEvent(CAT_STATES, countryName, stateName);
    }

    /**
     * The action is the app counter as a decimal string, and the label is the country code.
     */
    public void sendFullplayerOpenedEvent() {
        sendAnalyticsEvent(CAT_FULL_PLAYER_OPENED,
                String.valueOf(AppApplication.getInstance().getAppCounter()));
    }

    public void sendAndroidDeviceTypeEvent(String value) {
        sendAnalyticsEvent(CAT_ANDROID_DEVICE_TYPE, value);
    }

    public void sendAutoSearchFailEvent(String msg) {
        sendAnalyticsEvent(CAT_AUTO_SEARCH_FAILED, msg);
    }

    /**
     * The country code goes out twice: as the action here and as the label through the
     * two-argument overload.
     */
    public void sendShareAppEvent() {
        sendAnalyticsEvent(CAT_SHARE_APP, AppApplication
                .getCountryCode());
    }

    /**
     * The ad failure code goes in the action and the message in the label; the interstitial
     * variant below does the same under its own category.
     */
    public void sendNativeAdFailedEvent(String code, String msg) {
        sendAnalyticsEvent(CAT_NATIVE_AD_FAILED_ERROR, code, msg);
    }

    public void sendInterstitialAdFailedEvent(String code, String msg) {
        sendAnalyticsEvent(CAT_INTERSTITIAL_AD_FAILED_ERROR, code, msg);
    }

    /**
     * The query goes in the action and the type in the label; the filter search below has the same
     * shape.
     */
    public void sendLocalVoiceSearchEvent(String query, String type) {
        sendAnalyticsEvent(CAT_LOCAL_VOICE_SEARCH_LABEL, query, type);
    }

    public void sendFilterSearchEvent(String query, String type) {
        sendAnalyticsEvent(CAT_FILTER_SEARCH, query, type);
    }

    /**
     * Reports at most once per install, through a preference flag. Only an empty package name or
     * one other than com.welnera.radioworld is reported. A matching package leaves the flag
     * unset, so the check runs again on every call.
     */
    public void sendAppPackageNameEvent() {
        try {
            if (!PreferenceHelper.isPackageDetailsSent(AppApplication
                    .getInstance().getApplicationContext())) {

                // Stays empty if getPackageName throws, which then reports NULL_PKG and sets the
                // flag.
                String appPackage = "";
                try {
                    appPackage = AppApplication.getInstance().getPackageName();
                } catch (Exception ignored) {

                }
                Logger.show("PKG: " + appPackage);
                if (TextUtils.isEmpty(appPackage)) {
                    sendAnalyticsEvent(CAT_APP_PACKAGE_NAME, "NULL_PKG");
                    PreferenceHelper.setPackageDetailsSent(AppApplication
                            .getInstance().getApplicationContext(), true);
                } else if (!appPackage.equals("com.welnera.radioworld")) {
                    sendAnalyticsEvent(CAT_APP_PACKAGE_NAME, appPackage);
                    PreferenceHelper.setPackageDetailsSent(AppApplication
                            .getInstance().getApplicationContext(), true);
                }

            }
        } catch (Exception e) {
            // Reports EXCEPTION without setting the flag, so a later call checks again and may
            // report once more.
            sendAnalyticsEvent(CAT_APP_PACKAGE_NAME, "EXCEPTION");
        }
    }

    /**
     * The boolean goes out as "true" or "false" in the action.
     */
    public void sendFireBaseCallBackEvent(boolean value) {
        sendAnalyticsEvent(CAT_FIREBASE_DATA_EVENTS, String.valueOf(value));
    }

    /**
     * Consent events carry the form's result text as the action; opening, closing and errors each
     * have their own category.
     */
    public void sendEventOnConsentFormOpened(String result) {
        sendAnalyticsEvent(CAT_CONSENT_EVENT_OPEN, result);
    }

    public void sendEventOnConsentFormClosed(String result) {
        sendAnalyticsEvent(CAT_CONSENT_EVENT_TYPE, result);
    }

    public void sendEventOnConsentFormError(String result) {
        sendAnalyticsEvent(CAT_CONSENT_EVENT_ERROR, result);
    }

    public void sendStartupAdFailedEvent(String code) {

    }

    /**
     * Chat events carry the country code as the action and again as the label through the
     * two-argument overload.
     */
    public void sendEventOnChatOpened(String countryCode) {
        sendAnalyticsEvent(CAT_CHAT_EVENT_OPEN, countryCode);
    }

    public void sendEventOnCommentPosted(String countryCode) {
        sendAnalyticsEvent(CAT_CHAT_EVENT_COMMENT_POSTED, countryCode);
    }

}
