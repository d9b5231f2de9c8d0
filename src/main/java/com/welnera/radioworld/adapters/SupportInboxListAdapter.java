/*
 * Lists a user's support conversations in a RecyclerView, showing for each CommunicationsModel an
 * icon chosen by problem type, the message text, a relative time, a coloured status badge and an
 * unread marker. The marker comes from a local DataSource that the constructor opens and each bind
 * queries by conversation id. The list passed to the constructor is held rather than copied, so
 * both updateData methods change that caller-owned list in place before redrawing every row. Row
 * taps reach an ItemClickListener with the row's adapter position.
 */
package com.welnera.radioworld.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnera.radioworld.R;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.helper.FireBaseDatabaseHelper;
import com.welnera.radioworld.models.support.CommunicationsModel;

import java.util.List;

public class SupportInboxListAdapter extends RecyclerView.Adapter<SupportInboxListAdapter.CommunicationsViewHolder> {

    private List<CommunicationsModel> mCommunicationList;
    private ItemClickListener mClickListener;
    private DataSource mDataSource;
    private final Context mContext;

    public SupportInboxListAdapter(List<CommunicationsModel> communicationList, Context context) {
        this.mCommunicationList = communicationList;
        this.mContext = context;
        // mDataSource is always null at this point, so each adapter opens its own DataSource here
        // before any bind runs.
        if (mDataSource == null) {
            mDataSource = new DataSource(mContext);
            mDataSource.open();
        }
    }

    @Override
    public CommunicationsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; the parent's context
        // is used for inflation rather than mContext.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_support_list_item, parent, false);
        return new CommunicationsViewHolder(rootView);

    }

    @Override
    public void onBindViewHolder(CommunicationsViewHolder holder, int position) {

        // Problem types are matched exactly and case-sensitively; Rating shares the new-feature
        // icon and Feedback the suggest icon, and an unmatched type sets no image, so the reused
        // view keeps the one it had.
        if (mCommunicationList.get(position).getProblemType().equals("Problem with app")) {
            holder.mSupportMessageIcon_iv.setImageResource(R.drawable.ic_problem_in_app);
        } else if (mCommunicationList.get(position).getProblemType().equals("Station Not Working")) {
            holder.mSupportMessageIcon_iv.setImageResource(R.drawable.ic_report_not_working);
        } else if (mCommunicationList.get(position).getProblemType().equals("Radio Station Request")) {
            holder.mSupportMessageIcon_iv.setImageResource(R.drawable.ic_suggest);
        } else if (mCommunicationList.get(position).getProblemType().equals("New Feature")) {
            holder.mSupportMessageIcon_iv.setImageResource(R.drawable.ic_new_feature);
        } else if (mCommunicationList.get(position).getProblemType().equals("Rating")) {
            holder.mSupportMessageIcon_iv.setImageResource(R.drawable.ic_new_feature);
        } else if (mCommunicationList.get(position).getProblemType().equals("Feedback")) {
            holder.mSupportMessageIcon_iv.setImageResource(R.drawable.ic_suggest);

        }
        holder.mSupportMessageContent_tv.setText(mCommunicationList.get(position).getMessage());
        // The stored mobile date is turned into display text by
        // FireBaseDatabaseHelper.checkDateDifference, using mContext.
        holder.mSupportMessageTime_tv.setText(FireBaseDatabaseHelper.getInstance().checkDateDifference(mContext, mCommunicationList.get(position).getMobileDate()));
        // Four statuses pick a badge background, with Open and Closed sharing one; Awaiting Reply
        // shows the localised status_awaited string instead of the raw value, and any other status
        // leaves the badge as the recycled view had it.
        if (mCommunicationList.get(position).getStatus().equals("Open")) {
            holder.mSupportMessageStatus_tv.setBackgroundResource(R.drawable.ic_support_message_status_background);
            holder.mSupportMessageStatus_tv.setText(mCommunicationList.get(position).getStatus());
        } else if (mCommunicationList.get(position).getStatus().equals("Answered")) {
            holder.mSupportMessageStatus_tv.setBackgroundResource(R.drawable.ic_support_message_status_background_blue);
            holder.mSupportMessageStatus_tv.setText(mCommunicationList.get(position).getStatus());
        } else if (mCommunicationList.get(position).getStatus().equals("Awaiting Reply")) {
            holder.mSupportMessageStatus_tv.setBackgroundResource(R.drawable.ic_support_message_status_background_red);
            holder.mSupportMessageStatus_tv.setText(mContext.getString(R.string.status_awaited));
        } else if (mCommunicationList.get(position).getStatus().equals("Closed")) {
            holder.mSupportMessageStatus_tv.setBackgroundResource(R.drawable.ic_support_message_status_background);
            holder.mSupportMessageStatus_tv.setText(mCommunicationList.get(position).getStatus());
        }


        // A true result for this conversation id shows the notification icon and false hides it;
        // the database is queried on every bind.
        if (mDataSource.getUserProblemConversationStatus(mCommunicationList.get(position).getCommId())) {
            holder.mSupportNotificationIcon_iv.setVisibility(View.VISIBLE);
        } else {
            holder.mSupportNotificationIcon_iv.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mCommunicationList.size();
    }

    public class CommunicationsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private RelativeLayout mSupportMessageItem_rl;
        private ImageView mSupportMessageIcon_iv;
        private ImageView mSupportNotificationIcon_iv;
        private TextView mSupportMessageContent_tv;
        private TextView mSupportMessageStatus_tv;
        private TextView mSupportMessageTime_tv;

        public CommunicationsViewHolder(View itemView) {
            super(itemView);

            mSupportMessageItem_rl = (RelativeLayout) itemView.findViewById(R.id.id_support_message_parent_rl);
            mSupportMessageIcon_iv = (ImageView) itemView.findViewById(R.id.id_support_message_icon_iv);
            mSupportNotificationIcon_iv = (ImageView) itemView.findViewById(R.id.id_notification_icon);
            mSupportMessageContent_tv = (TextView) itemView.findViewById(R.id.id_support_message_tv);
            mSupportMessageStatus_tv = (TextView) itemView.findViewById(R.id.id_support_message_status_tv);
            mSupportMessageTime_tv = (TextView) itemView.findViewById(R.id.id_support_message_time_tv);
            // Only the row's parent layout gets the listener, which is why onClick checks for that
            // id.
            mSupportMessageItem_rl.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.id_support_message_parent_rl) {
                if (mClickListener != null)
                    mClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * Replaces one entry in the shared list; position must lie in 0..size-1, or List.set throws
     * IndexOutOfBoundsException. The whole list is redrawn, not just that row.
     */
    public void updateData(int position, CommunicationsModel communicationsModel) {
        mCommunicationList.set(position, communicationsModel);
        notifyDataSetChanged();
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Empties the caller-owned list, refills it from the argument in order, then redraws all rows.
     */
    public void updateData(List<CommunicationsModel> communicationsModelList) {
        mCommunicationList.clear();
        mCommunicationList.addAll(communicationsModelList);
        notifyDataSetChanged();
    }
}
