/*
 * Passes the chosen filter as an int code.
 */
package com.welnera.radioworld.interfaces;

public interface OnFilterClickListener {
    void onFilterSelected(int filter);
}
