/*
 * Shows one support conversation: it downloads the conversation's messages, lets the user post a
 * new message, rate the newest message with like or dislike, and play the station that the newest
 * message refers to. The conversation id, title, status and seen flag come from intent extras, and
 * the user id and image come from stored preferences. Each successful fetch rebuilds the message
 * list, and the last message in that list decides which bottom panel is visible, which station the
 * play button targets and which message a rating is sent for. Three broadcast receivers drive
 * refreshes and closing. The connectivity receiver is registered in onCreate and removed in
 * onDestroy. The notification receiver and the "finish" receiver are registered in onStart and
 * removed in onStop. The activity result starts as RESULT_CANCELED and is switched to RESULT_OK
 * when a message is posted, a rating is answered or a stored notification flag is cleared.
 */
package com.welnera.radioworld.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.adapters.SupportMessagesAdapter;
import com.welnera.radioworld.asynctask.GetUpdatesStationStream;
import com.welnera.radioworld.asynctask.GetUserCommunicationMessagesTask;
import com.welnera.radioworld.asynctask.UserPostMessageResponseTask;
import com.welnera.radioworld.asynctask.UserPostMessageSeenTask;
import com.welnera.radioworld.asynctask.UserPostMessageTask;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.helper.ConnectivityStatus;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.interfaces.OnMediaUpdate;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.models.messages.UserDetail;
import com.welnera.radioworld.models.support.CommunicationMessagesModel;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.ApiDataHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;
import com.welnera.radioworld.utils.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides handling its own clicks, this activity is set as the player update listener in onResume,
 * so it receives the playback state and metadata callbacks below.
 */
