/*
 * Screen for scheduling an alarm that plays the app's current station; it finishes at once when
 * there is none. The chosen time lives only as text in the time label, which the picker writes and
 * getTimeAsCalender parses back, so the display format is also the storage format. The repeat
 * checkbox and the weekday bar drive each other through their callbacks, and both feed
 * updateStatus, which shows either the chosen days or how long until the alarm fires. The set
 * button replaces any existing alarm through AlarmHelper and, on success, records an AlarmModel in
 * the database and closes.
 */
package com.welnera.radioworld.activities;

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
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.models.AlarmModel;
import com.welnera.radioworld.models.StationModel;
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

public class AlarmActivity extends BaseActivity implements WeekdaysDataSource.Callback,
        View.OnClickListener {

    private static final String TAG = "AlarmActivity";
    public static final String KEY_PREV_ALARM = "key_previous_alarm";
    private Toolbar toolbar;
    /**
     * Used both to format and to parse the time label, so any change must still round-trip: 14:05
     * is shown as "02 : 05 PM" and parsed back to hour 14, minute 5.
     */
    private final SimpleDateFormat _12HourSdf = new SimpleDateFormat("hh : mm a");

    private WeekdaysDataSource weekdaysDS;
    private List<Integer> selectedDays;
    private CheckBox repeatCheckbox;
    private TextView timeClickDialog, statusTV;
    private Button setButton, cancelButton;
    private AlarmHelper alarmHelper;
    private DataSource dataSource;

    private StationModel stationModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        // Without a current station the screen finishes before initViews, so no listener that
        // reads stationModel is ever attached.
        this.stationModel = AppApplication.getInstance().getCurrentModel();
        if (stationModel == null) {
            finish();
            return;
        }
        initViews();
    }

    private void initViews() {
        statusTV = findViewById(R.id.id_alarm_status);
        setButton = findViewById(R.id.id_alarm_set_button);
        cancelButton = findViewById(R.id.id_alarm_cancel_button);
        setButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        alarmHelper = new AlarmHelper(getApplicationContext());
        setupToolbar();
        setupCheckBox();
        setupWeekdayBar();
        setupTime();

    }

    private void setupTime() {
        timeClickDialog = findViewById(R.id.id_alarm_time);
        // Until the user picks a time, the label holds the current time, and that is what
        // getTimeAsCalender will return.
        timeClickDialog.setText(_12HourSdf.format(new Date()));
        timeClickDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTimePickerDialog();
            }
        });

    }

    private void openTimePickerDialog() {
        TimePickerDialog dialog;
        dialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                        Logger.show(hourOfDay + " " + minute);
                        try {
                            // Only the hour and minute matter here: the Calendar is used just to
                            // format the label, and the date is dropped when the text is parsed
                            // again.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);
                            timeClickDialog.setText(_12HourSdf.format(new Date(calendar.getTimeInMillis())));
                            updateStatus();
                        } catch (Exception ex) {

                        }
                    }
                }, Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                Calendar.getInstance().get(Calendar.MINUTE),
                false
        );
        dialog.setVibrate(false);
        if (!isFinishing()) dialog.show(getSupportFragmentManager(), "TIME_PICK_DIALOG");

    }

    private void updateStatus() {

        // With repeat on, the status lists the first three letters of each selected day label, so
        // "Monday" and "Friday" give "Mon, Fri"; shorter labels are used whole.
        if (repeatCheckbox.isChecked()) {

            StringBuilder builder = new StringBuilder();
            for (WeekdaysDataItem item : weekdaysDS.getWeekdaysItems()) {
                if (item.isSelected()) {
                    if (item.getLabel().length() >= 3)
                        builder.append(item.getLabel().substring(0, 3));
                    else
                        builder.append(item.getLabel());
                    builder.append(", ");
                }
            }
            // Strips the trailing ", " added after the last day; with no day selected the builder
            // is empty and the status is cleared.
            if (builder.length() > 2) {
                statusTV.setText(builder.toString().substring(0, builder.length() - 2));
            } else {
                statusTV.setText(builder.toString());
            }
        } else {
            // A one-off alarm goes off today if the chosen time is still ahead, otherwise
            // tomorrow: at 22:00 a choice of 07:30 is moved one day forward and shown as 9 hours
            // 30 minutes away.
            try {
                Date currentTime = new Date(Calendar.getInstance().getTimeInMillis());

                Calendar calendar = getTimeAsCalender();
                if (calendar != null) {
                    Date timeFromTimePicker = calendar.getTime();
                    Logger.show("Calender: " + calendar.getTime().toString());
                    // The picked time has its seconds set to zero, so choosing the current minute
                    // is already not after now and falls into the tomorrow branch.
                    if (currentTime.before(timeFromTimePicker)) {
                        statusTV.setText(getString(R.string.alarm_today_txt, getRemainingTime(calendar.getTimeInMillis())));
                    } else {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        statusTV.setText(getString(R.string.alarm_tomorrow_txt, getRemainingTime(calendar.getTimeInMillis())));
                    }

                }
            } catch (Exception ex) {

            }

        }
    }

    /*Formats the time left until the alarm, within one day, as hours and minutes*/
    private String getRemainingTime(long alarmMilli) {
        long sec = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
        long min = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
        long hr = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
        long day = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
        // Taking the remainder of one day keeps the difference under 24 hours; updateStatus passes
        // an instant after now, so it is not negative.
        long diff = (alarmMilli - Calendar.getInstance().getTimeInMillis()) % day;
        Logger.show(diff + " " + hr);
        long hours = (diff) / hr;
        Logger.show(diff + " " + hr + " " + hours);
        // Seconds are truncated: 9,000,000 ms gives hours 2 and min2 30, while anything under
        // 60,000 ms gives 0 and 0 and selects the less-than-one-minute text.
        long min2 = (diff % hr) / min;
        if (hours == 0 && min2 == 0) {
            return getString(R.string.alarm_in_less_than_one_min);
        } else if (hours == 0) {
            return getString(R.string.alarm_in_minutes, min2);
        } else {
            Logger.show(hours);
            return getString(R.string.alarm_in_hours, hours, min2);
        }

    }

    /**
     * Parsing the label yields a date in 1970, so only its hour and minute are copied onto a
     * Calendar for today, with seconds zeroed; any parse failure returns null.
     */
    private Calendar getTimeAsCalender() {

        try {
            Calendar currentTime = Calendar.getInstance();
            Calendar timePickerTime = Calendar.getInstance();
            timePickerTime.setTime(_12HourSdf.parse(timeClickDialog.getText().toString().trim()));
            currentTime.set(Calendar.HOUR_OF_DAY, timePickerTime.get(Calendar.HOUR_OF_DAY));
            currentTime.set(Calendar.MINUTE, timePickerTime.get(Calendar.MINUTE));
            currentTime.set(Calendar.SECOND, 0);
            return currentTime;
        } catch (Exception e) {

        }
        return null;
    }

    private void setupCheckBox() {
        repeatCheckbox = findViewById(R.id.id_alarm_repeat);
        repeatCheckbox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Turning repeat on reselects every day and shows the bar. Turning it off
                        // only hides the bar, so earlier selections remain and getDaysOfWeek still
                        // reports them.
                        if (isChecked) {
                            weekdaysDS.selectAll(true);
                            weekdaysDS.setVisible(true);
                        } else {
                            weekdaysDS.setVisible(false);
                        }
                        updateStatus();
                    }
                });
    }

    private void setupWeekdayBar() {
        // The bar starts on Sunday with one-letter labels, and start(this) registers this activity
        // for the weekday callbacks.
        weekdaysDS =
                new WeekdaysDataSource(this, R.id.id_alarm_weekday_bar)
                        .setFirstDayOfWeek(Calendar.SUNDAY)
                        .setNumberOfLetters(1)
                        .setFillWidth(true)
                        .setSelectedColorRes(R.color.colorAccent)
                        .setTextColorSelectedRes(android.R.color.white)
                        .setUnselectedColorRes(android.R.color.transparent)
                        .setTextColorUnselectedRes(android.R.color.black)
                        .start(this);
        // Every day starts selected, matching the state the checkbox listener sets when repeat is
        // turned on.
        weekdaysDS.selectAll(true);
    }

    private void setupToolbar() {
        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.alarm_activity_title);
        getSupportActionBar().setSubtitle(stationModel.getStationName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onWeekdaysItemClicked(int i, WeekdaysDataItem weekdaysDataItem) {
        // Rebuilt from scratch on each click with the calendar day id of every selected item.
        selectedDays = null;
        selectedDays = new ArrayList<>();
        for (WeekdaysDataItem item : weekdaysDS.getWeekdaysItems()) {
            if (item.isSelected()) {
                selectedDays.add(item.getCalendarDayId()
                );


            }
        }

    }

    @Override
    public void onWeekdaysSelected(int i, ArrayList<WeekdaysDataItem> arrayList) {
        Logger.show(i + " " + arrayList.size());
        boolean flag = false;
        for (WeekdaysDataItem item : arrayList) {
            if (item.isSelected()) {
                flag = true;
                break;
            }

        }
        // The status is refreshed only while some day is selected. The checkbox then follows the
        // selection, so clearing the last day unchecks repeat, and its listener hides the bar and
        // refreshes the status.
        if (flag) {
            updateStatus();
        }
        // If repeat was off, checking it here runs the checkbox listener, which selects every day
        // again.
        repeatCheckbox.setChecked(flag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.id_alarm_set_button:
                // Any existing alarm is removed first so that the new one replaces it; when
                // setAlarm returns false, nothing is saved and the screen stays open.
                alarmHelper.removeAlarm();
                if (alarmHelper.setAlarm(getAlarmModel())) {
                    dataSource = new DataSource(getApplicationContext());
                    dataSource.open();
                    // A second AlarmModel is built for the insert, from the same on-screen state
                    // as the one passed to setAlarm.
                    dataSource.insertAlarm(getAlarmModel());
                    dataSource.close();
                    Toast.makeText(getApplicationContext(), getString(R.string.alarm_success_set), Toast.LENGTH_SHORT).show();
                    // Analytics failures are swallowed so they cannot stop the activity from
                    // finishing.
                    try{
                        if(!TextUtils.isEmpty(timeClickDialog.getText())){
                            AnalyticsHelper.getInstance().sendAlarmEvent(timeClickDialog.getText().toString());
                        }
                    }catch (Exception e){

                    }

                    finish();
                }


                break;
            case R.id.id_alarm_cancel_button:
                alarmHelper.removeAlarm();
                finish();
                break;
        }
    }

    /**
     * Builds the alarm from the screen and the current station. The time is today at the chosen
     * hour and minute even when that time has passed, and any exception, such as a null from
     * getTimeAsCalender, makes it return null.
     */
    private AlarmModel getAlarmModel() {
        try {
            AlarmModel alarmModel = new AlarmModel();
            alarmModel.setRepeat(repeatCheckbox.isChecked());
            alarmModel.setAlarmProgramName("");
            alarmModel.setAlarmTime(getTimeAsCalender().getTimeInMillis());
            alarmModel.setDaysOfWeek(getDaysOfWeek());
            alarmModel.setAlarmStationId(stationModel.getStationId());
            alarmModel.setAlarmStationCountry(stationModel.getStationCountry());
            alarmModel.setAlarmStationGenre(stationModel.getStationGenre());
            alarmModel.setAlarmStationName(stationModel.getStationName());
            return alarmModel;
        } catch (Exception e) {
            return null;
        }


    }

    /**
     * Joins the calendar day ids of the selected days with commas, so ids 1 and 2 give "1,2"; no
     * selection gives an empty string. The repeat checkbox is not consulted.
     */
    private String getDaysOfWeek() {
        StringBuilder sb = new StringBuilder();
        for (WeekdaysDataItem item : weekdaysDS.getWeekdaysItems()) {
            if (item.isSelected()) {
                sb.append(item.getCalendarDayId());
                sb.append(",");
            }
        }
        if (sb.length() > 0) {
            String val = sb.toString().substring(0, sb.length() - 1);
            Logger.show(val);
            return val;

        }
        return "";
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

}
