/*
 * Lets the user edit one station's alarm, starting from an AlarmModel passed as a serializable
 * intent extra; the activity closes at once when that extra is absent. initViews builds the
 * screen, and updateStatus recomputes the status line whenever the time, repeat box or weekday
 * selection changes. The time text view is where the chosen time lives: getTimeAsCalender parses
 * it back for both the status line and the saved model. The set button clears the scheduled alarm,
 * schedules a new one, stores it through DataSource and closes; the cancel button only clears the
 * alarm and closes.
 */
package com.welnera.radioworld.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.welnera.radioworld.R;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.models.AlarmModel;
import com.welnera.radioworld.utils.AlarmHelper;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.Logger;
import com.touchboarder.weekdaysbuttons.WeekdaysDataItem;
import com.touchboarder.weekdaysbuttons.WeekdaysDataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ViewAlarmActivity extends BaseActivity implements WeekdaysDataSource.Callback,
        View.OnClickListener {
    private static final String TAG = "AlarmActivity";
    /**
     * Intent extra key for the AlarmModel being edited; onCreate reads it and finish is called if
     * it is missing.
     */
    public static final String KEY_PREV_ALARM = "key_previous_alarm";

    private AlarmHelper alarmHelper;
    private AlarmModel prevAlarmModel;
    private CheckBox repeatCheckbox;
    private TextView statusTV;
    private Button setButton, cancelButton;
    private WeekdaysDataSource weekdaysDS;
    /**
     * Calendar day ids of the selected weekdays, rebuilt on every weekday tap.
     */
    private List<Integer> selectedDays;
    private DataSource dataSource;
    private Toolbar toolbar;
    /**
     * One pattern both formats the time text and parses it back, so text written by setupTime and
     * the picker always parses in getTimeAsCalender.
     */
    private SimpleDateFormat _12HourSdf = new SimpleDateFormat("hh : mm a");
    private TextView timeClickDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        if (getIntent() != null && getIntent().hasExtra(KEY_PREV_ALARM)) {
            prevAlarmModel = (AlarmModel) getIntent()
                    .getSerializableExtra(KEY_PREV_ALARM);
        }

        // Every setup step reads prevAlarmModel, so without it the screen cannot be built and the
        // method returns before initViews.
        if (prevAlarmModel == null) {
            finish();
            return;
        }

        Logger.show(prevAlarmModel.getDaysOfWeek());

        initViews();
    }

    private void initViews() {
        statusTV = (TextView) findViewById(R.id.id_alarm_status);
        setButton = (Button) findViewById(R.id.id_alarm_set_button);
        cancelButton = (Button) findViewById(R.id.id_alarm_cancel_button);

        setButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        alarmHelper = new AlarmHelper(getApplicationContext());
        // The weekday bar is built before the checkbox because the checkbox listener uses
        // weekdaysDS, and updateStatus runs last because it reads the checkbox, weekday bar and
        // time text.
        setupToolbar();
        setupWeekdayBar();
        setupCheckBox();
        setupTime();

        updateStatus();
    }

    /**
     * Repeat mode lists the selected days; one-shot mode shows how long until the alarm rings,
     * today if the time is still ahead, otherwise tomorrow.
     */
    private void updateStatus() {
        if (repeatCheckbox.isChecked()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (WeekdaysDataItem weekdaysDataItem : weekdaysDS.getWeekdaysItems()) {
                if (weekdaysDataItem.isSelected()) {
                    // Labels are cut to three characters, so selecting Monday and Wednesday gives
                    // "Mon, " and "Wed, ".
                    if (weekdaysDataItem.getLabel().length() >= 3) {
                        stringBuilder.
                                append(weekdaysDataItem.getLabel().substring(0, 3));
                    } else {
                        stringBuilder.append(weekdaysDataItem.getLabel());
                    }
                    stringBuilder.append(", ");
                }
            }

            // Drops the trailing ", ", so the example shows "Mon, Wed"; with no day selected the
            // builder is empty and the text is cleared.
            if (stringBuilder.length() > 2) {
                statusTV.setText(stringBuilder.toString()
                        .substring(0, stringBuilder.length() - 2));
            } else {
                statusTV.setText(stringBuilder.toString());
            }

        } else {
            try {
                Date currentDate = new Date(Calendar.getInstance().getTimeInMillis());
                // Today's date at the picked hour and minute; null when the time text cannot be
                // parsed, and then the status is left unchanged.
                Calendar calendar = getTimeAsCalender();
                if (calendar != null) {
                    Date alarmDate = calendar.getTime();

                    Logger.show("Calender: " + calendar.getTime().toString());

                    if (currentDate.before(alarmDate)) {
                        //Current Date is before Alarm Date
                        //Alarm will go off today
                        //Get remaining time in min(s) and in hour(s)
                        statusTV.setText(getString(R.string.alarm_today_txt,
                                getRemainingTime(calendar.getTimeInMillis())));
                    } else {
                        //Alarm will go off tomorrow
                        //Get remaining time in min(s) and in hour(s)
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        statusTV.setText(getString(R.string.alarm_tomorrow_txt,
                                getRemainingTime(calendar.getTimeInMillis())));
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    @SuppressLint("StringFormatMatches")
    private String getRemainingTime(long timeInMilliSeconds) {

        long millisecondsInSecond = TimeUnit.MILLISECONDS
                .convert(1, TimeUnit.SECONDS);
        long millisecondsInMinute = TimeUnit.MILLISECONDS
                .convert(1, TimeUnit.MINUTES);
        long millisecondsInHour = TimeUnit.MILLISECONDS
                .convert(1, TimeUnit.HOURS);
        long millisecondsInDay = TimeUnit.MILLISECONDS
                .convert(1, TimeUnit.DAYS);
        // The modulo keeps the difference below one day; a difference of 2 h 30 min 15 s gives 2
        // hours and 30 minutes, and the seconds are dropped.
        long differenceMill = (timeInMilliSeconds - Calendar.getInstance().
                getTimeInMillis()) % millisecondsInDay;
        Logger.show(differenceMill + "" + " " + millisecondsInHour);
        long hours = differenceMill / millisecondsInHour;

        Logger.show(differenceMill + "" + " " + millisecondsInHour + "" + " " + hours);
        long minutes = (differenceMill % millisecondsInHour) / millisecondsInMinute;

        // Under one minute both parts are zero, so a separate string is used instead of "0
        // minutes".
        if (hours == 0 && minutes == 0) {
            return getString(R.string.alarm_in_less_than_one_min);
        } else if (hours == 0) {
            return getString(R.string.alarm_in_minutes, minutes);
        } else {
            Logger.show(hours);
            return getString(R.string.alarm_in_hours, hours, minutes);
        }
    }

    private Calendar getTimeAsCalender() {
        try {
            // The parsed value carries only a time of day, so just its hour and minute are copied
            // onto the current date, and seconds are zeroed.
            Calendar calendar = Calendar.getInstance();
            Calendar pickedTime = Calendar.getInstance();
            pickedTime.setTime(_12HourSdf.parse(timeClickDialog.getText().toString().trim()));
            calendar.set(Calendar.HOUR_OF_DAY, pickedTime.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, pickedTime.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, 0);
            Logger.show("TIME: " + calendar.toString());
            return calendar;
        } catch (Exception exp) {
            return null;
        }

    }

    private void setupTime() {
        timeClickDialog = (TextView) findViewById(R.id.id_alarm_time);
        // The text starts from the stored alarm time, shown as hour, minute and AM/PM.
        timeClickDialog.setText(_12HourSdf.format(new Date(prevAlarmModel.getAlarmTime())));

        timeClickDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTimePickerDialog();
            }
        });
    }

    private void openTimePickerDialog() {
        Calendar now = Calendar.getInstance();
        // The picker opens at the stored alarm's hour and minute, not at a time picked earlier on
        // this screen.
        now.setTimeInMillis(prevAlarmModel.getAlarmTime());
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                        //Set Time Here
                        Logger.show(hourOfDay + " " + minute);
                        try {
                            // Only the hour and minute matter here; the date part is dropped when
                            // the text is parsed back.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);

                            timeClickDialog.setText(_12HourSdf
                                    .format(new Date(calendar.getTimeInMillis())));
                            updateStatus();

                        } catch (Exception ignored) {
                        }
                    }
                },
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                false);
        tpd.setVibrate(false);
        tpd.show(getSupportFragmentManager(), "TIME_PICK_DIALOG");
    }

    private void setupCheckBox() {
        repeatCheckbox = (CheckBox) findViewById(R.id.id_alarm_repeat);
        repeatCheckbox.setChecked(prevAlarmModel.isRepeat());

        repeatCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning repeat on selects every day and shows the bar; turning it off only hides
                // the bar and keeps the selection, but getDaysOfWeek still saves those days.
                if (b) {
                    weekdaysDS.selectAll(true);
                    weekdaysDS.setVisible(true);
                } else {
                    weekdaysDS.setVisible(false);
                }
                updateStatus();
            }
        });
    }

    /**
     * Takes the stored comma-separated day ids when the alarm repeats; otherwise all days 1 to 7
     * (Sunday to Saturday in Calendar's numbering) are selected and the bar is hidden.
     */
    private void setupWeekdayBar() {
        // Init days of week.

        int[] daysArray = null;

        if (prevAlarmModel.isRepeat()) {
            // "2,4" becomes {2, 4}, Monday and Wednesday in Calendar's day numbering.
            String[] days = prevAlarmModel.getDaysOfWeek().split(",");
            if (days != null) {
                daysArray = new int[days.length];
                for (int i = 0; i < days.length; i++) {
                    daysArray[i] = Integer.parseInt(days[i]);
                }
            }
        }

        // Sunday comes first and each button shows one letter; start registers this activity for
        // the selection callbacks.
        weekdaysDS = new WeekdaysDataSource(this, R.id.id_alarm_weekday_bar)
                .setFirstDayOfWeek(Calendar.SUNDAY)
                .setNumberOfLetters(1)
                .setFillWidth(true)
                .setSelectedColorRes(R.color.colorAccent)
                .setTextColorSelectedRes(android.R.color.white)
                .setUnselectedColorRes(android.R.color.transparent)
                .setTextColorUnselectedRes(android.R.color.black)
                .start(this);

        if (daysArray == null) {
            weekdaysDS.setSelectedDays(1, 2, 3, 4, 5, 6, 7);
            weekdaysDS.setVisible(false);
        } else {
            Logger.show("Selected Days Length: " + daysArray.length);
            for (int day : daysArray) {
                Logger.show("Day: " + day);
            }
            weekdaysDS.setSelectedDays(daysArray);
        }

    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.alarm_activity_title);
        getSupportActionBar().setSubtitle(prevAlarmModel.getAlarmStationName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onWeekdaysItemClicked(int i, WeekdaysDataItem weekdaysDataItem) {
        // Rebuilt from the full list each time, so it always matches the bar's current state.
        selectedDays = null;
        selectedDays = new ArrayList<>();
        for (WeekdaysDataItem item : weekdaysDS.getWeekdaysItems()) {
            if (item.isSelected()) {
                selectedDays.add(item.getCalendarDayId());
            }
        }
    }

    @Override
    public void onWeekdaysSelected(int i, ArrayList<WeekdaysDataItem> arrayList) {
        // The repeat box follows whether any day is selected; checking it here fires its listener,
        // which selects every day, and unchecking it hides the bar.
        boolean isOneSelected = false;

        for (WeekdaysDataItem day : arrayList) {
            if (day.isSelected()) {
                isOneSelected = true;
                updateStatus();
                break;
            }
        }

        repeatCheckbox.setChecked(isOneSelected);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_alarm_set_button: {
                // The existing alarm is cleared before the new one is set; if setAlarm fails, the
                // screen stays open with the old alarm already cleared.
                alarmHelper.removeAlarm();
                if (alarmHelper.setAlarm(getAlarmModel())) {
                    dataSource = new DataSource(getApplicationContext());
                    dataSource.open();
                    // getAlarmModel is called a second time and reads the current views again, so
                    // the stored model matches the scheduled one.
                    dataSource.insertAlarm(getAlarmModel());
                    dataSource.close();

                    Toast.makeText(getApplicationContext(),
                            getString(R.string.alarm_success_set),
                            Toast.LENGTH_SHORT).show();

                    try {
                        // Analytics gets the displayed time text, and any failure there is ignored
                        // so it cannot stop the screen from closing.
                        if (!TextUtils.isEmpty(timeClickDialog.getText())) {
                            AnalyticsHelper.getInstance().sendAlarmEvent(timeClickDialog.getText()
                                    .toString());
                        }
                    } catch (Exception ignored) {
                    }

                    finish();
                }
            }
            break;
            case R.id.id_alarm_cancel_button: {
                alarmHelper.removeAlarm();
                finish();
            }
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the model from the current views plus the station fields of the previous alarm, with
     * a blank program name; returns null when any step throws, for example when the time text
     * cannot be parsed.
     */
    private AlarmModel getAlarmModel() {
        try {
            AlarmModel alarmModel = new AlarmModel();
            alarmModel.setRepeat(repeatCheckbox.isChecked());
            alarmModel.setAlarmProgramName("");
            alarmModel.setAlarmTime(getTimeAsCalender().getTimeInMillis());
            alarmModel.setDaysOfWeek(getDaysOfWeek());
            alarmModel.setAlarmStationId(prevAlarmModel.getAlarmStationId());
            alarmModel.setAlarmStationCountry(prevAlarmModel.getAlarmStationCountry());
            alarmModel.setAlarmStationGenre(prevAlarmModel.getAlarmStationGenre());
            alarmModel.setAlarmStationName(prevAlarmModel.getAlarmStationName());
            return alarmModel;
        } catch (Exception exp) {
            return null;
        }
    }

    /**
     * Joins the selected calendar day ids with commas, in the bar's order; Monday and Friday give
     * "2,6", and no selection gives "".
     */
    private String getDaysOfWeek() {
        StringBuilder stringBuilder = new StringBuilder();
        for (WeekdaysDataItem weekdaysDataItem : weekdaysDS.getWeekdaysItems()) {
            if (weekdaysDataItem.isSelected()) {
                stringBuilder.append(weekdaysDataItem.getCalendarDayId());
                stringBuilder.append(",");
            }
        }
        if (stringBuilder.length() > 0) {
            String days = stringBuilder.toString().substring(0, stringBuilder.length() - 1);
            Logger.show(days);
            return days;
        }
        return "";
    }
}
