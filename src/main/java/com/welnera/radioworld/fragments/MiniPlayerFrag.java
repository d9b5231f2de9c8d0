/*
 * Shows a compact player bar that mirrors the current station and playback state of the host
 * MediaBaseActivity. The activity pushes playback-state and metadata callbacks in through
 * OnMediaUpdate, and AppApplication pushes favorite changes through OnFavoriteUpdateListener. Both
 * listeners are registered again on every resume. Station data is always re-read from
 * AppApplication's current model rather than passed in. Taps either toggle play and pause through
 * the session's transport controls, flip the favorite state, or open the ShortCut screen with a
 * shared-image transition. Playing can also trigger a one-time rating dialog that routes the user
 * to the store page or to in-app feedback.
 */
package com.welnera.radioworld.fragments;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.ShortCut;
import com.welnera.radioworld.activities.FeedbackActivity;
import com.welnera.radioworld.activities.MediaBaseActivity;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.interfaces.OnFavoriteUpdateListener;
import com.welnera.radioworld.interfaces.OnMediaUpdate;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.PreferenceHelper;
import com.welnera.radioworld.widget.LikeButton;
import com.welnera.radioworld.widget.OnLikeListener;

/**
 * Views are bound in onCreateView and wired in onActivityCreated, so every callback below relies
 * on onCreateView having run first. The isAdded() guards keep callbacks that arrive while the
 * fragment is detached from touching getActivity() or resources.
 */
