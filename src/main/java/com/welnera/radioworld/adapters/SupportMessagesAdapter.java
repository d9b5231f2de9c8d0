/*
 * Builds a support conversation list in which row 0 is a header card and every later row is a
 * reply. Row 0 shows the communication id, a coloured status badge, a heading picked from the
 * query type, and the opening message. Each later row is drawn as either the current user's reply
 * or a support reply. The thread's id, type and status are held on the adapter rather than in the
 * list items, so updateStatus and updateCommId change only the header. Dates from the messages are
 * reformatted by parseDate; support replies first pass through convertDate to shift them to the
 * device time zone.
 */
package com.welnera.radioworld.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.models.messages.UserDetail;
import com.welnera.radioworld.models.support.CommunicationMessagesModel;
import com.welnera.radioworld.utils.PreferenceHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;

/**
 * @Class : SupportMessagesAdapter
 * @Description : Adapter for support messages list to show all messages list
 * in
 * alternate way.
 */

public class SupportMessagesAdapter extends RecyclerView.Adapter<SupportMessagesAdapter.MessagesViewHolder> {

    // Other Class variable declaration area
    private Context mContext;
    /**
     * This is the list object passed to the constructor, not a copy, so updateData changes it in
     * place and the caller sees the change; element 0 feeds the header row.
     */
    private List<CommunicationMessagesModel> mSupportMessagesList;

    // String data type variables declaration area
    private String mCommId_str, mCommType_str, mCommStatus_str, mUserData_str;
    /**
     * Filled from the stored user JSON in the constructor; both stay null when nothing is stored
     * or the JSON cannot be parsed.
     */
    private String mUserId_str, mUserImage_str;

    /*
        * @Method : Constructor
        * @Params : context instance, list of support messages data, id ,
        *          type and status of support datum.
    * */

