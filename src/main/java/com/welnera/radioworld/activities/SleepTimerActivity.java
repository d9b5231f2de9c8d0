/*
 * Lets the user pick a sleep-timer length on an arc, start or stop it through the application
 * singleton, and show the remaining time it reports. onStart registers this activity as the
 * countdown listener and onStop clears it, so onTimeChange and onComplete reach it only while it
 * is started. onStart also chooses the idle or running layout from isCountdownTicking. Moving the
 * arc sets timerUsed to ten minutes per step and prints it. The button's selected state marks a
 * running timer: pressing it either starts the timer with timerUsed or cancels it.
 */
package com.welnera.radioworld.activities;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.ui.SeekArc;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.SleepTimerCountdown;

public class SleepTimerActivity extends MediaBaseActivity implements SleepTimerCountdown.OnCountdownListener, View.OnClickListener, SeekArc.OnSeekArcChangeListener {

    private Button cancelButton;
    private SeekArc seekArc;
    private TextView timerText;
    /**
     * Chosen duration in minutes, ten per arc step. It is 0 until the arc reports progress, and
     * onClick refuses to start a timer when it is 0 or less.
     */
    private int timerUsed;
    private Toolbar toolbar;

    /**
     * Values for the text-size animation. The sizes go to TextView.setTextSize(float), so they are
     * in sp.
     */
    private static final int animationDurationInMillis = 600;
    private static final float defaultSize = 30f;
    private static final float bigSize = 40f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_timer);
        cancelButton = findViewById(R.id.id_sleep_timer_cancel_button);
        seekArc = findViewById(R.id.id_sleep_seekArc);
        timerText = findViewById(R.id.id_sleep_time_text);
        cancelButton.setOnClickListener(this);
        seekArc.setOnSeekArcChangeListener(this);
        setupToolbar();
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.sleep_timer_activity_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like Back, and the result of super is still returned below.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppApplication.getInstance().setCountdownListener(this);
        //if countdown timer is not set at the moment
        if (!AppApplication.getInstance().isCountdownTicking()) {
            cancelButton.setSelected(false);
            cancelButton.setText(R.string.start_text);
            seekArc.setVisibility(View.VISIBLE);
            // Position 3 maps to 30 minutes under the progress * 10 rule in onProgressChanged.
            seekArc.setProgress(3);
        } else {
            // A timer is already running, so this branch rebuilds the layout onClick leaves after
            // a start: the arc is hidden, the button shows Stop and the countdown text grows to
            // the big size.
            seekArc.setVisibility(View.INVISIBLE);
            cancelButton.setText(R.string.id_stop_text);
            cancelButton.setSelected(true);
            animateTextViewSize(defaultSize, bigSize);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppApplication.getInstance().setCountdownListener(null);
    }

    @Override
    public void onTimeChange(String time) {
        // Empty updates are ignored, so the last time shown stays on screen.
        if (!TextUtils.isEmpty(time)) {
            timerText.setText(time);
        }
    }

    @Override
    public void onComplete() {
        // When the countdown ends the screen closes. Any exception from going back is discarded.
        try {
            super.onBackPressed();
        } catch (Exception e) {
        }
    }

    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {

    }

    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_sleep_timer_cancel_button) {
            // Selected means a timer is running, so this press stops it. If the application then
            // reports no ticking countdown, the activity goes back; the button is reset to Start
            // in both cases.
            if (cancelButton.isSelected()) {
                AppApplication.getInstance().cancelCountdown();
                if (!AppApplication.getInstance().isCountdownTicking()) {
                    super.onBackPressed();
                }
                cancelButton.setText(R.string.start_text);
                cancelButton.setSelected(false);

            } else {
                // A zero duration, for example from arc position 0, starts nothing and leaves the
                // layout unchanged.
                if (timerUsed <= 0) {
                    return;
                }
                animateTextViewSize(defaultSize, bigSize);
                cancelButton.setText(R.string.id_stop_text);
                cancelButton.setSelected(true);
                seekArc.setVisibility(View.INVISIBLE);
                AnalyticsHelper.getInstance().sendSleepTimerSetEvent(String.valueOf(timerUsed));
                // The countdown starts with this activity as its listener, so onTimeChange begins
                // updating timerText.
                AppApplication.getInstance().setSleepTimer(timerUsed, this);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
        // Each arc step is ten minutes, so progress 9 gives 90.
        timerUsed = progress * 10;
        timerText.setText(getDurationString(timerUsed));
    }

    private String getDurationString(int minute) {
        // Example: 90 minutes gives hours 1 and minutes 30, so the text is an hour line with 01
        // and a minute line with 30. For 30 minutes, hours is 0 and only the minute line is
        // returned.
        int hours = minute / 60; //since both are ints, you get an int
        int minutes = minute % 60;

        if (hours == 0) {
            return getString(R.string.id_sleep_timer_minutes_set_text, twoDigitString(minutes));
        }

        return getString(R.string.id_sleep_timer_hour_set_text, twoDigitString(hours))
                + "\n" +
                getString(R.string.id_sleep_timer_minutes_set_text, twoDigitString(minutes));

    }

    private String twoDigitString(int number) {
        // Pads single digits with a leading zero: 0 gives 00, 5 gives 05 and 45 stays 45.
        if (number == 0) {
            return "00";
        }
        if (number / 10 == 0) {
            return "0" + number;
        }
        return String.valueOf(number);
    }

    private void animateTextViewSize(float from, float to) {
        try {
            // Moves the text size from 'from' to 'to' over 600 ms and sets it on every animation
            // frame. Exceptions are printed and not rethrown.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to);
            valueAnimator.setDuration(animationDurationInMillis);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float val = (float) valueAnimator.getAnimatedValue();
                    timerText.setTextSize(val);
                }
            });
            valueAnimator.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