public class MiniPlayerFrag extends Fragment implements OnMediaUpdate, View.OnClickListener, OnFavoriteUpdateListener, OnLikeListener {
    private TextView stationName;
    private TextView songText;
    private ImageView stationImage;
    private ImageButton playStateButton;
    private LikeButton favoriteButton;
    private ProgressBar progressBar;
    /**
     * Created lazily on the first favorite lookup, then reused, and opened and closed around each
     * query.
     */
    private DataSource dataSource;
    /**
     * Refreshed from AppApplication in loadDefaultStation and updateDataFromModel, and read by the
     * two click handlers to decide whether the full screen may open.
     */
    private StationModel model;
    /**
     * True after each onResume, so the first playback-state update after the fragment becomes
     * visible re-checks the favorite database, even when that state is not CONNECTING.
     */
    private boolean isUpdatedAfterOpened = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View miniPlayerView = inflater.inflate(R.layout.mini_player_view, container, false);
        stationName = (TextView) miniPlayerView.findViewById(R.id.mini_player_text_station_name);
        songText = (TextView) miniPlayerView.findViewById(R.id.mini_player_text_song_data);
        stationImage = (ImageView) miniPlayerView.findViewById(R.id.mini_player_station_image);
        playStateButton = (ImageButton) miniPlayerView.findViewById(R.id.mini_player_button_play_state);
        favoriteButton = (LikeButton) miniPlayerView.findViewById(R.id.mini_player_button_favorite);
        progressBar = (ProgressBar) miniPlayerView.findViewById(R.id.mini_player_progress_bar);
        // Tapping anywhere on the bar opens ShortCut only when a model exists, its station type is
        // 151 and the activity reports it is playing; in every other case the tap does nothing.
        miniPlayerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAdded()) {

                    // The null check must come first so getStationType is never called on a null
                    // model. The cast assumes the host activity is always a MediaBaseActivity.
                    if (model != null && ((model.getStationType() == 151) &&
                            ((MediaBaseActivity) getActivity()).isPlaying())) {
                        checkFireBaseConnection();
                        Intent intent = new Intent(getActivity(), ShortCut.class);
                        try {
                            // On API 21 and later, stationImage is shared into the new activity
                            // under the transition name IMAGE; older versions get a plain start.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), stationImage, "IMAGE");
                                startActivity(intent, options.toBundle());
                            } else {
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            startActivity(intent);
                        }
                        // Analytics errors are swallowed so they can never undo an activity start
                        // that already happened.
                        try {
                            AnalyticsHelper.getInstance().sendFullplayerOpenedEvent();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        });

        // The station name repeats the root view's logic exactly, so a tap on the title behaves
        // the same as a tap anywhere else on the bar.
        stationName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    if (model != null && ((model.getStationType() == 151) &&
                            ((MediaBaseActivity) getActivity()).isPlaying())) {
                        checkFireBaseConnection();
                        Intent intent = new Intent(getActivity(), ShortCut.class);
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), stationImage, "IMAGE");
                                startActivity(intent, options.toBundle());
                            } else {
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            startActivity(intent);
                        }
                        try {
                            AnalyticsHelper.getInstance().sendFullplayerOpenedEvent();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        });
        return miniPlayerView;
    }

    /**
     * Listener wiring and color lookup happen here because they need a Context from getActivity().
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isAdded()) {
            // Putting the song text in the selected state is what allows a TextView with marquee
            // ellipsizing to scroll.
            songText.setSelected(true);
            favoriteButton.setOnLikeListener(this);
            playStateButton.setOnClickListener(this);
            playStateButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.mini_player_button_default_color));
            // Starts unliked; loadDefaultStation below sets it to liked if the current station is
            // a favorite.
            favoriteButton.setLiked(false);
            loadDefaultStation();
        }
    }


    /**
     * Reads the database's special ".info/connected" flag once. If the client reports it is
     * disconnected, it asks the database to go online again. Results are only printed to stderr.
     */
    private void checkFireBaseConnection() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference myConnectionsRef = database.getReference(".info/connected");

        myConnectionsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The snapshot value is auto-unboxed into a primitive boolean.
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    System.err.println("Connected");
                } else {
                    System.err.println("Dis-Connected");
                    FirebaseDatabase.getInstance().goOnline();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
            }
        });
    }

    /**
     * Fills the bar from AppApplication's current model when the view is first set up. With no
     * model, it returns early and the layout defaults stay. Any exception is only printed, so a
     * bad model never stops the fragment from starting.
     */
    private void loadDefaultStation() {
        try {
            model = AppApplication.getInstance().getCurrentModel();
            if (model == null)
                return;
            stationName.setText(model.getStationName());
            songText.setText(model.getStationGenre());
            // The button starts in the not-playing look; onPlaybackStateUpdate changes it once
            // real state arrives.
            playStateButton.setSelected(false);
            if (!TextUtils.isEmpty(model.getImageUrl())) {
                // An image is requested only when a URL exists; otherwise the layout's image is
                // left in place.
                getImageFromURL(model.getImageUrl());
            }
            if (AppApplication.getInstance().isCurrentStationInFavorite()) {
                Logger.show("MINI_FRAGMENT: Default true");
                favoriteButton.setLiked(true);
            } else {
                Logger.show("MINI_FRAGMENT: Default false");
                favoriteButton.setLiked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * ImageHelper shows ic_station_default as the placeholder or fallback while loading into
     * stationImage. Failures are printed and leave whatever image is already shown.
     */
    private void getImageFromURL(String imageURL) {
        try {
            ImageHelper.getInstance().displayImage(imageURL, R.drawable.ic_station_default, stationImage);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the play-state button is handled. If the media controller is not connected yet, taps
     * are ignored. Otherwise the activity's isPlaying() decides the action: playing sends pause,
     * anything else sends play.
     */
    @Override
    public void onClick(View v) {
        if (isAdded()) {
            switch (v.getId()) {
                case R.id.mini_player_button_play_state:
                    if (((MediaBaseActivity) getActivity()).isMediaControllerConnected()) {
                        if (((MediaBaseActivity) getActivity()).isPlaying()) {
                            MediaControllerCompat.getMediaController(getActivity()).getTransportControls()
                                    .pause();
                        } else {
                            MediaControllerCompat.getMediaController(getActivity()).getTransportControls()
                                    .play();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-arms the forced favorite check for the next playback state.
        isUpdatedAfterOpened = true;
        ((MediaBaseActivity) getActivity()).setPlayerUpdateListener(this);
        AppApplication.getInstance().setFavoriteUpdateListener(this);
    }


    /**
     * Maps each playback state onto the button icon and its selected flag, the progress bar and
     * the song text. Null or STATE_NONE changes nothing. For example, BUFFERING shows the stop
     * icon, shows the progress bar and hides the song text; PLAYING hides the progress bar and
     * shows the text again. States not listed in the switch leave the views as they are.
     */
    @Override
    public void onPlaybackStateUpdate(PlaybackStateCompat state) {
        Logger.show("MediaControllerCompat MINI_P: " + isAdded());
        if (isAdded()) {
            if (state == null || state.getState() == PlaybackStateCompat.STATE_NONE) {
                return;
            } else {
                Logger.show("MediaControllerCompat MINI_P_: " + state.toString());
                // The favorite check runs on every CONNECTING state, since that is when a new
                // station starts. It also runs once after each resume because of
                // isUpdatedAfterOpened.
                if (state.getState() == PlaybackStateCompat.STATE_CONNECTING || isUpdatedAfterOpened) {
                    checkStationInFavorite();
                    isUpdatedAfterOpened = false;
                }
                // The same error-code mapping is used for STOPPED, ERROR and PAUSED: 1232 shows
                // notification_not_available, 1231 shows the connectivity error message, and any
                // other code, including 0, shows notification_stopped.
                int errorCode = state.getErrorCode();
                switch (state.getState()) {
                    case PlaybackStateCompat.STATE_STOPPED:
                        try {
                            songText.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            playStateButton.setImageResource(R.drawable.ic_play_white_36dp);
                            playStateButton.setSelected(false);
                            if (errorCode == 1232) {
                                songText.setText(getString(R.string.notification_not_available));
                            } else if (errorCode == 1231) {
                                songText.setText(getString(R.string.auto_internet_connectivity_error_message));
                            } else
                                songText.setText(getString(R.string.notification_stopped));
                            // After updating the views, STOPPED finishes the host activity and
                            // every activity below it in the task that shares its affinity.
                            ActivityCompat.finishAffinity(getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    // ERROR and PAUSED apply the same visual reset as STOPPED but keep the
                    // activity open.
                    case PlaybackStateCompat.STATE_ERROR:
                        progressBar.setVisibility(View.GONE);
                        songText.setVisibility(View.VISIBLE);
                        playStateButton.setImageResource(R.drawable.ic_play_white_36dp);
                        playStateButton.setSelected(false);
                        if (errorCode == 1232) {
                            songText.setText(getString(R.string.notification_not_available));
                        } else if (errorCode == 1231) {
                            songText.setText(getString(R.string.auto_internet_connectivity_error_message));
                        } else
                            songText.setText(getString(R.string.notification_stopped));
                        break;
                    case PlaybackStateCompat.STATE_PAUSED:
                        songText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        playStateButton.setImageResource(R.drawable.ic_play_white_36dp);
                        playStateButton.setSelected(false);
                        if (errorCode == 1232) {
                            songText.setText(getString(R.string.notification_not_available));
                        } else if (errorCode == 1231) {
                            songText.setText(getString(R.string.auto_internet_connectivity_error_message));
                        } else
                            songText.setText(getString(R.string.notification_stopped));
                        break;
                    case PlaybackStateCompat.STATE_PLAYING:

                        songText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        playStateButton.setImageResource(R.drawable.ic_stop_white_36dp);
                        playStateButton.setSelected(true);
                        // Playing is where the rating prompt may appear. isAdded() is checked
                        // again because the dialog needs the activity.
                        if (AppApplication.getInstance().shouldShowRateNowDialog() && isAdded()) {
                            openRateNowDialog();
                        }
                        break;
                    case PlaybackStateCompat.STATE_CONNECTING:

                        // Only CONNECTING resets the station image to the default, then it falls
                        // through to share BUFFERING's loading look.
                        stationImage.setImageResource(R.drawable.ic_station_default);
                        // falls through
                    case PlaybackStateCompat.STATE_BUFFERING:
                        playStateButton.setImageResource(R.drawable.ic_stop_white_36dp);
                        playStateButton.setSelected(true);
                        progressBar.setVisibility(View.VISIBLE);
                        songText.setVisibility(View.GONE);
                        break;


                }
            }
        }

    }

    /**
     * Unlike onPlaybackStateUpdate, this takes playback state and error code from AppApplication's
     * last stored values, so the text chosen here depends on what was stored before the metadata
     * arrived. Null metadata only refreshes the favorite button; STATE_NONE ignores the update
     * entirely.
     */
    @Override
    public void onMetadataUpdate(MediaMetadataCompat metadata) {
        if (isAdded()) {
            Logger.show("MINI_P_: metadata ");
            int playbackState = AppApplication.getInstance().getLastPlayerState();
            int errorCode = AppApplication.getInstance().getLastPlayerStateErrorCode();
            if (metadata == null) {
                Logger.show("MINI_P_: metadata NULL");
                try {
                    if (AppApplication.getInstance().isCurrentStationInFavorite()) {
                        favoriteButton.setLiked(true);
                    } else {
                        favoriteButton.setLiked(false);
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                return;
            }
            if (playbackState == PlaybackStateCompat.STATE_NONE) {
                Logger.show("MINI_P_: metadata STATE_NONE");
                return;
            }
            Logger.show("MINI_P_: metadata " + playbackState);
            // updateDataFromModel first writes the station name and genre. The switch below then
            // overwrites songText for the listed states, so for unlisted states such as BUFFERING
            // the genre text stays.
            updateDataFromModel();
            Bitmap icon = null;
            try {
                // OutOfMemoryError is caught together with Exception, so a bitmap that cannot be
                // read falls back to the default image instead of crashing.
                if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON)) {
                    icon = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON);
                } else {
                    Logger.show("MiniPlayerFrag onMetadataUpdate Doesn't Contains Key");
                }
            } catch (OutOfMemoryError | Exception e) {
                e.printStackTrace();
            }
            if (icon != null)
                stationImage.setImageBitmap(icon);
            else
                stationImage.setImageResource(R.drawable.ic_station_default);
            Logger.show("onMetadataUpdate: " + playbackState);
            // Example: with last state PAUSED and error code 1231, the song line reads the
            // connectivity error message even though the metadata carries a title.
            switch (playbackState) {
                case PlaybackStateCompat.STATE_STOPPED:
                    try {
                        songText.setText(getString(R.string.notification_stopped));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    if (errorCode == 1232) {
                        songText.setText(getString(R.string.notification_not_available));
                    } else if (errorCode == 1231) {
                        songText.setText(getString(R.string.auto_internet_connectivity_error_message));
                    } else
                        songText.setText(getString(R.string.notification_stopped));
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    // While playing, the artist field is preferred. Without that key, the display
                    // subtitle is shown instead.
                    if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_ARTIST)) {
                        Logger.show("METADATA MINI_P IF " + metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                        songText.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                    } else {
                        Logger.show("METADATA MINI_P ELSE " + metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
                        songText.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
                    }
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                    if (errorCode == 1232) {
                        songText.setText(getString(R.string.notification_not_available));
                    } else if (errorCode == 1231) {
                        songText.setText(getString(R.string.auto_internet_connectivity_error_message));
                    } else
                        songText.setText(getString(R.string.notification_stopped));
                    break;
                case PlaybackStateCompat.STATE_CONNECTING:
                    songText.setText(getString(R.string.notification_connecting));

                    break;
            }
            Logger.show("MINI_P_: onMetadataUpdate complete");
        }
    }

    /**
     * Sets the station name from the current model, and the genre only when it is non-empty, so an
     * empty genre leaves the previous song text. The image is reset to the default only when the
     * model has no URL; when it has one, this method does not load it.
     */
    private void updateDataFromModel() {
        try {
            model = AppApplication.getInstance().getCurrentModel();
            if (model != null) {
                Logger.show("MINI_P_ MINI_Model " + model.getStationName());
                stationName.setText(model.getStationName());
                if (!TextUtils.isEmpty(model.getStationGenre())) {
                    songText.setText(model.getStationGenre());
                }
                if (TextUtils.isEmpty(model.getImageUrl())) {
                    stationImage.setImageResource(R.drawable.ic_station_default);
                }
            } else {
                Logger.show("MINI_P_ MINI_Model is Null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the current station in the favorites database on the calling thread, opening and
     * closing the DataSource around that single query. It then posts the result to the UI thread.
     * The local model shadows the field, so this does not change the field. isAdded() is checked
     * both before posting and inside the runnable, because the fragment can detach while the
     * runnable is queued.
     */
    private void checkStationInFavorite() {
        try {
            final StationModel model = AppApplication.getInstance().getCurrentModel();
            if (model != null && !TextUtils.isEmpty(model.getStationId())) {

                if (dataSource == null) {
                    dataSource = new DataSource(getActivity());
                }
                dataSource.open();
                final boolean isAddedToFavorite = dataSource.isAlreadyInFavorites(model.getStationId());
                dataSource.close();
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (isAdded()) {
                                    if (isAddedToFavorite) {
                                        favoriteButton.setLiked(true);
                                    } else {
                                        favoriteButton.setLiked(false);
                                    }
                                }
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onFavoriteToggle(boolean isAdded) {
        if (isAdded()) {

            if (isAdded)
                favoriteButton.setLiked(true);
            else
                favoriteButton.setLiked(false);
        }

    }


    /* dialog asking for a rating: high ratings go to the Play Store, others to in-app feedback */
    public void openRateNowDialog() {
        // Skipped entirely when AppApplication reports car UI mode; in that case nothing is shown
        // and no preference is written.
        try {
            if (!AppApplication.isCarUiMode(getActivity())) {
                LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                View view = layoutInflater.inflate(R.layout.rate_us_dialog_layout, null, false);
                final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.id_rate_now_rating_bar);
                // The dialog has no buttons. Outside touches are disabled below, so changing the
                // rating is the only path in this code that leads on to the store or to feedback.
                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.rate_now_msg)
                        .setView(view)
                        .create();

                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, final float rating, boolean fromUser) {

                        try {
                            // Waits 400 ms after the rating changes, then dismisses the dialog and
                            // routes the user. The rating value is captured as a final parameter,
                            // so the last change before the delay expires is the one used.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {

                                    }
                                    // A rating of 4.0 or more opens the app's store page; for
                                    // example, 3.5 goes to FeedbackActivity instead.
                                    if (rating >= 4.0f) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.welnera.radioworld"));
                                            // The new-task flag lets the intent start even when it
                                            // is sent from outside an activity task.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                            Toast.makeText(getActivity().getApplicationContext(), R.string.rate_now_toast_message, Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {

                                        }
                                    } else {
                                        try {
                                            Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                                            // Passes position 3 to FeedbackActivity under the
                                            // "feedback_selected_position" key.
                                            intent.putExtra("feedback_selected_position", 3);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                    // Runs after either path: it reports the rating as a string
                                    // and stores 1 in the rate-app preference.
                                    AnalyticsHelper.getInstance().sendUserRatingEvent(String.valueOf(rating));
                                    // The application context is taken from the dialog, which is
                                    // still available even after the dialog has been dismissed.
                                    PreferenceHelper.setRateAppPref(dialog.getContext().getApplicationContext(),
                                            1);
                                }
                            }, 400);
                        } catch (Exception e) {

                        }
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * LikeButton calls this on a tap, and the button's current isLiked() state decides the
     * direction. If it is liked, the station is removed and the button unliked; if removal fails,
     * adding is tried and the button set to liked. If it is not liked, adding is tried and the
     * button is set to liked only on success. A failed add leaves the button as it is.
     */
    @Override
    public void liked(LikeButton likeButton) {
        Logger.show("MINI_TEST: FAV_BUT " + likeButton.isLiked());
        if (likeButton.isLiked()) {
            if (AppApplication.getInstance().removeCurrentStationFromFavorite())
                likeButton.setLiked(false);
            else if (AppApplication.getInstance().addCurrentStationToFavorite())
                likeButton.setLiked(true);
        } else {
            if (AppApplication.getInstance().addCurrentStationToFavorite())
                likeButton.setLiked(true);
        }
    }

    /**
     * No action here; liked reads isLiked() to handle both directions.
     */
    @Override
    public void unLiked(LikeButton likeButton) {

    }
}
