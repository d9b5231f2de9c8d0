/*
 * Renders group-chat messages in two layouts: a message whose sender id matches the user id stored
 * in preferences uses the right-hand user layout, and any other message uses the friend layout
 * with name, admin styling and profile picture. getItemViewType picks the side, onCreateViewHolder
 * inflates the matching holder, and onBindViewHolder formats the timestamp in GMT and passes it to
 * FireBaseDatabaseHelper.checkFirebaseDateDifference for display. Taps on a friend's profile image
 * go to an ItemClickListener with the adapter position. The message list is the caller's own list,
 * and setDataList refills it in place.
 */
package com.welnera.radioworld.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.helper.FireBaseDatabaseHelper;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.holders.UserMessagesHolder;
import com.welnera.radioworld.models.messages.Messages;
import com.welnera.radioworld.utils.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/**
 * Adapter for view type of left and right user
 */

public class GroupChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder; right is 0,
     * the value getItemViewType starts from, so a message with a null sender id also gets the
     * right-hand layout.
     */
    private static final int VIEW_TYPE_RIGHT_USER_MESSAGE = 0;
    private static final int VIEW_TYPE_LEFT_USER_MESSAGE = 2;

    private Context mContext;
    private List<Messages> mMessageData;
    /**
     * Sender id of the local user, compared with each message's sender; it is read again from
     * preferences on every getItemViewType call.
     */
    private String mUserId = "";
    private ItemClickListener mClickListener;

    // change this date format as per your requirement
    private String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";


    /**
     * The list is kept by reference, not copied, so setDataList and the caller work on the same
     * list.
     */
    public GroupChatAdapter(Context mContext, List<Messages> mMessageData) {
        this.mContext = mContext;
        this.mMessageData = mMessageData;
        mUserId = PreferenceHelper.getUserId(AppApplication.getInstance().getApplicationContext());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View itemView;
        if (viewType == VIEW_TYPE_LEFT_USER_MESSAGE) {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.layout_message_item_friend, parent, false);
            holder = new LeftUserMessagesHolder(itemView);
        } else if (viewType == VIEW_TYPE_RIGHT_USER_MESSAGE) {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.layout_message_item_user, parent, false);
            holder = new UserMessagesHolder(itemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Timestamps are formatted in GMT, so the string given to checkFirebaseDateDifference does
        // not depend on the device time zone; an instant at midnight UTC reads "... 00:00:00"
        // everywhere.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        if (holder instanceof LeftUserMessagesHolder) {

            LeftUserMessagesHolder leftUserMessagesHolder = (LeftUserMessagesHolder) holder;
            final String dateString = FireBaseDatabaseHelper.getInstance().
                    checkFirebaseDateDifference(mContext, formatter.format(mMessageData.get(position).getTimestamp()));
            String name = "";

            // Admin messages (isAdmin == 1) show the label "Broadcaster" in bold primary-dark
            // colour instead of the sender's name, followed by a bullet and the date, as in
            // "Broadcaster • <date>".
            if (mMessageData.get(position).getIsAdmin() == 1) {
                name = "Broadcaster" + " " + "\u2022" + " " + dateString;
                leftUserMessagesHolder.mLeftUserName_tv.setTypeface(null, Typeface.BOLD);
                leftUserMessagesHolder.mLeftUserName_tv.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
            } else {
                name = mMessageData.get(position).getUserName() + " " + "\u2022" + " " + dateString;
                leftUserMessagesHolder.mLeftUserName_tv.setTypeface(null, Typeface.NORMAL);
                leftUserMessagesHolder.mLeftUserName_tv.setTextColor(mContext.getResources().getColor(R.color.edit_text_hint_color));
            }

            leftUserMessagesHolder.mLeftUserMessage_tv.setText(mMessageData.get(position).getText());
            // The separate time view is hidden because the date already appears in the name line.
            leftUserMessagesHolder.mLeftUserMessageTime_tv.setVisibility(View.GONE);
            leftUserMessagesHolder.mLeftUserName_tv.setText(name);

            // A picture URL ending in "type=large" has that suffix swapped for "width=9999" before
            // loading; other URLs load as given, with ic_default_user as the fallback drawable.
            if (mMessageData.get(position).getUserImage().endsWith("type=large")) {
                String image = mMessageData.get(position).getUserImage().replace("type=large", "width=9999");
                ImageHelper.getInstance().displayImage(image, R.drawable.ic_default_user, leftUserMessagesHolder.mLeftUserImage_iv);
            } else {
                ImageHelper.getInstance().displayImage(mMessageData.get(position).getUserImage(), R.drawable.ic_default_user, leftUserMessagesHolder.mLeftUserImage_iv);
            }

        } else if (holder instanceof UserMessagesHolder) {
            UserMessagesHolder userMessagesHolder = (UserMessagesHolder) holder;
            final String dateString = FireBaseDatabaseHelper.getInstance().
                    checkFirebaseDateDifference(mContext, formatter.format(mMessageData.get(position).getTimestamp()));
            String text = mMessageData.get(position).getText();
            String imageUri = mMessageData.get(position).getUserImage();
            userMessagesHolder.mUserMessage.setText(text);
            // The own-message layout shows no sender name; its name view carries only the date
            // string.
            userMessagesHolder.mUserName.setText(dateString);
            ImageHelper.getInstance().displayImage(imageUri, R.drawable.ic_default_user, userMessagesHolder.mUserImage);
        }
    }


    /**
     * ViewHolder for other users' messages; only the profile image gets a click listener.
     */
    public class LeftUserMessagesHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView mLeftUserImage_iv;
        public TextView mLeftUserName_tv;
        public TextView mLeftUserMessage_tv;
        public TextView mLeftUserMessageTime_tv;

        public LeftUserMessagesHolder(@NonNull View itemView) {
            super(itemView);

            mLeftUserImage_iv = itemView.findViewById(R.id.imageView3);
            mLeftUserName_tv = itemView.findViewById(R.id.textNameFriend);
            mLeftUserMessage_tv = itemView.findViewById(R.id.textContentFriend);
            mLeftUserMessageTime_tv = itemView.findViewById(R.id.textMessageTime);

            mLeftUserImage_iv.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {

            // Taps are dropped when no listener has been set through setClickListener.
            if (v.getId() == R.id.imageView3 && mClickListener != null) {
                mClickListener.onProfileImageClick(v, getAdapterPosition());
            }

        }
    }

    @Override
    public int getItemCount() {
        return mMessageData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Reloaded here so that a user id saved after construction still decides which side a
        // message goes on.
        mUserId = PreferenceHelper.getUserId(AppApplication.getInstance().getApplicationContext());
        int viewType = 0;
        String idSender = mMessageData.get(position).getIdSender();
        if (idSender != null && idSender.equals(mUserId)) {
            viewType = VIEW_TYPE_RIGHT_USER_MESSAGE;
        } else if (idSender != null && !idSender.equals(mUserId)) {
            viewType = VIEW_TYPE_LEFT_USER_MESSAGE;
        }
        return viewType;
    }

    public void setDataList(List<Messages> messages) {
        // Replaces the contents in place and redraws every row; because the list is shared, the
        // caller's list changes too.
        mMessageData.clear();
        mMessageData.addAll(messages);
        notifyDataSetChanged();
    }

    public void setClickListener(ItemClickListener listener) {
        this.mClickListener = listener;
    }

    /**
     * This callback will be invoked when the profile image of a message is clicked.
     */
    public interface ItemClickListener {
        void onProfileImageClick(View view, int position);
    }
}
