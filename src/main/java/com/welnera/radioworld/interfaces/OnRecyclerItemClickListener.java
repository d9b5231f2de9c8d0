package com.welnera.radioworld.interfaces;

/**
 * Callback interface to handle recyclerviews item click
 */
public interface OnRecyclerItemClickListener {
    /**
     * data is typed Object; cast it to the adapter's item type.
     */
    void onItemClick(Object data, int position);
}
