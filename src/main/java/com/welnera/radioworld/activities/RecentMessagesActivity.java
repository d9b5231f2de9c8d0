/*
 * Shows the five newest chat messages for the current station from Firebase Realtime Database and
 * lets a signed-in user post one-tap emoji reactions to it. onCreate builds the views and reads
 * the stored user profile. The connectivity receiver then does a one-time read of
 * "message/<stationId>" for the count, and only after that read attaches a child listener limited
 * to the last five entries, which fills the adapter's list. Posting a reaction pushes a Recent
 * record to the same node, then checks "group/<stationId>" and either creates the group or adds
 * the user to its member list. The listener fields are shared so that unregisterListeners can
 * detach them before reattaching and on destroy.
 */
package com.welnera.radioworld.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.adapters.GroupChatAdapter;
import com.welnera.radioworld.helper.ConnectivityStatus;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.interfaces.OnMediaUpdate;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.models.messages.Messages;
import com.welnera.radioworld.models.messages.Recent;
import com.welnera.radioworld.models.messages.Room;
import com.welnera.radioworld.models.messages.UserDetail;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.ApiDataHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;
import com.welnera.radioworld.utils.PreferenceHelper;
import com.welnera.radioworld.widget.LikeButton;
import com.welnera.radioworld.widget.OnLikeListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Playback callbacks come in through OnMediaUpdate, the six emoji buttons through OnLikeListener,
 * and the post-comment button through OnClickListener.
 */
public class RecentMessagesActivity extends MediaBaseActivity implements OnMediaUpdate, OnLikeListener, View.OnClickListener {


