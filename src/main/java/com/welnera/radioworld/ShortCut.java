/*
 * Turns an incoming intent into a playing station. handleIntent takes the first station id it
 * finds among several extras or a VIEW link and starts one of three asynchronous stream lookups.
 * The shared StreamListener then makes the found station current in AppApplication, shows it and
 * asks the media controller to play once it is connected. Playback and metadata callbacks keep the
 * play button, progress bar and subtitle in step with the service. Favourite, share, report and
 * comments act on the shown station, whose comment count is read once from the Firebase Realtime
 * Database and read again when a comment broadcast names it. onDestroy removes the receiver, the
 * pending play retry, the count listener and the banner.
 */
package com.welnera.radioworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welnera.radioworld.activities.MediaBaseActivity;
import com.welnera.radioworld.activities.UserCommentActivity;
import com.welnera.radioworld.asynctask.GetStationStream;
import com.welnera.radioworld.asynctask.GetStationStreamForDL;
import com.welnera.radioworld.asynctask.GetUpdatesStationStream;
import com.welnera.radioworld.asynctask.ReportStationNotWorkingTask;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.interfaces.OnMediaUpdate;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.AlarmHelper;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.ApiDataHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.widget.LikeButton;
import com.welnera.radioworld.widget.OnLikeListener;

/**
 * Full-screen player. Without extras it shows the current station. Alarms, launcher shortcuts,
 * notifications and deep links name a station by its id; it is looked up and played here.
 */
public class ShortCut extends MediaBaseActivity implements OnMediaUpdate, View.OnClickListener, OnLikeListener {

    public static final String TAG = "ShortCut";
    /**
     * Extra read from the comment broadcast to learn which station received a comment.
     */
    public static final String KEY_STATION_ID = "com.welnera.radioworld.ShortCut.KEY_STATION_ID";
    public static final String KEY_STATION_TITLE = "com.welnera.radioworld.ShortCut.KEY_STATION_TITLE";
    /**
     * Sent by the messaging service when a comment is posted on a station.
     */
    private static final String ACTION_STATION_COMMENT = "com.welnera.radioworld.notification.update.station.comment";
    /**
     * Checked second in handleIntent; when present, the play is reported as coming from a
     * shortcut.
     */
    private static final String KEY_SHORTCUT_STATION_ID = "id";
    private static final String KEY_NOTIFICATION_PLAY = "notification_play_key";
    private static final String KEY_NOTIFICATION_UPDATED_CONTENT = "notification_play_updated_content_key";
    private static final String KEY_NOTIFICATION_STATION_COMMENT = "notification_play_station_comment_key";
    /**
     * Top-level database node with one child per station id; the comment count is the child count
     * of that station's node.
     */
    private static final String RFM_GROUP_MESSAGE = "message";
    /**
     * Delay between checks for a media controller connection before play() is sent.
     */
    private static final int CONNECT_RETRY_MILLIS = 300;

    private ImageView mStationImage_iv;
    private TextView mStationName_tv, mSongText_tv;
    private ProgressBar mProgressBar;
    private ImageButton mPlayState_btn, mShare_btn, mReport_btn;
    private LikeButton mFavorite_btn;
    private Button mComments_btn;
    private FrameLayout adContainer;
    private AdView adView;