    public SupportMessagesAdapter(Context mContext, List<CommunicationMessagesModel> mSupportMessagesList,
                                  String mCommId_str, String mCommType_str, String mCommStatus_str) {
        this.mContext = mContext;
        this.mSupportMessagesList = mSupportMessagesList;
        this.mCommId_str = mCommId_str;
        this.mCommType_str = mCommType_str;
        this.mCommStatus_str = mCommStatus_str;

        // The signed-in user is read once here; if this returns null or UserDetail throws
        // JSONException, mUserId_str stays null, no reply can match the user, and every reply row
        // renders as a support reply with the app logo.
        this.mUserData_str = PreferenceHelper.getUserData(AppApplication.getInstance().getApplicationContext());
        try {

            if (this.mUserData_str != null) {
                UserDetail userMode = new UserDetail(this.mUserData_str);
                this.mUserId_str = userMode.getUserId();
                this.mUserImage_str = userMode.getUserImage();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // class view holder for caching view elements
    public class MessagesViewHolder extends RecyclerView.ViewHolder {

        // variables declaration area
        private LinearLayout mConversationHeadin_ll;
        private TextView mConversationId_tv;
        private TextView mConversationStatus_tv;
        /**
         * Header-only section holding the user image, query heading, time, query type and opening
         * message; it is hidden on reply rows.
         */
        private RelativeLayout mSupportConversationInfo_rl;
        private ImageView mConversationUserImage_iv;
        private TextView mConversationHeading_tv;
        private TextView mConversationTime_tv;
        private TextView mConversationType_tv;
        private TextView mConversationMessage_tv;
        /**
         * Reply-only section; row 0 hides it and reply rows show it.
         */
        private RelativeLayout mSupportConversationContent_rl;
        private ImageView mConversationContentUserImage_iv;
        private TextView mConversationContentHeading_tv;
        private TextView mConversationContentTime_tv;
        private TextView mConversationContent_tv;

        /*
            * @constructor
            * @params : view
        *
        * */

        public MessagesViewHolder(View view) {
            // One layout carries the header, info and reply sections, and onBindViewHolder
            // switches their visibility per row instead of using separate view types.
            super(view);
            mConversationHeadin_ll = (LinearLayout) view
                    .findViewById(R.id.id_support_messages_heading_ll);
            mConversationId_tv = (TextView) view
                    .findViewById(R.id.id_support_messages_comm_id_tv);
            mConversationStatus_tv = (TextView) view
                    .findViewById(R.id.id_support_messages_status_tv);
            mSupportConversationInfo_rl = (RelativeLayout) view
                    .findViewById(R.id.id_support_message_info_rl);
            mConversationUserImage_iv = (ImageView) view
                    .findViewById(R.id.support_message_user_img);
            mConversationHeading_tv = (TextView) view
                    .findViewById(R.id.support_message_heading_tv);
            mConversationTime_tv = (TextView) view
                    .findViewById(R.id.support_message_sub_heading_tv);
            mConversationType_tv = (TextView) view
                    .findViewById(R.id.id_support_message_type_of_query_tv);
            mConversationMessage_tv = (TextView) view
                    .findViewById(R.id.id_support_message_tv);
            mSupportConversationContent_rl = (RelativeLayout) view
                    .findViewById(R.id.id_support_message_content_rl);
            mConversationContentUserImage_iv = (ImageView) view
                    .findViewById(R.id.id_support_message_user_icon_iv);
            mConversationContentHeading_tv = (TextView) view
                    .findViewById(R.id.id_support_message_heading_tv);
            mConversationContentTime_tv = (TextView) view
                    .findViewById(R.id.id_support_message_sub_heading_tv);
            mConversationContent_tv = (TextView) view
                    .findViewById(R.id.support_message_content_tv);
        }
    }

    @Override
    public MessagesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType is not overridden, so every holder is built from this single layout and
        // any holder can be recycled for either kind of row.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.custom_support_message_list_item, parent, false);
        return new MessagesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessagesViewHolder holder, int position) {

        // Holders are recycled between the header and reply rows, so each branch sets the
        // visibility of all three sections explicitly; leaving one out would show stale sections
        // from the previous binding.
        if (position == 0) {

            holder.mSupportConversationContent_rl.setVisibility(View.GONE);
            holder.mConversationHeadin_ll.setVisibility(View.VISIBLE);
            // The raw communication id is appended directly after the localized label text.
            String mCommIdText = mContext
                    .getString(R.string.communication_id) + this.mCommId_str;
            holder.mConversationId_tv.setText(mCommIdText);

            // Status values are compared exactly and case-sensitively; "Open" and "Closed" share
            // the default badge, "Answered" uses the blue one and "Awaiting Reply" the red one.
            if (mCommStatus_str.equals("Open")) {
                holder.mConversationStatus_tv
                        .setBackgroundResource(R.drawable.ic_support_message_status_background);
                holder.mConversationStatus_tv.setText(mContext
                        .getString(R.string.status_open));
            } else if (mCommStatus_str.equals("Answered")) {
                holder.mConversationStatus_tv
                        .setBackgroundResource(R.drawable.ic_support_message_status_background_blue);
                holder.mConversationStatus_tv
                        .setText(mContext
                                .getString(R.string.status_answered));
            } else if (mCommStatus_str.equals("Awaiting Reply")) {
                holder.mConversationStatus_tv
                        .setBackgroundResource(R.drawable.ic_support_message_status_background_red);
                holder.mConversationStatus_tv.setText(mContext
                        .getString(R.string.status_awaited));
            } else if (mCommStatus_str.equals("Closed")) {
                holder.mConversationStatus_tv
                        .setBackgroundResource(R.drawable.ic_support_message_status_background);
                holder.mConversationStatus_tv
                        .setText(mContext.getString(R.string.status_close));
            }

            holder.mSupportConversationInfo_rl.setVisibility(View.VISIBLE);

            // The opening message is shown with the current user's image, and the default user
            // drawable is used as the fallback image.
            ImageHelper.getInstance().displayImage(this.mUserImage_str,
                    R.drawable.ic_user_default_img,
                    holder.mConversationUserImage_iv);

            // Six query types map to two headings: "Station Not Working", "Problem with app",
            // "Rating" and "Feedback" give the reported heading, while "Radio Station Request" and
            // "New Feature" give the suggested heading; any other type leaves the heading text as
            // it was.
            if (mCommType_str.equals("Station Not Working"))
                holder.mConversationHeading_tv.setText(mContext
                        .getString(R.string.user_query_heading_reported));
            else if (mCommType_str.equals("Problem with app"))
                holder.mConversationHeading_tv.setText(mContext
                        .getString(R.string.user_query_heading_reported));
            else if (mCommType_str.equals("Radio Station Request"))
                holder.mConversationHeading_tv.setText(mContext
                        .getString(R.string.user_query_heading_suggested));
            else if (mCommType_str.equals("New Feature"))
                holder.mConversationHeading_tv.setText(mContext
                        .getString(R.string.user_query_heading_suggested));
            else if (mCommType_str.equals("Rating"))
                holder.mConversationHeading_tv.setText(mContext
                        .getString(R.string.user_query_heading_reported));
            else if (mCommType_str.equals("Feedback"))
                holder.mConversationHeading_tv.setText(mContext
                        .getString(R.string.user_query_heading_reported));

            // The opening message's time comes from its mobile date and is formatted without zone
            // conversion, unlike the support replies further down.
            holder.mConversationTime_tv.setText(this.parseDate(mSupportMessagesList.get(position)
                    .getMobileDate()));
            holder.mConversationType_tv.setText(mCommType_str);
            // The header message is set as plain text, whereas reply bodies go through
            // Html.fromHtml.
            holder.mConversationMessage_tv.setText(mSupportMessagesList.get(position)
                    .getMessage());
        } else {
            holder.mConversationHeadin_ll.setVisibility(View.GONE);
            holder.mSupportConversationInfo_rl.setVisibility(View.GONE);
            holder.mSupportConversationContent_rl.setVisibility(View.VISIBLE);

            // A reply is the user's own only when a user id was loaded and it equals the message's
            // user id; otherwise it is treated as a support reply.
            if (mUserId_str != null && mUserId_str.equals(mSupportMessagesList.get(position)
                    .getUserId())) {
                holder.mConversationContentHeading_tv.setText(mContext
                        .getString(R.string.your_reply_txt));
                // The user's own replies use the mobile date directly, in the same way as the
                // header row.
                holder.mConversationContentTime_tv.setText(this.parseDate(mSupportMessagesList.get(position)
                        .getMobileDate()));
                ImageHelper.getInstance().displayImage(this.mUserImage_str,
                        R.drawable.ic_user_default_img,
                        holder.mConversationContentUserImage_iv);
            } else {
                holder.mConversationContentHeading_tv.setText(mContext
                        .getString(R.string.our_reply_txt));

                // Support replies use the added date instead; convertDate shifts it from EST to
                // the device zone. A null or unparseable date comes back as "", parseDate then
                // fails and returns null, and the time text ends up empty.
                String mMessageDate_str = this.convertDate(mSupportMessagesList.get(position)
                        .getAddedDate());

                holder.mConversationContentTime_tv.setText(this.parseDate(mMessageDate_str));

                holder.mConversationContentUserImage_iv
                        .setImageResource(R.drawable.ic_radio_logo);
            }

            // Reply text is interpreted as HTML, so tags in a message render as formatting rather
            // than as literal text.
            holder.mConversationContent_tv.setText(Html.fromHtml(mSupportMessagesList.get(position)
                    .getMessage()));
        }
    }

    @Override
    public int getItemCount() {
        // The header is built from element 0, so it counts as one of these items rather than being
        // added as an extra row.
        return mSupportMessagesList.size();
    }

    /*
    * @param : conversation  list
    * to update support message conversation
    * Public method
    * */

    public void updateData(
            List<CommunicationMessagesModel> conversationList_pList) {
        // The list is cleared and refilled in place, followed by a full redraw.
        this.mSupportMessagesList.clear();
        this.mSupportMessagesList.addAll(conversationList_pList);
        notifyDataSetChanged();
    }

/*
* @param : messages data model
* Public method
* To update support messages that changes by user
 */

    public void updateData(CommunicationMessagesModel mSupportMessages) {
        // The message is appended at the end of the thread; notifyDataSetChanged rebinds every
        // row, including the header.
        this.mSupportMessagesList.add(mSupportMessages);
        notifyDataSetChanged();
    }

    // Public method: to update support page status
    public void updateStatus(String mStatus_pStr) {
        // The status is only read when row 0 is bound, but the full refresh rebinds all rows.
        this.mCommStatus_str = mStatus_pStr;
        notifyDataSetChanged();
    }

    // Public method: to update support Page communication Id
    public void updateCommId(String mCommId_pStr) {
        this.mCommId_str = mCommId_pStr;
        notifyDataSetChanged();
    }

    /* @param : Date in main format
    *  return : String
    *  to parse date in required format
     */
    @SuppressLint("SimpleDateFormat")
    private String parseDate(String mMessageDate_str) {
        // Both formatters are created on each call and parse or format in the device default time
        // zone; the input pattern uses a 24-hour HH field.
        SimpleDateFormat simpleDateFormatInput = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        // hh is combined with the "a" marker, so the hour is in 12-hour form with AM/PM added,
        // for example "02:07 PM". Day and month names follow the device default locale.
        SimpleDateFormat simpleDateFormatOutput = new SimpleDateFormat(
                "EEEE, MMM dd, yyyy hh:mm a");
        // This stays null when the input does not match the pattern, and the caller then sets null
        // text on the view.
        String mFormattedDate_str = null;

        Date mMessageDate = null;
        try {
            mMessageDate = simpleDateFormatInput.parse(mMessageDate_str);
            mFormattedDate_str = simpleDateFormatOutput
                    .format(mMessageDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return mFormattedDate_str;
    }

    // Private method: to convert date in local Timezone
    private String convertDate(String date_pStr) {

        // One formatter is used twice: it parses the text as EST, then switches to the device zone
        // and formats with the same pattern. For example, 10:00 parsed as EST (a fixed -5 hours)
        // becomes 15:00 on a device set to UTC.
        SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mDateFormat.setTimeZone(TimeZone.getTimeZone("EST"));

        Date convertedDate = null;
        try {
            if (date_pStr != null)
                convertedDate = mDateFormat.parse(date_pStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A null input and a parse failure both end here and return an empty string.
        if (convertedDate == null)
            return "";

        mDateFormat.setTimeZone(TimeZone.getDefault());
        return mDateFormat.format(convertedDate);
    }
}
