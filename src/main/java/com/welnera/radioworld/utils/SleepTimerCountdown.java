/*
 * Counts down a sleep timer and, on each tick, passes the remaining time as text to an optional
 * listener. When time runs out it sends a stop broadcast limited to this app, then tells the
 * listener it has finished. The isClockTicking flag turns true on the first tick and false at
 * finish.
 */
package com.welnera.radioworld.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;

import com.welnera.radioworld.AppApplication;

public class SleepTimerCountdown extends CountDownTimer {

    private boolean isClockTicking = false;
    private OnCountdownListener countdownListener;
    private Activity mActivity;

    public SleepTimerCountdown(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    /**
     * @param millisUntilFinished The amount of time until finished.
     */
    @Override
    public void onTick(long millisUntilFinished) {
        isClockTicking = true;
        // Splits the remaining milliseconds into hours, minutes and seconds. For example,
        // 3,725,000 ms gives 1 hour with 125,000 left, then 2 minutes with 5,000 left, then 5
        // seconds, shown as "1 : 02 : 05". Only minutes and seconds get a leading zero.
        long hour = (millisUntilFinished) / (60 * 60 * 1000);
        long different = millisUntilFinished % (60 * 60 * 1000);

        long minutes = different / (1000 * 60);
        different = different % (1000 * 60);

        long seconds = different / 1000;

        String minute = Long.toString(minutes);
        if (minute.length() == 1)
            minute = "0" + minute;

        String second = Long.toString(seconds);
        if (second.length() == 1)
            second = "0" + second;
        if (countdownListener != null)
            countdownListener.onTimeChange(hour + " : " + minute + " : " + second);
    }

    @Override
    public void onFinish() {
        isClockTicking = false;
        sendStopBroadcast();
        if (countdownListener != null)
            countdownListener.onComplete();
    }

    public void setCountdownListener(OnCountdownListener countdownListener) {
        this.countdownListener = countdownListener;
    }

    public boolean isClockTicking() {
        return isClockTicking;
    }

    /**
     * send broadcast to stop radio data
     */
    private void sendStopBroadcast(){
        Intent intentService = new Intent("com.welnera.radioworld.ACTION_STOP");
        // Limiting the intent to this app's package keeps receivers in other apps from getting it.
        intentService.setPackage(AppApplication.getInstance().getPackageName());
        AppApplication.getInstance().sendBroadcast(intentService);
    }

    public interface OnCountdownListener {
        void onTimeChange(String text);
        void onComplete();
    }
}