public class UserSupportMessagesActivity extends MediaBaseActivity implements View.OnClickListener,
OnMediaUpdate {
	
	/**
	 * Extra keys that both the starting intent and the notification broadcast use to carry the
	 * conversation id, title, status and the seen flag.
	 */
	public static String KEY_COMMUNICATION_ID = "commId";
	public static String KEY_COMMUNICATION_TITLE = "commTitle";
	public static String KEY_COMMUNICATION_STATUS = "commStatus";
	public static String KEY_IS_MESSAGE_SEEN = "isMessageSeen";	
	private Toolbar mToolbar;
	private DataSource mDataSource;
	/**
	 * These start as "" so that equals checks and adapter construction work before the intent
	 * extras and user data are read. mMessageId and mValue hold the target and value of a pending
	 * rating until postMessageReply sends them.
	 */
	private String mUserId = "", mUserImage_str = "", mCommId = "", mCommTitle = "",
			mCommStatus = "", mMessage = "",mMobileDate = "",mMessageId = "",mValue = "";
	/**
	 * Result intent passed to every setResult call; getIntentData and onNewIntent create a new
	 * one.
	 */
	private Intent mIntent;
	private RecyclerView mMessages_rv;
	private TextView mEmptyList_tv;
	private LinearLayoutManager manager;
	private SupportMessagesAdapter mSupportMessageAdapter;
	/**
	 * Replaced by a new list on each successful fetch. Its last element supplies the rating
	 * target, the play target and the panel choice.
	 */
	private List<CommunicationMessagesModel> mMessagesList;
	private GetUserCommunicationMessagesTask mUserMessagesTask;
	private UserPostMessageSeenTask mUserMessageSeenTask;
	private UserPostMessageTask mPostMessageTask;
	private UserPostMessageResponseTask mPostMessageResponseTask;
	/**
	 * One field shared by every progress dialog in this screen. Each task's onStart overwrites it,
	 * so a dismiss call only ever reaches the most recently created dialog.
	 */
	private ProgressDialog mTaskProgress;
	private ScrollView mParent_sv;
	private RelativeLayout mUserExperienceLyt_rl, mUserCommentLyt_rl,mStationInfo_rl;
	private EditText mMessage_edt;
	private Button mPostMessage_btn;
	private ImageView mUserImage_iv;
	private ProgressBar mPlayBtn_pb;
	private ImageButton mStationPlay_ib, mStationStop_ib, userSatisfiedEvent_ib,
			userUnsatisfiedEvent_ib;
	/**
	 * When true, a successful non-empty fetch is followed by setMessageSeen. The starting intent,
	 * onNewIntent and every notification broadcast overwrite it.
	 */
	private boolean mIsMessageSeen;
	private StationModel currentModel;
	/**
	 * mCurrentStationId_str caches the player's current station, mReportedStationId caches the id
	 * from ApiDataHelper, and mStationId_str is the station of the newest message.
	 */
	private String mCurrentStationId_str= "",mReportedStationId = "",mStationId_str = "";
	private GetUpdatesStationStream streamTask;
	private AlertDialog mDialog;

	/**
	 * Order matters here: getIntentData fills mCommId and mIntent before updateNotificationData
	 * uses them, and both run before the adapter is built from the conversation fields. onCreate
	 * itself never fetches messages. Loading starts from the connectivity receiver, from
	 * onNewIntent, from a matching notification broadcast or after a rating reply.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_customer_support_messages);
		// Registered on the application context, so onDestroy has to unregister it from that same
		// context. Its callbacks are what load the conversation for this screen.
		getApplicationContext().registerReceiver(receiver,
				new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		getIntentData();
		updateNotificationData();

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle(getString(R.string.support_messages));
		setSupportActionBar(mToolbar);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mParent_sv = (ScrollView) findViewById(R.id.id_support_main_view);
		mEmptyList_tv = (TextView) findViewById(R.id.empty_list_txt);
		mUserExperienceLyt_rl = (RelativeLayout)findViewById(R.id.id_user_experience_rl);
		mUserCommentLyt_rl = (RelativeLayout)findViewById(R.id.id_user_comment_rl);
		mStationInfo_rl = (RelativeLayout) findViewById(R.id.id_station_info_rl);
		mPlayBtn_pb=(ProgressBar) findViewById(R.id.pb_mini_player);
		mStationPlay_ib = (ImageButton) findViewById(R.id.id_play_ib);
		mStationStop_ib = (ImageButton) findViewById(R.id.id_stop_ib);
		userSatisfiedEvent_ib = (ImageButton) findViewById(R.id.like_ib);
		userUnsatisfiedEvent_ib = (ImageButton) findViewById(R.id.dislike_ib);
		mUserImage_iv = (ImageView)findViewById(R.id.user_img_iv);
		mMessage_edt = (EditText)findViewById(R.id.ed_message);
		mPostMessage_btn = (Button)findViewById(R.id.message_send_btn);
		// mUserImage_str was filled by getUserDetails inside getIntentData. It stays "" when no
		// user data is stored, and the default user drawable is supplied for that case.
		ImageHelper.getInstance().displayImage(mUserImage_str, R.drawable.ic_user_default_img, mUserImage_iv);
		mStationPlay_ib.setOnClickListener(this);
		mStationStop_ib.setOnClickListener(this);
		userSatisfiedEvent_ib.setOnClickListener(this);
		userUnsatisfiedEvent_ib.setOnClickListener(this);
		mPostMessage_btn.setOnClickListener(this);
		mMessages_rv = (RecyclerView)findViewById(R.id.messages_rv);		
		manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		mMessages_rv.setLayoutManager(manager);
		mMessagesList = new ArrayList<>();
		// The adapter receives the conversation fields only once, here. Later changes reach it
		// through updateCommId, updateStatus and updateData.
		mSupportMessageAdapter = new SupportMessagesAdapter(this, mMessagesList,mCommId,mCommTitle,mCommStatus);
		mMessages_rv.setAdapter(mSupportMessageAdapter);
		mMessages_rv.setNestedScrollingEnabled(false);

	}

	/**
	 * On every connectivity change: with no connection the list is replaced by the network error
	 * text, otherwise the whole conversation is fetched again.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!ConnectivityStatus.isConnected(getApplicationContext())) {
				setNoConnectionMessage();
			} else {
				getCommunicationMessages();
			}
		}
	};

	/**
	 * Hides the keyboard first so it does not stay open after the screen is left.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		hideSoftKeyBoard();
		onBackPressed();
		return super.onSupportNavigateUp();
	}

	/**
	 * Every action except stop needs the network and shows the no-internet dialog when it is
	 * missing. Both rating buttons target the newest message in mMessagesList.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.id_play_ib:
				if (NetworkAPIHandler.isNetworkAvailable(this)) {
					// The second argument is the index of the last message. With an empty list it
					// is 0 - 1 = -1, and playStationFromId returns without doing anything.
					playStationFromId(mStationId_str, mMessagesList.size() - 1);
				} else {
					noInternetDialog();
				}
				break;
			case R.id.id_stop_ib:
				// Stop pauses the player rather than stopping it. The buttons are then switched
				// back by the STATE_PAUSED branch of onPlaybackStateUpdate.
				if (isMediaControllerConnected() && isPlaying()) {
					MediaControllerCompat.getMediaController(this).getTransportControls().pause();
				}
			break;
			case R.id.like_ib:
				if (NetworkAPIHandler.isNetworkAvailable(this)) {
					mMessageId = mMessagesList.get(mMessagesList.size() - 1).getMessageId();
					// The reply handler later compares mValue with "4" to choose which panels to
					// show, so this string must stay in step with that check.
					mValue = "4";
					postMessageReply();
				}else {
					noInternetDialog();
				}
			break;
			case R.id.dislike_ib:
				if (NetworkAPIHandler.isNetworkAvailable(this)) {
					mMessageId = mMessagesList.get(mMessagesList.size() - 1).getMessageId();
					// Any value other than "4" takes the reopen branch in the reply handler.
					mValue = "3";
					postMessageReply();
				}else {
					noInternetDialog();
				}
			break;
			case R.id.message_send_btn:
				if (NetworkAPIHandler.isNetworkAvailable(this)) {
					// Text that is empty after trimming is ignored, but the untrimmed text is what
					// gets stored and sent.
					if (mMessage_edt.getText().toString().trim().length() > 0) {
						long yourmilliseconds = System.currentTimeMillis();
						// The send time is formatted with the device's default time zone and the
						// pattern year-month-day hours:minutes:seconds, and is passed to the
						// server as the mobile date.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date resultdate = new Date(yourmilliseconds);
						mMobileDate = sdf.format(resultdate);
						mMessage = mMessage_edt.getText().toString();
						// Adds the message to the list immediately, then posts it to the server.
						postMessageLocally();
					}
				}else {
					noInternetDialog();
				}
			break;
		}
	}

	/**
	 * Paired with onStop, so notification updates and "finish" requests are only handled while the
	 * screen is started. Any registration exception is printed and otherwise ignored.
	 */
	@Override
	public void onStart() {
		super.onStart();
		try {
			IntentFilter filter = new IntentFilter();
			// This action string must match the one used by whatever sends the conversation update
			// broadcast.
			filter.addAction("com.welnera.radioworld.notification.UPDATE");
			registerReceiver(ReceiveNotification, filter);
			registerReceiver(broadcastReceiver, new IntentFilter("finish"));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		setPlayerUpdateListener(this);
	}


	/**
	 * Undoes the registrations from onStart. An IllegalArgumentException whose message contains
	 * "Receiver not registered" is only logged; any other IllegalArgumentException is rethrown.
	 */
	@Override
	public void onStop() {
		super.onStop();
		try {
			unregisterReceiver(ReceiveNotification);
			unregisterReceiver(broadcastReceiver);
		} catch (IllegalArgumentException e) {
			if (e.getMessage().contains("Receiver not registered")) {
				Log.i("TAG", "Tried to unregister the receiver when it's not registered");
			} else {
				throw e;
			}
		}
	}

	/**
	 * The connectivity receiver is removed first and from the application context, because that is
	 * where it was registered. The unregister calls that follow share the same catch, so if one of
	 * them throws, the rest are skipped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			getApplicationContext().unregisterReceiver(receiver);
			unregisterReceiver(ReceiveNotification);
			unregisterReceiver(ReceiveNotification);
		} catch (IllegalArgumentException e) {
			if (e.getMessage().contains("Receiver not registered")) {
				Log.i("TAG", "Tried to unregister the receiver when it's not registered");
			} else {
				throw e;
			}
		}
	}

	@Override
	public void onPlaybackStateUpdate(PlaybackStateCompat state) {
		if (isFinishing())
			return;
		if (state == null)
			return;
		if (state.getState() == PlaybackStateCompat.STATE_NONE)
			return;

		switch (state.getState()) {
			case PlaybackStateCompat.STATE_PLAYING:
				if (getStationId().equals(getReportedId())){
					mStationStop_ib.setVisibility(View.VISIBLE);
					mStationPlay_ib.setVisibility(View.GONE);
					mPlayBtn_pb.setVisibility(View.GONE);
				}
				break;
			case PlaybackStateCompat.STATE_STOPPED:
				// After the buttons are reset, finishAffinity closes this activity together with
				// the activities below it in the task that share its affinity. A stop reported by
				// the player therefore closes more than this screen.
				try {
					if (getStationId().equals(getReportedId())){
						mStationStop_ib.setVisibility(View.GONE);
						mStationPlay_ib.setVisibility(View.VISIBLE);
						mPlayBtn_pb.setVisibility(View.GONE);
					}
					finish();
					ActivityCompat.finishAffinity(this);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
			case PlaybackStateCompat.STATE_PAUSED:
				if (getStationId().equals(getReportedId())){
					mStationStop_ib.setVisibility(View.GONE);
					mStationPlay_ib.setVisibility(View.VISIBLE);
					mPlayBtn_pb.setVisibility(View.GONE);
				}
				break;
			case PlaybackStateCompat.STATE_ERROR:
				if (getStationId().equals(getReportedId())){
					mStationStop_ib.setVisibility(View.GONE);
					mStationPlay_ib.setVisibility(View.VISIBLE);
					mPlayBtn_pb.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void onMetadataUpdate(MediaMetadataCompat metadata) {
		Logger.show("FP: metadata ");
		int state = AppApplication.getInstance().getLastPlayerState();
		if (metadata == null) {
			Logger.show("FP: metadata NULL");
			return;
		}
		if (state == PlaybackStateCompat.STATE_NONE) {
			Logger.show("FP: metadata STATE_NONE");
			return;
		}
		if (isFinishing())
			return;
		Logger.show("FP: metadata " + state);
		updateDataFromModel();
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			mIntent = new Intent();
			setResult(RESULT_CANCELED, mIntent);
			if (intent.hasExtra(KEY_COMMUNICATION_ID)) {
				mCommId = intent.getStringExtra(KEY_COMMUNICATION_ID);
				mSupportMessageAdapter.updateCommId(mCommId);
			}

			if (intent.hasExtra(KEY_COMMUNICATION_TITLE)) {
				mCommTitle = intent.getStringExtra(KEY_COMMUNICATION_TITLE);
			}

			if (intent.hasExtra(KEY_IS_MESSAGE_SEEN)) {
				mIsMessageSeen = intent.getBooleanExtra(KEY_IS_MESSAGE_SEEN, false);
			}

			if (intent.hasExtra(KEY_COMMUNICATION_STATUS)) {
				mCommStatus = intent.getStringExtra(KEY_COMMUNICATION_STATUS);
				mSupportMessageAdapter.updateStatus(mCommStatus);
			}

			// Unlike onCreate, this path fetches messages right away once a stored user is found.
			// Without stored user data it starts sign-in with request code 98 and skips the fetch.
			String mUserDetailsPref = PreferenceHelper.getUserData(getApplicationContext());
			if (mUserDetailsPref != null) {
				UserDetail mUserDetail = new UserDetail(mUserDetailsPref);
				mUserId = mUserDetail.getUserId();
				mUserImage_str = mUserDetail.getUserImage();
				getCommunicationMessages();
			} else {
				Intent mIntent = new Intent(UserSupportMessagesActivity.this, UserSignInActivity.class);
				startActivityForResult(mIntent, 98);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * mIsMessageSeen is overwritten by every broadcast, including broadcasts for other
	 * conversations, before the id check. The next fetch of this conversation therefore uses the
	 * flag from the latest broadcast.
	 */
	private BroadcastReceiver ReceiveNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String id = intent.getStringExtra(KEY_COMMUNICATION_ID);			
			mIsMessageSeen = intent.getBooleanExtra(KEY_IS_MESSAGE_SEEN, false);
			// Only react to updates for the conversation shown here
			if (id.equals(getCommunicationId())) {				
				try {
					updateNotificationData();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (NetworkAPIHandler.isNetworkAvailable(getApplicationContext())) {
					getCommunicationMessages();
				} else {
					noInternetDialog();
				}
			}
		}
	};

	/**
	 * Opens the DataSource once and keeps it for later calls, and only does anything while the
	 * network is available. When getUserProblemConversationStatus is true for mCommId, it stores 0
	 * through updateNotifyConversationData and marks the result OK. mIntent must already exist,
	 * which onCreate guarantees by calling getIntentData first.
	 */
	private void updateNotificationData(){
		try {
			if (NetworkAPIHandler.isNetworkAvailable(this)) {
				if (mDataSource == null) {
					mDataSource = new DataSource(this);
					mDataSource.open();
				}
				if (mDataSource.getUserProblemConversationStatus(mCommId)) {
					mDataSource.updateNotifyConversationData(mCommId, 0);
					setResult(RESULT_OK, mIntent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets RESULT_CANCELED up front so that leaving without any change reports cancellation.
	 * Extras are copied only when present, and the stored user details are loaded last.
	 */
	private void getIntentData(){
		try {
			mIntent = new Intent();
			setResult(RESULT_CANCELED, mIntent);
			if (getIntent().hasExtra(KEY_COMMUNICATION_ID))
				mCommId = getIntent().getStringExtra(KEY_COMMUNICATION_ID);
			if (getIntent().hasExtra(KEY_COMMUNICATION_TITLE))
				mCommTitle = getIntent().getStringExtra(KEY_COMMUNICATION_TITLE);
			if (getIntent().hasExtra(KEY_COMMUNICATION_STATUS))
				mCommStatus = getIntent().getStringExtra(KEY_COMMUNICATION_STATUS);
			if (getIntent().hasExtra(KEY_IS_MESSAGE_SEEN))
				mIsMessageSeen = getIntent().getBooleanExtra(KEY_IS_MESSAGE_SEEN, false);
			getUserDetails();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The conversation key used by the fetch and seen tasks and by the notification receiver's
	 * match.
	 */
	public String getCommunicationId() {
		return mCommId;
	}

	/**
	 * Does nothing when offline, with no message shown; the connectivity receiver shows the error
	 * text on its own. The callbacks show a progress dialog while loading and rebuild the list on
	 * success.
	 */
	private void getCommunicationMessages() {
		if (NetworkAPIHandler.isNetworkAvailable(this)) {
			mUserMessagesTask = new GetUserCommunicationMessagesTask(getCommunicationId(),
					new GetUserCommunicationMessagesTask.CallBack() {

						@Override
						public void onStart() {
							if (isFinishing())
								return;
							// No dialog is created once the activity is finishing.
							mTaskProgress = new ProgressDialog(UserSupportMessagesActivity.this);
							mTaskProgress.setMessage(getString(R.string.please_wait));
							mTaskProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									try {
										// Back cancels the running fetch. Returning false keeps
										// the dialog's own back handling.
										if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
											if (mUserMessagesTask != null) {
												mUserMessagesTask.cancelAsync();
											}
										}
									} catch (Exception e) {
									}
									return false;
								}
							});
							mTaskProgress.setCanceledOnTouchOutside(false);
							mTaskProgress.show();
						}

						@Override
						public void onError() {
							try {
								if (mTaskProgress != null && mTaskProgress.isShowing()) {
									mTaskProgress.dismiss();
								}
							} catch (Exception e) {
							}
						}

						@Override
						public void onComplete(String response) {
							if (mTaskProgress != null && mTaskProgress.isShowing()) {
								mTaskProgress.dismiss();
							}
							try {
								// Expected envelope: a top-level http_response_code and a data
								// object holding ErrorCode, ErrorMessage and a Data array. Any
								// response without code 200 or without data is ignored without
								// feedback.
								JSONObject mJobj = new JSONObject(response);
								JSONObject mJsonObject = null;
								JSONArray mJsonArray = null;
								try {
									if (mJobj.getInt("http_response_code") == 200) {
										if (mJobj.has("data")) {
											mJsonObject = mJobj.getJSONObject("data");
											int mErroCode, mTotalData;
											mErroCode = mJsonObject.getInt("ErrorCode");
											// ErrorCode 1 with a non-empty Data array rebuilds the
											// list. An empty array leaves the previous list and
											// views as they were. Codes 2, -1 and -2 show the
											// server's ErrorMessage, and any other code is
											// ignored.
											if (mErroCode == 1) {
												if (mJsonObject.has("Data")) {
													mJsonArray = mJsonObject.getJSONArray("Data");
													mTotalData = mJsonArray.length();
													if (mTotalData > 0) {
														// The list is built from scratch and every field is
														// read with getString. A missing key throws
														// JSONException, which stops parsing before
														// updateData and the view changes run.
														mMessagesList = new ArrayList<>();
														for (int i = 0; i < mJsonArray.length(); ++i) {
															final JSONObject typeObj = mJsonArray.getJSONObject(i);
															CommunicationMessagesModel communicationMessagesModel = new CommunicationMessagesModel();
															communicationMessagesModel.setUserName(typeObj.getString("user_name"));
															communicationMessagesModel.setUserImage(typeObj.getString("user_image"));
															communicationMessagesModel.setMessageId(typeObj.getString("msg_id"));
															communicationMessagesModel.setUserId(typeObj.getString("user_id"));
															communicationMessagesModel.setCommunicationId(typeObj.getString("com_id"));
															communicationMessagesModel.setPostedBy(typeObj.getString("posted_by"));
															communicationMessagesModel.setMobileDate(typeObj.getString("mobile_date"));
															communicationMessagesModel.setAddedDate(typeObj.getString("added_date"));
															communicationMessagesModel.setAction(typeObj.getString("action"));
															communicationMessagesModel.setValue(typeObj.getString("value"));
															communicationMessagesModel.setMessage(typeObj.getString("message"));
															communicationMessagesModel.setStationId(typeObj.getString("st_id"));
															communicationMessagesModel.setStationName(typeObj.getString("st_name"));
															communicationMessagesModel.setStationImage(typeObj.getString("st_logo"));
															mMessagesList.add(communicationMessagesModel);
														}
														// Also makes the list visible again after
														// setNoConnectionMessage had hidden it.
														mSupportMessageAdapter.updateData(mMessagesList);
														mMessages_rv.setVisibility(View.VISIBLE);
														mParent_sv.setVisibility(View.VISIBLE);
														mEmptyList_tv.setVisibility(View.GONE);

														// The station panel appears only when the newest
														// message has a non-empty station id. While
														// something is playing, stop is shown only if that
														// station is both the reported and the current one;
														// otherwise play is shown. When nothing is playing,
														// the buttons keep their previous state.
														if (mMessagesList.get(mMessagesList.size() - 1).getStationId() != null &&
																mMessagesList.get(mMessagesList.size() - 1).getStationId().length() != 0) {
															mStationId_str = mMessagesList.get(mMessagesList.size() - 1).getStationId();
															mStationInfo_rl.setVisibility(View.VISIBLE);
															if (isMediaControllerConnected() && isPlaying()) {
																if (mStationId_str.equals(getReportedId()) &&
																		mStationId_str.equals(getStationId())) {
																	mStationPlay_ib.setVisibility(View.GONE);
																	mPlayBtn_pb.setVisibility(View.GONE);
																	mStationStop_ib.setVisibility(View.VISIBLE);
																} else {
																	mStationPlay_ib.setVisibility(View.VISIBLE);
																	mStationStop_ib.setVisibility(View.GONE);
																}
																}
															}

														// The panel choice depends only on the newest
														// message. For example, action "Yes" with an empty
														// value shows the rating panel, "Yes" with
														// "Satisfied" hides both panels, and "Yes" with "Not
														// Satisfied", or any other action such as "No",
														// shows the comment box.
														if (mMessagesList.get(mMessagesList.size() - 1).getAction().equals("Yes") &&
																(mMessagesList.get(mMessagesList.size() - 1).getValue().length() == 0)){															
															mUserCommentLyt_rl.setVisibility(View.GONE);
															mUserExperienceLyt_rl.setVisibility(View.VISIBLE);
														}
														else if (mMessagesList.get(mMessagesList.size() - 1).getAction().equals("Yes") &&
																mMessagesList.get(mMessagesList.size() - 1).getValue().equals("Satisfied")){
															mUserExperienceLyt_rl.setVisibility(View.GONE);
															mUserCommentLyt_rl.setVisibility(View.GONE);
														}else if (mMessagesList.get(mMessagesList.size() - 1).getAction().equals("Yes") &&
																mMessagesList.get(mMessagesList.size() - 1).getValue().equals("Not Satisfied")){
															mUserExperienceLyt_rl.setVisibility(View.GONE);
															mUserCommentLyt_rl.setVisibility(View.VISIBLE);
														}
														else {															
															mUserExperienceLyt_rl.setVisibility(View.GONE);
															mUserCommentLyt_rl.setVisibility(View.VISIBLE);
														}

														// The seen flag is sent only after a successful,
														// non-empty load.
														if (mIsMessageSeen) {
															setMessageSeen();
														}
													}
												}
											} else if (mErroCode == 2) {
												Toast.makeText(getApplicationContext(),
														mJsonObject.getString("ErrorMessage"),
														Toast.LENGTH_SHORT).show();
											}else if (mErroCode == -1) {
												Toast.makeText(getApplicationContext(),
														mJsonObject.getString("ErrorMessage"),
														Toast.LENGTH_SHORT).show();
											}else if (mErroCode == -2) {
												Toast.makeText(getApplicationContext(),
														mJsonObject.getString("ErrorMessage"),
														Toast.LENGTH_SHORT).show();
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onCancel() {
							try {
								if (mTaskProgress != null && mTaskProgress.isShowing()) {
									mTaskProgress.dismiss();
								}
							} catch (Exception e) {
							}
						}
					});
		}
	}

	/**
	 * Tells the server that this conversation has been seen, with its own progress dialog
	 * replacing mTaskProgress. A successful reply only logs the returned message and changes
	 * neither the views nor the result.
	 */
	private void setMessageSeen() {
		if (NetworkAPIHandler.isNetworkAvailable(this)) {
			mUserMessageSeenTask = new UserPostMessageSeenTask(getCommunicationId(),
					new UserPostMessageSeenTask.CallBack() {

						@Override
						public void onStart() {
							if (isFinishing())
								return;
							mTaskProgress = new ProgressDialog(UserSupportMessagesActivity.this);
							mTaskProgress.setMessage(getString(R.string.please_wait));
							mTaskProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									try {
										if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
											if (mUserMessageSeenTask != null) {
												mUserMessageSeenTask.cancelAsync();
											}
										}
									} catch (Exception e) {
									}
									return false;
								}
							});
							mTaskProgress.setCanceledOnTouchOutside(false);
							mTaskProgress.show();
						}

						@Override
						public void onError() {
							try {
								if (mTaskProgress != null && mTaskProgress.isShowing()) {
									mTaskProgress.dismiss();
								}
							} catch (Exception e) {
							}
						}

						@Override
						public void onComplete(String response) {
							if (mTaskProgress != null && mTaskProgress.isShowing()) {
								mTaskProgress.dismiss();
							}
							try {
								JSONObject mJobj = new JSONObject(response);
								JSONObject mJsonObject = null;
								if (mJobj.getInt("http_response_code") == 200) {
									if (mJobj.has("data")) {
										mJsonObject = mJobj.getJSONObject("data");
										int mErroCode;
										mErroCode = mJsonObject.getInt("ErrorCode");
										if (mErroCode == 1) {
											if (mJsonObject.has("Data")) {
												mJsonObject = mJsonObject.getJSONObject("Data");
												Logger.show(mJsonObject.getString("message"));
											}
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onCancel() {
							try {
								if (mTaskProgress != null && mTaskProgress.isShowing()) {
									mTaskProgress.dismiss();
								}
							} catch (Exception e) {
							}
						}
					});
		}
	}

	/**
	 * Acts only when some view has focus. The edit text's window token refers to the whole window,
	 * so the keyboard is hidden whichever view holds focus.
	 */
	private void hideSoftKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(mMessage_edt.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Parses the stored user JSON into the id and image. With no stored data it starts sign-in
	 * with request code 98. A parse error is printed and leaves both fields at their previous
	 * values.
	 */
	private void getUserDetails() {
		try {
			String mUserDetailsPref = PreferenceHelper.getUserData(getApplicationContext());
			if (mUserDetailsPref != null) {
				UserDetail mUserDetail = new UserDetail(mUserDetailsPref);
				mUserId = mUserDetail.getUserId();
				mUserImage_str = mUserDetail.getUserImage();
			} else {
				Intent mIntent = new Intent(UserSupportMessagesActivity.this, UserSignInActivity.class);
				startActivityForResult(mIntent, 98);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Optimistic update: a model holding only the text, user id and mobile date is shown at once.
	 * The input is then cleared, the keyboard hidden and the result marked OK before the server
	 * post starts. The local entry is not replaced until a later fetch.
	 */
	private void postMessageLocally() {
		try {
			CommunicationMessagesModel newModel = new CommunicationMessagesModel();
			newModel.setMessage(mMessage);
			newModel.setUserId(mUserId);
			newModel.setMobileDate(mMobileDate);
			mSupportMessageAdapter.updateData(newModel);
			mMessage_edt.setText("");
			hideSoftKeyBoard();
			setResult(RESULT_OK, mIntent);
			postMessage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows no progress dialog, and its onStart, onError and onCancel do nothing, so the locally
	 * added message stays in the list whatever happens. ErrorCode 3 hides the station panel,
	 * restores the normal hint, sets the status to "Open" and shows the server message; ErrorCode
	 * 0 only shows the message.
	 */
	private void postMessage() {
		if (NetworkAPIHandler.isNetworkAvailable(this)) {
			mPostMessageTask = new UserPostMessageTask(mUserId, mCommId, mMessage, mMobileDate,
					new UserPostMessageTask.CallBack() {
						@Override
						public void onStart() {

						}

						@Override
						public void onError() {

						}

						@Override
						public void onComplete(String response) {
							try {
								JSONObject mJobj = new JSONObject(response);
								JSONObject mJsonObject = null;

								if (mJobj.getInt("http_response_code") == 200) {
									if (mJobj.has("data")) {
										mJsonObject = mJobj.getJSONObject("data");
										int mErroCode;
										mErroCode = mJsonObject.getInt("ErrorCode");
										if (mErroCode == 3) {
											mStationInfo_rl.setVisibility(View.GONE);
											mMessage_edt.setHint(getString(R.string.type_your_message));
											mSupportMessageAdapter.updateStatus("Open");
											Toast.makeText(UserSupportMessagesActivity.this, mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
										} else if (mErroCode == 0) {
											Toast.makeText(UserSupportMessagesActivity.this, mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onCancel() {

						}
					});
		}
	}

	/**
	 * Has no network check of its own, so callers check first. It sends whatever mMessageId and
	 * mValue onClick set just before the call.
	 */
	private void postMessageReply() {
		mPostMessageResponseTask = new UserPostMessageResponseTask(mMessageId,mCommId, mValue,
				new UserPostMessageResponseTask.CallBack() {

					@Override
					public void onStart() {
						mTaskProgress = new ProgressDialog(UserSupportMessagesActivity.this);
						mTaskProgress.setMessage(getString(R.string.please_wait));
						mTaskProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								try {
									if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
										if (mPostMessageResponseTask != null) {
											mPostMessageResponseTask.cancelAsync();
										}
									}
								} catch (Exception e) {
								}
								return false;
							}
						});
						mTaskProgress.setCanceledOnTouchOutside(false);
						mTaskProgress.show();
					}

					@Override
					public void onError() {
						try {
							if (mTaskProgress != null && mTaskProgress.isShowing()) {
								mTaskProgress.dismiss();
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onComplete(String response) {
						if (mTaskProgress != null && mTaskProgress.isShowing()) {
							mTaskProgress.dismiss();
						}
						try {
							JSONObject mJobj = new JSONObject(response);
							JSONObject mJsonObject = null;

							if (mJobj.getInt("http_response_code") == 200) {
								if (mJobj.has("data")) {
									// The result becomes OK as soon as a 200 response with data
									// arrives, whatever ErrorCode it carries.
									setResult(RESULT_OK, mIntent);
									mJsonObject = mJobj.getJSONObject("data");
									int mErroCode;
									mErroCode = mJsonObject.getInt("ErrorCode");
									// ErrorCode 3 with mValue "4" hides both panels and marks the
									// conversation "Closed". Any other value shows the comment box
									// with the help hint, hides the station panel and reopens the
									// conversation. A refetch follows, which derives the panels
									// again from the server's newest message.
									if (mErroCode == 3) {
										if (mValue.equals("4")){
											mUserExperienceLyt_rl.setVisibility(View.GONE);
											mUserCommentLyt_rl.setVisibility(View.GONE);
											mSupportMessageAdapter.updateStatus("Closed");
										}else {
											mUserExperienceLyt_rl.setVisibility(View.GONE);
											mStationInfo_rl.setVisibility(View.GONE);
											mUserCommentLyt_rl.setVisibility(View.VISIBLE);
											mMessage_edt.setHint(getString(R.string.help_message_hint));
											mSupportMessageAdapter.updateStatus("Open");
										}
										if (NetworkAPIHandler.isNetworkAvailable(getApplicationContext())) {
											getCommunicationMessages();
										} else {
											noInternetDialog();
										}
										Toast.makeText(UserSupportMessagesActivity.this, mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
									} else if (mErroCode == 0) {
										Toast.makeText(UserSupportMessagesActivity.this, mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onCancel() {
						try {
							if (mTaskProgress != null && mTaskProgress.isShowing()) {
								mTaskProgress.dismiss();
							}
						} catch (Exception e) {
						}
					}
				});
	}

	/**
	 * Lets other parts of the app close this screen by broadcasting the "finish" action while it
	 * is started.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals("finish"))
				finish();
		}
	};

	/**
	 * A playingId of -1 means the message list is empty, and a null id also means nothing is
	 * fetched. On a stream response, the reported id and the current model are set before play is
	 * requested. The later STATE_PLAYING callback compares exactly these two values, so the stop
	 * button then appears when the model's station id equals id. Nothing happens if the model is
	 * null or the media controller is not connected.
	 */
	private void playStationFromId(final String id, int playingId) {
		if (playingId == -1)
			return;
		if (id != null)
			streamTask = new GetUpdatesStationStream(id, new GetUpdatesStationStream.OnStationStreamListener() {

				@Override
				public void onStart() {
					startProgress();
				}

				@Override
				public void onCancel() {
					stopProgress();
				}

				@Override
				public void onStreamResponse(StationModel model, String data) {
					stopProgress();
					if (model == null)
						return;
					if (!isMediaControllerConnected())
						return;
					// The spinner shown here is hidden again by the playing, paused, stopped and
					// error branches of onPlaybackStateUpdate.
					mPlayBtn_pb.setVisibility(View.VISIBLE);
					ApiDataHelper.getInstance().setReportedStationId(id);
					AppApplication.getInstance().setCurrentModel(model);
					MediaControllerCompat.getMediaController(UserSupportMessagesActivity.this).
							getTransportControls().play();
					AnalyticsHelper.getInstance().sendPlayLocationEvent("Support Messages");
				}
			});
	}

	/**
	 * Unlike the other progress dialogs here, back cancels the stream request, dismisses the
	 * dialog and consumes the key by returning true. Failures while building or showing the dialog
	 * are swallowed.
	 */
	private void startProgress() {
		try {
			mTaskProgress = new ProgressDialog(this);
			mTaskProgress.setMessage("Loading");
			mTaskProgress.setCanceledOnTouchOutside(false);
			mTaskProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (streamTask != null)
							streamTask.cancel();
						dialog.dismiss();
						return true;
					} else {
						return false;
					}
				}
			});
			mTaskProgress.show();
		} catch (Exception ex) {
		}
	}

	/**
	 * Dismisses whichever dialog mTaskProgress currently refers to.
	 */
	private void stopProgress() {
		try {
			if (mTaskProgress != null && mTaskProgress.isShowing()) {
				mTaskProgress.dismiss();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Posted with runOnUiThread so that receivers and task callbacks can call it from any thread.
	 * A new dialog is built on each call, and its OK button only closes it.
	 */
	private void noInternetDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing())
					return;
				AlertDialog.Builder builder = new AlertDialog.Builder(UserSupportMessagesActivity.this);
				builder.setMessage(R.string.auto_internet_connectivity_error_message);
				builder.setPositiveButton(R.string.ok_txt, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				mDialog = builder.create();
				if (mDialog != null && !mDialog.isShowing()) {
					mDialog.show();
				}
			}
		});
	}

	/**
	 * Shows the network error text in place of the list. A later successful fetch makes the list
	 * and scroll view visible again.
	 */
	private void setNoConnectionMessage(){
		mMessages_rv.setVisibility(View.GONE);
		mParent_sv.setVisibility(View.GONE);
		mEmptyList_tv.setVisibility(View.VISIBLE);
		mEmptyList_tv.setText(getString(R.string.network_error));
	}

	/**
	 * Refreshes the cached current station id. When there is no current model the old id is kept
	 * and only a log line is written.
	 */
	private void updateDataFromModel() {
		try {

			currentModel = AppApplication.getInstance().getCurrentModel();
			if (currentModel != null) {
				mCurrentStationId_str = currentModel.getStationId();

			} else
				Logger.show("Current_Model is Null");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike updateDataFromModel, this resets the id to "" when there is no current model. With no
	 * model and no reported id, both sides of the playback comparison are "", so they count as
	 * equal and the buttons are updated.
	 */
	private String getStationId() {
		try {
			currentModel = AppApplication.getInstance().getCurrentModel();
			if (currentModel != null)
				mCurrentStationId_str = currentModel.getStationId();
			else
				mCurrentStationId_str = "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mCurrentStationId_str;
	}

	/**
	 * Turns a null or empty reported id into "", so the equals comparisons in the playback code
	 * never receive null from this side.
	 */
	private String getReportedId() {
		mReportedStationId = ApiDataHelper.getInstance().getReportedStationId();
		if (mReportedStationId != null && mReportedStationId.length() != 0) {
			return mReportedStationId;
		}
		return "";
	}


}
