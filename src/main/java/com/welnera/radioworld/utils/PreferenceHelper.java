/*
 * Stores and reads single app settings and user values as key-value pairs in the app's default
 * SharedPreferences, through static methods that keep no state of their own. Each setter opens an
 * editor, puts one value under one key constant and saves it. The setters up to
 * setDefaultCountryCC save with commit, and those from setUserId on save with apply. Each getter
 * reads its key back with a fixed fallback, which it returns when nothing has been stored. Every
 * method uses the same preferences file, so methods naming the same key see each other's writes,
 * and a getter called before its setter just yields the fallback.
 */
package com.welnera.radioworld.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * use to save data inside shared preferences
 */
public class PreferenceHelper {

    /**
     * Public so other classes can use these same key strings directly. Each key must keep one
     * value type, because reading a key with a getter of another type makes SharedPreferences
     * throw ClassCastException. The first three hold booleans and the startup screen key holds a
     * string.
     */
    public static final String PREF_POWER_DIALOG_SHOWN = "isPowerDialogShowed";
    public static final String PREF_PLAY_STATION_ON_START = "checkboxPref";
    public static final String PREF_PUSH_NOTIFICATION_KEY = "isPushNotificationEnabled";
    public static final String PREF_STARTUP_SCREEN = "startScreenNew";

    /**
     * Private keys, reachable only through the methods below. The string values are what is saved
     * on the device, so changing one leaves data stored under the old string unread, and these
     * methods then return their fallbacks.
     */
    private static final String PREF_USER_DATA = "user_data";
    private static final String PREF_USER_ID = "user_id";
    private static final String PREF_USER_ANONYMOUS_ID = "user_id_from_api";
    private static final String PREF_USER_GCM_ID = "user_gcm_for_push_notification";
    private static final String PREF_RATE_APP = "r";
    private static final String PREF_SHOWAD_BUG = "showad";
    private static final String PREF_USER_EMAIL = "user_email_account";
    private static final String PREF_FAVORITE_SORT_ORDER = "user_pref_fav_sort_order";
    private static final String PREF_USER_SUBSCRIBER_TYPE = "user_subscriber_type";
    private static final String PREF_USER_SUBSCRIBER_MESSAGE_CODE = "user_subscriber_message_code";
    private static final String PREF_USER_SUBSCRIBER_EMAIL = "user_subscriber_email";
    private static final String PREF_USER_SUBSCRIBER_VALIDITY_DATE = "user_subscriber_validity_date";
    private static final String PREF_PACKAGE_DETAILS = "package_pref_user";
    private static final String PREF_DEFAULT_COUNTRY_CC = "default_country_cc_pref";
    private static final String PREF_DEFAULT_COUNTRY_DIALOG_SHOWED = "default_country_cc_dialog_showed";
    private static final String PREF_IS_USER_OPENED_APP_FIRST_TIME = "isUserOpenedAppFirstTime";
    private static final String PREF_IS_USER_FIRST_TIME_TO_CHAT = "isUserFirstTimeToChat";
    private static final String PREF_USER_RECENTLY_ACCESSED_COUNTRIES = "user_rec_accessed_countries";
    private static final String PREF_USER_RECENTLY_ACCESSED_GENRE = "user_rec_accessed_genre";
    private static final String PREF_USER_RECENTLY_ACCESSED_LANGUAGE = "user_rec_accessed_language";
    private static final String PREF_RECOMMENDED_IP = "rec_ip";
    private static final String PREF_RECOMMENDED_IP_CC = "rec_ip_cc";
    private static final String PREF_RECOMMENDED_CITY = "rec_city";
    private static final String PREF_RECOMMENDED_STATE = "rec_state";
    private static final String PREF_USER_TOKEN_UPDATE_FLAG_ = "user_token_update";
    private static final String PREF_DEFAULT_DOMAIN ="this_domain";

    public static void setDefaultDomain(Context c, String domain){
        // commit writes to disk on the calling thread and returns whether it succeeded; that
        // result is dropped here, so a failed write goes unreported.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(PREF_DEFAULT_DOMAIN, domain).commit();
    }