    private StationModel mStationModel;
    /**
     * Sent to analytics as the play location when no intent set a different one.
     */
    private String mPlayLocation = TAG;
    /**
     * Set only for a comment notification and cleared once the comments open.
     */
    private boolean mOpenCommentsAfterPlay = false;
    /**
     * Created with the activity on the main thread, so the play retries run there.
     */
    private final Handler mHandler = new Handler();
    private ValueEventListener mCommentsCountListener;
    /**
     * Id of the node the count listener was added to, kept so the listener is removed from the
     * same reference.
     */
    private String mCommentsCountStationId;
    /**
     * One instance serves all three lookup types.
     */
    private final StreamListener mStreamListener = new StreamListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_short_cut);
        Logger.show(TAG);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mStationImage_iv = (ImageView) findViewById(R.id.screens_player_station_iv);
        mStationName_tv = (TextView) findViewById(R.id.screens_player_station_name_tv);
        mSongText_tv = (TextView) findViewById(R.id.screens_player_song_tv);
        mProgressBar = (ProgressBar) findViewById(R.id.screens_player_progress);
        mPlayState_btn = (ImageButton) findViewById(R.id.screens_player_play_btn);
        mFavorite_btn = (LikeButton) findViewById(R.id.screens_player_favorite_btn);
        mShare_btn = (ImageButton) findViewById(R.id.screens_player_share_btn);
        mReport_btn = (ImageButton) findViewById(R.id.screens_player_report_btn);
        mComments_btn = (Button) findViewById(R.id.screens_player_comments_btn);
        adContainer = (FrameLayout) findViewById(R.id.ad_view);

        mPlayState_btn.setOnClickListener(this);
        mShare_btn.setOnClickListener(this);
        mReport_btn.setOnClickListener(this);
        mComments_btn.setOnClickListener(this);
        mFavorite_btn.setOnLikeListener(this);

        // Registered before any lookup starts and unregistered in onDestroy.
        registerReceiver(mStationCommentReceiver, new IntentFilter(ACTION_STATION_COMMENT));
        setPlayerUpdateListener(this);

        // Only a fresh start reads the intent. After a recreation the current station is shown
        // instead, so a restored intent doesn't repeat the lookup and restart playback.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            showStation(AppApplication.getInstance().getCurrentModel());
        }
        initAds();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the intent being handled.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Finds the station the intent names and starts looking up its stream. An intent without one
     * shows the current station.
     */
    private void handleIntent(Intent intent) {
        // Cleared first so a comment-open pending from an earlier intent doesn't apply to this
        // one.
        mOpenCommentsAfterPlay = false;
        String stationId;
        // Extras are checked in this order and the first one present wins, so an intent carrying
        // both an alarm id and a shortcut id is handled as an alarm.
        if ((stationId = intent.getStringExtra(AlarmHelper.KEY_ALARM)) != null) {
            mPlayLocation = "Alarm";
            AnalyticsHelper.getInstance().sendAlarmEvent(stationId);
            try {
                // A repeating alarm is set for its next day, a one-shot alarm is removed.
                new AlarmHelper(getApplicationContext()).resetNextAlarm();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            // The lookup starts even when rescheduling the alarm failed.
            new GetStationStream(stationId, GetStationStream.TYPE_PLAY_CONTENT, mStreamListener);
        } else if ((stationId = intent.getStringExtra(KEY_SHORTCUT_STATION_ID)) != null) {
            mPlayLocation = "Shortcut";
            new GetStationStream(stationId, GetStationStream.TYPE_PLAY_CONTENT, mStreamListener);
        } else if ((stationId = intent.getStringExtra(KEY_NOTIFICATION_PLAY)) != null) {
            mPlayLocation = "Notification";
            new GetStationStream(stationId, GetStationStream.TYPE_PLAY_CONTENT, mStreamListener);
        } else if ((stationId = intent.getStringExtra(KEY_NOTIFICATION_UPDATED_CONTENT)) != null) {
            mPlayLocation = "NotificationUpdatedContent";
            // Updated-content notifications use their own lookup task but report to the same
            // listener.
            new GetUpdatesStationStream(stationId, mStreamListener);
        } else if ((stationId = intent.getStringExtra(KEY_NOTIFICATION_STATION_COMMENT)) != null) {
            mPlayLocation = "NotificationStationComment";
            mOpenCommentsAfterPlay = true;
            // The comment type goes to the lookup, and the flag set above makes onStreamResponse
            // open the comments after play.
            new GetStationStream(stationId, GetStationStream.TYPE_PLAY_STATION_COMMENT, mStreamListener);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // A VIEW intent is considered only when none of the known extras is present.
            mPlayLocation = "DeepLink";
            stationId = getDeepLinkStationId(intent.getData());
            if (!TextUtils.isEmpty(stationId)) {
                new GetStationStreamForDL(stationId, mStreamListener);
            } else {
                // A link without a usable id shows the current station and starts nothing.
                showStation(AppApplication.getInstance().getCurrentModel());
            }
        } else {
            showStation(AppApplication.getInstance().getCurrentModel());
        }
    }

    /**
     * The station id is the "id" query parameter of the link, or else its last path segment.
     */
    private String getDeepLinkStationId(Uri uri) {
        try {
            // With an id parameter of 456 the result is 456; with no parameter and a path ending
            // in station/123 it is 123. getQueryParameter throws on a non-hierarchical URI, which
            // is logged and gives null.
            String stationId = uri.getQueryParameter("id");
            if (TextUtils.isEmpty(stationId)) {
                stationId = uri.getLastPathSegment();
            }
            return stationId;
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * The media browser connects asynchronously, so play() waits until it has.
     */
    private final Runnable mPlayWhenConnected = new Runnable() {
        @Override
        public void run() {
            // Stops retrying once the activity is finishing; onDestroy also removes pending posts.
            if (isFinishing()) {
                return;
            }
            if (isMediaControllerConnected()) {
                try {
                    MediaControllerCompat.getMediaController(ShortCut.this).getTransportControls().play();
                    // The play location is reported only after play() was sent without an
                    // exception.
                    AnalyticsHelper.getInstance().sendPlayLocationEvent(mPlayLocation);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            } else {
                // Checks again every 300 ms, with no limit, until the controller connects or the
                // activity finishes.
                mHandler.postDelayed(this, CONNECT_RETRY_MILLIS);
            }
        }
    };

    /**
     * One listener for the three stream lookups, which report in the same way.
     */
    private class StreamListener implements GetStationStream.OnStationStreamListener,
            GetStationStreamForDL.OnStationStreamListener, GetUpdatesStationStream.OnStationStreamListener {

        @Override
        public void onStart() {
            // The progress bar stays up until a response, a cancel or a playback state hides it.
            startProgress();
        }

        @Override
        public void onCancel() {
            stopProgress();
            // A failed or cancelled lookup shows a toast and falls back to whichever station is
            // already current.
            if (!isFinishing()) {
                Toast.makeText(getApplicationContext(), R.string.screens_player_station_error, Toast.LENGTH_SHORT).show();
                showStation(AppApplication.getInstance().getCurrentModel());
            }
        }

        @Override
        public void onStreamResponse(StationModel stationModel, String stationId) {
            stopProgress();
            if (isFinishing() || stationModel == null) {
                // A null station ends the lookup silently once progress has stopped.
                return;
            }
            if ("DeepLink".equals(mPlayLocation)) {
                AnalyticsHelper.getInstance().sendDeepLinkRadioEvent(stationModel.getStationName());
            }
            // Made current before showStation, because its favourite check reads the current
            // station and must match the station shown.
            AppApplication.getInstance().setCurrentModel(stationModel);
            showStation(stationModel);
            // Posted rather than sent directly, so an unconnected controller gets retried instead
            // of failing.
            mHandler.post(mPlayWhenConnected);
            if (mOpenCommentsAfterPlay) {
                mOpenCommentsAfterPlay = false;
                // Comments open right after play is requested, once per comment notification.
                openComments();
            }
        }
    }

    private void showStation(StationModel stationModel) {
        if (stationModel == null) {
            return;
        }
        // Share, report and comments use this field, while the favourite state comes from
        // AppApplication's current station.
        mStationModel = stationModel;
        mStationName_tv.setText(stationModel.getStationName());
        // The genre stays as the subtitle until metadata brings an artist or subtitle.
        mSongText_tv.setText(stationModel.getStationGenre());
        ImageHelper.getInstance().displayImage(stationModel.getImageUrl(), R.drawable.ic_station_default, mStationImage_iv);
        try {
            mFavorite_btn.setLiked(AppApplication.getInstance().isCurrentStationInFavorite());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        // Each call replaces the count listener, so showing a station again reads its count again.
        updateCommentsCount();
    }

    private void startProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void stopProgress() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPlaybackStateUpdate(PlaybackStateCompat state) {
        if (isFinishing() || state == null) {
            return;
        }
        switch (state.getState()) {
            // The stop icon shows while playing or loading and the play icon otherwise; a tap on
            // it pauses or plays.
            case PlaybackStateCompat.STATE_PLAYING:
                stopProgress();
                mPlayState_btn.setImageResource(R.drawable.ic_stop_white_36dp);
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
                startProgress();
                mPlayState_btn.setImageResource(R.drawable.ic_stop_white_36dp);
                break;
            case PlaybackStateCompat.STATE_ERROR:
            case PlaybackStateCompat.STATE_PAUSED:
                stopProgress();
                mPlayState_btn.setImageResource(R.drawable.ic_play_white_36dp);
                // Two particular error codes replace the subtitle with a message; other codes
                // leave the subtitle unchanged.
                if (state.getErrorCode() == 1232) {
                    mSongText_tv.setText(R.string.notification_not_available);
                } else if (state.getErrorCode() == 1231) {
                    mSongText_tv.setText(R.string.auto_internet_connectivity_error_message);
                }
                break;
            default:
                stopProgress();
                mPlayState_btn.setImageResource(R.drawable.ic_play_white_36dp);
                break;
        }
    }

    @Override
    public void onMetadataUpdate(MediaMetadataCompat metadata) {
        if (isFinishing() || metadata == null) {
            return;
        }
        // Refreshing from the current station first resets the subtitle to the genre and reads the
        // comment count again; the artist, else the display subtitle, overrides the genre only
        // when it is non-empty.
        showStation(AppApplication.getInstance().getCurrentModel());
        String songText = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
        if (TextUtils.isEmpty(songText)) {
            songText = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
        }
        if (!TextUtils.isEmpty(songText)) {
            mSongText_tv.setText(songText);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.screens_player_play_btn:
                // Pause, as the mini player does: a stop makes the mini player close the task.
                if (isMediaControllerConnected()) {
                    if (isPlaying()) {
                        MediaControllerCompat.getMediaController(this).getTransportControls().pause();
                    } else if (AppApplication.getInstance().getCurrentModel() != null) {
                        MediaControllerCompat.getMediaController(this).getTransportControls().play();
                    }
                }
                break;
            case R.id.screens_player_share_btn:
                if (mStationModel != null) {
                    AppApplication.getInstance().shareStation(mStationModel);
                }
                break;
            case R.id.screens_player_report_btn:
                reportNotWorking();
                break;
            case R.id.screens_player_comments_btn:
                openComments();
                break;
        }
    }

    @Override
    public void liked(LikeButton likeButton) {
        // With no current station the button is reset and nothing is stored.
        if (AppApplication.getInstance().getCurrentModel() == null) {
            likeButton.setLiked(false);
            return;
        }
        // The stored favourite decides, not the button's new state: a station in favourites is
        // removed, otherwise it is added. The button is set to the result only when that change
        // succeeds.
        if (AppApplication.getInstance().isCurrentStationInFavorite()) {
            if (AppApplication.getInstance().removeCurrentStationFromFavorite())
                likeButton.setLiked(false);
        } else {
            if (AppApplication.getInstance().addCurrentStationToFavorite())
                likeButton.setLiked(true);
        }
    }

    /**
     * The button has toggled itself already; the favourites decide the state it keeps.
     */
    @Override
    public void unLiked(LikeButton likeButton) {
        liked(likeButton);
    }

    private void openComments() {
        if (mStationModel == null) {
            return;
        }
        // The station goes to the comments screen through ApiDataHelper, not as an intent extra.
        ApiDataHelper.getInstance().setChatStationModel(mStationModel);
        AnalyticsHelper.getInstance().sendEventOnChatOpened("OpenFromFullPlayer");
        startActivity(new Intent(getApplicationContext(), UserCommentActivity.class));
    }

    private void reportNotWorking() {
        if (mStationModel == null) {
            return;
        }
        new ReportStationNotWorkingTask(mStationModel.getStationId(), new ReportStationNotWorkingTask.OnReportCallback() {
            @Override
            public void onStart() {
                startProgress();
            }

            @Override
            public void onComplete(String message) {
                stopProgress();
                // A toast appears only while the screen is still active and the message is
                // non-empty.
                if (!isFinishing() && !TextUtils.isEmpty(message)) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows how many comments the station has; read once each time it is asked.
     */
    private void updateCommentsCount() {
        if (mStationModel == null || TextUtils.isEmpty(mStationModel.getStationId())) {
            return;
        }
        try {
            // The previous listener is removed first, so an outstanding read for an earlier
            // station can't update this button.
            removeCommentsCountListener();
            mCommentsCountListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (!isFinishing()) {
                        // A missing node counts as 0; a node with 12 children shows 12.
                        long count = dataSnapshot.exists() ? dataSnapshot.getChildrenCount() : 0;
                        mComments_btn.setText(getString(R.string.screens_player_comments, count));
                    }
                }

                // A read error leaves the button text unchanged.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            // Stored so that removal targets the same node even after mStationModel changes.
            mCommentsCountStationId = mStationModel.getStationId();
            FirebaseDatabase.getInstance().getReference().child(RFM_GROUP_MESSAGE)
                    .child(mCommentsCountStationId).addListenerForSingleValueEvent(mCommentsCountListener);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void removeCommentsCountListener() {
        if (mCommentsCountListener != null && mCommentsCountStationId != null) {
            FirebaseDatabase.getInstance().getReference().child(RFM_GROUP_MESSAGE)
                    .child(mCommentsCountStationId).removeEventListener(mCommentsCountListener);
        }
    }

    private BroadcastReceiver mStationCommentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String stationId = intent.getStringExtra(KEY_STATION_ID);
            // Only a comment on the station being shown triggers a new read.
            if (mStationModel != null && stationId != null && stationId.equals(mStationModel.getStationId())) {
                updateCommentsCount();
            }
        }
    };

    private void initAds() {
        try {
            // The config's full-player banner flag decides; any exception here leaves the screen
            // without a banner.
            adView = AppApplication.getInstance().showBanner(this, adContainer,
                    AppApplication.getInstance().getConfigModel().getAdModel().isFullPlayerBanner());
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home closes this screen rather than navigating to a parent activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending retry, so no play() is sent after the screen is gone.
        mHandler.removeCallbacks(mPlayWhenConnected);
        try {
            // Unregistering and listener removal share one try, so an exception from unregistering
            // skips removing the count listener.
            unregisterReceiver(mStationCommentReceiver);
            removeCommentsCountListener();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (adView != null) {
            // The banner returned by showBanner is destroyed here.
            adView.destroy();
        }
    }
}
