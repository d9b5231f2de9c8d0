/*
 * Shows the user's recently played stations in a list that is loaded from the local DataSource and
 * kept current by a broadcast receiver, which moves each newly played station to the top.
 * mDataList holds StationModel rows plus, when ads are enabled and the user is not ad-free, a
 * NativeAdTempModel placeholder at index 0. RecentAdapter renders that placeholder by hosting the
 * one shared adView_1. The ad is requested through adLoader_1 on start or when the page becomes
 * visible, gated by isAfterStop so that a loaded ad is kept until the fragment is stopped. Tapping
 * a row builds a GetStationStream task whose callbacks set the station as current and play it
 * through the activity's media controller, and each row's popup menu can favorite, share, delete,
 * report or comment on the station.
 */
package com.welnera.radioworld.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.crashlytics.android.Crashlytics;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.activities.FeedbackActivity;
import com.welnera.radioworld.activities.MediaBaseActivity;
import com.welnera.radioworld.activities.PlayerActivityDrawer;
import com.welnera.radioworld.activities.UserCommentActivity;
import com.welnera.radioworld.asynctask.GetStationStream;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.models.NativeAdTempModel;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.ApiDataHelper;
import com.welnera.radioworld.utils.EEAConsentHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RecentFragment extends Fragment {

    /**
     * List behind the adapter: StationModel entries mixed with the ad placeholder, which
     * addNativeAdModel puts at index 0. Both the adapter and the receiver path change it, always
     * on the main thread.
     */
    private List<Object> mDataList;
    /**
     * Opened and closed around each database call. It is created in onCreate, and again in
     * onActivityCreated or addItemToList if it is still null there.
     */
    private DataSource dataSource;
    private RecyclerView recyclerView;
    private TextView defaultTextView;

    /**
     * Registered once on the host activity in onActivityCreated and unregistered in onDestroy.
     */
    private RecentDataReciever recentDataReciever;
    /**
     * Task for the latest row tap. The back key on the progress dialog cancels it.
     */
    private GetStationStream mStreamTask;
    /**
     * streamProgressDialog is shown while a stream task runs and is closed by both of its outcome
     * callbacks.
     */
    private ProgressDialog streamProgressDialog,reportProgressDialog;

    private RecentAdapter mAdapter;
    /**
     * Station from the latest row tap. The stream callbacks read it when they make it the current
     * model and start playback.
     */
    private StationModel currentSelectedModel;
    /**
     * One native ad view for the whole fragment. The ad row moves it into its holder, and
     * onDestroy destroys it.
     */
    private UnifiedNativeAdView adView_1;
    private AdLoader adLoader_1;

    private boolean isScreenNameSent = false;
    /**
     * Starts true and is set back to true on every onStop, and a loaded ad clears it. Both
     * ad-request paths need it true, so an ad loaded during this run is not replaced until the
     * fragment has been stopped and shown again.
     */
    private boolean isAfterStop=true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the delete-all item appears.
        setHasOptionsMenu(true);
        if (dataSource == null) {
            dataSource = new DataSource(getActivity());
        }
        mDataList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout and finds its views. Rows are loaded later by initList, once
        // the page is visible.
        View rootView = inflater.inflate(R.layout.fragment_recent, container, false);
        defaultTextView = (TextView) rootView.findViewById(R.id.recent_default_text_view);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recent_recycler_view);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity-bound calls below need the fragment to be attached.
        if (!isAdded()) return;
        if (dataSource == null) {
            dataSource = new DataSource(getActivity());
        }
        // A page that is not yet visible loads its list later, when setUserVisibleHint receives
        // true.
        if (getUserVisibleHint()) {
            initList();
        }
        // The null check keeps a second receiver from being registered if this runs again for the
        // same fragment instance.
        if (recentDataReciever == null) {
            IntentFilter recentIntentFilter = new IntentFilter();
            recentIntentFilter.addAction(RecentDataReciever.RECENT_ADDED);
            recentDataReciever = new RecentDataReciever();
            getActivity().registerReceiver(recentDataReciever, recentIntentFilter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Errors here, such as unregistering a receiver that was never registered, are printed and
        // swallowed so that teardown still completes.
        try {
            if (adView_1 != null)
                adView_1.destroy();
            getActivity().unregisterReceiver(recentDataReciever);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Builds the ad loader on the first start, and requests an ad when the page is visible and
        // has rows.
        initAdView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Lets the next start or visibility change request a fresh ad.
        isAfterStop=true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the delete-all action that onOptionsItemSelected handles.
        inflater.inflate(R.menu.recent_fragment_menu, menu);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This can be called before the fragment is attached, hence the isAdded check inside the
        // try.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            try {
                if (!isAdded()) return;
                // An existing adapter only needs a refresh. Without one, initList loads the rows
                // from the database and attaches an adapter.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    initList();
                }

                // Same request as in initAdView, made when the page turns visible. adLoader_1
                // stays null until initAdView has built it, for example for ad-free users, and
                // then nothing is requested.
                if(isAfterStop) {
                    if (mDataList != null && mDataList.size() > 0) {
                        if (adLoader_1 != null && !adLoader_1.isLoading()) {
                            AdRequest.Builder builder = new AdRequest.Builder();
                            // Consent type 1 adds the non-personalised extras bundle to the
                            // request. Any other value sends a plain request.
                            if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                                builder.addNetworkExtrasBundle(AdMobAdapter.class,
                                        EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                            }
                            adLoader_1.loadAd(builder.build());
                        }
                    }
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (isAdded()) {
                // The refresh recomputes the relative play times, such as "5 minutes ago", when
                // the user returns.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Acts only when there are rows. The Yes button deletes every recent entry in the
        // database, and the in-memory list is cleared only if that succeeded.
        if(item.getItemId() == R.id.action_delete_all){
            try {
                if (mDataList != null && mDataList.size() > 0) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.recent_delete_all_dialog_msg)
                            .setTitle(R.string.recent_delete_all_dialog_title)
                            .setPositiveButton(R.string.yes_txt, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dataSource.open();
                                    boolean isRemoved = dataSource.removeAllRecent();
                                    if (isRemoved) {
                                        // Clearing mDataList also drops the ad placeholder, so
                                        // toggleEmptyListView then shows the empty text.
                                        mDataList.clear();
                                        mAdapter.notifyDataSetChanged();
                                        toggleEmptyListView();
                                    }
                                    // The database is closed whatever the result of the removal.
                                    dataSource.close();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.no_txt, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The superclass result is returned even after delete-all is handled, so this method does
        // not report the item as consumed itself.
        return super.onOptionsItemSelected(item);
    }

    private void initAdView() {
        try {
            // Ad-free users get no ad view and no loader, so adView_1 and adLoader_1 stay null,
            // and the adapter's ad branch and setUserVisibleHint skip their ad work.
            if(AppApplication.getInstance().isWSUserADFreeUptoCurrentDate())
                return;
            if (isAdded() && AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                // Built once. Later starts reuse the same view and loader.
                if (adView_1 == null) {
                    // Inflated without a parent. onBindViewHolder attaches it to the ad row's
                    // container later.
                    adView_1 = (UnifiedNativeAdView) getActivity().getLayoutInflater().inflate(R.layout.country_row_ad_view, null);
                    adLoader_1 = new AdLoader.Builder(getActivity(), getString(R.string.key_native_advance_ad_main_screen))
                            .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                    try {
                                        Logger.show("NATIVE_AD_LOADED_RECENT");
                                        // Clearing the flag stops further requests until the next
                                        // onStop.
                                        isAfterStop=false;
                                        addValuesAppInstallAdView(unifiedNativeAd, adView_1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).withAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(int i) {
                                    super.onAdFailedToLoad(i);
                                    try {
                                        // On failure the same view is filled with a bundled in-app
                                        // promotion instead, so the ad row does not stay blank.
                                        // The error code is sent to analytics as a string.
                                        addValuesAppFailedAdView(adView_1);
                                        AnalyticsHelper.getInstance().sendNativeAdFailedEvent("Recent", String.valueOf(i));
                                    } catch (Exception e) {

                                    }
                                }
                            }).build();
                }

                // Requests an ad only when the page is visible, isAfterStop is set, there is at
                // least one row, and no load is already in flight.
                if(getUserVisibleHint() && isAfterStop) {
                    if (mDataList != null && mDataList.size() > 0) {
                        if (adLoader_1 != null && !adLoader_1.isLoading()) {
                            AdRequest.Builder builder = new AdRequest.Builder();
                            if (EEAConsentHelper.getInstance().getEEAConsentAdType(getActivity()) == 1) {
                                builder.addNetworkExtrasBundle(AdMobAdapter.class,
                                        EEAConsentHelper.getInstance().getNonPersonalisedBundle(getActivity()));
                            }
                            adLoader_1.loadAd(builder.build());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds a loaded native ad to the shared view. The headline, body, call-to-action and icon
     * views are registered with the ad view and filled with the ad's text, and setNativeAd is
     * called last, after every asset view is in place.
     */
    private void addValuesAppInstallAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView unifiedNativeAdView) {
        if (!isAdded())
            return;
        ImageView appInstallIcon = (ImageView) unifiedNativeAdView.findViewById(R.id.appinstall_app_icon);
        TextView appInstallTitle = (TextView) unifiedNativeAdView.findViewById(R.id.id_ad_title_tv);
        TextView appInstallHeadLine = (TextView) unifiedNativeAdView.findViewById(R.id.appinstall_headline);
        TextView appInstallDescription = (TextView) unifiedNativeAdView.findViewById(R.id.appinstall_body);
        Button appInstallActionButton = (Button) unifiedNativeAdView.findViewById(R.id.appinstall_install_button);

        unifiedNativeAdView.setHeadlineView(appInstallHeadLine);
        unifiedNativeAdView.setBodyView(appInstallDescription);
        unifiedNativeAdView.setCallToActionView(appInstallActionButton);
        unifiedNativeAdView.setIconView(appInstallIcon);

        appInstallTitle.setTextColor(Color.WHITE);
        appInstallHeadLine.setText(unifiedNativeAd.getHeadline());
        appInstallDescription.setText(unifiedNativeAd.getBody());
        appInstallActionButton.setText(unifiedNativeAd.getCallToAction());
        appInstallHeadLine.setBackgroundColor(Color.TRANSPARENT);
        appInstallDescription.setBackgroundColor(Color.TRANSPARENT);
        NativeAd.Image icon = unifiedNativeAd.getIcon();
        // An ad without an icon gets a gray box, and any drawable left from an earlier ad is
        // cleared.
        if (icon == null) {
            appInstallIcon.setBackgroundColor(Color.GRAY);
            appInstallIcon.setImageDrawable(null);
        } else {
            appInstallIcon.setImageDrawable(icon.getDrawable());
            appInstallIcon.setBackgroundColor(Color.TRANSPARENT);
        }

        unifiedNativeAdView.setNativeAd(unifiedNativeAd);
    }

    /**
     * Fills the shared view with fixed strings and a bundled icon. The whole view and each child
     * then open the link in R.string.podcast_app_play_store_link, because each child has its own
     * listener and takes clicks on its area.
     */
    private void addValuesAppFailedAdView(final UnifiedNativeAdView unifiedNativeAdView) {
        if (!isAdded())
            return;
        ImageView appInstallIcon = (ImageView) unifiedNativeAdView.findViewById(R.id.appinstall_app_icon);
        TextView appInstallTitle = (TextView) unifiedNativeAdView.findViewById(R.id.id_ad_title_tv);
        TextView appInstallHeadLine = (TextView) unifiedNativeAdView.findViewById(R.id.appinstall_headline);
        TextView appInstallDescription = (TextView) unifiedNativeAdView.findViewById(R.id.appinstall_body);
        Button appInstallActionButton = (Button) unifiedNativeAdView.findViewById(R.id.appinstall_install_button);

        appInstallTitle.setTextColor(Color.WHITE);
        appInstallHeadLine.setText(getString(R.string.ad_heading));
        appInstallDescription.setText(getString(R.string.ad_body));
        appInstallActionButton.setText(getString(R.string.ad_call_to_action));
        appInstallIcon.setImageResource(R.drawable.ic_podcast_app);

        appInstallHeadLine.setBackgroundColor(Color.TRANSPARENT);
        appInstallDescription.setBackgroundColor(Color.TRANSPARENT);
        appInstallIcon.setBackgroundColor(Color.TRANSPARENT);

        unifiedNativeAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    // The new-task flag is added to the view intent. Failures such as no app being
                    // able to handle the link are ignored, here and in the listeners below.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
        appInstallHeadLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
        appInstallDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
        appInstallIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
        appInstallActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Runs only while the RecyclerView has no adapter, so repeated visibility changes do not
     * reload. Rows come from the database only when the list is still empty, and the ad
     * placeholder is added only if at least one station was found.
     */
    private void initList() {
        if (recyclerView != null)
            if (recyclerView.getAdapter() == null) {
                if (mDataList != null && mDataList.size() == 0) {
                    dataSource.open();
                    mDataList.addAll(dataSource.getAllRecent());
                    dataSource.close();
                    if (mDataList.size() > 0) {
                        addNativeAdModel();
                    }
                }
                // Called even when no rows were loaded, so the empty text is shown.
                resetAdapter();
            }
    }

    /**
     * Needs both views and an attached fragment. It creates the adapter once, syncs the
     * empty-state visibility, and attaches the layout manager and adapter only where they are
     * missing.
     */
    private void resetAdapter() {
        if (defaultTextView != null && recyclerView != null && isAdded()) {
            if (mAdapter == null)
                mAdapter = new RecentAdapter();
            toggleEmptyListView();
            if (recyclerView.getLayoutManager() == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            }
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(mAdapter);
            }
        }
    }

    /**
     * Shows the empty text when mDataList has no entries, and the list otherwise. The ad
     * placeholder counts as an entry, which is why removeItemFromList drops it with the last
     * station.
     */
    private void toggleEmptyListView() {
        try {
            if (mDataList.size() > 0) {
                if (defaultTextView.getVisibility() == View.VISIBLE) {
                    defaultTextView.setVisibility(View.GONE);
                }

                if (recyclerView.getVisibility() != View.VISIBLE) {
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } else {
                if (defaultTextView.getVisibility() != View.VISIBLE) {
                    defaultTextView.setVisibility(View.VISIBLE);
                }
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    recyclerView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onItemClickListener(int clickPosition) {
        // clickPosition comes from getChildAdapterPosition, which is -1 when the view is no longer
        // bound. Taps on the ad row are ignored.
        if (clickPosition == -1 || !(mDataList.get(clickPosition) instanceof StationModel))
            return;
        currentSelectedModel = null;
        try {
            // The instanceof check above guards this cast. The catch covers the list changing
            // between the two reads.
            currentSelectedModel = (StationModel) mDataList.get(clickPosition);
        } catch (Exception e) {
            currentSelectedModel = null;
        }

        if (currentSelectedModel == null)
            return;

        // The task is given the station id. onStart shows the progress dialog, and both onCancel
        // and onStreamResponse close it. If the activity's media controller is connected, they
        // then make the tapped station the current model, send play and log "Recent" as the play
        // location.
        mStreamTask = new GetStationStream(currentSelectedModel.getStationId(), new GetStationStream.OnStationStreamListener() {
            @Override
            public void onStart() {
                startStreamProgress();
            }

            @Override
            public void onCancel() {
                // A cancel still plays the tapped station when the controller is connected. Any
                // error, such as the activity no longer being a MediaBaseActivity, is ignored.
                stopStreamProgress();
                try {
                    if (currentSelectedModel != null &&
                            ((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                        AppApplication.getInstance().setCurrentModel(currentSelectedModel);
                        MediaControllerCompat.getMediaController(getActivity())
                                .getTransportControls()
                                .play();
                        AnalyticsHelper.getInstance().sendPlayLocationEvent("Recent");
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onStreamResponse(StationModel stationModel, String streamUrl) {
                stopStreamProgress();
                if (currentSelectedModel != null &&
                        ((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                    AppApplication.getInstance().setCurrentModel(currentSelectedModel);
                    MediaControllerCompat.getMediaController(getActivity())
                            .getTransportControls()
                            .play();
                    AnalyticsHelper.getInstance().sendPlayLocationEvent("Recent");
                }
            }
        });
    }

    /**
     * The dialog cannot be closed by an outside touch. The back key cancels mStreamTask and
     * dismisses the dialog, and returning true consumes the key so the dialog's own back handling
     * does not run.
     */
    private void startStreamProgress() {
        try {
            streamProgressDialog = new ProgressDialog(getActivity());
            streamProgressDialog.setMessage(getString(R.string.please_wait));
            streamProgressDialog.setCanceledOnTouchOutside(false);
            streamProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mStreamTask != null) {
                            mStreamTask.cancel();
                        }
                        if (streamProgressDialog.isShowing())
                            dialog.dismiss();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            streamProgressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Safe to call when no dialog was ever shown. Errors while dismissing are ignored.
     */
    private void stopStreamProgress() {
        try {
            if (streamProgressDialog != null && streamProgressDialog.isShowing())
                streamProgressDialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Handles a RECENT_ADDED broadcast by putting the station first, and creates the list and the
     * data source if they are still missing.
     */
    private void addItemToList(StationModel addedStationModel) {
        if (mDataList == null) {
            mDataList = new ArrayList<>();
        }
        if (dataSource == null) {
            dataSource = new DataSource(getActivity());
        }
        // With rows present, the station's old entry goes, the placeholder leaves index 0, the
        // station goes to index 0, and the placeholder is put back in front. For example, [ad, A,
        // B] with B played becomes [ad, A], then [A], then [B, A], then [ad, B, A].
        if (mDataList.size() != 0) {
            for (int i = 0; i < mDataList.size(); i++) {
                // The ad placeholder is no StationModel, so it never matches; without ads a
                // station sits at index 0 and is matched too.
                if (mDataList.get(i) instanceof StationModel) {
                    StationModel stationModel = (StationModel) mDataList.get(i);
                    // Matched by station id, not by object identity, because the broadcast carries
                    // a deserialized copy.
                    if (TextUtils.equals(stationModel.getStationId(), addedStationModel.getStationId())) {
                        mDataList.remove(i);
                        break;
                    }
                }
            }
            removeNativeAdModel();

            mDataList.add(0, addedStationModel);

            addNativeAdModel();
        } else {
            dataSource.open();
            // With more than one stored entry the whole stored list is loaded. With one or none,
            // only the broadcast station is added.
            if (dataSource.getRecentListSize() > 1) {
                mDataList.addAll(dataSource.getAllRecent());
            } else {
                mDataList.add(addedStationModel);
            }
            dataSource.close();

            addNativeAdModel();
        }
        toggleEmptyListView();
        // A null adapter means the list was never shown, so resetAdapter builds and attaches one.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        } else {
            resetAdapter();
        }
    }

    /**
     * Removes the first row whose station id matches, through the adapter, so only that item is
     * notified instead of the whole list.
     */
    private void removeItemFromList(StationModel removedStationModel) {
        if (mDataList != null && mDataList.size() > 0) {
            for (int i = 0; i < mDataList.size(); i++) {
                // Like addItemToList, this matches stations only, never the ad placeholder.
                if (mDataList.get(i) instanceof StationModel) {
                    StationModel stationModel = (StationModel) mDataList.get(i);
                    if (TextUtils.equals(removedStationModel.getStationId(), stationModel.getStationId())) {
                        mAdapter.removeItem(i);
                        // With ads on, this keeps the placeholder from being left alone after
                        // the last station is deleted.
                        if(mDataList.size()==1 && mDataList.get(0) instanceof NativeAdTempModel){
                            mAdapter.removeItem(0);
                        }

                        toggleEmptyListView();
                        break;
                    }
                }
            }
        }
    }
    /**
     * Skipped for ad-free users and when the main banner is off in the config. Exceptions from the
     * config lookup are logged to Crashlytics.
     */
    private void addNativeAdModel() {
        try {
            if(AppApplication.getInstance().isWSUserADFreeUptoCurrentDate())
                return;
            if (AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()) {
                // The placeholder is always inserted at index 0, where removeNativeAdModel looks
                // for it.
                mDataList.add(0, new NativeAdTempModel());
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Uses the same checks as addNativeAdModel, and removes index 0 only when it holds the
     * placeholder, so a station there is never dropped.
     */
    private void removeNativeAdModel() {
       try{
           if(AppApplication.getInstance().isWSUserADFreeUptoCurrentDate())
               return;
           if(AppApplication.getInstance().getConfigModel().getAdModel().isMainBanner()){
               if(mDataList.get(0) instanceof NativeAdTempModel){
                   mDataList.remove(0);
               }
           }
       }catch (Exception e){
           Crashlytics.logException(e);
       }
    }

    /**
     * An inner, non-static receiver, so onReceive calls addItemToList on this fragment instance.
     */
    public class RecentDataReciever extends BroadcastReceiver {
        /**
         * The action this receiver is registered for in onActivityCreated.
         */
        public static final String RECENT_ADDED = "com.welnera.radioworld.fragments.RecentFragment.ADDED_TO_RECENT";

        /**
         * The extra that carries the played station as a Serializable StationModel.
         */
        public static final String KEY_STATION_MODEL = "com.welnera.radioworld.fragments.RecentFragment.RECENT_STATION_MODEL";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents that are null or carry no station extra are ignored.
            if (intent == null)
                return;
            StationModel responseModel = null;
            if (intent.hasExtra(KEY_STATION_MODEL)) {
                responseModel = (StationModel) intent.getSerializableExtra(KEY_STATION_MODEL);
            }
            if (responseModel == null)
                return;
            // Only RECENT_ADDED is handled. Any other action does nothing.
            switch (intent.getAction()) {
                case RecentDataReciever.RECENT_ADDED:
                    addItemToList(responseModel);
                    break;
            }
        }
    }

    /**
     * Adapter over mDataList. Placeholder entries become ad rows, and every other entry is drawn
     * as a station row.
     */
    private class RecentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Distinct values returned by getItemViewType that pick the layout in onCreateViewHolder.
         */
        private static final int VIEW_TYPE_LIST_ITEM = 11102;
        private static final int VIEW_TYPE_ADS = 11101;

        /**
         * Maps a key string to a stable material color for the letter tiles.
         */
        ColorGenerator colorGenerator = ColorGenerator.MATERIAL;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ADS) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.custom_search_adview_container, parent, false);
                return new RecentAdViewHolder(view);
            }
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_stations_search_row_layout, parent, false);
            // The position is looked up when the row is clicked rather than captured here, so it
            // stays right after inserts and removals.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = recyclerView.getChildAdapterPosition(view);
                    onItemClickListener(pos);
                }
            });
            return new RecentViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (position == -1)
                return;
            try {
                Logger.show("RecentAdapter: "+position);
                switch (getItemViewType(position)) {
                    case VIEW_TYPE_ADS:
                        RecentAdViewHolder holder_0 = (RecentAdViewHolder) holder;
                        if (holder_0 != null && adView_1!=null){
                            // Attaches adView_1 only to an empty container. Because one view
                            // serves every ad row, it is first detached from any earlier parent,
                            // since a view can have only one parent.
                            if(holder_0.relativeLayout.getChildCount()==0) {
                                holder_0.relativeLayout.removeAllViews();
                                try {
                                    if (adView_1.getParent() != null) {
                                        ((ViewGroup) adView_1.getParent()).removeView(adView_1);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if(adView_1 !=null) {
                                    holder_0.relativeLayout.addView(adView_1);
                                    Logger.show("Recent > ChildAdded");
                                }
                            }
                        }
                        break;
                    case VIEW_TYPE_LIST_ITEM:
                        // getItemViewType picked this case, so the entry is not the placeholder
                        // and is cast to StationModel.
                        StationModel model = (StationModel) mDataList.get(position);
                        RecentViewHolder holder_1=(RecentViewHolder)holder;
                        if (model != null) {
                            holder_1.stationName.setText(model.getStationName());
                            holder_1.stationGenre.setText(model.getStationGenre());
                            if (!TextUtils.isEmpty(model.getStationCountry()))
                                holder_1.stationCountry.setText(model.getStationCountry());
                            else
                                holder_1.stationCountry.setText("");
                            // -1 means no last-played time. In that case the time view is
                            // cleared.
                            if (model.getLastPlayedTime() != -1) {
                                Long curTime = Calendar.getInstance().getTimeInMillis();
                                // Formats the time relative to now with a minimum resolution of 0
                                // milliseconds, giving text such as "3 hours ago".
                                CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(Long.valueOf(model.getLastPlayedTime()), curTime, 0l);
                                if (!TextUtils.isEmpty(relativeTime)) {
                                    holder_1.stationTime.setText(relativeTime);
                                } else {
                                    holder_1.stationTime.setVisibility(View.GONE);
                                }
                            } else {
                                holder_1.stationTime.setText("");
                            }
                            // Without an image URL, a rounded tile shows the uppercased first
                            // letter of the trimmed name, or "#" for an empty name. Its color
                            // comes from the station id joined to the name.
                            if (TextUtils.isEmpty(model.getImageUrl())) {
                                String firstLetterTV = "#";
                                if (!TextUtils.isEmpty(model.getStationName()))
                                    firstLetterTV = String.valueOf(model.getStationName().trim().charAt(0)).toUpperCase();
                                holder_1.stationImg_iv.setImageDrawable(getImageDrawable(firstLetterTV, getColorCode(model.getStationId() + model.getStationName())));
                            } else {
                                // Swaps a "/300/300_" path part for "/100/100_" to ask for the
                                // smaller image. URLs without that part are used as given.
                                String imgUrl = model.getImageUrl().replace("/300/300_", "/100/100_");
                                ImageHelper.getInstance().displayImage(imgUrl, R.drawable.ic_station_default, holder_1.stationImg_iv);
                            }
                            // The tag stores the bind-time position, but the click handler reads
                            // the current position from the holder instead.
                            holder_1.stationMore.setTag(position);
                            holder_1.stationMore.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The position is read at click time from the holder's item
                                    // view. The activity is cast to PlayerActivityDrawer to keep
                                    // its app bar expanded.
                                    initPopupMenu(view, recyclerView.getChildAdapterPosition(holder.itemView));
                                    ((PlayerActivityDrawer) getActivity()).keepAppBarExpended();
                                }
                            });
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Any entry other than the placeholder is treated as a station row.
            if (mDataList.get(position) instanceof NativeAdTempModel)
                return VIEW_TYPE_ADS;
            return VIEW_TYPE_LIST_ITEM;
        }

        private TextDrawable getImageDrawable(String text, int code) {
            // Rounded rectangle with a corner radius of 4, as passed to buildRoundRect.
            return TextDrawable.builder().buildRoundRect(text, code, 4);
        }

        /**
         * Ignores -1 and the ad row. Each menu action works on the station captured when the menu
         * was opened, even if the list changes while the menu is showing.
         */
        private void initPopupMenu(View view, final int position) {
            if (position == -1)
                return;
            if (mDataList.get(position) instanceof StationModel) {
                final StationModel model = (StationModel) mDataList.get(position);
                if (model != null) {
                    PopupMenu audiencePopupMenu = new PopupMenu(getActivity(), view);
                    audiencePopupMenu.inflate(R.menu.recent_drop_down_menu);
                    audiencePopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.id_recent_add_to_favorite:
                                    try {
                                        AppApplication.getInstance().addToFavorite(model);
                                    } catch (Exception e) {

                                    }
                                    break;
                                case R.id.id_recent_share:
                                    try {
                                        if (position != -1 && model != null) {
                                            AppApplication.getInstance().shareStation(model);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case R.id.id_recent_delete:
                                    // Deletes the row from the database first, and removes it from
                                    // the list only if that succeeded. The database is closed
                                    // afterward unless an exception skips that step.
                                    try {
                                            dataSource.open();
                                            Logger.show(model.getStationName());
                                            boolean isRemoved = dataSource.removeRecentAtId(model.getStationId());
                                            if (isRemoved) {
                                                removeItemFromList(model);
                                            }
                                            dataSource.close();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case R.id.id_recent_report_not_working:
                                    Intent reportIntent = new Intent(getActivity(), FeedbackActivity.class);
                                    // Passes the station id and name to the feedback screen, along
                                    // with a fixed selection index.
                                    reportIntent.putExtra("feedback_selected_position", 2);
                                    reportIntent.putExtra("feedback_station_id", model.getStationId());
                                    reportIntent.putExtra("feedback_station_name", model.getStationName());
                                    startActivity(reportIntent);
                                    break;
                                case R.id.id_station_menu_comment:
                                    // The station is handed to the comment screen through
                                    // ApiDataHelper rather than as an intent extra.
                                    ApiDataHelper.getInstance().setChatStationModel(model);
                                    startActivity(new Intent(getActivity(), UserCommentActivity.class));
                                    break;
                            }
                            // Returning false tells PopupMenu that the click was not consumed.
                            return false;
                        }
                    });
                    audiencePopupMenu.show();
                }
            }
        }

        /**
         * Non-empty keys map to a generator color. Empty keys return R.color.colorPrimary.
         */
        private int getColorCode(String s) {
            if (!TextUtils.isEmpty(s)) {
                return colorGenerator.getColor(s);
            } else {
                return R.color.colorPrimary;
            }
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        /**
         * Removes the entry from mDataList and notifies that one removal, keeping the adapter in
         * step without a full refresh.
         */
        public Object removeItem(int position) {
            Object model = mDataList.remove(position);
            notifyItemRemoved(position);
            return model;
        }

        /**
         * Inserts the entry and notifies that one insertion at the given index.
         */
        public void addItem(int position, StationModel model) {
            mDataList.add(position, model);
            notifyItemInserted(position);
        }

        /**
         * Removes and then inserts, so toPosition is an index into the list after the removal.
         */
        public void moveItem(int fromPosition, int toPosition) {
            final Object model = mDataList.remove(fromPosition);
            mDataList.add(toPosition, model);
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * Holds a station row's views, found once for each inflated row.
     */
    private static class RecentViewHolder extends RecyclerView.ViewHolder {
        private TextView stationName, stationGenre, stationTime, stationCountry;
        private ImageView stationImg_iv;
        private ImageButton stationMore;

        public RecentViewHolder(View v) {
            super(v);

            stationName = v.findViewById(R.id.id_custom_layout_station_name);
            stationGenre = v.findViewById(R.id.id_custom_layout_station_genre);
            // The time label uses the view whose id names the bitrate.
            stationTime = v.findViewById(R.id.id_custom_layout_bitrate_tv);
            stationCountry = v.findViewById(R.id.id_custom_layout_station_country);
            stationImg_iv = v.findViewById(R.id.id_custom_layout_station_image_iv);
            stationMore = v.findViewById(R.id.id_custom_layout_station_more_opt);
            // Tints the overflow button with a fixed color.
            stationMore.setColorFilter(Color.parseColor("#656565"));

        }
        protected void bind(StationModel stationModel, int position) {
        }

    }


    /**
     * relativeLayout is the FrameLayout container that receives adView_1 in onBindViewHolder.
     */
    private static class RecentAdViewHolder extends RecyclerView.ViewHolder{
        FrameLayout relativeLayout;
        public RecentAdViewHolder(View itemView) {
            super(itemView);
            relativeLayout=(FrameLayout)itemView.findViewById(R.id.search_ad_view_container);
        }
    }
}
