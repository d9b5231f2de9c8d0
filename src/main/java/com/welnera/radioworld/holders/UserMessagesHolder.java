/*
 * Caches the avatar, name and message views of one chat row so an adapter can bind data without
 * repeated findViewById lookups.
 */
package com.welnera.radioworld.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnera.radioworld.R;

public class UserMessagesHolder extends RecyclerView.ViewHolder{
    public ImageView mUserImage;
    public TextView mUserMessage, mUserName;
    public UserMessagesHolder(View itemView) {
        super(itemView);
        mUserMessage = itemView.findViewById(R.id.textContentUser);
        mUserImage = itemView.findViewById(R.id.imageView2);
        mUserName = itemView.findViewById(R.id.textNameUser);
    }
}
