/*
 * Runs the splash screen's startup sequence. It asks the consent helper for ad consent, fetches
 * the remote configuration on a background task, may show a startup interstitial, and then opens
 * either the player screen or a station shortcut. Two connectivity receivers handle lost
 * connections: `receiver` sits before the consent step and reruns the consent check when the
 * network returns, while `connectionReceiver` sits before the config fetch and restarts that
 * fetch. Both are registered on the application context and removed again once their step can
 * proceed. The no-internet dialog's settings button returns through `onActivityResult` with
 * request code 333 or 222, which re-registers the matching receiver.
 */
package com.welnera.radioworld.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.ShortCut;
import com.welnera.radioworld.activities.PlayerActivityDrawer;
import com.welnera.radioworld.activities.SplashActivity;
import com.welnera.radioworld.helper.ConnectivityStatus;
import com.welnera.radioworld.models.AdModel;
import com.welnera.radioworld.models.ConfigModel;
import com.welnera.radioworld.models.IBModel;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.DomainHelper;
import com.welnera.radioworld.utils.EEAConsentHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Locale;
import java.util.StringTokenizer;

import okhttp3.FormBody;

public class SplashFragment extends Fragment
{
    public static final String TAG = "SplashFragment";
    /**
     * Single shared no-internet dialog; keeping it in a field lets later calls check `isShowing()`
     * so dialogs don't stack, and lets the receivers dismiss it when the connection returns.
     */
    private AlertDialog mDialog;
    private LinearLayout mBottomBar_ll;
    /**
     * Kept so `getStartUpData` can refuse to start a second fetch while one is running, and so
     * `onBackPressed` can cancel it.
     */
    private GetStartupData startupDataTask;
    /**
     * Held in a field because the ad listener created in `loadAd` calls `show()` on it once
     * loading completes.
     */
    private InterstitialAd ad;

    private TextView appName;