    private RecyclerView mRecentChat;
    private LinearLayout mProgressBar_ll;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * getGroupMessages replaces this list with a new object each time, so the adapter gets each
     * new instance through setDataList. Within a listener, its positions match the messageKeys
     * list one for one.
     */
    private List<Messages> mRecentStationMessages;
    private GroupChatAdapter mAdapter;
    /**
     * These are set only by getUserDetails when a stored profile parses. Otherwise they stay null,
     * and checkGroupInfo then skips every member update.
     */
    private String mUserName, mUserId, mUserImage;
    private String mUserLoginType, mUserGender;
    private AlertDialog mDialog;
    /**
     * Kept in fields so unregisterListeners can remove them from the station's message node before
     * new ones are attached, and again in onDestroy.
     */
    private ValueEventListener mCountEventListener, groupExistenceEventListener,
            groupEventListener;
    private ChildEventListener mMessageEventListener;
    /**
     * Member ids read from the group node. The current user is appended and the whole list is
     * written back by addGroupMember.
     */
    private List<String> mGroupMembers;
    private LikeButton mLoveEmo_btn, mListenEmo_btn, mFavoriteEmo_btn, mLike_btn,
            mEnjoyingEmo_btn, mEnjoyingEmoMen_btn;
    private ImageView mStationImage;
    private TextView mStationName, mEmptyListData_tv;
    private Button mPostComment_btn;
    private String mStationId;
    private CardView mEmotionsView_ll;
    /**
     * Root node names. "group/<stationId>" holds the Room, with member ids under its "member"
     * child. "message/<stationId>" holds the pushed messages.
     */
    private static String RFM_GROUP = "group";
    private static String RFM_GROUP_MEMBER = "member";
    private static String RFM_GROUP_MESSAGE = "message";
    private StationModel mCurrentStation;
    /**
     * Taken from the child count of the message node. It is used only to choose the empty-list
     * text.
     */
    private int messagesCount = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_messages);
        // Loading is started only by this receiver: nothing else in the class calls
        // getGroupMessagesCount. It is registered on the application context and unregistered in
        // onDestroy.
        getApplicationContext().registerReceiver(receiver,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are removed while mCurrentStation still holds the station whose path they were
        // attached to.
        unregisterListeners();
        getApplicationContext().unregisterReceiver(receiver);

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();

    }


    /**
     * Returns early when the activity is finishing, the state is null or it is STATE_NONE.
     * STATE_STOPPED is the only state that acts.
     */
    @Override
    public void onPlaybackStateUpdate(PlaybackStateCompat state) {
        if (isFinishing()) {
            return;
        }
        if (state == null) {
            return;
        }
        if (state.getState() == PlaybackStateCompat.STATE_NONE) {
            return;
        }
        Logger.show("FP: " + state.toString());
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PAUSED:
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                try {
                    // Closes this activity and every activity below it in the same task. A failure
                    // is only printed.
                    ActivityCompat.finishAffinity(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                break;
        }
    }

    @Override
    public void onMetadataUpdate(MediaMetadataCompat metadata) {

    }


    /**
     * Maps the button id to one code point, turns it into a string with getEmoByUnicode and posts
     * it through sendMessage. Ids outside these six cases send nothing.
     */
    @Override
    public void liked(LikeButton likeButton) {
        int id = likeButton.getId();
        switch (id) {
            case R.id.like_button:
                sendMessage(getEmoByUnicode(0x1F44D));
                break;
            case R.id.love_emo_button:
                sendMessage(getEmoByUnicode(0x1F60D));
                break;

            case R.id.listen_emo_button:
                sendMessage(getEmoByUnicode(0x1F3A7));
                break;

            case R.id.favorite_emo_button:
                sendMessage(getEmoByUnicode(0x1F31F));
                break;

            case R.id.enjoy_emo_button:
                sendMessage(getEmoByUnicode(0x1F483));
                break;

            case R.id.enjoy_men_emo_button:
                sendMessage(getEmoByUnicode(0x1F57A));
                break;
        }

    }

    /**
     * Toggling a button off sends nothing, so a reaction already posted stays in the database.
     */
    @Override
    public void unLiked(LikeButton likeButton) {

    }

    /**
     * With a network, the current station is stored in ApiDataHelper for UserCommentActivity to
     * read, and this screen is finished before that one opens. Without one, the list is replaced
     * by the network error text.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.id_post_comment_btn) {
            if (NetworkAPIHandler.isNetworkAvailable(RecentMessagesActivity.this)) {
                AnalyticsHelper.getInstance().sendEventOnChatOpened("OpenFromDialog");

                ApiDataHelper.getInstance().setChatStationModel(mCurrentStation);
                finish();
                startActivity(new Intent(getApplicationContext(), UserCommentActivity.class));
            } else {
                mProgressBar_ll.setVisibility(View.GONE);
                mRecentChat.setVisibility(View.GONE);
                mEmptyListData_tv.setVisibility(View.VISIBLE);
                mEmptyListData_tv.setText(getResources().getString(R.string.network_error));
            }
        }
    }

    /**
     * getCurrentModel is dereferenced without a check, so a current station must be set before
     * this screen opens.
     */
    private void initViews() {
        // Get Current Station
        mCurrentStation = AppApplication.getInstance().getCurrentModel();
        String stationName = mCurrentStation.getStationName();
        String mImage_url = mCurrentStation.getImageUrl();
        mProgressBar_ll = (LinearLayout) findViewById(R.id.id_recent_comments_progress);
        mEmptyListData_tv = (TextView) findViewById(R.id.id_recent_comments_empty_tv);
        mPostComment_btn = (Button) findViewById(R.id.id_post_comment_btn);
        mStationImage = (ImageView) findViewById(R.id.station_icon_iv);
        mStationName = (TextView) findViewById(R.id.station_name_tv);
        mRecentChat = (RecyclerView) findViewById(R.id.id_recent_comments_rv);
        mStationName.setText(stationName);

        ImageHelper.getInstance()
                .displayImage(mImage_url, R.drawable.ic_station_default, mStationImage);
        //Recent Station Messages
        mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecentChat.setLayoutManager(mLinearLayoutManager);

        mRecentStationMessages = new ArrayList<>();
        // The adapter starts with an empty list. Later lists reach it only through setDataList.
        mAdapter = new GroupChatAdapter(this, mRecentStationMessages);
        mRecentChat.setAdapter(mAdapter);

        // Initialization Emotions
        mEmotionsView_ll = (CardView) findViewById(R.id.emo_icon_view);
        mLike_btn = (LikeButton) findViewById(R.id.like_button);
        mLoveEmo_btn = (LikeButton) findViewById(R.id.love_emo_button);
        mListenEmo_btn = (LikeButton) findViewById(R.id.listen_emo_button);
        mFavoriteEmo_btn = (LikeButton) findViewById(R.id.favorite_emo_button);
        mEnjoyingEmo_btn = (LikeButton) findViewById(R.id.enjoy_emo_button);
        mEnjoyingEmoMen_btn = (LikeButton) findViewById(R.id.enjoy_men_emo_button);

        mLike_btn.setOnLikeListener(this);
        mLoveEmo_btn.setOnLikeListener(this);
        mListenEmo_btn.setOnLikeListener(this);
        mFavoriteEmo_btn.setOnLikeListener(this);
        mEnjoyingEmo_btn.setOnLikeListener(this);
        mEnjoyingEmoMen_btn.setOnLikeListener(this);

        mPostComment_btn.setOnClickListener(this);

        // Called last because it shows or hides emoji buttons that are looked up above.
        getUserDetails();
    }


    // emojis
    public String getEmoByUnicode(int unicode) {
        // Character.toChars returns one char for a code point up to 0xFFFF and a surrogate pair
        // above it. For example, 0x1F44D gives two chars, so the string's length is 2.
        return new String(Character.toChars(unicode));
    }


    /**
     * Parses the stored JSON profile into the user fields. On a JSONException the fields keep
     * their values and the emoji row stays visible. A gender of "male" shows the men's dance
     * button; any other value shows the other one.
     */
    private void getUserDetails() {
        try {
            String userData = PreferenceHelper.getUserData(getApplicationContext());
            if (userData != null) {
                UserDetail userDetail = new UserDetail(userData);
                mUserId = userDetail.getUserId();
                mUserName = userDetail.getUserName();
                mUserImage = userDetail.getUserImage();
                mUserLoginType = userDetail.getUserLoginType();
                mUserGender = userDetail.getUserGender();
                if (mUserGender.equals("male")) {
                    mEnjoyingEmoMen_btn.setVisibility(View.VISIBLE);
                    mEnjoyingEmo_btn.setVisibility(View.GONE);
                } else {
                    mEnjoyingEmoMen_btn.setVisibility(View.GONE);
                    mEnjoyingEmo_btn.setVisibility(View.VISIBLE);
                }
            } else {
                // With no stored profile the whole emoji row is hidden, so liked, and through it
                // sendMessage, cannot be reached.
                mEmotionsView_ll.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @SuppressWarnings("unchecked")
    private void checkGroupInfo() {
        DatabaseReference dbGroupNode =
                FirebaseDatabase.getInstance().getReference().child(RFM_GROUP).child(mCurrentStation.getStationId());
        groupExistenceEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {
                    // Firebase returns a HashMap for an object node, which this cast relies on.
                    final HashMap<String, Object> map = (HashMap<String, Object>) dataSnapshot.getValue();
                    // Get Group Members Name
                    mGroupMembers = (ArrayList<String>) map.get(RFM_GROUP_MEMBER);

                    if (mUserId != null && (mGroupMembers == null)) {
                        mGroupMembers = new ArrayList<>();
                        mGroupMembers.add(mUserId);
                        addGroupMember();
                    } else if (mUserId != null && !mGroupMembers.contains(mUserId)) {
                        mGroupMembers.add(mUserId);
                        addGroupMember();
                    }

                } else {
                    createGroup();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                setEmptyDataError();
            }
        };

        dbGroupNode.addListenerForSingleValueEvent(groupExistenceEventListener);
    }


    /**
     * setValue writes a new Room to the group node, holding the user as its only member (when
     * known) and groupInfo with the station id and name. It replaces whatever was stored there.
     * The result is only logged.
     */
    private void createGroup() {
        if (NetworkAPIHandler.isNetworkAvailable(RecentMessagesActivity.this)) {
            Room room = new Room();
            if (mUserId != null) {
                room.member.add(mUserId);
            }

            room.groupInfo.put("id", mCurrentStation.getStationId());
            room.groupInfo.put("name", mCurrentStation.getStationName());
            DatabaseReference dbGroupNode =
                    FirebaseDatabase.getInstance().getReference().child(RFM_GROUP).child(mCurrentStation.getStationId());
            dbGroupNode.setValue(room).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Log.e("GROUP CREATED WITH", "MEMBER --: " + task.isSuccessful());
                }
            });
        } else {
            setNoConnectionMessage();
        }
    }

    /**
     * Overwrites the whole member child with mGroupMembers, so the list read in checkGroupInfo
     * plus the appended id is what gets stored.
     */
    private void addGroupMember() {

        if (NetworkAPIHandler.isNetworkAvailable(RecentMessagesActivity.this)) {
            DatabaseReference dbGroupNode =
                    FirebaseDatabase.getInstance().getReference().child(RFM_GROUP).child(mCurrentStation.getStationId()).child(RFM_GROUP_MEMBER);
            dbGroupNode.setValue(mGroupMembers).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {

                    Log.e("MEMBER ADDED", "---: " + task.isSuccessful());
                }
            });
        } else {
            setNoConnectionMessage();
        }
    }


    /**
     * Counts the station's messages in one read. No node or zero children shows the empty text;
     * the live listener is attached either way, so the first message posted replaces that text.
     * The count is reset first so a previous station's value is not reused.
     */
    private void getGroupMessagesCount() {
        if (NetworkAPIHandler.isNetworkAvailable(RecentMessagesActivity.this)) {
            messagesCount = 0;
            // Reports a listener as attached. unregisterListeners reports false for each listener
            // field it finds set.
            AnalyticsHelper.getInstance().sendFireBaseCallBackEvent(true);
            DatabaseReference dbGroupNode =
                    FirebaseDatabase.getInstance().getReference().child(RFM_GROUP_MESSAGE).child(mCurrentStation.getStationId());
            mCountEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists()) {
                        // getChildrenCount returns a long, narrowed to int here.
                        messagesCount = (int) dataSnapshot.getChildrenCount();
                        if (messagesCount == 0) {
                            setEmptyMessageData();
                        }

                    } else {
                        Log.e("Messages", "EMPTY");
                        setEmptyMessageData();
                    }
                    // Runs after the count read whatever its outcome, so the live listener is
                    // attached only once the one-time read has answered.
                    getGroupMessages();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    setEmptyDataError();
                }
            };
            dbGroupNode.addListenerForSingleValueEvent(mCountEventListener);
        } else {
            setNoConnectionMessage();
        }

    }

    private void getGroupMessages() {
        if (NetworkAPIHandler.isNetworkAvailable(RecentMessagesActivity.this)) {
            // Detaches earlier listeners first, so a repeated connectivity broadcast does not
            // stack a second child listener on the same node.
            unregisterListeners();
            mRecentStationMessages = new ArrayList<Messages>();
            mRecentStationMessages.clear();
            // Local to this call and captured by the listener. It gets the same appends and the
            // same removal index as mRecentStationMessages, so position i in both refers to one
            // message.
            final List<String> messageKeys = new ArrayList<>();
            Query dbGroupNode =
                    FirebaseDatabase.getInstance().getReference().child(RFM_GROUP_MESSAGE).child(mCurrentStation.getStationId()).limitToLast(5);
            mMessageEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    // A child that does not map to Messages yields null and is skipped without
                    // recording its key, which keeps both lists aligned.
                    Messages mMessages = dataSnapshot.getValue(Messages.class);
                    if (mMessages != null) {
                        mMessages.setMessage_id(dataSnapshot.getKey());
                        messageKeys.add(dataSnapshot.getKey());
                        mRecentStationMessages.add(mMessages);
                        mAdapter.setDataList(mRecentStationMessages);
                        mProgressBar_ll.setVisibility(View.GONE);
                        mEmptyListData_tv.setVisibility(View.GONE);
                        mRecentChat.setVisibility(View.VISIBLE);
                        // At least one message was just added, so size minus one is a valid last
                        // position.
                        mLinearLayoutManager.scrollToPosition(mRecentStationMessages.size() - 1);
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    setEmptyDataError();
                }

                // Edits to an existing message are not reflected in the list.
                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    // indexOf gives -1 for a key that was never recorded, such as a skipped null
                    // message, and then nothing is removed.
                    int index = messageKeys.indexOf(dataSnapshot.getKey());
                    if (index >= 0) {
                        messageKeys.remove(index);
                        mRecentStationMessages.remove(index);
                        mAdapter.setDataList(mRecentStationMessages);
                    }
                }

                // Messages that leave the five-message window are removed from the list, so it
                // holds at most the five newest.
                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                }
            };
            dbGroupNode.addChildEventListener(mMessageEventListener);
        } else {
            setNoConnectionMessage();
        }
    }


    /**
     * Builds HTML with the station name in bold and a line break between the two strings;
     * Html.fromHtml turns it into styled text.
     */
    private void setEmptyMessageData() {
        mProgressBar_ll.setVisibility(View.GONE);
        mRecentChat.setVisibility(View.GONE);
        mEmptyListData_tv.setVisibility(View.VISIBLE);
        String _data = getString(R.string.txt_empty_chat_list_1) + " <b>" + mCurrentStation.getStationName() + "</b>.<br>" + getString(R.string.txt_empty_chat_list_2);
        mEmptyListData_tv.setText(Html.fromHtml(_data));
    }


    /**
     * Shown when a read is cancelled by the database, for example when access is denied.
     */
    private void setEmptyDataError() {
        mProgressBar_ll.setVisibility(View.GONE);
        mRecentChat.setVisibility(View.GONE);
        mEmptyListData_tv.setVisibility(View.VISIBLE);
        mEmptyListData_tv.setText(getString(R.string.data_message_error));
    }

    /**
     * Also detaches the listeners so nothing fills the hidden list. The receiver reattaches them
     * when the connection returns.
     */
    private void setNoConnectionMessage() {
        mProgressBar_ll.setVisibility(View.GONE);
        mRecentChat.setVisibility(View.GONE);
        mEmptyListData_tv.setVisibility(View.VISIBLE);
        mEmptyListData_tv.setText(getResources().getString(R.string.network_error));
        unregisterListeners();
    }

    /**
     * Removes each listener that is set from the current station's message node. The fields are
     * not cleared afterwards, so every later call sends the analytics event again for each one.
     */
    private void unregisterListeners() {
        if (groupEventListener != null) {
            AnalyticsHelper.getInstance().sendFireBaseCallBackEvent(false);
            FirebaseDatabase.getInstance().getReference().child(RFM_GROUP_MESSAGE).child(mCurrentStation.getStationId()).removeEventListener(groupEventListener);
        }

        if (mCountEventListener != null) {
            AnalyticsHelper.getInstance().sendFireBaseCallBackEvent(false);
            FirebaseDatabase.getInstance().getReference().child(RFM_GROUP_MESSAGE).child(mCurrentStation.getStationId()).removeEventListener(mCountEventListener);
        }

        if (mMessageEventListener != null) {
            AnalyticsHelper.getInstance().sendFireBaseCallBackEvent(false);
            FirebaseDatabase.getInstance().getReference().child(RFM_GROUP_MESSAGE).child(mCurrentStation.getStationId()).removeEventListener(mMessageEventListener);
        }
    }



    /*
           Network Connection Listener
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!ConnectivityStatus.isConnected(getApplicationContext())) {
                setNoConnectionMessage();
            } else {
                mCurrentStation = AppApplication.getInstance().getCurrentModel();
                if (mCurrentStation != null) {
                    getGroupMessagesCount();
                }
            }
        }
    };

    /**
     * Empty text is ignored. push() creates a new time-ordered key under the station's message
     * node, so the live listener picks up the new message. After the write, checkGroupInfo
     * registers the sender in the group.
     */
    private void sendMessage(String mText) {
        if (NetworkAPIHandler.isNetworkAvailable(RecentMessagesActivity.this)) {
            if (mText.length() > 0) {

                Recent recent = new Recent();
                recent.setText(mText);
                recent.setIdSender(mUserId);
                recent.setIdReceiver(mCurrentStation.getStationId());
                // 0 marks the message as not from an admin.
                recent.setIsAdmin(0L);
                recent.setTimestamp(System.currentTimeMillis());
                recent.setUserImage(mUserImage);
                recent.setUserName(mUserName);
                FirebaseDatabase.getInstance().getReference()
                        .child(RFM_GROUP_MESSAGE)
                        .child(mCurrentStation.getStationId()).push().setValue(recent);

                //post event for comment
                AnalyticsHelper.getInstance().sendEventOnCommentPosted(mUserId + ", " + mCurrentStation.getStationId() + ", " + Calendar.getInstance().getTime() + "From:RecentMessageEmoji");

                checkGroupInfo();
            }
        } else {
            noInternetDialog();
        }
    }

    /**
     * Posted to the UI thread and skipped while the activity is finishing. The OK button only
     * closes the dialog.
     */
    private void noInternetDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    // 1. Instantiate an AlertDialog.Builder with its constructor
                    AlertDialog.Builder builder = new AlertDialog.Builder(RecentMessagesActivity.this);
                    builder.setMessage(R.string.auto_internet_connectivity_error_message);
                    builder.setPositiveButton(R.string.ok_txt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
                    mDialog = builder.create();    // 3. Get the AlertDialog from create()
                    if (mDialog != null && !mDialog.isShowing()) {
                        mDialog.show();
                    }
                }
            }
        });
    }
}
