/*
 * Provides a RecyclerView that slows horizontal flings and passes the vertical velocity through
 * unchanged.
 */
package com.welnera.radioworld.helper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class CustomRecyclerView extends RecyclerView {
    Context context;

    public CustomRecyclerView(Context context) {
        super(context);
        this.context = context;
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // The compound assignment truncates toward zero back to int, so 1000 becomes 530 and -15
        // becomes -7.
        velocityX *= 0.53;
        return super.fling(velocityX, velocityY);
    }
}