    /**
     * Guards the consent step: it is registered when `checkConsentInfo` finds no network, or after
     * returning from settings with request code 333, and it reruns the consent check once
     * connectivity comes back.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A connectivity broadcast arrives both on connect and on disconnect, so the current
            // state is read again here instead of trusting the broadcast itself.
            if (!ConnectivityStatus.isConnected(FacebookSdk.getApplicationContext()))
            {
                // The dialog is posted 400 ms later rather than shown inside `onReceive`, and it
                // carries request code 333 so returning from settings re-registers this same
                // receiver.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mBottomBar_ll.setVisibility(View.GONE);
                        noInternetDialog(333);
                    }
                }, 400);

            } else
            {
                mBottomBar_ll.setVisibility(View.VISIBLE);
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
                // Reconnecting restarts from the consent step, not from the config fetch, because
                // this receiver only exists while consent has not yet gone through.
                checkConsentInfo();
            }
        }

    };


    /**
     * Guards the config fetch: it is registered by `getStartUpData` when there is no network, or
     * after returning from settings with request code 222, and it restarts the fetch on reconnect.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!ConnectivityStatus.isConnected(FacebookSdk.getApplicationContext()))
            {
                mBottomBar_ll.setVisibility(View.GONE);
                noInternetDialog(222);
            } else
            {
                mBottomBar_ll.setVisibility(View.VISIBLE);
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
                // `getStartUpData` unregisters this receiver itself once the task starts, so
                // repeated connectivity broadcasts don't keep calling back into it.
                getStartUpData();
            }
        }
    };


    public SplashFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, so the running `GetStartupData`
        // task, the ad and the timer keep their references instead of being recreated.
        setRetainInstance(true);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_splash, container, false);
        appName = (TextView) view.findViewById(R.id.id_splash_app_name_text_view);
        mBottomBar_ll = (LinearLayout) view.findViewById(R.id.splash_bottom_layout);

        // If the font asset can't be loaded, the title keeps its default typeface and the splash
        // still shows.
        try
        {
            Typeface face = Typeface.createFromAsset(getResources().getAssets(), "fonts/timeburnerbold.ttf");
            appName.setTypeface(face);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Starts the whole flow once the activity exists, since the consent helper and network
        // checks all need `getActivity()`.
        checkConsentInfo();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Both lifecycle hooks unregister; the second call throws because the receiver is already
        // gone, and the empty catch in the deAttach methods absorbs that.
        deAttachReceiver();
        deAttachConnectionReceiver();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        deAttachReceiver();
        deAttachConnectionReceiver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Whether the user comes back from settings with OK or CANCELED, the same receiver is
        // re-registered, so the connection state is checked again by the next broadcast rather
        // than by the result code.
        switch (requestCode)
        {
            // Code 222 comes from `connectionReceiver`'s dialog, so the fetch-stage receiver is
            // the one restored.
            case 222:
                if (resultCode == getActivity().RESULT_OK)
                {
                    attachConnectionReceiver();
                } else if (resultCode == getActivity().RESULT_CANCELED)
                {
                    attachConnectionReceiver();
                }
                break;

            // Code 333 comes from the consent-stage dialog, so `receiver` is restored and a
            // reconnect reruns the consent check.
            case 333:
                if (resultCode == getActivity().RESULT_OK)
                {
                    attachReceiver();
                } else if (resultCode == getActivity().RESULT_CANCELED)
                {
                    attachReceiver();
                }
                break;

        }
    }

    /**
     * Runs the consent status check before any config or ad request. Consent completing, or an
     * error once consent is already recorded, leads to `getStartUpData`. With no recorded consent
     * and no network, it instead waits on `receiver`.
     */
    private void checkConsentInfo()
    {
        try
        {
            // When consent was already recorded, the status is rechecked without first testing the
            // network, because an error in this case still proceeds straight to the fetch.
            if (EEAConsentHelper.getInstance().isUserConsentTaken(getActivity()))
            {
                EEAConsentHelper.getInstance().checkConsentStatus(getActivity(), new EEAConsentHelper.OnEEAConsentListener()
                {
                    @Override
                    public void onConsentStart()
                    {
                        Logger.show("Consent Start");
                        // The receiver is dropped while the consent form runs, so a connectivity
                        // change can't start a second consent check on top of the first.
                        deAttachReceiver();
                    }

                    @Override
                    public void onConsentComplete()
                    {
                        Logger.show("Consent Complete");
                        getStartUpData();
                    }

                    @Override
                    public void onConsentError(String errorMsg)
                    {
                        Logger.show("Consent Error:" + errorMsg);

                        // Consent is re-read after the error: if it is recorded after all, startup
                        // goes on normally; otherwise a retry is posted 200 ms later.
                        if (EEAConsentHelper.getInstance().isUserConsentTaken(getActivity()))
                        {
                            getStartUpData();
                        } else
                        {
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // For the form-not-ready message no retry is started from
                                    // here; any other non-null message goes through
                                    // `consentTryAgain`, which continues the fetch anyway.
                                    if (errorMsg != null && !errorMsg.equals("Consent form is not ready to be displayed."))
                                    {
                                        consentTryAgain();
                                    }
                                }
                            }, 200);
                        }

                    }
                });
            } else
            {
                // A user with no recorded consent needs the network to load the consent form, so
                // without a connection the flow waits on `receiver` instead.
                if (NetworkAPIHandler.isNetworkAvailable(getActivity()))
                {
                    EEAConsentHelper.getInstance().checkConsentStatus(getActivity(), new EEAConsentHelper.OnEEAConsentListener()
                    {
                        @Override
                        public void onConsentStart()
                        {
                            Logger.show("Consent Start");
                            deAttachReceiver();
                        }

                        @Override
                        public void onConsentComplete()
                        {
                            Logger.show("Consent Complete");
                            // Unregistering here too covers the case where the form completes
                            // without `onConsentStart` having run; the extra unregister is
                            // harmless because its exception is swallowed.
                            deAttachReceiver();
                            getStartUpData();
                        }

                        @Override
                        public void onConsentError(String errorMsg)
                        {
                            Logger.show("Consent Error:" + errorMsg);
                            try
                            {
                                if (EEAConsentHelper.getInstance().isUserConsentTaken(getActivity()))
                                {
                                    getStartUpData();
                                } else
                                {
                                    new Handler().postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (errorMsg != null && !errorMsg.equals("Consent form is not ready to be displayed."))
                                            {
                                                consentTryAgain();
                                            }
                                        }
                                    }, 200);
                                }
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                } else
                {
                    // Registered with the consent-stage receiver, so a later reconnect re-enters
                    // this method.
                    attachReceiver();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts the config fetch once, or waits for the network through `connectionReceiver`. It is
     * reached from consent callbacks, from `consentTryAgain` and from `connectionReceiver`, so it
     * can be called again while a fetch is still in progress.
     */
    private void getStartUpData()
    {
        try
        {
            if (NetworkAPIHandler.isNetworkAvailable(getActivity()))
            {
                mBottomBar_ll.setVisibility(View.VISIBLE);
                // A second call during a running fetch only drops the fetch-stage receiver and
                // returns, so only one `GetStartupData` runs at a time.
                if (startupDataTask != null && startupDataTask.getStatus() == AsyncTask.Status.RUNNING)
                {
                    deAttachConnectionReceiver();
                    return;
                }
                startupDataTask = new GetStartupData();
                startupDataTask.execute();
                Logger.show(AppApplication.getInstance().isAdAvailable());
                // After the task is launched, the fetch-stage receiver is no longer needed; if it
                // was never registered, the unregister exception is swallowed.
                deAttachConnectionReceiver();
            } else
            {
                attachConnectionReceiver();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called by the hosting activity. During a running fetch it skips the remaining wait,
     * including any startup ad, and moves straight on to the next screen.
     */
    public void onBackPressed()
    {
        if (startupDataTask != null && startupDataTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            // Cancelling first makes `isCancelled()` true, so `onPostExecute` won't navigate a
            // second time after this direct call.
            startupDataTask.cancel();
            startupDataTask.startNextActivity();
        }
    }

    /**
     * Shows an error toast only to users in the EEA location, then continues startup without
     * consent so the app is not blocked.
     */
    private void consentTryAgain()
    {
        if (EEAConsentHelper.getInstance().isUserFromEEALocation(FacebookSdk.getApplicationContext()))
        {
            Toast.makeText(getActivity(), getString(R.string.consent_dialog_error), Toast.LENGTH_LONG).show();
        }

        getStartUpData();
    }


    private void noInternetDialog(final int reqCode)
    {
        try
        {
            // A dialog is never shown on a finishing activity or on top of one that is already
            // showing, which matters because the receivers can fire repeatedly.
            if (!getActivity().isFinishing() && (mDialog == null || !mDialog.isShowing()))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.consent_internet_dialog_message_splash);

                builder.setPositiveButton(getString(R.string.action_string_exit),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Exit closes this activity and every activity below it in the
                                // same task.
                                ActivityCompat.finishAffinity(getActivity());
                            }
                        });
                builder.setNegativeButton(getString(R.string.settings),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // `reqCode` is passed through to `onActivityResult`, which uses it
                                // to decide which receiver to re-register.
                                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), reqCode);
                            }
                        });

                mDialog = builder.create();
                // Touching outside doesn't close the dialog, so the user must choose exit or
                // settings.
                mDialog.setCanceledOnTouchOutside(false);

                if (mDialog != null && !mDialog.isShowing())
                {
                    mDialog.show();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void attachReceiver()
    {
        try
        {
            // Registered on the application context, which is also the context used to unregister;
            // a receiver must be unregistered from the same context it was registered with.
            FacebookSdk.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    private void deAttachReceiver()
    {
        try
        {
            // Unregistering a receiver that isn't registered throws `IllegalArgumentException`,
            // which is absorbed by the empty catch, so callers can unregister without tracking
            // whether it was registered.
            if (receiver != null)
                FacebookSdk.getApplicationContext().unregisterReceiver(receiver);
        } catch (Exception e)
        {

        }
    }


    private void attachConnectionReceiver()
    {
        try
        {
            FacebookSdk.getApplicationContext().registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void deAttachConnectionReceiver()
    {
        try
        {
            // Same pattern as `deAttachReceiver`: safe to call repeatedly or before any
            // registration.
            if (connectionReceiver != null)
                FacebookSdk.getApplicationContext().unregisterReceiver(connectionReceiver);
        } catch (Exception e)
        {

        }
    }


    /**
     * Fetches and parses the config off the main thread, then in `onPostExecute` stores it and
     * decides between showing the startup interstitial and navigating at once. Its fields are
     * shared between the background work, the ad listener and the timer.
     */
    private class GetStartupData extends AsyncTask<Void, Void, Void>
    {
        /**
         * Obtained in `onPreExecute`; `cancel()` treats a null handler as "not started" and does
         * nothing.
         */
        private NetworkAPIHandler handler;
        private ConfigModel configModel;
        /**
         * Caps how long the splash waits for the startup ad; it is cancelled when the ad loads in
         * time.
         */
        private CountDownTimer timer;
        /**
         * Set when the wait timer expires, so an ad that finishes loading after navigation has
         * already started is not shown.
         */
        private boolean isTimeCompleted = false;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            handler = NetworkAPIHandler.getInstance();
        }

        // Tries the primary domain once and the backup domain three times, then falls back to the default config
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {

                // Only a response containing a '#' is parsed. A response without one, or one that
                // makes `parse` throw, leaves `configModel` null and throws to move on to the next
                // attempt.
                String data = handler.postFormRequest(getConfigAPI(false), getPostData());

                if (!TextUtils.isEmpty(data))
                {
                    Logger.show(data);

                    if (data.contains("#"))
                        configModel = parse(data);
                }

                if (configModel == null)
                {
                    throw new Exception("Retry 1");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                try
                {

                    String data = handler.postFormRequest(getConfigAPI(true), getPostData());

                    if (!TextUtils.isEmpty(data))
                    {
                        Logger.show(data);

                        if (data.contains("#"))
                            configModel = parse(data);
                    }

                    if (configModel == null)
                    {
                        throw new Exception("Retry 2");
                    }
                } catch (Exception e1)
                {
                    e1.printStackTrace();
                    try
                    {
                        String data = handler.postFormRequest(getConfigAPI(true), getPostData());

                        if (!TextUtils.isEmpty(data))
                        {
                            Logger.show(data);

                            if (data.contains("#"))
                                configModel = parse(data);
                        }

                        if (configModel == null)
                        {
                            throw new Exception("Retry 3");
                        }
                    } catch (Exception e2)
                    {
                        e2.printStackTrace();
                        try
                        {

                            String data = handler.postFormRequest(getConfigAPI(true), getPostData());

                            if (!TextUtils.isEmpty(data))
                            {
                                Logger.show(data);

                                if (data.contains("#"))
                                    configModel = parse(data);
                            }

                            if (configModel == null)
                            {
                                throw new Exception("Retry 4");
                            }
                        } catch (Exception e3)
                        {
                            e3.printStackTrace();

                            // After four failed attempts the application's built-in default config
                            // is used, so `onPostExecute` normally receives a non-null model.
                            configModel = AppApplication.getInstance().getDefaultConfigModel();

                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // Does nothing when `onBackPressed` cancelled the task, since that path has already
            // navigated, or when the fragment has left its activity, since `getActivity()` would
            // be null.
            if (!isCancelled() && SplashFragment.this.isAdded())
            {
                if (configModel != null)
                {
                    AppApplication.getInstance().setConfigModel(configModel);
                    // A startup ad needs all of these at once: ads available in the application,
                    // the activity's `shouldShowAd()`, an ad model, ad type 1, and a startup tag
                    // starting with INA or INB. Every other combination navigates at once.
                    if (AppApplication.getInstance().isAdAvailable() && ((SplashActivity) getActivity()).shouldShowAd())
                    {
                        if (configModel.getAdModel() != null)
                        {

                            if (configModel.getAdModel().getAdType() == 1)
                            {
                                String tag = configModel.getAdModel().getStartupAdTag().trim();
                                Logger.show("StartupTag: " + tag);

                                // The digits after the three-letter prefix give an app-use count;
                                // if they don't parse, for example for a bare "INA", the count
                                // stays at 2.
                                if (tag.startsWith("INA"))
                                {
                                    int count = 2;
                                    try
                                    {
                                        count = Integer.parseInt(tag.substring(3));
                                    } catch (Exception e)
                                    {

                                    }

                                    // INA shows the ad only on exactly that use. With tag "INA3",
                                    // a counter of 3 loads the ad, while 2 or 4 go straight on.
                                    if (AppApplication.getInstance().getAppCounter() == count)
                                    {
                                        try
                                        {
                                            loadAd();
                                        } catch (Exception e)
                                        {
                                        }
                                    } else
                                    {
                                        startNextActivity();
                                    }
                                } else if (tag.startsWith("INB"))
                                {
                                    int count = 2;
                                    try
                                    {
                                        count = Integer.parseInt(tag.substring(3));
                                    } catch (Exception e)
                                    {

                                    }

                                    // INB shows the ad on that use and every later one. With tag
                                    // "INB3", a counter of 3 or 7 loads the ad, while 2 goes
                                    // straight on.
                                    if (AppApplication.getInstance().getAppCounter() >= count)
                                    {
                                        try
                                        {
                                            loadAd();
                                        } catch (Exception e)
                                        {
                                        }
                                    } else
                                    {
                                        startNextActivity();
                                    }
                                } else
                                {
                                    startNextActivity();
                                }
                            } else
                            {

                                startNextActivity();
                            }

                        } else
                        {
                            startNextActivity();
                        }

                    } else
                    {
                        startNextActivity();
                    }
                } else
                {
                    startNextActivity();
                }
            }

        }

        /**
         * A no-argument overload, separate from `AsyncTask.cancel(boolean)`. It marks the task
         * cancelled, interrupting its thread, and asks the network handler to cancel too.
         */
        public void cancel()
        {
            try
            {
                if (handler != null)
                {
                    cancel(true);
                    handler.cancel();
                }
            } catch (Exception e)
            {
            }
        }

        private void loadAd()
        {
            // The wait defaults to 5000 ms when the config gives no number. With a value of
            // "3000", the timer fires once at 3 s, logging ticks every second.
            int time = 5000;
            try
            {
                time = Integer.parseInt(configModel.getAdModel().getTimeToWaitOnStartupAd());
            } catch (Exception e)
            {

            }

            try
            {
                ad = new InterstitialAd(getActivity());
                ad.setAdUnitId(getString(R.string.key_intertitial_ads_startup));

                ad.setAdListener(new AdListener()
                {
                    @Override
                    public void onAdLoaded()
                    {
                        super.onAdLoaded();

                        // If the timer already expired, navigation has started and a late-loading
                        // ad is skipped. Otherwise the timer is cancelled so it can't navigate
                        // while the ad is on screen.
                        if (!isTimeCompleted)
                        {
                            if (timer != null)
                                timer.cancel();

                            ad.show();

                            AnalyticsHelper.getInstance().sendAdShowedOnStartupEvent();

                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode)
                    {
                        super.onAdFailedToLoad(errorCode);
                        // A failed load only sends an analytics event; moving on is left to the
                        // timer's `onFinish`, so the user waits out the full time.
                        try
                        {
                            AnalyticsHelper.getInstance().sendStartupAdFailedEvent(String.valueOf(errorCode));
                        } catch (Exception e)
                        {

                        }
                    }

                    @Override
                    public void onAdClosed()
                    {
                        super.onAdClosed();
                        Logger.show("adClosed");

                        // Marking ads unavailable after the startup ad has been closed, and then
                        // navigating, makes closing the ad the only way forward once it has been
                        // shown.
                        AppApplication.getInstance().setAdAvailable(false);

                        startNextActivity();
                    }
                });

                // Acts as the fallback path: on expiry it sets `isTimeCompleted` and navigates,
                // whether the load failed or is merely slow.
                timer = new CountDownTimer(time, 1000)
                {
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                        Logger.show("Time" + millisUntilFinished);
                    }

                    @Override
                    public void onFinish()
                    {
                        isTimeCompleted = true;
                        Logger.show("Time Finish");
                        AnalyticsHelper.getInstance().sendAdFailedToLoadOnStartupEvent();
                        startNextActivity();
                    }
                };

                AdRequest.Builder adRequest = new AdRequest.Builder();
                // When the consent helper reports ad type 1, the request carries the
                // non-personalised extras bundle for the AdMob adapter.
                if (EEAConsentHelper.getInstance().getEEAConsentAdType(FacebookSdk.getApplicationContext()) == 1)
                {
                    adRequest.addNetworkExtrasBundle(AdMobAdapter.class, EEAConsentHelper.getInstance().getNonPersonalisedBundle(FacebookSdk.getApplicationContext()));
                }

                ad.loadAd(adRequest.build());
                // The timer starts only after the load request goes out; the catch below cancels
                // it if anything before that throws, so navigation happens exactly once there.
                timer.start();
            } catch (Exception e)
            {
                if (timer != null)
                    timer.cancel();

                e.printStackTrace();
                startNextActivity();
            }
        }

        private void startNextActivity()
        {
            try
            {
                // Skipped when the fragment is no longer attached, since both branches need the
                // activity.
                if (SplashFragment.this.isAdded())
                {
                    String storedValue = ((SplashActivity) getActivity()).getNotificationStationId();
                    // An empty stored id means a normal launch into the player screen. A non-empty
                    // one came from a notification and is handed to `ShortCut` under the extra key
                    // below.
                    if (storedValue.isEmpty())
                    {

                        AnalyticsHelper.getInstance().sendAppStartupEvent();

                        getActivity().startActivity(new Intent(getActivity(), PlayerActivityDrawer.class));

                        ActivityCompat.finishAfterTransition(getActivity());
                    } else
                    {
                        Intent intent = new Intent(getActivity(), ShortCut.class);
                        intent.putExtra("notification_play_station_comment_key", storedValue);
                        getActivity().startActivity(intent);
                        ActivityCompat.finishAfterTransition(getActivity());
                    }

                }
            } catch (Exception e)
            {
                try
                {
                    // If navigation throws, the exception is reported to Crashlytics and the
                    // activity is closed, so the splash doesn't stay on screen.
                    Crashlytics.logException(e);
                    getActivity().finish();
                } catch (Exception e1)
                {

                }
            }
        }

        /**
         * Builds the config URL from the primary or backup domain supplied by `DomainHelper`,
         * followed by the config path kept in string resources.
         */
        private String getConfigAPI(boolean isBackup)
        {
            return DomainHelper.getDomain(getActivity(), isBackup) + getString(R.string.api_config);
        }

        private FormBody getPostData()
        {
            String lc = "";
            try
            {
                // `getISO3Language()` throws `MissingResourceException` when the locale has no
                // three-letter code, and in that case the "lc" field is sent empty.
                lc = Locale.getDefault().getISO3Language();
            } catch (Exception e)
            {

            }
            // Device details, app version, country code, the app-use counter and the language are
            // sent as form fields; the counter is the same one the INA/INB rules compare against.
            return new FormBody.Builder()
                    .add("mobile_make", AppApplication.getMobileMake())
                    .add("mobile_model", AppApplication.getMobileModel())
                    .add("mobile_os", AppApplication.getMobileOS())
                    .add("app_version", AppApplication.getAppVersion())
                    .add("cc", AppApplication.getCountryCode())
                    .add("appusage_cntr", String.valueOf(AppApplication.getInstance().getAppCounter()))
                    .add("mobile_dt", AppApplication.getMobileDate())
                    .add("lc", lc)
                    .build();
        }

        // Each line of the server response is a '#'-separated record whose first token names its type
        private ConfigModel parse(String data) throws Exception
        {
            StringTokenizer st;
            ConfigModel configModel = null;
            BufferedReader reader = new BufferedReader(new StringReader(data));
            String line;

            // A model is always created, so the result is never null; a record type that never
            // appears just leaves its part of the model unset.
            configModel = new ConfigModel();

            while ((line = reader.readLine()) != null)
            {
                // `StringTokenizer` merges consecutive '#' characters, so an empty field shifts
                // every later position left. `getStation` uses `split` instead, which keeps empty
                // fields in place.
                st = new StringTokenizer(line.trim(), "#");

                // A blank line has no tokens, so this throws `NoSuchElementException`; that fails
                // the whole parse and sends `doInBackground` on to its next attempt.
                String type = st.nextToken();
                if (type.equals("CVCONF"))
                {
                    if (st.hasMoreTokens())
                        configModel.setNewVersion(st.nextToken());
                } else if (type.equals("ADCONF"))
                {
                    // Fields are read by position, and missing trailing fields leave the `AdModel`
                    // defaults. For example,
                    // "ADCONF#AD#NA#AD#AD#AD#x#GA#y#t1#t2#t3#INA3#5000#t4#1" gives main banner on,
                    // station banner off, analytics on, startup tag "INA3", a wait of "5000" and
                    // ad type 1.
                    if (AppApplication.getInstance().showAds())
                    {
                        AdModel adModel = new AdModel();

                        if (st.hasMoreTokens())
                        {
                            if (st.nextToken().equals("AD"))
                                adModel.setMainBanner(true);
                            else
                                adModel.setMainBanner(false);

                        }
                        if (st.hasMoreTokens())
                        {
                            if (st.nextToken().equals("AD"))
                                adModel.setStationBanner(true);
                            else
                                adModel.setStationBanner(false);
                        }
                        if (st.hasMoreTokens())
                        {
                            if (st.nextToken().equals("AD"))
                                adModel.setFullPlayerBanner(true);
                            else
                                adModel.setFullPlayerBanner(false);
                        }
                        if (st.hasMoreTokens())
                        {
                            if (st.nextToken().equals("AD"))
                                adModel.setAddStationBanner(true);
                            else
                                adModel.setAddStationBanner(false);
                        }
                        if (st.hasMoreTokens())
                        {
                            if (st.nextToken().equals("AD"))
                                adModel.setSearchBanner(true);
                            else
                                adModel.setSearchBanner(false);
                        }
                        // The sixth and eighth fields are read only to keep the positions aligned,
                        // and their values are discarded.
                        if (st.hasMoreTokens())
                            st.nextToken();

                        if (st.hasMoreTokens())
                        {
                            if (st.nextToken().equals("GA"))
                                adModel.setAnalyticsAvailable(true);
                            else
                                adModel.setAnalyticsAvailable(false);
                        }
                        if (st.hasMoreTokens())
                            st.nextToken();

                        if (st.hasMoreTokens())
                            adModel.setSuccessPlayAdTag(st.nextToken());

                        if (st.hasMoreTokens())
                            adModel.setAddFavoriteAdTag(st.nextToken());

                        if (st.hasMoreTokens())
                        {
                            String tag = st.nextToken();
                            // The native exit tag is the only tag trimmed and kept only when
                            // non-empty; the startup tag is trimmed later in `onPostExecute`.
                            if (!TextUtils.isEmpty(tag))
                                adModel.setNativeExitAdTag(tag.trim());
                        }

                        if (st.hasMoreTokens())
                        {
                            adModel.setStartupAdTag(st.nextToken());
                        }

                        if (st.hasMoreTokens())
                        {
                            adModel.setTimeToWaitOnStartupAd(st.nextToken());
                        }

                        if (st.hasMoreTokens())
                        {
                            adModel.setBackFromStationAdTag(st.nextToken());
                        }

                        if (st.hasMoreTokens())
                        {
                            String tag = st.nextToken();
                            try
                            {
                                adModel.setAdType(Integer.parseInt(tag));
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        configModel.setAdModel(adModel);
                    } else
                    {
                        // When the application shows no ads, the server's ad fields are ignored
                        // and an `AdModel` built with `true` is stored instead.
                        configModel.setAdModel(new AdModel(true));
                    }
                } else if (type.equals("DEF_ST"))
                {
                    // The whole line is passed on, because station fields are positional and must
                    // keep empty entries, which the tokenizer would drop.
                    configModel.setDefaultStation(getStation(line));
                } else if (type.equals("IB"))
                {
                    IBModel model = new IBModel();
                    if (st.hasMoreTokens())
                        model.setIbKey(st.nextToken());

                    if (st.hasMoreTokens())
                        model.setIbMessage(st.nextToken());

                    if (st.hasMoreTokens())
                        model.setIbLink(st.nextToken());

                    configModel.setIbModel(model);
                } else if (type.equals("LOGO_BASEURL"))
                {

                    if (st.hasMoreTokens())
                    {
                        String url = st.nextToken();

                        // "~" is the server's placeholder for an absent value and is treated like
                        // an empty URL, so any earlier base URL is kept.
                        if (!TextUtils.isEmpty(url) && !url.equals("~"))
                        {
                            Logger.show(url);
                            configModel.setImageBaseUrl(url);
                        }

                    }
                }

            }

            // Unknown record types fall through every branch and are ignored, so new server record
            // types don't break parsing.
            reader.close();

            return configModel;
        }

        /**
         * Maps each '#'-separated position of a DEF_ST line to one station field. Position 0 is
         * the record type and is skipped, and "~" means absent for most fields.
         */
        private StationModel getStation(String line)
        {

            // `split` keeps empty fields in the middle but drops trailing empty ones, so a line
            // ending in "##" yields fewer positions and the last fields stay unset.
            String[] tokens = line.split("#");
            String obj;
            StationModel model = null;

            if (tokens != null && tokens.length > 0)
            {
                model = new StationModel();

                for (int i = 0; i < tokens.length; i++)
                {
                    obj = tokens[i];

                    switch (i)
                    {
                        case 1:
                            model.setStationId(obj);
                            break;

                        case 2:
                            model.setStationName(obj);
                            break;

                        case 3:
                            // The image prefix is read from the config already held by the
                            // application, not from this response's LOGO_BASEURL line, because the
                            // parsed model is stored only in `onPostExecute`.
                            if (!TextUtils.isEmpty(obj) && !obj.equals("~"))
                                model.setImageUrl(AppApplication.getInstance().getConfigModel().getImageBaseUrl() + obj);
                            break;

                        case 4:

                            if (!obj.equals("~"))
                                model.setStationWebUrl(obj);
                            break;

                        case 5:
                            // The short URL is built from a fixed base address followed by the
                            // field value.
                            if (!obj.equals("~"))
                                model.setStationShortUrl("http://radio.example/r/" + obj);
                            break;

                        case 6:

                            if (!obj.equals("~"))
                                model.setStationGenre(obj);
                            break;

                        case 7:

                            if (!obj.equals("~"))
                                model.setStationISO3LanguageCode(obj);
                            break;

                        case 8:

                            if (!obj.equals("~"))
                                model.setStationLanguage(obj);
                            break;

                        case 9:
                            if (!obj.equals("~"))
                                model.setStationCallsign(obj);
                            break;

                        case 10:
                            if (!obj.equals("~"))
                                model.setStationFrequency(obj);
                            break;

                        case 11:
                            if (!obj.equals("~"))
                                model.setStationCity(obj);
                            break;

                        case 12:
                            if (!obj.equals("~"))
                                model.setStationState(obj);
                            break;

                        // Unlike most fields, country, play and favourite counts, stream link,
                        // stream type and the more-station flag are stored even when they hold
                        // "~".
                        case 13:
                            model.setStationCountry(obj);
                            break;

                        case 14:
                            if (!obj.equals("~"))
                                model.setStationCountryCode(obj);
                            break;

                        case 15:
                            model.setPlayCount(obj);
                            break;

                        case 16:
                            model.setFavoriteCount(obj);
                            break;

                        case 17:
                            model.setStreamLink(obj);
                            break;

                        case 18:
                            model.setStreamType(obj);
                            break;

                        case 19:
                            if (!obj.equals("~"))
                                model.setStationBitrate(obj);
                            break;


                        case 20:
                            model.setMoreStationFlag(obj);
                            break;

                    }
                }
            }

            // The model is returned even when the line held only the type, in which case every
            // field is left unset.
            return model;
        }

    }

}
