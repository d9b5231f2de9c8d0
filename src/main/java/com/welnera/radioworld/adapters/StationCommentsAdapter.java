/*
 * Renders a station's comment thread in a RecyclerView, drawing each Messages entry either as the
 * current user's own bubble or as another sender's bubble with name, time and avatar.
 * getItemViewType compares each message's sender id with the stored user id to pick the row type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it from the same
 * list position. The list is held as passed in, so the caller's edits to it appear after a notify
 * call. Taps on another sender's avatar reach an ItemClickListener with the row position.
 */
package com.welnera.radioworld.adapters;

import android.content.Context;
import android.graphics.Typeface;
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

public class StationCommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<Messages> mMessageData;
    /**
     * Row type ids: 0 marks the current user's messages and 2 everyone else's; getItemViewType
     * returns only these two.
     */
    private static final int VIEW_TYPE_RIGHT_USER_MESSAGE = 0;
    private static final int VIEW_TYPE_LEFT_USER_MESSAGE = 2;
    private String mUserId = "";
    private ItemClickListener mClickListener;
    /**
     * Pattern that turns a message's epoch-millisecond timestamp into text before
     * FireBaseDatabaseHelper converts it for display.
     */
    private String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public StationCommentsAdapter(Context context, List<Messages> incomingMessageData) {
        this.mContext = context;
        this.mMessageData = incomingMessageData;
        // Read once here and read again in getItemViewType, so a user id stored after construction
        // is still picked up.
        mUserId = PreferenceHelper.getUserId(AppApplication.getInstance().getApplicationContext());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_LEFT_USER_MESSAGE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_station_message_item_friend, parent, false);
            LeftUserMessagesHolder leftUserMessagesHolder = new LeftUserMessagesHolder(view);
            return leftUserMessagesHolder;
        } else if (viewType == VIEW_TYPE_RIGHT_USER_MESSAGE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_station_message_item_user, parent, false);
            UserMessagesHolder userMessagesHolder = new UserMessagesHolder(view);
            return userMessagesHolder;
        }
        // Not reached for the two type ids that getItemViewType produces.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Built per bind and fixed to GMT, so a timestamp formats to the same string whatever the
        // device's zone; for example 0 becomes 1970-01-01 00:00:00.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (holder instanceof LeftUserMessagesHolder) {
            LeftUserMessagesHolder leftUserMessagesHolder = (LeftUserMessagesHolder) holder;
            String dateString = simpleDateFormat.format(Long.valueOf(mMessageData.get(position).getTimestamp()));
            String modifiedDate = FireBaseDatabaseHelper.getInstance().checkFirebaseDateDifference(mContext, dateString);
            String userName = "";
            // Messages whose isAdmin is 1 get a fixed label in bold primary-dark colour instead of
            // the sender's name; both branches set typeface and colour because holders are reused
            // across rows.
            if (mMessageData.get(position).getIsAdmin() == 1L) {
                userName = "Broadcaster \u2022 " + modifiedDate;
                leftUserMessagesHolder.mLeftUserName_tv.setTypeface(null, Typeface.BOLD);
                leftUserMessagesHolder.mLeftUserName_tv.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
            } else {
                userName = mMessageData.get(position).getUserName() + " \u2022 " + modifiedDate;
                leftUserMessagesHolder.mLeftUserName_tv.setTypeface(null, Typeface.NORMAL);
                leftUserMessagesHolder.mLeftUserName_tv.setTextColor(mContext.getResources().getColor(R.color.edit_text_hint_color));

            }
            leftUserMessagesHolder.mLeftUserMessage_tv.setText(mMessageData.get(position).getText());
            // The separate time view is hidden because the time is appended to the name instead,
            // as "name • time".
            leftUserMessagesHolder.mLeftUserMessageTime_tv.setVisibility(View.GONE);
            leftUserMessagesHolder.mLeftUserName_tv.setText(userName);
            // An avatar URL ending in type=large has that text swapped for width=9999 before
            // loading, so "...?type=large" becomes "...?width=9999"; other URLs load unchanged,
            // with ic_default_user as the placeholder.
            if (mMessageData.get(position).getUserImage().endsWith("type=large")) {
                String imageUrl = mMessageData.get(position).getUserImage().replace("type=large", "width=9999");
                ImageHelper.getInstance().displayImage(imageUrl, R.drawable.ic_default_user, leftUserMessagesHolder.mLeftUserImage_iv);
            } else {
                ImageHelper.getInstance().displayImage(mMessageData.get(position).getUserImage(), R.drawable.ic_default_user, leftUserMessagesHolder.mLeftUserImage_iv);
            }

        } else if (holder instanceof UserMessagesHolder) {
            UserMessagesHolder userMessagesHolder = (UserMessagesHolder) holder;
            String dateString = simpleDateFormat.format(Long.valueOf(mMessageData.get(position).getTimestamp()));
            String modifiedDate = FireBaseDatabaseHelper.getInstance().checkFirebaseDateDifference(mContext, dateString);
            String msg = mMessageData.get(position).getText();
            String imageUrl = mMessageData.get(position).getUserImage();
            userMessagesHolder.mUserMessage.setText(msg);
            // The own-message row shows no name; its name view carries only the converted time.
            userMessagesHolder.mUserName.setText(modifiedDate);
            ImageHelper.getInstance().displayImage(imageUrl, R.drawable.ic_default_user, userMessagesHolder.mUserImage);
        }
    }

    @Override
    public int getItemCount() {
        return mMessageData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Refreshing the id on every call lets a changed preference value take effect on the next
        // layout pass.
        mUserId = PreferenceHelper.getUserId(AppApplication.getInstance().getApplicationContext());
        String senderId = mMessageData.get(position).getIdSender();
        // A sender id equal to the user id gives the right-hand type, any other non-null id the
        // left-hand type, and a null sender id falls through to the right-hand type.
        if (senderId != null && senderId.equals(mUserId)) {
            return VIEW_TYPE_RIGHT_USER_MESSAGE;
        } else if (senderId != null && !senderId.equals(mUserId)) {
            return VIEW_TYPE_LEFT_USER_MESSAGE;
        }
        return VIEW_TYPE_RIGHT_USER_MESSAGE;
    }

    public class LeftUserMessagesHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView mLeftUserMessage_tv;
        public TextView mLeftUserMessageTime_tv;
        public TextView mLeftUserName_tv;
        public ImageView mLeftUserImage_iv;

        public LeftUserMessagesHolder(View itemView) {
            super(itemView);

            mLeftUserImage_iv = (ImageView) itemView.findViewById(R.id.imageView3);
            mLeftUserName_tv = (TextView) itemView.findViewById(R.id.textNameFriend);
            mLeftUserMessage_tv = (TextView) itemView.findViewById(R.id.textContentFriend);
            mLeftUserMessageTime_tv = (TextView) itemView.findViewById(R.id.textMessageTime);
            // Only the avatar is wired for clicks; the message text and name do not respond.
            mLeftUserImage_iv.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.imageView3) {
                if (mClickListener != null) {
                    // The position is read at click time with getAdapterPosition, so it matches
                    // the current list even after rows above have shifted.
                    mClickListener.onProfileImageClick(view, getAdapterPosition());
                }
            }
        }
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onProfileImageClick(View view, int position);
    }
}
