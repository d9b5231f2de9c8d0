package com.welnera.radioworld.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.welnera.radioworld.utils.Logger;

public class TvHelper {
    private static final String TAG = "TvHelper";

    /**
     * Checks whether the device runs in TV UI mode.
     *
     * @param context Target context
     * @return boolean status
     */
    public static boolean isTvUiMode(Context context) {
        // True only for UI_MODE_TYPE_TELEVISION; desk, car, watch and other modes return false.
        // Each call logs the result.
        final UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            Logger.show(TAG + "Running in TV mode");
            return true;
        } else {
            Logger.show(TAG + "Running on a non-TV mode");
            return false;
        }
    }
}
