/*
 * Shows one podcast's details, taken from the hosting PodCastDetailActivity in onCreate, and
 * offers a single tap action that either opens a companion podcast app or sends the user to its
 * store listing. onCreate fetches the model and makes the first install check. onCreateView binds
 * the views and the font, and onActivityCreated fills text and images and wires the click.
 * onResume re-checks installation and swaps the button icon and labels. The install flag is shared
 * state: onResume keeps it current, and the click listener reads it at tap time to choose between
 * launching and installing.
 */
package com.welnera.radioworld.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnera.radioworld.R;
import com.welnera.radioworld.activities.PodCastDetailActivity;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.models.podcast.PodCastModel;

public class PodCastDetailFragment extends Fragment {

    private static final String POD_CAST_ID = "podCastId";

    private ImageView mCover_iv, mMain_iv, mGoogleImage_iv;
    private TextView mCoverTitle_tv, mHeading_tv, mEpisodeCount_tv, mLanguage_tv, mCategory_tv, mDescription_tv, mInstall_tv, mGooglePlay_tv;
    private PodCastModel mPodCastModel;
    /**
     * Whether the companion package resolves on the device; it is rewritten in onCreate and on
     * each onResume, and read by the click listener.
     */
    private boolean mIsAppInstalled;
    private ImageButton mInstall_ib;
    /**
     * Tap target for the whole action area; its listener is attached only when a model is present.
     */
    private View mParentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // With a retained instance the fields survive a configuration change, so the model
            // below is fetched only the first time.
            setRetainInstance(true);
            setHasOptionsMenu(true);
            if (mPodCastModel == null) {
                // Throws ClassCastException if the fragment is hosted by another activity type;
                // the catch then backs out of the screen.
                mPodCastModel = ((PodCastDetailActivity) getActivity()).getPodCastModel();
            }
            // Install state is read here and again in onResume, which also refreshes the labels.
            // Click behaviour uses this cached value.
            mIsAppInstalled = appInstalledOrNot("com.podcastsapp");
        } catch (Exception e) {
            // isAdded guards against calling back on a detached fragment, where getActivity would
            // return null.
            if (isAdded()) {
                getActivity().onBackPressed();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.fragment_podcast_item_detail, container, false);
        mCover_iv = (ImageView) returnView.findViewById(R.id.pod_cast_cover_iv);
        mMain_iv = (ImageView) returnView.findViewById(R.id.pod_cast_main_iv);

        mCoverTitle_tv = (TextView) returnView.findViewById(R.id.pod_cast_cover_heading_tv);
        mHeading_tv = (TextView) returnView.findViewById(R.id.pod_cast_heading);
        mEpisodeCount_tv = (TextView) returnView.findViewById(R.id.pod_cast_episode_count);
        mLanguage_tv = (TextView) returnView.findViewById(R.id.pod_cast_language);
        mCategory_tv = (TextView) returnView.findViewById(R.id.pod_cast_category);
        mDescription_tv = (TextView) returnView.findViewById(R.id.pod_cast_description);

        mInstall_tv = (TextView) returnView.findViewById(R.id.install_tv);
        mInstall_ib = (ImageButton) returnView.findViewById(R.id.install_pod_cast_iv);

        mGooglePlay_tv = (TextView) returnView.findViewById(R.id.google_play_tv);
        mGoogleImage_iv = (ImageView) returnView.findViewById(R.id.google_play_iv);

        mParentView = returnView.findViewById(R.id.clickable_view);

        try {
            // A missing or unreadable font asset throws here; the stack trace is printed, the
            // views keep their default typeface, and the scrolling setup on the description below
            // is skipped too.
            Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/ColabReg.ttf");
            mCoverTitle_tv.setTypeface(typeface);
            mHeading_tv.setTypeface(typeface);
            mEpisodeCount_tv.setTypeface(typeface);
            mLanguage_tv.setTypeface(typeface);
            mCategory_tv.setTypeface(typeface);
            mDescription_tv.setTypeface(typeface);
            // Lets the description scroll inside its own TextView rather than growing the layout.
            mDescription_tv.setMovementMethod(new ScrollingMovementMethod());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isAdded()) {
            // Without a model the views stay empty and no click listener is set, so the action
            // area does nothing.
            if (mPodCastModel != null) {
                ImageHelper.getInstance().displayImage(mPodCastModel.getPodCastImage(), R.drawable.ic_default_podcast, mCover_iv);
                ImageHelper.getInstance().displayImage(mPodCastModel.getPodCastLocalImage(), R.drawable.ic_default_podcast, mMain_iv);

                mHeading_tv.setText(mPodCastModel.getPodCastName());

                // A stream count of 12 yields "12 Episodes"; the number is shown as-is, with no
                // singular form.
                String podEpCount = mPodCastModel.getPodCastStreamCount() + " Episodes";
                String podLang = "Language: " + mPodCastModel.getPodCastLang();
                String podCategory = "Category: " + mPodCastModel.getPodCastCategory();

                mEpisodeCount_tv.setText(podEpCount);
                mLanguage_tv.setText(podLang);
                mCategory_tv.setText(podCategory);
                mDescription_tv.setText(mPodCastModel.getPodCastDescription());

                mParentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the value last set by onCreate or onResume, not a fresh check at
                        // tap time.
                        if (mIsAppInstalled) {
                            try {
                                // The selected podcast's id is passed as the podCastId extra for
                                // the launched app.
                                Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.podcastsapp");
                                launchIntent.putExtra("podCastId", mPodCastModel.getPodCastId());
                                startActivity(launchIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.podcast_app_play_store_link)));
                                // NEW_TASK opens the store link in its own task; any failure, such
                                // as no app handling the link, is only logged.
                                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(appIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checked on every resume, so returning from the store after installing flips the
        // button to Play without recreating the fragment.
        mIsAppInstalled = appInstalledOrNot("com.podcastsapp");

        if (mIsAppInstalled) {
            mInstall_ib.setImageResource(R.drawable.ic_play_white_36dp);
            mInstall_tv.setText("Play");
            mGoogleImage_iv.setVisibility(View.GONE);
            mGooglePlay_tv.setText("Podcasts App");
        } else {
            mInstall_ib.setImageResource(R.drawable.ic_download_outline);
            mInstall_tv.setText("Install");
            mGoogleImage_iv.setVisibility(View.VISIBLE);
            mGoogleImage_iv.setImageResource(R.drawable.ic_google_play);
            mGooglePlay_tv.setText("Google Play");
        }
    }

    /**
     * Returns true when the package manager has info for the package and false when it throws
     * NameNotFoundException; GET_ACTIVITIES only widens what is fetched, not the result.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getActivity().getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
