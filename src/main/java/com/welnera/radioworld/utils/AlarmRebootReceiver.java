/*
 * On any broadcast it receives, builds an AlarmHelper, which loads the stored alarm, then
 * re-registers that alarm from the current time.
 */
package com.welnera.radioworld.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmRebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmHelper helper = new AlarmHelper(context);
        helper.resetAlarmAfterBoot();
        Logger.show("Alarm Reboot Listener");
    }
}
