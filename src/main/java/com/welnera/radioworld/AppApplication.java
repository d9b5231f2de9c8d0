/*
 * Holds process-wide state in one instance, which onCreate stores and the static getInstance
 * returns; the static device helpers read that instance too, so none of them may run before
 * onCreate. Screens push in their visibility, the active activity and the current station, and the
 * player pushes its last playback state. The loaded config replaces the default one. Favourite,
 * recent and search changes each open a DataSource around one call and close it again. Favourite
 * and recent changes then go out as broadcasts, and favourite changes to the current station also
 * reach one registered listener. Interstitials and banners load only after the subscription
 * validity date, the session ad flag, the launch counter and the config's ad model have all been
 * checked.
 */
package com.welnera.radioworld;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.fragments.FavoriteFragment;
import com.welnera.radioworld.fragments.RecentFragment;
import com.welnera.radioworld.helper.FireBaseDatabaseConnectionHandler;
import com.welnera.radioworld.interfaces.OnFavoriteUpdateListener;
import com.welnera.radioworld.models.AdModel;
import com.welnera.radioworld.models.ConfigModel;
import com.welnera.radioworld.models.RecentSearchModel;
import com.welnera.radioworld.models.SearchApiBackupModel;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.ApiDataHelper;
import com.welnera.radioworld.utils.EEAConsentHelper;
import com.welnera.radioworld.utils.PreferenceHelper;
import com.welnera.radioworld.utils.SleepTimerCountdown;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * The application: app-wide state (config, current station, player state, ad flags, sleep timer)
 * and the favourite, recent and share actions every screen uses.
 */
public class AppApplication extends Application {

    /**
     * Initial value of mLastPlayerStateErrorCode, kept until setLastPlayerState first receives a
     * non-null state.
     */
    private static final int NO_ERROR_CODE = 100;
    /**
     * shouldShowRateNowDialog needs mAppCounter at or above this, so a counter of 4 never shows
     * the dialog and 5 can.
     */
    private static final int RATE_DIALOG_MIN_LAUNCHES = 5;
    /**
     * Used for the mobile date and the install date; the validity format below has no time part,
     * so validity checks compare whole days.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String VALIDITY_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Assigned at the start of onCreate; the static helpers dereference it and throw
     * NullPointerException if called earlier.
     */
    private static AppApplication sInstance;

