/*
 * Shows station search results in a RecyclerView, mixing station rows with native ad slots, and
 * narrows them as the user types. Two lists are held: mTaskList is the full source, and
 * mSearchDataList is what the RecyclerView shows and counts. searchFor builds a filtered list from
 * the source, and animateTo edits the shown list in place with removals, then additions, then
 * moves, sending a notify call for each change so rows animate. Ad slots are found by entry type
 * and filled with one of two shared ad views. Taps on a row or on its more button go to separately
 * registered listeners.
 */
package com.welnera.radioworld.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.welnera.radioworld.R;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.models.NativeAdTempModel;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.Logger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SearchDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * List the RecyclerView reads; entries are StationModel rows or NativeAdTempModel ad markers,
     * and animateTo changes it in place.
     */
    private List<Object> mSearchDataList;
    /**
     * Unfiltered source list that filtering reads from and never changes.
     */
    private List<Object> mTaskList;
    private SearchedItemClickedListener mListener;
    private SearchedItemChildClickedListener mChildListener;
    private ColorGenerator colorGenerator;

    // The view types
    private static final int VIEW_TYPE_LIST_ITEM = 11102;
    /**
     * These values only need to differ from each other; getItemViewType picks one by the class of
     * the entry.
     */
    private static final int VIEW_TYPE_ADS = 11101;
    /**
     * Single ad view instances reused by every ad slot: a slot at an even position gets the first,
     * a slot at an odd position the second.
     */
    private UnifiedNativeAdView mNativeAdView_1;
    private UnifiedNativeAdView mNativeAdView_2;

    /**
     * Both lists are kept by reference, so the caller's search list is the one edited by addItem,
     * removeItem and moveItem.
     */
    public SearchDataAdapter(UnifiedNativeAdView nativeAdView_1, UnifiedNativeAdView nativeAdView_2, List<Object> searchDataList, List<Object> taskList) {
        this.mNativeAdView_1 = nativeAdView_1;
        this.mNativeAdView_2 = nativeAdView_2;
        this.mSearchDataList = searchDataList;
        this.mTaskList = taskList;

        colorGenerator = ColorGenerator.MATERIAL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewholder;
        if (viewType == VIEW_TYPE_ADS) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_search_adview_container, parent, false);
            viewholder = new StationAdViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_stations_search_row_layout, parent, false);
            viewholder = new StationAdapterViewHolder(view);
        }
        return viewholder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if (getItemViewType(position) == VIEW_TYPE_ADS) {
                StationAdViewHolder stationAdViewHolder = (StationAdViewHolder) holder;
                try {
                    // The recycled container may still hold an ad view, so it is emptied before
                    // one is added.
                    stationAdViewHolder.adContainer.removeAllViews();
                    int say = position;
                    if (say % 2 == 0) {
                        // An Android view can have only one parent, so the shared ad view is
                        // detached from the slot that showed it last before it is added here, and
                        // that older slot is left empty. Example: ads at positions 4 and 10 both
                        // take the first view, and only the one bound last shows it.
                        if (mNativeAdView_1.getParent() != null) {
                            ((ViewGroup) mNativeAdView_1.getParent()).removeView(mNativeAdView_1);
                        }
                        stationAdViewHolder.adContainer.addView(mNativeAdView_1);
                        Logger.show("AdView_1: " + position);
                    } else {
                        if (mNativeAdView_2.getParent() != null) {
                            ((ViewGroup) mNativeAdView_2.getParent()).removeView(mNativeAdView_2);
                        }
                        stationAdViewHolder.adContainer.addView(mNativeAdView_2);
                        Logger.show("AdView_2: " + position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (mSearchDataList.get(position) instanceof StationModel) {
                    StationModel stationModel = (StationModel) mSearchDataList.get(position);
                    StationAdapterViewHolder stationAdapterViewHolder = (StationAdapterViewHolder) holder;

                    if (stationModel != null && stationModel != null) {
                        stationAdapterViewHolder.stationName.setText(stationModel.getStationName());

                        stationAdapterViewHolder.stationDetails.setText(getStationDetailsText(stationModel));
                        try {
                            // A bitrate of "128" shows as "128kbps"; an empty value, "0", or a
                            // non-numeric value (whose parse throws and is caught below) shows
                            // nothing.
                            if (!TextUtils.isEmpty(stationModel.getStationBitrate()) && Integer.parseInt(stationModel.getStationBitrate()) != 0) {
                                stationAdapterViewHolder.stationBitrate.setText(stationModel.getStationBitrate() + "kbps");
                            } else {
                                stationAdapterViewHolder.stationBitrate.setText("");
                            }
                        } catch (Exception e) {
                            stationAdapterViewHolder.stationBitrate.setText("");
                        }
                        // The more button carries its station as a tag, so a child click listener
                        // can read the model from the view.
                        stationAdapterViewHolder.stationMore.setTag(stationModel);
                        if (TextUtils.isEmpty(stationModel.getImageUrl())) {

                            // With no image URL a rounded letter tile is drawn: the upper-cased
                            // first character of the trimmed name, or "#" when the name is empty
                            // or blank. Example: " rock fm" gives "R".
                            String imageText = "#";
                            if (!TextUtils.isEmpty(stationModel.getStationName()) && stationModel.getStationName().trim().length() > 0) {
                                imageText = String.valueOf(stationModel.getStationName().trim().charAt(0)).toUpperCase();
                            }

                            // The color key is the id joined to the name, so the same station gets
                            // the same tile color on every bind.
                            stationAdapterViewHolder.stationImg_iv.setImageDrawable(getImageDrawable(imageText, getColorCode(stationModel.getStationId() + stationModel.getStationName())));

                        } else {
                            String image_url = stationModel.getImageUrl();
                            // The "/300/300_" part of the URL is rewritten to "/100/100_" before
                            // loading; the default station drawable is passed along to the image
                            // helper.
                            image_url = image_url.replace("/300/300_", "/100/100_");
                            ImageHelper.getInstance().displayImage(image_url, R.drawable.ic_station_default, stationAdapterViewHolder.stationImg_iv);
                        }
                        stationAdapterViewHolder.stationLocationDetails.setText(getStationLocationDetailsText(stationModel));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while binding is printed and swallowed, so a row can be left partly
            // filled instead of stopping the list.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mSearchDataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The class of the entry decides the type, so an ad slot is simply a NativeAdTempModel
        // placed in the list.
        if (mSearchDataList.get(position) instanceof NativeAdTempModel) {
            return VIEW_TYPE_ADS;
        } else {
            return VIEW_TYPE_LIST_ITEM;
        }
    }

    /**
     * Row holder; the whole row and its more button share one click handler, which routes by view
     * id.
     */
    public class StationAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView stationName;
        private TextView stationDetails;
        private TextView stationBitrate;
        private TextView stationLocationDetails;
        private ImageView stationImg_iv;
        private ImageButton stationMore;

        public StationAdapterViewHolder(View view) {
            super(view);

            stationName = view.findViewById(R.id.id_custom_layout_station_name);
            stationDetails = view.findViewById(R.id.id_custom_layout_station_genre);
            stationBitrate = view.findViewById(R.id.id_custom_layout_bitrate_tv);

            stationLocationDetails = view.findViewById(R.id.id_custom_layout_station_country);
            stationImg_iv = view.findViewById(R.id.id_custom_layout_station_image_iv);

            stationMore = view.findViewById(R.id.id_custom_layout_station_more_opt);
            stationMore.setColorFilter(Color.parseColor("#656565"));

            view.setOnClickListener(this);
            stationMore.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The more button goes to the child listener and any other tap on the row goes to the
            // item listener; each call is skipped when its listener is not set.
            if (view.getId() == R.id.id_custom_layout_station_more_opt) {
                if (mChildListener != null)
                    mChildListener.onSearchedItemChildClicked(view, getAdapterPosition());
            } else {
                if (mListener != null)
                    mListener.onSearchedItemClicked(view, getAdapterPosition());
            }
        }
    }

    /**
     * Joins call sign, frequency and genre with ", ", skipping empty values and dropping
     * duplicates while keeping their order. Example: "KXYZ", "", "Jazz" gives "KXYZ, Jazz".
     * Set.toString wraps the items in brackets, which the substring removes.
     */
    private String getStationDetailsText(StationModel station) {
        Set<String> countries = new LinkedHashSet<>();
        if (!TextUtils.isEmpty(station.getStationCallsign())) {
            countries.add(station.getStationCallsign());
        }
        if (!TextUtils.isEmpty(station.getStationFrequency())) {
            countries.add(station.getStationFrequency());
        }
        if (!TextUtils.isEmpty(station.getStationGenre())) {
            countries.add(station.getStationGenre());
        }
        if (countries.isEmpty()) {
            return "";
        } else {
            String countryList = countries.toString();
            countryList = countryList.substring(1, countryList.length() - 1);
            return countryList;
        }
    }

    private TextDrawable getImageDrawable(String label, int color) {
        // Rounded rectangle with a corner radius of 4.
        return TextDrawable.builder().buildRoundRect(label, color, 4);
    }

    /**
     * An empty key falls back to the colorPrimary resource value.
     */
    private int getColorCode(String color) {
        if (!TextUtils.isEmpty(color))
            return colorGenerator.getColor(color);
        else
            return R.color.colorPrimary;
    }

    /**
     * Same joining as getStationDetailsText, over language, city and state in that order.
     */
    private String getStationLocationDetailsText(StationModel station) {

        Set<String> countries = new LinkedHashSet<>();
        if (!TextUtils.isEmpty(station.getStationLanguage())) {
            countries.add(station.getStationLanguage());
        }
        if (!TextUtils.isEmpty(station.getStationCity())) {
            countries.add(station.getStationCity());
        }
        if (!TextUtils.isEmpty(station.getStationState())) {
            countries.add(station.getStationState());
        }
        if (countries.isEmpty()) {
            return "";
        } else {
            String countryList = countries.toString();
            countryList = countryList.substring(1, countryList.length() - 1);
            return countryList;
        }
    }

    public void searchFor(String filter) {
        final List<Object> filteredModelList = getFilteredList(filter);
        animateTo(filteredModelList);
    }

    /**
     * An empty or blank filter returns the whole source, ads included. Otherwise only StationModel
     * entries can match, so ad markers drop out. Example: "jazz" matches a station whose genre is
     * "Smooth Jazz".
     */
    private List<Object> getFilteredList(String filter) {
        List<Object> filteredModelList = new ArrayList<>();
        if (!TextUtils.isEmpty(filter)) {

            final String text = filter.trim().toLowerCase();
            if (text.length() == 0) {
                filteredModelList.addAll(mTaskList);
            } else {
                for (int index =0; index< mTaskList.size(); index++) {
                    if (mTaskList.get(index) instanceof StationModel) {
                        StationModel item = (StationModel) mTaskList.get(index);
                        String stationname = item.getStationName();
                        if (TextUtils.isEmpty(stationname))
                            stationname = "";
                        String stationAddress = getStationLocationDetailsText(item);
                        String stationOtherDetails = getStationDetailsText(item);
                        // The trimmed filter is matched case-insensitively as a substring of the
                        // name or of either joined details string, so call sign, frequency, genre,
                        // language, city and state all count.
                        if ((stationname.toLowerCase().contains(filter.trim().toLowerCase())) || stationAddress.toLowerCase().contains(filter.trim().toLowerCase()) || stationOtherDetails.toLowerCase().contains(filter.trim().toLowerCase())) {
                            filteredModelList.add(item);
                        }
                    }
                }
            }
        } else {
            filteredModelList.addAll(mTaskList);
        }
        return filteredModelList;
    }

    /**
     * Order matters: removals leave only kept items, additions then insert each new item at its
     * target index, and moves fix the order of what remains. Example: shown [A, B, C] and new [C,
     * A]: B is removed, nothing is added, then A moves from 0 to 1, giving [C, A].
     */
    public void animateTo(List<Object> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<Object> newModels) {
        // Walks backwards so removing index i never shifts an index that is still to be checked.
        for (int i = mSearchDataList.size() - 1; i >= 0; i--) {
            final Object model = mSearchDataList.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<Object> newModels) {
        // Walks forwards so every earlier target index is already filled when item i is inserted
        // at i.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final Object model = newModels.get(i);
            if (!mSearchDataList.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<Object> newModels) {
        // Walks from the end and moves each item to its target index; contains and indexOf use
        // equals, so a repeated entry always matches its first occurrence.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final Object model = newModels.get(toPosition);
            final int fromPosition = mSearchDataList.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Each edit changes the list and sends its notify call at once, keeping the adapter's count in
     * step with the RecyclerView.
     */
    public Object removeItem(int position) {
        final Object model = mSearchDataList.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, Object model) {
        mSearchDataList.add(position, model);
        notifyItemInserted(position);
    }

    /**
     * Removing and then inserting at toPosition leaves the moved item at exactly that final index.
     */
    public void moveItem(int fromPosition, int toPosition) {
        final Object model = mSearchDataList.remove(fromPosition);
        mSearchDataList.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    public interface SearchedItemClickedListener {
        void onSearchedItemClicked(View view, int position);
    }

    public interface SearchedItemChildClickedListener {
        void onSearchedItemChildClicked(View view, int position);
    }

    /**
     * Until a listener is set, taps on rows are ignored.
     */
    public void setSearchedItemClickListener(SearchedItemClickedListener itemClickListener) {
        this.mListener = itemClickListener;
    }

    public void setSearchedItemChildClickListener(SearchedItemChildClickedListener childClickListener) {
        this.mChildListener = childClickListener;
    }

    /**
     * Holder for an ad slot; its container is emptied and refilled on each bind.
     */
    public class StationAdViewHolder extends RecyclerView.ViewHolder {

        FrameLayout adContainer;

        public StationAdViewHolder(View view) {
            super(view);

            adContainer = view.findViewById(R.id.search_ad_view_container);
        }
    }
}
