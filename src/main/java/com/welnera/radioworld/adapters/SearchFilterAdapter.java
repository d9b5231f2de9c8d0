/*
 * Shows a row of search filter chips, each styled by whether its model is selected, and reports
 * taps on a chip's label or on its icon. The adapter only reads the list it was given, except in
 * updateData, which replaces one entry and redraws every chip. A tap on the label goes to the
 * click listener; a tap on the icon asks the clear listener to remove the chip, except for the
 * four fixed filters.
 */
package com.welnera.radioworld.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnera.radioworld.R;
import com.welnera.radioworld.models.SearchFiltersModel;

import java.util.List;

public class SearchFilterAdapter extends RecyclerView.Adapter<SearchFilterAdapter.FiltersViewHolder> {

    /**
     * Held by reference, so updateData writes into the caller's list.
     */
    private List<SearchFiltersModel> mFilterList;

    private final Context mContext;

    public SearchFilterAdapter(List<SearchFiltersModel> filterList, Context context) {
        this.mFilterList = filterList;
        this.mContext = context;
    }

    private ItemClickListener mClickListener;
    private ItemClearListener mItemClearListener;

    @Override
    public FiltersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_filter_item, parent, false);
        return new FiltersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FiltersViewHolder holder, int position) {
        holder.filterHeading_tv.setText(mFilterList.get(position).getFilterName());
        // Selected chips get the selected background, a purple label and a clear icon; unselected
        // chips get a white label and a drop-down arrow. Both branches set all three views, so a
        // recycled holder never keeps the other state's look.
        if (mFilterList.get(position).isIsFilterSelected()) {
            holder.itemParent_lyt.setBackgroundResource(R.drawable.ic_search_filter_selected);
            holder.filterHeading_tv.setTextColor(Color.parseColor("#6130df"));
            holder.filterRemove_img.setImageResource(R.drawable.ic_clear_blue_18dp);
        } else {
            holder.itemParent_lyt.setBackgroundResource(R.drawable.ic_search_filter_shape);
            holder.filterHeading_tv.setTextColor(Color.WHITE);
            holder.filterRemove_img.setImageResource(R.drawable.ic_arrow_drop_down_white_18dp);
        }
    }

    @Override
    public int getItemCount() {
        return mFilterList.size();
    }

    public class FiltersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView filterRemove_img;

        TextView filterHeading_tv;

        LinearLayout itemParent_lyt;

        public FiltersViewHolder(View view) {
            super(view);
            filterRemove_img = view.findViewById(R.id.filter_item_arrow);
            filterHeading_tv = view.findViewById(R.id.filter_item_txt);
            itemParent_lyt = view.findViewById(R.id.item_parent_lyt);

            // Only the label and the icon take taps; a tap elsewhere on the chip does nothing.
            filterHeading_tv.setOnClickListener(this);
            filterRemove_img.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.filter_item_arrow:
                    // The fixed filters cannot be cleared
                    try {
                        // Clearing is allowed only for a non-null name other than Location, Genre,
                        // CallSign or Frequency: an added chip named "Rock" reaches the clear
                        // listener and "Genre" does not. The clear listener is called with no null
                        // check, so it must be set before such a tap.
                        if (mFilterList.size() > 0 && (mFilterList.get(getAdapterPosition()).getFilterName() != null) && !(mFilterList.get(getAdapterPosition()).getFilterName().equals("Location")) && !(mFilterList.get(getAdapterPosition()).getFilterName().equals("Genre")) && !(mFilterList.get(getAdapterPosition()).getFilterName().equals("CallSign")) && !(mFilterList.get(getAdapterPosition()).getFilterName().equals("Frequency"))) {
                            mItemClearListener.onItemClear(view, getAdapterPosition());
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.filter_item_txt:
                    if (mClickListener != null) {
                        mClickListener.onItemClick(view, getAdapterPosition());
                    }
                    break;
            }
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface ItemClearListener {
        void onItemClear(View view, int position);
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public void setClearListener(ItemClearListener itemClearListener) {
        this.mItemClearListener = itemClearListener;
    }

    /**
     * Replaces the model at position and redraws all chips, not only the changed one.
     */
    public void updateData(int position, SearchFiltersModel dataToUpdate) {
        mFilterList.set(position, dataToUpdate);
        notifyDataSetChanged();
    }
}
