/*
 * Shows a list of short text messages in a RecyclerView, one inflated row per string, and reports
 * taps on a row's text through a ShortMessageClickListener. Callers supply the strings through
 * setShortMessagesData, which copies them and redraws the list; until then the list is null and
 * the adapter shows no rows.
 */
package com.welnera.radioworld.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnera.radioworld.R;

import java.util.ArrayList;
import java.util.List;

public class ShortChatMessagesAdapter extends RecyclerView.Adapter<ShortChatMessagesAdapter.MessageViewHolder> {

    private Context mContext;
    private List<String> mMessagesData;
    private ShortMessageClickListener mListener;

    public ShortChatMessagesAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.layout_custom_short_message_view, parent, false);
        MessageViewHolder holder = new MessageViewHolder(rootView);
        return holder;
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        // Only reached for positions below getItemCount, so mMessagesData is non-null here.
        holder.mShortMessage.setText(mMessagesData.get(position));
    }

    @Override
    public int getItemCount() {
        return mMessagesData == null ? 0 : mMessagesData.size();
    }

    public void setClickListener(ShortMessageClickListener listener) {
        mListener = listener;
    }

    public void setShortMessagesData(List<String> shortMessages) {
        // Copying into a fresh list means later edits to the caller's list do not show until this
        // is called again; a null argument makes addAll throw a NullPointerException.
        mMessagesData = new ArrayList<>();
        mMessagesData.addAll(shortMessages);
        notifyDataSetChanged();
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mShortMessage;

        public MessageViewHolder(View itemView) {
            super(itemView);
            mShortMessage = (TextView) itemView.findViewById(R.id.id_short_message_text_view);
            mShortMessage.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A holder that is being removed or not yet laid out reports NO_POSITION (-1), and the
            // click is dropped rather than passing -1 to the listener.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            if (view.getId() == R.id.id_short_message_text_view) {
                if (mListener != null)
                    mListener.onShortMessageClick(view, getAdapterPosition());
            }
        }
    }

    public interface ShortMessageClickListener {
        void onShortMessageClick(View view, int position);
    }
}