    private ConfigModel mConfigModel;
    private ApiDataHelper mApiDataHelper;
    private AnalyticsHelper mAnalytics;
    private StationModel mCurrentModel;
    /**
     * Stays STATE_NONE until a non-null state is recorded.
     */
    private int mLastPlayerState = PlaybackStateCompat.STATE_NONE;
    private int mLastPlayerStateErrorCode = NO_ERROR_CODE;
    /**
     * Starts true and turns false when a success-play interstitial is closed. While false,
     * showAdOnSuccessPlay returns early and a pending load is not shown. reset() sets it back to
     * true.
     */
    private boolean mAdAvailable = true;
    /**
     * Checked both before an interstitial loads and again when it has loaded.
     */
    private boolean mActivityVisible;
    private Activity mActiveActivity;
    private long mSessionStartTime;
    /**
     * Read once per process in onCreate. It drives the INA/INB ad tags and the rate dialog.
     */
    private int mAppCounter;
    private boolean mRateDialogShown;
    /**
     * Counts only the plays that pass the early checks in showAdOnSuccessPlay; only
     * AD_ALTERNATIVE_PLAYS reads it.
     */
    private int mSuccessPlayCount;
    /**
     * A single slot; setting a new listener replaces the previous one.
     */
    private OnFavoriteUpdateListener mFavoriteUpdateListener;
    /**
     * Null when no countdown exists or after cancelCountdown.
     */
    private SleepTimerCountdown mSleepTimer;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so code reached from the lines below that calls
        // getInstance finds it.
        sInstance = this;
        mApiDataHelper = new ApiDataHelper();
        mAnalytics = new AnalyticsHelper();
        // Used until setConfigModel receives the loaded config; its ad model already reflects the
        // ad-free subscription.
        mConfigModel = getDefaultConfigModel();
        mSessionStartTime = System.currentTimeMillis();
        // reset() does not reread this counter, so a splash restart in the same process keeps the
        // same launch count.
        mAppCounter = new DataSource(this).getAppCounter(true);
        FacebookSdk.sdkInitialize(getApplicationContext());
        // The callbacks apply to every activity of the process.
        registerActivityLifecycleCallbacks(new FireBaseDatabaseConnectionHandler());
    }

    public static AppApplication getInstance() {
        return sInstance;
    }

    /**
     * Per-session state, reset on every cold start of the splash.
     */
    public void reset() {
        // mAppCounter and mSuccessPlayCount are left untouched, so the launch-based and
        // alternating ad rules carry across a reset.
        mAdAvailable = true;
        mRateDialogShown = false;
        mSessionStartTime = System.currentTimeMillis();
    }

    /*--------------------------- device information ---------------------------*/

    /**
     * Upper-case ISO 3166 code of the SIM, else of the network, else of the device locale.
     */
    public static String getCountryCode() {
        String code = null;
        try {
            // A null manager or a thrown exception both fall through to the locale country.
            TelephonyManager manager = (TelephonyManager) sInstance.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                code = manager.getSimCountryIso();
                if (TextUtils.isEmpty(code))
                    code = manager.getNetworkCountryIso();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (TextUtils.isEmpty(code))
            code = Locale.getDefault().getCountry();
        // The NA fallback means the result is never null or empty. Upper-casing with the ENGLISH
        // locale keeps it independent of the device language, for example a SIM code "gb" gives
        // "GB".
        if (TextUtils.isEmpty(code))
            code = "NA";
        return code.toUpperCase(Locale.ENGLISH);
    }

    public static String getMobileMake() {
        return Build.MANUFACTURER;
    }

    public static String getMobileModel() {
        return Build.MODEL;
    }

    public static String getMobileOS() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The version code as text, or "NA" when it can't be read.
     */
    public static String getAppVersion() {
        try {
            PackageInfo info = sInstance.getPackageManager().getPackageInfo(sInstance.getPackageName(), 0);
            // Any exception, including a missing package, ends in "NA" below.
            return String.valueOf(info.versionCode);
        } catch (Exception e) {
            return "NA";
        }
    }

    public static String getDeviceLanguageISO3() {
        try {
            // getISO3Language throws MissingResourceException when no three-letter code exists;
            // that case returns an empty string.
            return Locale.getDefault().getISO3Language();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMobileDate() {
        // A new formatter is made on each call and formats the current time in the device's
        // default time zone.
        return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(new Date());
    }

    /**
     * A station's bitrate as a number for the sorts; an empty or non-numeric one counts as 0.
     */
    public static int parseBitrate(String bitrate) {
        try {
            // A null argument also throws NumberFormatException, so it returns 0; "128" gives 128
            // and "128k" gives 0.
            return Integer.parseInt(bitrate);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getEncodedString(String value) {
        try {
            // UTF-8 form encoding, for example "rock & roll" becomes "rock+%26+roll". If encoding
            // throws, for instance on a null value, the input is returned unchanged.
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * The device's first non-loopback IPv4 address, or "".
     */
    public static String getLocalIpAddress() {
        try {
            // Interfaces and addresses are visited in the order the platform lists them, IPv6
            // addresses are skipped and the first match wins. A null interface list makes
            // Collections.list throw, which is logged and ends in "".
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                        return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return "";
    }

    public static boolean isEmailValid(String email) {
        // A null email is rejected before the matcher is built.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Shows the view again with a short fade in.
     */
    public static void expandView(View view) {
        if (view == null)
            return;
        // Visibility is set before the animation starts so the view is drawn while alpha runs from
        // 0 to 1 over 300 ms.
        view.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(300);
        view.startAnimation(animation);
    }

    public static void hideKeyboard(Activity activity, View view) {
        // activity must be non-null; a null view or a missing service does nothing.
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null)
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // True only while the UI mode type is car; a missing service gives false.
        return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /*--------------------------- config and ads ---------------------------*/

    public ConfigModel getConfigModel() {
        return mConfigModel;
    }

    /**
     * Until a station is picked, the config's default station is the current one, so the mini
     * player and the chat have a station to show.
     */
    public void setConfigModel(ConfigModel configModel) {
        mConfigModel = configModel;
        // A later config never replaces a station that is already current.
        if (mCurrentModel == null && configModel != null)
            mCurrentModel = configModel.getDefaultStation();
    }

    /**
     * Used until the config arrives and when the config call fails: images from the image base
     * setting, and ads only for users who aren't ad-free.
     */
    public ConfigModel getDefaultConfigModel() {
        ConfigModel configModel = new ConfigModel();
        configModel.setImageBaseUrl(getString(R.string.image_base_url));
        // The AdModel constructor receives true for an ad-free subscriber and false otherwise.
        configModel.setAdModel(new AdModel(!showAds()));
        return configModel;
    }

    public boolean showAds() {
        return !isWSUserADFreeUptoCurrentDate();
    }

    /**
     * True while the web subscription's stored validity date is today or later.
     */
    public boolean isWSUserADFreeUptoCurrentDate() {
        String validity = PreferenceHelper.getSubscriberValidityDate(this);
        // A missing or empty stored date counts as not ad-free.
        return !TextUtils.isEmpty(validity) && isWSUserADFreeUptoDate(validity);
    }

    public boolean isWSUserADFreeUptoDate(String validityUpto) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(VALIDITY_DATE_FORMAT, Locale.ENGLISH);
            Date validity = format.parse(validityUpto.trim());
            // Today is formatted and parsed back so that both dates sit at midnight. A validity
            // equal to today gives true and yesterday gives false. A null argument throws in trim
            // and unparsable text throws in parse; both cases return false.
            Date today = format.parse(format.format(new Date()));
            return !validity.before(today);
        } catch (ParseException | NullPointerException e) {
            return false;
        }
    }

    public boolean isAdAvailable() {
        return mAdAvailable;
    }

    public void setAdAvailable(boolean adAvailable) {
        mAdAvailable = adAvailable;
    }

    /**
     * After a station starts playing: an interstitial when the config's ad type says this play
     * gets one, while an activity is visible and no interstitial has been closed this session.
     */
    public void showAdOnSuccessPlay() {
        // These checks return before the counter moves, so plays made by an ad-free user, after a
        // closed ad or with no visible screen don't count toward the alternating rule.
        if (isWSUserADFreeUptoCurrentDate() || !mAdAvailable || !mActivityVisible)
            return;
        // Incremented before isPlayAdDue, so with AD_ALTERNATIVE_PLAYS the 2nd, 4th and later
        // even-numbered counted plays are due.
        mSuccessPlayCount++;
        if (!isPlayAdDue(getConfigModel().getAdModel()))
            return;
        // A new interstitial is made for each due play, and only its listener refers to it
        // afterwards.
        final InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.key_intertitial_ads_success_play));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Loading is asynchronous, so the flags are checked again: the screen may have
                // been left, or another ad closed, in the meantime.
                if (mAdAvailable && mActivityVisible) {
                    interstitialAd.show();
                    AnalyticsHelper.getInstance().sendAdShowedOnPlayEvent();
                }
            }

            @Override
            public void onAdClosed() {
                // Closing stops success-play interstitials until reset().
                setAdAvailable(false);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // The load error code is sent as text under the "Play" placement.
                AnalyticsHelper.getInstance().sendInterstitialAdFailedEvent("Play", String.valueOf(i));
            }
        });
        interstitialAd.loadAd(newAdRequest());
    }

    /**
     * A banner of the station-banner unit for the screen's ad container, which shows it once it
     * fills; none for an ad-free user or when the config switches the screen's banner off. The
     * screen destroys it.
     */
    public AdView showBanner(Activity activity, final FrameLayout container, boolean bannerOn) {
        if (isWSUserADFreeUptoCurrentDate() || !bannerOn)
            return null;
        final AdView adView = new AdView(activity);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The container is cleared and given the banner only once it has filled, so a
                // banner that never fills leaves the container as it was.
                container.removeAllViews();
                container.addView(adView);
            }
        });
        // Size and unit id are set before loadAd, which needs both.
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.key_banner_ads_station));
        adView.loadAd(newAdRequest());
        return adView;
    }

    /**
     * An ad request, non-personalised when the stored consent choice says so.
     */
    private AdRequest newAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // A stored consent type of 1 adds the non-personalised extras bundle; any other value
        // sends a plain request.
        if (EEAConsentHelper.getInstance().getEEAConsentAdType(this) == 1)
            builder.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(this));
        return builder.build();
    }

    /**
     * AD_EXISTING_MODULE follows the success-play tag as the startup ad does ("INA<n>": on launch n
     * only, "INB<n>": from launch n on); the others: every second, a random or every play.
     */
    private boolean isPlayAdDue(AdModel adModel) {
        if (adModel == null)
            return false;
        switch (adModel.getAdType()) {
            case AdModel.AD_EXISTING_MODULE:
                // A null tag is treated as empty, so it matches neither prefix and gives false.
                String tag = adModel.getSuccessPlayAdTag() == null ? "" : adModel.getSuccessPlayAdTag().trim();
                if (!tag.startsWith("INA") && !tag.startsWith("INB"))
                    return false;
                // Fallback used when the text after the prefix doesn't parse, for example "INA"
                // alone or "INAx"; "INB" alone then means from launch 2 on.
                int count = 2;
                try {
                    count = Integer.parseInt(tag.substring(3));
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                // Example: with mAppCounter 3, "INA3" and "INB2" are due, while "INA4" and "INB4"
                // are not.
                return tag.startsWith("INA") ? mAppCounter == count : mAppCounter >= count;
            case AdModel.AD_ALTERNATIVE_PLAYS:
                // The counter was already incremented, so the first counted play gives 1 % 2,
                // which is false, and the second gives true.
                return mSuccessPlayCount % 2 == 0;
            case AdModel.AD_RANDOM_PLAYS:
                // Each play is decided independently.
                return new Random().nextBoolean();
            case AdModel.AD_ALL_PLAYS:
                return true;
            default:
                // Unknown ad types never show an ad.
                return false;
        }
    }

    public void setActivityVisible(boolean activityVisible) {
        // While this is false, showAdOnSuccessPlay returns before counting the play, and a loaded
        // interstitial is not shown.
        mActivityVisible = activityVisible;
    }

    public void setActiveActivity(Activity activity) {
        // Holds whatever activity was last passed until another call replaces it.
        mActiveActivity = activity;
    }

    public Activity getActiveActivity() {
        return mActiveActivity;
    }

    /*--------------------------- player state ---------------------------*/

    public StationModel getCurrentModel() {
        return mCurrentModel;
    }

    public void setCurrentModel(StationModel currentModel) {
        mCurrentModel = currentModel;
    }

    /**
     * The current station, else the most recently played one.
     */
    public StationModel getLastPlayedModel() {
        if (mCurrentModel != null)
            return mCurrentModel;
        // The database is opened only when no station is current; the caller gets whatever
        // getMostRecentStation returns.
        DataSource dataSource = new DataSource(this);
        dataSource.open();
        StationModel model = dataSource.getMostRecentStation();
        dataSource.close();
        return model;
    }

    public void setLastPlayerState(PlaybackStateCompat state) {
        // A null state is ignored and the previous state and error code are kept.
        if (state == null)
            return;
        mLastPlayerState = state.getState();
        mLastPlayerStateErrorCode = state.getErrorCode();
    }

    public int getLastPlayerState() {
        return mLastPlayerState;
    }

    public int getLastPlayerStateErrorCode() {
        return mLastPlayerStateErrorCode;
    }

    /**
     * Records the current station as played and tells the Recent list.
     */
    public void updateRecent() {
        DataSource dataSource = new DataSource(this);
        dataSource.open();
        // mCurrentModel is passed even when it is null. The broadcast is sent only when
        // addToRecent returns a model, and that returned model is what the Recent list receives.
        StationModel model = dataSource.addToRecent(mCurrentModel);
        dataSource.close();
        if (model != null) {
            Intent intent = new Intent(RecentFragment.RecentDataReciever.RECENT_ADDED);
            intent.putExtra(RecentFragment.RecentDataReciever.KEY_STATION_MODEL, model);
            sendBroadcast(intent);
        }
    }

    /*--------------------------- favourites ---------------------------*/

    public void setFavoriteUpdateListener(OnFavoriteUpdateListener listener) {
        mFavoriteUpdateListener = listener;
    }

    public boolean addToFavorite(StationModel model) {
        DataSource dataSource = new DataSource(this);
        dataSource.open();
        long id = dataSource.addToFavorite(model);
        dataSource.close();
        // An insert id of -1 is treated as "already added" and produces no broadcast.
        if (id == -1) {
            Toast.makeText(this, R.string.favorite_already_added, Toast.LENGTH_SHORT).show();
            return false;
        }
        Toast.makeText(this, R.string.favorite_added, Toast.LENGTH_SHORT).show();
        AnalyticsHelper.getInstance().sendFavoriteAddedEvent(model.getStationId());
        // The broadcast and the listener callback follow only a real insert.
        onFavoriteChanged(FavoriteFragment.FavoriteDataReciever.FAVORITE_ADDED_TO_FAVORITE, model, true);
        return true;
    }

    public boolean removeStationFromFavorite(StationModel model) {
        DataSource dataSource = new DataSource(this);
        dataSource.open();
        boolean removed = dataSource.removeFavorite(model.getStationId());
        dataSource.close();
        // Nothing is broadcast when no row was removed.
        if (removed)
            onFavoriteChanged(FavoriteFragment.FavoriteDataReciever.FAVORITE_REMOVED_FROM_FAVORITE, model, false);
        return removed;
    }

    public boolean addCurrentStationToFavorite() {
        // With no current station the result is false and no toast appears.
        return mCurrentModel != null && addToFavorite(mCurrentModel);
    }

    public boolean removeCurrentStationFromFavorite() {
        return mCurrentModel != null && removeStationFromFavorite(mCurrentModel);
    }

    public boolean isCurrentStationInFavorite() {
        if (mCurrentModel == null)
            return false;
        DataSource dataSource = new DataSource(this);
        dataSource.open();
        boolean inFavorites = dataSource.isAlreadyInFavorites(mCurrentModel.getStationId());
        dataSource.close();
        return inFavorites;
    }

    private void onFavoriteChanged(String action, StationModel model, boolean isFavorite) {
        Intent intent = new Intent(action);
        intent.putExtra(FavoriteFragment.FavoriteDataReciever.KEY_STATION_MODEL, model);
        sendBroadcast(intent);
        // Every change reaches the favourites list by broadcast. The single listener hears only
        // about changes to the station that is current now, wherever the change was made.
        if (mFavoriteUpdateListener != null && mCurrentModel != null
                && model.getStationId().equals(mCurrentModel.getStationId()))
            mFavoriteUpdateListener.onFavoriteToggle(isFavorite);
    }

    /*--------------------------- searches ---------------------------*/

    public void addToRecentSearch(RecentSearchModel model) {
        DataSource dataSource = new DataSource(this);
        dataSource.open();
        dataSource.addToRecentSearches(model);
        dataSource.close();
    }

    public void addToSearchApiBackup(SearchApiBackupModel model) {
        DataSource dataSource = new DataSource(this);
        dataSource.open();
        dataSource.addToSearchApiBackup(model);
        dataSource.close();
    }

    /*--------------------------- sharing and rating ---------------------------*/

    public void shareStation(StationModel model) {
        // Falls back to the store link when the station has no short URL, so the shared text
        // always carries a link.
        String link = TextUtils.isEmpty(model.getStationShortUrl()) ? getString(R.string.app_store_link) : model.getStationShortUrl();
        share(getString(R.string.share_station_text, model.getStationName(), link));
        AnalyticsHelper.getInstance().sendStationSharedEvent(model.getStationId());
    }

    public void shareApp() {
        share(getString(R.string.share_app_text, getString(R.string.app_store_link)));
        AnalyticsHelper.getInstance().sendShareAppEvent();
    }

    private void share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, getString(R.string.share_via));
        // NEW_TASK is required because the chooser is started from the application context, not
        // from an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooser);
    }

    /**
     * Once a session, for a user who hasn't rated yet and has opened the app a few times.
     */
    public boolean shouldShowRateNowDialog() {
        // Any non-zero rate preference blocks the dialog. With counter 5 and no rating, the first
        // call this session returns true and later calls return false until reset().
        if (mRateDialogShown || PreferenceHelper.getRateAppPref(this) != 0 || mAppCounter < RATE_DIALOG_MIN_LAUNCHES)
            return false;
        mRateDialogShown = true;
        return true;
    }

    /*--------------------------- counters ---------------------------*/

    public ApiDataHelper getApiDataHelper() {
        return mApiDataHelper;
    }

    public AnalyticsHelper getAnalytics() {
        return mAnalytics;
    }

    public int getAppCounter() {
        return mAppCounter;
    }

    public long getSessionStartTime() {
        return mSessionStartTime;
    }

    public String getAppInstallDate() {
        try {
            // firstInstallTime is formatted in the device's time zone; any failure gives "".
            long installed = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
            return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(new Date(installed));
        } catch (Exception e) {
            return "";
        }
    }

    /*--------------------------- sleep timer ---------------------------*/

    /**
     * Starts a countdown of the given minutes that outlives the screen that set it.
     */
    public void setSleepTimer(int minutes, SleepTimerCountdown.OnCountdownListener listener) {
        // Any earlier timer is cancelled first, so only one countdown runs at a time.
        cancelCountdown();
        // Minutes are converted to milliseconds in long arithmetic, for example 30 gives 1,800,000
        // ms, with a tick every 1000 ms.
        mSleepTimer = new SleepTimerCountdown(minutes * 60000L, 1000);
        mSleepTimer.setCountdownListener(listener);
        mSleepTimer.start();
    }

    public void setCountdownListener(SleepTimerCountdown.OnCountdownListener listener) {
        // Lets a newly shown screen take over a running timer's callbacks; with no timer it does
        // nothing.
        if (mSleepTimer != null)
            mSleepTimer.setCountdownListener(listener);
    }

    public boolean isCountdownTicking() {
        return mSleepTimer != null && mSleepTimer.isClockTicking();
    }

    public void cancelCountdown() {
        if (mSleepTimer != null) {
            mSleepTimer.cancel();
            // Nulled so that isCountdownTicking returns false and a later cancel does nothing.
            mSleepTimer = null;
        }
    }
}
