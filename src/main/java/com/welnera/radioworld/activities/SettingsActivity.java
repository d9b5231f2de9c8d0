/*
 * Runs the app's settings screen: the activity hosts one preference fragment, and clicks on that
 * fragment's entries open links, change the startup tab, toggle sign-in, or open the ad-consent
 * form. The fragment is a static nested class, so it reaches the activity through the static
 * mParentInstance for sign-out, user lookup, consent and dialogs. The activity keeps the login
 * type in mUserLoginType, filled from stored user data, and logout reads it to pick the sign-out
 * provider. mDialog is shared between the two no-internet dialogs and the connectivity receiver,
 * which reopens or dismisses it as the network changes. onStart builds and connects the Google
 * client that logout later signs out through.
 */
package com.welnera.radioworld.activities;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.helper.ConnectivityStatus;
import com.welnera.radioworld.models.messages.UserDetail;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.EEAConsentHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;
import com.welnera.radioworld.utils.PreferenceHelper;

import java.util.List;

import org.json.JSONException;

public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Static handle that the nested fragment uses to call this activity's private methods; each
     * new instance overwrites it in onCreate, and nothing here clears it.
     */
    private static SettingsActivity mParentInstance;

    /**
     * Last no-internet dialog created; the connectivity receiver checks it so dialogs do not
     * stack, and dismisses it once the network returns.
     */
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the handle is already in place while the superclass
        // sets up the screen.
        mParentInstance = this;
        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new Google client with email sign-in options is built and connected on every start,
        // and logout passes this client to signOut; getUserDetails then loads the login type that
        // logout uses to pick a provider.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        mGoogleApiClient.connect();
        getUserDetails();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver may never have been registered; deAttachReceiver catches the exception that
        // unregistering then raises.
        deAttachReceiver();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    protected boolean isValidFragment(String fragmentName) {
        Logger.show(fragmentName);

        // Only the exact class name of SettingsFragment is accepted; any other name, including
        // null, gives false.
        return SettingsFragment.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in setupActionBar arrives as android.R.id.home, and it is handled
        // like the back button, which closes this screen.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the action bar title and up navigation, if an action bar is present.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.menu_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    //Preference Fragment
    public static class SettingsFragment extends PreferenceFragment implements
            Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

        /**
         * Request code for the sign-in screen; onActivityResult matches it so that only that
         * result refreshes the sign-in entry.
         */
        private static final int RC_SIGN_IN = 98;

        /**
         * Each key has to match a key in the preferences resource, because findPreference returns
         * null for an unknown key and initViews calls methods on every looked-up entry except the
         * about one.
         */
        public static final String KEY_RESUME_LAST_PLAY = "checkboxPref";
        public static final String KEY_STARTUP_SCREEN = "startScreenNew";
        public static final String KEY_CONSENT_SETTINGS = "pref_consent_settings";
        public static final String KEY_SIGN_OUT = "signOutKey";
        private static final String KEY_SUBSCRIBE_US = "subscribeUserKey";
        private static final String KEY_RATE = "ratePref";
        private static final String KEY_FACEBOOK = "facebookPref";
        private static final String KEY_TWITTER = "twitterPref";
        private static final String KEY_GOOGLE_PLUS = "googleplusPref";
        private static final String KEY_WEB = "webPref";
        private static final String KEY_FAQ = "faqPref";
        private static final String KEY_TERMS_USE = "termsPref";
        private static final String KEY_PRIVACY_POLICY = "pref_privacy_policy";
        private static final String KEY_ABOUT = "";
        public static final String KEY_TERMS_CATEGORY = "terms_category";
        public static final String KEY_USER_DATA_PREFERENCES = "user_preferences";
        /**
         * Static so the activity's consent callback can update the summary through
         * SettingsFragment.mConsentSettings; it holds the entry from the most recently created
         * fragment.
         */
        public static Preference mConsentSettings;
        private PreferenceScreen preferenceScreen;
        private ListPreference startupScreenPreference;
        private PreferenceCategory mTermsCategory;
        private Preference ratePreference, subscribeNowPref, facebookPreference, twitterPreference, googlePlusPreference,
                webPreference, faqPreference, termsUsePreference, privacyPolicyPreference, aboutPreference, mSignOutPreference, mUserDataPreference;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            initViews();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // -1 is Activity.RESULT_OK. The stored user data is read again after sign-in: a
            // non-empty id switches the entry to its sign-out title and summary, otherwise it
            // keeps the sign-in text. A cancel (0) returns without changes.
            if (resultCode == -1 && requestCode == RC_SIGN_IN) {
                String user_id = mParentInstance.getStoredUserId();
                if (user_id != null && user_id.length() != 0) {
                    mSignOutPreference.setTitle(getString(R.string.settings_sign_out));
                    mSignOutPreference.setSummary(getString(R.string.id_sign_out_sub_title));
                } else {
                    mSignOutPreference.setTitle(getString(R.string.settings_sign_in));
                    mSignOutPreference.setSummary(getString(R.string.id_sign_in_sub_title));
                }
                return;
            } else if (resultCode == 0) {
                return;
            }
        }

        private void initViews() {

            // Preferences must be inflated before any findPreference call below; the lookups would
            // all return null on an empty screen.
            AnalyticsHelper.getInstance().sendScreenNameEvent("Settings");
            addPreferencesFromResource(R.xml.preferences);
            AnalyticsHelper.getInstance().sendSettingsOpenEvent();
            preferenceScreen = this.getPreferenceScreen();

            ratePreference = preferenceScreen.findPreference(KEY_RATE);
            subscribeNowPref = preferenceScreen.findPreference(KEY_SUBSCRIBE_US);
            facebookPreference = preferenceScreen.findPreference(KEY_FACEBOOK);
            twitterPreference = preferenceScreen.findPreference(KEY_TWITTER);
            googlePlusPreference = preferenceScreen.findPreference(KEY_GOOGLE_PLUS);
            webPreference = preferenceScreen.findPreference(KEY_WEB);
            faqPreference = preferenceScreen.findPreference(KEY_FAQ);
            termsUsePreference = preferenceScreen.findPreference(KEY_TERMS_USE);
            privacyPolicyPreference = preferenceScreen.findPreference(KEY_PRIVACY_POLICY);
            aboutPreference = preferenceScreen.findPreference(KEY_ABOUT);
            startupScreenPreference = (ListPreference) preferenceScreen.findPreference(KEY_STARTUP_SCREEN);
            mSignOutPreference = preferenceScreen.findPreference(KEY_SIGN_OUT);
            mTermsCategory = (PreferenceCategory) preferenceScreen.findPreference(KEY_TERMS_CATEGORY);
            mConsentSettings = preferenceScreen.findPreference(KEY_CONSENT_SETTINGS);
            mUserDataPreference = preferenceScreen.findPreference(KEY_USER_DATA_PREFERENCES);

            ratePreference.setOnPreferenceClickListener(this);
            facebookPreference.setOnPreferenceClickListener(this);
            twitterPreference.setOnPreferenceClickListener(this);
            googlePlusPreference.setOnPreferenceClickListener(this);
            webPreference.setOnPreferenceClickListener(this);
            faqPreference.setOnPreferenceClickListener(this);
            subscribeNowPref.setOnPreferenceClickListener(this);
            termsUsePreference.setOnPreferenceClickListener(this);
            privacyPolicyPreference.setOnPreferenceClickListener(this);
            startupScreenPreference.setOnPreferenceChangeListener(this);
            mSignOutPreference.setOnPreferenceClickListener(this);
            mConsentSettings.setOnPreferenceClickListener(this);
            mUserDataPreference.setOnPreferenceClickListener(this);

            // The entry's title doubles as state: onPreferenceClick compares the title text to
            // decide between signing out and starting sign-in, so both paths must set matching
            // strings.
            try {

                String user_id = mParentInstance.getStoredUserId();
                if (user_id != null && user_id.length() != 0) {
                    mSignOutPreference.setTitle(getString(R.string.settings_sign_out));
                    mSignOutPreference.setSummary(getString(R.string.id_sign_out_sub_title));
                } else {
                    mSignOutPreference.setTitle(getString(R.string.settings_sign_in));
                    mSignOutPreference.setSummary(getString(R.string.id_sign_in_sub_title));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            //If user is EEA Consent user, add Personalized Settings(consent) for managing consent ad tracking
            if (EEAConsentHelper.getInstance().isUserFromEEALocation(getActivity())) {
                mTermsCategory.addPreference(mConsentSettings);
                int adTypePrefs = EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity());
                // 0: unknown, 2: personalized, 1: non-personalized
                if (adTypePrefs == 0) {
                    mConsentSettings.setSummary(getString(R.string.settings_consent_unknown_summary));
                } else if (adTypePrefs == 2) {
                    mConsentSettings.setSummary(getString(R.string.settings_consent_personalized_summary));
                } else if (adTypePrefs == 1) {
                    mConsentSettings.setSummary(getString(R.string.settings_consent_non_personalized_summary));
                }
            } else {
                mTermsCategory.removePreference(mConsentSettings);
            }

            //Set Startup screen
            startupScreenPreference.setSummary(getStartupScreenText(PreferenceHelper.getStartupScreenPref(getActivity().getApplicationContext())));
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returns false for every key except sign-out, which returns true to mark the click as
            // handled.
            String keyVal = preference.getKey();
            switch (keyVal) {
                case KEY_RATE:
                    try {
                        // Analytics and the rate flag are recorded only after startActivity
                        // succeeds; if the launch throws, the catch skips both and nothing is
                        // recorded.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.welnera.radioworld"));
                        startActivity(i);
                        AnalyticsHelper.getInstance().sendSocialRateEvent();
                        PreferenceHelper.setRateAppPref(getActivity(), 1);
                    } catch (Exception e) {
                    }
                    break;

                case KEY_SUBSCRIBE_US:
                    try {
                        Intent subscribe = new Intent(getActivity(), SubscribeUsActivity.class);
                        startActivity(subscribe);
                    } catch (Exception e) {
                    }
                    break;
                case KEY_FACEBOOK:
                    try {
                        // getPackageInfo throws when the Facebook app is not installed, which
                        // sends control to the catch and opens the web page instead; analytics is
                        // sent only on the app path.
                        getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + "000000000000000")));
                        AnalyticsHelper.getInstance().sendSocialFacebookEvent();
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/examplepage")));
                    }
                    break;

                case KEY_TWITTER:
                    try {
                        // This case and the link cases below share one pattern: open the URL with
                        // ACTION_VIEW, then log analytics only if the launch did not throw. The
                        // privacy policy case logs no event.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/follow?screen_name=examplepage")));
                        AnalyticsHelper.getInstance().sendSocialTwitterEvent();
                    } catch (Exception e) {
                    }
                    break;

                case KEY_GOOGLE_PLUS:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/000000000000000000000")));
                        AnalyticsHelper.getInstance().sendSocialGooglePlusEvent();
                    } catch (Exception e) {
                    }
                    break;

                case KEY_WEB:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://stations.example")));
                        AnalyticsHelper.getInstance().sendSocialWebEvent();
                    } catch (Exception e) {
                    }
                    break;

                case KEY_FAQ:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.stations.example/faq-list")));
                        AnalyticsHelper.getInstance().sendSocialFAQEvent();
                    } catch (Exception e) {
                    }
                    break;

                case KEY_TERMS_USE:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://stations.example/terms-of-use")));
                        AnalyticsHelper.getInstance().sendSocialTermEvent();
                    } catch (Exception e) {
                    }
                    break;

                case KEY_PRIVACY_POLICY:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://stations.example/privacy-policy")));
                    } catch (Exception e) {
                    }
                    break;

                case KEY_SIGN_OUT:
                    // Both sign-in and sign-out need the network; when offline, only the
                    // no-internet dialog appears and the entry is left unchanged.
                    if (NetworkAPIHandler.isNetworkAvailable(getActivity())) {
                        if (mSignOutPreference.getTitle().equals(getString(R.string.settings_sign_out))) {
                            // Sign-out updates the entry's text before logout runs, so the entry
                            // reads "sign in" even if logout fails inside its catch.
                            mSignOutPreference.setTitle(getString(R.string.settings_sign_in));
                            mSignOutPreference.setSummary(getString(R.string.id_sign_in_sub_title));
                            mParentInstance.logout();
                        } else if (mSignOutPreference.getTitle().equals(getString(R.string.settings_sign_in))) {
                            // Sign-in is started for a result; onActivityResult with RC_SIGN_IN
                            // sets the entry's title from whatever user id is stored afterwards.
                            startActivityForResult(new Intent(AppApplication.getInstance().
                                    getApplicationContext(), UserSignInActivity.class), RC_SIGN_IN);
                        }
                    } else {
                        mParentInstance.noInternetDialog();
                    }
                    return true;
                case KEY_USER_DATA_PREFERENCES:
                    startActivity(new Intent(getActivity(), UserDataPreferencesActivity.class));
                    break;
                case KEY_CONSENT_SETTINGS:
                    // Offline users get the dialog that can open system settings; checkConsentInfo
                    // checks the network again itself.
                    if (NetworkAPIHandler.isNetworkAvailable(getActivity())) {
                        mParentInstance.checkConsentInfo();
                    } else {
                        mParentInstance.noInternetConsentDialog();
                    }
                    break;
            }
            return false;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object objVal) {
            // Only the startup-screen list is handled. The new value is saved, the summary is
            // rebuilt from the saved value, and the value is parsed as an int for analytics, so
            // the list values must be numeric strings. Returning true lets the ListPreference keep
            // the new value as well.
            if (preference instanceof ListPreference) {
                String key = ((ListPreference) preference).getKey();
                switch (key) {
                    case KEY_STARTUP_SCREEN:
                        PreferenceHelper.setStartupScreenPref(getActivity().getApplicationContext(), String.valueOf(objVal));
                        startupScreenPreference.setSummary(getStartupScreenText(PreferenceHelper.getStartupScreenPref(getActivity().getApplicationContext())));
                        Logger.show("KEYS");
                        AnalyticsHelper.getInstance().sendScreenSetForStartupEvent(Integer.parseInt(String.valueOf(objVal)));
                        return true;
                }
            }
            return false;
        }

        /**
         * Maps tab numbers "0" to "3" to their tab labels; any other string falls back to the
         * recommended tab label, the same text as "0".
         */
        private String getStartupScreenText(String tabNo) {
            Logger.show(tabNo);
            switch (tabNo) {
                case "0":
                    return getString(R.string.tab_recommended);
                case "1":
                    return getString(R.string.tab_favorites);
                case "2":
                    return getString(R.string.tab_recent);
                case "3":
                    return getString(R.string.tab_browse);
                default:
                    return getString(R.string.tab_recommended);
            }
        }
    }

    /**
     * Built and connected in onStart; logout passes it to the Google sign-out call.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Login type read from the stored user data by getStoredUserId and getUserDetails; it stays
     * unchanged when nothing is stored or parsing fails.
     */
    private String mUserLoginType;

    /**
     * A "GMail" login signs out through Google; every other type goes through the Facebook
     * LoginManager. Stored user id and data are cleared first, without waiting for the Google
     * result (its callback is empty), so a Google client not yet connected can't keep them.
     */
    private void logout() {
        try {
            // Rebuilds the options menu so any items that depend on the sign-in state are
            // recreated.
            invalidateOptionsMenu();
            PreferenceHelper.setUserId(AppApplication.getInstance().getApplicationContext(), null);
            PreferenceHelper.setUserData(AppApplication.getInstance().getApplicationContext(), null);
            if (mUserLoginType.equals("GMail")) {
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(

                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {

                            }
                        });
            } else {
                LoginManager.getInstance().logOut();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the stored user JSON into a UserDetail, which also refreshes mUserLoginType. It
     * returns null when no data is stored or the JSON fails to parse.
     */
    private String getStoredUserId() {
        String userdetails = null;
        try {
            userdetails = PreferenceHelper.getUserData(getApplicationContext());
            if (userdetails != null) {
                UserDetail userDetails = new UserDetail(userdetails);
                mUserLoginType = userDetails.getUserLoginType();
                String id = userDetails.getUserId();
                return id;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same parse as getStoredUserId but keeps only the login type; onStart calls it so logout has
     * a provider even before the fragment asks for the user id.
     */
    private void getUserDetails() {
        String userdetails = null;
        try {
            userdetails = PreferenceHelper.getUserData(getApplicationContext());
            if (userdetails != null) {
                UserDetail userDetails = new UserDetail(userdetails);
                mUserLoginType = userDetails.getUserLoginType();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void noInternetDialog() {
        // Posted to the UI thread, and skipped while the activity is finishing, because a dialog
        // cannot be shown on a closing window.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                    alertDialogBuilder.setMessage(R.string.auto_internet_connectivity_error_message);
                    // OK only closes the dialog; no retry is attempted.
                    alertDialogBuilder.setPositiveButton(R.string.ok_txt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    // Stored in mDialog, the same field the connectivity receiver reads.
                    mDialog = alertDialogBuilder.create();
                    if (mDialog != null && !mDialog.isShowing())
                        mDialog.show();
                }
            }
        });
    }

    private void noInternetConsentDialog() {
        // Same UI-thread and finishing guards as noInternetDialog, but this dialog offers a way to
        // fix the connection.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                    alertDialogBuilder.setMessage(R.string.consent_internet_dialog_message_settings);
                    alertDialogBuilder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    // The button labelled with the settings text registers the connectivity
                    // receiver before opening system settings, so the return of the network is
                    // seen while the user is away.
                    alertDialogBuilder.setNegativeButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            attachReceiver();
                            startActivity(new Intent(Settings.ACTION_SETTINGS));
                        }
                    });
                    mDialog = alertDialogBuilder.create();
                    // Touching outside does not cancel the dialog, so the user has to choose one
                    // of the two buttons.
                    mDialog.setCanceledOnTouchOutside(false);
                    if (mDialog != null && !mDialog.isShowing())
                        mDialog.show();
                }
            }
        });
    }

    private void consentTryAgain() {
        //If user is from consent area show error
        if (EEAConsentHelper.getInstance().isUserFromEEALocation(getApplicationContext())) {
            // The toast is shown only to users in the EEA.
            Toast.makeText(getApplicationContext(), getString(R.string.consent_dialog_settings_error), Toast.LENGTH_LONG).show();
        }
    }

    private void checkConsentInfo() {
        //Check network connectivity
        if (NetworkAPIHandler.isNetworkAvailable(this)) {
            EEAConsentHelper.getInstance().showEEAConsentForm(SettingsActivity.this, new EEAConsentHelper.OnEEAConsentListener() {
                @Override
                public void onConsentStart() {
                    Logger.show("Consent Start");
                }

                @Override
                public void onConsentComplete() {
                    Logger.show("Consent complete");
                    // Ad types other than 1 or 2 leave the entry's summary as it was; the summary
                    // is set on the static entry from the most recent fragment.
                    int adTypePrefs = EEAConsentHelper.getInstance().getEEAConsentAdType(SettingsActivity.this);
                    // 1: non-personalized, 2: personalized
                    if (adTypePrefs == 1) {
                        SettingsFragment.mConsentSettings.setSummary(getString(R.string.settings_consent_non_personalized_summary));
                    } else if (adTypePrefs == 2) {
                        SettingsFragment.mConsentSettings.setSummary(getString(R.string.settings_consent_personalized_summary));
                    }
                }

                @Override
                public void onConsentError(String message) {
                    Logger.show("Consent Error :" + message);
                    // A failed consent form only logs the error and shows a toast to users in the
                    // EEA, with no automatic retry.
                    consentTryAgain();
                }
            });
        }
    }

    private void attachReceiver() {
        try {
            // Registered on the application context, so it keeps receiving until deAttachReceiver
            // runs, either on connection or in onDestroy.
            getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // While still offline, the consent dialog is shown again after 400 ms unless a dialog is
            // already showing. Once connected, the receiver removes itself and closes the dialog.
            if (!ConnectivityStatus.isConnected(getApplicationContext())) {
                // The 400 ms delay reopens the consent dialog only if no dialog is showing, so
                // repeated offline broadcasts do not stack dialogs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mDialog == null || !mDialog.isShowing())
                            noInternetConsentDialog();
                    }
                }, 400);
            } else {
                // Unregistered first, so later connectivity broadcasts no longer reach this
                // activity.
                deAttachReceiver();
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
            }
        }
    };

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; the catch
     * makes a second or unmatched call harmless.
     */
    private void deAttachReceiver() {
        try {
            if (receiver != null) {
                getApplicationContext().unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
