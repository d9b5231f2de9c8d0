package com.welnera.radioworld.interfaces;

/**
 * Callback interface to handle item click
 */
public interface OnItemClickListener {
    /**
     * Passes only the position, unlike OnRecyclerItemClickListener, which also passes the item.
     */
    void onItemClick(int position);
}
