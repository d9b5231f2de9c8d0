/*
 * Lists recent searches, showing a location entry by its name plus a kind label and any other
 * entry by its name alone. Rows are one-shot: the first tap on any row turns off taps for the
 * whole adapter until setClickable(true) is called, and that tap is reported with the row
 * position. setDataList replaces the contents of the held list in place and redraws.
 */
package com.welnera.radioworld.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnera.radioworld.R;
import com.welnera.radioworld.models.RecentSearchModel;

import java.util.List;

public class SearchLocationRecentAdapter extends RecyclerView.Adapter<SearchLocationRecentAdapter.TopSearchViewHolder> {


    private List<RecentSearchModel> mDataList;
    private Context mContext;

    public SearchLocationRecentAdapter(Context context, List<RecentSearchModel> dataList) {
        this.mContext = context;
        this.mDataList = dataList;
    }

    private ItemClickedListener mClickListener;
    private boolean mIsClickable = true;

    @Override
    public TopSearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_recent_filter_search_row, parent, false);
        return new TopSearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TopSearchViewHolder holder, int position) {
        // The type is compared ignoring case, so "location" and "LOCATION" also take this branch.
        if (mDataList.get(position).getItemType().equalsIgnoreCase("Location")) {
            if (mDataList.get(position).getItemName().contains("#")) {
                // Item name is "name#...#type", the third part tells the kind of location
                String[] stringArray = mDataList.get(position).getItemName().split("#");
                // Only the part before the first "#" is shown. The label starts empty and visible,
                // so a kind code other than 1 to 4, or fewer than three parts, leaves it blank.
                // Example: "Paris#x#3" shows "Paris" with "City".
                holder.textData.setText(stringArray[0]);
                holder.dataTypeText.setText("");
                // The label is hidden in the other branches and holders are recycled, so it must
                // be made visible again here.
                holder.dataTypeText.setVisibility(View.VISIBLE);
                if (stringArray.length > 2) {
                    if (stringArray[2].equals("1")) {
                        holder.dataTypeText.setText("Country");
                    } else if (stringArray[2].equals("2")) {
                        holder.dataTypeText.setText("Region");
                    } else if (stringArray[2].equals("3")) {
                        holder.dataTypeText.setText("City");
                    } else if (stringArray[2].equals("4")) {
                        holder.dataTypeText.setText("State");
                    }
                }
            } else {
                holder.textData.setText(mDataList.get(position).getItemName());
                // Names without "#", like non-location items, show no label.
                holder.dataTypeText.setVisibility(View.GONE);
            }
        } else {
            holder.textData.setText(mDataList.get(position).getItemName());
            holder.dataTypeText.setVisibility(View.GONE);
        }


    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public class TopSearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView textData;
        TextView dataTypeText;

        ImageView recentSearchIcon;


        public TopSearchViewHolder(View view) {
            super(view);
            textData = view.findViewById(R.id.recent_search_text_view);
            dataTypeText = view.findViewById(R.id.recent_search_type_text_view);
            recentSearchIcon = view.findViewById(R.id.recent_search_icon);

            view.setClickable(true);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mIsClickable) {
                // The flag is shared by all rows, so clearing it also blocks taps on every other
                // row.
                mIsClickable = false;

                if (mClickListener != null) {
                    mClickListener.onRecentSearchedItemClicked(view, getAdapterPosition());
                }
            }
        }
    }

    public interface ItemClickedListener {
        void onRecentSearchedItemClicked(View view, int position);
    }

    public void setClickListener(ItemClickedListener itemclickListener) {
        this.mClickListener = itemclickListener;
    }

    /**
     * Clears and refills the list given to the constructor instead of swapping in the new one, so
     * the caller's list changes as well.
     */
    public void setDataList(List<RecentSearchModel> dataList) {
        mDataList.clear();
        mDataList.addAll(dataList);
        notifyDataSetChanged();
    }

    public void setClickable(boolean clickable) {
        this.mIsClickable = clickable;
    }
}
