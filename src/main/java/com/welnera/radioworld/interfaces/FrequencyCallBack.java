package com.welnera.radioworld.interfaces;

/**
 * Callback to client class
 */
public interface FrequencyCallBack {
    /**
     * Delivers the frequency as text; any parsing is up to the implementer.
     */
    void onValueChanged(String frequency);
}