    public static String getDefaultDomain(Context c){
        // Falls back to the text "default", not null, so callers can compare the result without a
        // null check.
        return PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_DEFAULT_DOMAIN, "default");
    }

    public static void setShowAdsBugFix(Context c, int showAds){
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt(PREF_SHOWAD_BUG, showAds).commit();
    }

    public static int getShowAdsBugFix(Context c){
        // Returns 0 until setShowAdsBugFix has stored a value.
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(PREF_SHOWAD_BUG, 0);
    }

    public static void setRateAppPref(Context c, int value){
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt(PREF_RATE_APP, value).commit();
    }

    public static int getRateAppPref(Context c){
       // Returns 0 when no rate-app value has been stored.
       return PreferenceManager.getDefaultSharedPreferences(c).getInt(PREF_RATE_APP, 0);
    }

    public static void setStartupScreenPref(Context c, String value){
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(PREF_STARTUP_SCREEN, value).commit();
    }

    public static String getStartupScreenPref(Context c){
        // Reads the key twice, once for Logger.show and once for the return value. Both reads use
        // the fallback "3", so the logged and returned values match as long as no write happens in
        // between.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        Logger.show(sp.getString(PREF_STARTUP_SCREEN, "3"));
        return sp.getString(PREF_STARTUP_SCREEN, "3");
    }

    public static boolean hasPlayOnStartupEnabled(Context context){
        // Defaults to true, so on a fresh install this reports the option as on until false is
        // stored under the key.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PLAY_STATION_ON_START, true);
    }

    public static boolean isPushNotificationEnabled(Context context){
        // Also defaults to true when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PUSH_NOTIFICATION_KEY, true);
    }

    public static void setPowerDialogShowed(Context context, boolean isShowed){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_POWER_DIALOG_SHOWN, isShowed)
                .commit();
    }

    public static boolean isPowerDialogShowed(Context context){
        // False until setPowerDialogShowed stores true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_POWER_DIALOG_SHOWN, false);
    }

    public static void setUserEmail(Context context, String emailAddress){
        // Passing null to putString removes the key, after which getUserEmail returns its null
        // fallback again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_USER_EMAIL, emailAddress).commit();
    }

    public static String getUserEmail(Context context){
        // Returns null, not an empty string, when no email is stored, so callers must check for
        // null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_USER_EMAIL, null);
    }

    public static void setFavoriteSortDefaultPref(Context context, int sortOrder){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_FAVORITE_SORT_ORDER, sortOrder).commit();
    }

    public static int getFavoriteSortDefaultPref(Context context){
        // Sort order as an int, 0 when never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_FAVORITE_SORT_ORDER, 0);
    }

    public static void setUserGCMId(Context context, String gcmId){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_USER_GCM_ID, gcmId).commit();
    }

    public static String getUserGCMId(Context context){
        // Returns an empty string, not null, when no id is stored. The anonymous id getter and the
        // string subscriber getters below do the same.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_USER_GCM_ID, "");
    }

    public static void setUserAnonymousId(Context context, String userId){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_USER_ANONYMOUS_ID, userId).commit();
    }

    public static String getUserAnonymousId(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_USER_ANONYMOUS_ID, "");
    }

    public static void setSubscriberType(Context context, String type){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_USER_SUBSCRIBER_TYPE, type).commit();
    }

    public static String getSubscriberType(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_USER_SUBSCRIBER_TYPE, "");
    }

    public static void setSubscriberEmail(Context context, String email){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_USER_SUBSCRIBER_EMAIL, email).commit();
    }

    public static String getSubscriberEmail(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_USER_SUBSCRIBER_EMAIL, "");
    }

    public static void setSubscriberValidityDate(Context context, String validityDate){
        // The validity date is kept as the string passed in; no parsing or format check happens
        // here.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_USER_SUBSCRIBER_VALIDITY_DATE, validityDate).commit();
    }

    public static String getSubscriberValidityDate(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_USER_SUBSCRIBER_VALIDITY_DATE, "");
    }

    public static void setSubscriberMessageCode(Context context, int messageCeode){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_USER_SUBSCRIBER_MESSAGE_CODE, messageCeode).commit();
    }

    public static int getSubscriberMessageCode(Context context){
        // Message code as an int, 0 when never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_USER_SUBSCRIBER_MESSAGE_CODE, 0);
    }

    public static boolean isAutoResumePlayEnabled(Context context){
        // Reads the same key with the same true fallback as hasPlayOnStartupEnabled, so both
        // methods always return the same result. Changing the key or the default in only one of
        // them would make them differ.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PLAY_STATION_ON_START, true);
    }

    public static void setPackageDetailsSent(Context context, boolean isPackageDetailsSent){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_PACKAGE_DETAILS, isPackageDetailsSent).commit();
    }

    public static boolean isPackageDetailsSent(Context context){
        // False until setPackageDetailsSent stores true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PACKAGE_DETAILS, false);
    }

    public static boolean isDefaultCountryDialogShowed(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_DEFAULT_COUNTRY_DIALOG_SHOWED, false);
    }

    public static void setDefaultCountryDialogShowed(Context context, boolean isShowed){
        // Saved with commit, so the flag is on disk before this method returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_DEFAULT_COUNTRY_DIALOG_SHOWED, isShowed).commit();
    }

    public static String getDefaultCountryCCPref(Context context){
        // Returns null when no default country code is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DEFAULT_COUNTRY_CC, null);
    }

    public static void setDefaultCountryCC(Context context, String countryCC){
        // Storing null removes the key, so getDefaultCountryCCPref returns null again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_DEFAULT_COUNTRY_CC, countryCC).commit();
    }

    public static void setUserId(Context context, String userId){
        // From here on the setters use apply. The new value is visible at once to getters in this
        // process, the disk write happens in the background, and no success flag is returned.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_USER_ID, userId).apply();
    }

    public static String getUserId(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_USER_ID, null);
    }

    public static void setUserData(Context context, String userData){
        // The whole user data string replaces the previous one; getUserData returns null until it
        // is set.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_USER_DATA, userData).apply();
    }

    public static String getUserData(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_USER_DATA, null);
    }

    public static void setIsUserFirstTimeToChat(Context context, boolean isFirstTime){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_IS_USER_FIRST_TIME_TO_CHAT, isFirstTime).apply();
    }

    public static boolean getIsUserFirstTimeToChat(Context context){
        // Defaults to false when never set, as does getIsUserOpenedAppFirstTime below.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_IS_USER_FIRST_TIME_TO_CHAT, false);
    }

    public static void setIsUserOpenedAppFirstTime(Context context, boolean isFirstTime){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_IS_USER_OPENED_APP_FIRST_TIME, isFirstTime).apply();
    }

    public static boolean getIsUserOpenedAppFirstTime(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_IS_USER_OPENED_APP_FIRST_TIME, false);
    }

    public static void setPrefUserRecentlyAccessedCountries(Context context, String countryCode){
        // Holds one string under the key, and each call replaces the stored value whole. Keeping
        // several entries therefore means passing them already combined into that one string. The
        // genre and language setters below work the same way.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_USER_RECENTLY_ACCESSED_COUNTRIES, countryCode).apply();
    }

    public static String getPrefUserRecentlyAccessedCountries(Context context){
        // Returns null when nothing has been recorded; the genre and language getters do the same.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_USER_RECENTLY_ACCESSED_COUNTRIES, null);
    }

    public static void setPrefUserRecentlyAccessedGenre(Context context, String categoryId){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_USER_RECENTLY_ACCESSED_GENRE, categoryId).apply();
    }

    public static String getPrefUserRecentlyAccessedGenre(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_USER_RECENTLY_ACCESSED_GENRE, null);
    }

    public static void setPrefUserRecentlyAccessedLanguage(Context context, String categoryId){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_USER_RECENTLY_ACCESSED_LANGUAGE, categoryId).apply();
    }

    public static String getPrefUserRecentlyAccessedLanguage(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_USER_RECENTLY_ACCESSED_LANGUAGE, null);
    }

    public static void setPrefRecommendedIp(Context context, String ip){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_RECOMMENDED_IP, ip).apply();
    }

    public static String getPrefRecommendedIp(Context context){
        // The recommended ip, ip cc, city and state getters all fall back to an empty string
        // rather than null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_RECOMMENDED_IP, "");
    }

    public static void setPrefRecommendedIpCc(Context context, String ipCc){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_RECOMMENDED_IP_CC, ipCc).apply();
    }

    public static String getPrefRecommendedIpCc(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_RECOMMENDED_IP_CC, "");
    }


    public static void setPrefRecommendedCity(Context context, String city){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_RECOMMENDED_CITY, city).apply();
    }

    public static String getPrefRecommendedCity(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_RECOMMENDED_CITY, "");
    }



    public static void setPrefRecommendedState(Context context, String state){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_RECOMMENDED_STATE, state).apply();
    }

    public static String getPrefRecommendedState(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_RECOMMENDED_STATE, "");
    }

    public static void setFlagForUserTokenUpdateFirebase(Context context, boolean isUpdated){
        // Boolean flag saved with apply; getFlagForUserTokenUpdateFirebase returns false until
        // true is written.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_USER_TOKEN_UPDATE_FLAG_, isUpdated).apply();
    }

    public static boolean getFlagForUserTokenUpdateFirebase(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_USER_TOKEN_UPDATE_FLAG_, false);
    }
}
