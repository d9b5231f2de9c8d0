/*
 * Lists podcasts as rows showing a name and an image, all in one layout, and opens
 * PodCastDetailActivity for the tapped podcast. The adapter keeps the caller's list by reference
 * and reads it both when binding and when a row is clicked. A click therefore sends whatever model
 * sits at that position at the time of the tap.
 */
package com.welnera.radioworld.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnera.radioworld.R;
import com.welnera.radioworld.activities.PodCastDetailActivity;
import com.welnera.radioworld.helper.ImageHelper;
import com.welnera.radioworld.models.podcast.PodCastModel;

import java.io.Serializable;
import java.util.List;

/**
 * Adapter for the list of podcasts
 */
public class PodCastDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<PodCastModel> mDataList;
    private Context mContext;

    public PodCastDataAdapter(Context mContext, List<PodCastModel> dataList) {
        this.mContext = mContext;
        this.mDataList = dataList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_custom_podcast_list_item, parent, false);
        return new StationAdapterViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        PodCastModel podCastModel = mDataList.get(position);
        StationAdapterViewHolder viewHolder = (StationAdapterViewHolder) holder;

        viewHolder.podCastName.setText(podCastModel.getPodCastName());
        // ic_default_podcast is passed to ImageHelper as the fallback drawable for the podcast
        // image.
        ImageHelper.getInstance().displayImage(podCastModel.getPodCastImage(), R.drawable.ic_default_podcast, viewHolder.podCastImg_iv);

    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Delegates to the base class, which returns 0 for each position, so onCreateViewHolder
        // always sees one view type.
        return super.getItemViewType(position);
    }

    public class StationAdapterViewHolder extends RecyclerView.ViewHolder {

        private TextView podCastName;
        private ImageView podCastImg_iv;

        public StationAdapterViewHolder(@NonNull View itemView) {
            super(itemView);

            podCastName = itemView.findViewById(R.id.id_pod_cast_name);
            podCastImg_iv = itemView.findViewById(R.id.id_pod_cast_iv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(mContext, PodCastDetailActivity.class);
                        // The whole model goes into the extra under the key "pod_cast_name", and
                        // the cast requires PodCastModel to be Serializable. If the holder has no
                        // adapter position (-1), get throws and the catch only prints the stack
                        // trace, so nothing opens.
                        intent.putExtra("pod_cast_name", (Serializable) mDataList.get(getAdapterPosition()));
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
