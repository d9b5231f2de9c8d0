/*
 * Lists reported stations in the search-row layout, showing the name, a line joining language,
 * city, state and country, and either the station image or a lettered rounded tile coloured from
 * the station's id and name. The layout's more button, genre view and bitrate view are hidden on
 * every bind. Row taps go to ItemClickedListener only once: onClick clears mIsClickable, and the
 * owner must call setClickable(true) before the next tap is accepted. setDataList replaces the
 * contents of the list shared with the caller.
 */
package com.welnera.radioworld.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.welnera.radioworld.R;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.models.StationModel;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter for showing list of reported radios
 */
public class ReportedStationsAdapter extends RecyclerView.Adapter<ReportedStationsAdapter.StationViewHolder> {

    private Context mContext;
    private List<StationModel> mDataList;
    private ItemClickedListener mClickListener;
    /**
     * Gate for row taps; starts true and is set false by the first accepted click.
     */
    private boolean mIsClickable = true;
    private ColorGenerator colorGenerator;

    public ReportedStationsAdapter(Context context, List<StationModel> dataList) {
        this.mContext = context;
        this.mDataList = dataList;
        // The MATERIAL palette picks a colour from a fixed set by the key, so equal keys always
        // map to the same colour.
        this.colorGenerator = ColorGenerator.MATERIAL;
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_stations_search_row_layout, parent, false);
        return new StationViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(StationViewHolder holder, int position) {

        StationModel currentData = mDataList.get(position);
        if (currentData != null) {
            holder.stationName.setText(currentData.getStationName());

            if (TextUtils.isEmpty(currentData.getImageUrl())) {
                // The tile letter is the upper-cased first character of the trimmed name, so "
                // jazz fm" gives "J"; a null, empty or blank name gives "#".
                String firstLetter = "#";
                if (!TextUtils.isEmpty(currentData.getStationName()) && !currentData.getStationName().trim().isEmpty()) {
                    firstLetter = String.valueOf(currentData.getStationName().trim().charAt(0)).toUpperCase();
                }
                holder.stationImg_iv.setImageDrawable(getImageDrawable(firstLetter, getColorCode(currentData.getStationId() + currentData.getStationName())));

            } else {
                // Rewrites "/300/300_" in the URL to "/100/100_" before loading; URLs without that
                // segment load unchanged.
                String imageUrl = currentData.getImageUrl().replace("/300/300_", "/100/100_");
                ImageHelper.getInstance().displayImage(imageUrl, R.drawable.ic_station_default, holder.stationImg_iv);
            }
            String locationStr = getStationLocationDetailsText(currentData);
            holder.stationLocationDetails.setText(locationStr);
            holder.stationMore.setVisibility(View.GONE);
            holder.stationDetails.setVisibility(View.GONE);
            holder.stationBitrate.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView stationName;
        private TextView stationDetails;
        private TextView stationBitrate;
        private TextView stationLocationDetails;
        private ImageView stationImg_iv;
        private ImageButton stationMore;

        public StationViewHolder(View itemView) {
            super(itemView);

            stationName = itemView.findViewById(R.id.id_custom_layout_station_name);
            stationDetails = itemView.findViewById(R.id.id_custom_layout_station_genre);
            stationBitrate = itemView.findViewById(R.id.id_custom_layout_bitrate_tv);
            stationLocationDetails = itemView.findViewById(R.id.id_custom_layout_station_country);
            stationImg_iv = itemView.findViewById(R.id.id_custom_layout_station_image_iv);
            stationMore = itemView.findViewById(R.id.id_custom_layout_station_more_opt);

            stationMore.setColorFilter(Color.parseColor("#656565"));

            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // A tap while mIsClickable is false is ignored, and an accepted tap disables further
            // taps even when no listener is set.
            if (mIsClickable) {
                mIsClickable = false;
                if (mClickListener != null) {
                    mClickListener.onRecentSearchedItemClicked(v, getAdapterPosition());
                }
            }
        }
    }

    public void setClickListener(ItemClickedListener listener) {
        this.mClickListener = listener;
    }

    public interface ItemClickedListener {
        void onRecentSearchedItemClicked(View view, int position);
    }

    public void setDataList(List<StationModel> list) {
        // Clears and refills the list held by reference since the constructor, so the caller's
        // list changes too, then redraws every row.
        mDataList.clear();
        mDataList.addAll(list);
        notifyDataSetChanged();
    }

    public void setClickable(boolean isClickable) {
        this.mIsClickable = isClickable;
    }

    private TextDrawable getImageDrawable(String firstLetter, int color) {
        // Builds a rounded rectangle with corner radius 4 holding the letter on the given colour.
        return TextDrawable.builder().buildRoundRect(firstLetter, color, 4);
    }

    private int getColorCode(String key) {
        int color = R.color.colorPrimary;
        if (!TextUtils.isEmpty(key)) {
            color = colorGenerator.getColor(key);
        }
        return color;
    }


    private String getStationLocationDetailsText(StationModel stationModel) {
        String locationDetailsText = "";

        // LinkedHashSet keeps the order language, city, state, country and drops repeats, so a
        // city "Monaco" and a country "Monaco" appear once.
        Set<String> information = new LinkedHashSet<>();

        if (!TextUtils.isEmpty(stationModel.getStationLanguage())) {
            information.add(stationModel.getStationLanguage());
        }
        if (!TextUtils.isEmpty(stationModel.getStationCity())) {
            information.add(stationModel.getStationCity());
        }
        if (!TextUtils.isEmpty(stationModel.getStationState())) {
            information.add(stationModel.getStationState());
        }
        if (!TextUtils.isEmpty(stationModel.getStationCountry())) {
            information.add(stationModel.getStationCountry());
        }

        if (!information.isEmpty()) {
            String stationInfo = information.toString();
            // Set.toString gives "[a, b]"; cutting the first and last characters leaves "a, b",
            // e.g. "English, Austin, Texas, USA". With no non-empty fields the result stays "".
            stationInfo = stationInfo.substring(1, stationInfo.length() - 1);
            locationDetailsText = stationInfo;
        }

        return locationDetailsText;
    }
}
