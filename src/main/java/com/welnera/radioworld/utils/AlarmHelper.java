/*
 * Schedules a single radio alarm that opens the ShortCut activity with the alarm's station id,
 * using an alarm model stored through DataSource. The constructor loads the stored model. setAlarm
 * computes the next fire time through getNextAlarmTime and registers it with AlarmManager, while
 * resetNextAlarm, resetAlarmAfterBoot and removeAlarm act on that same cached model. Both pending
 * intents use the same request code and target activity, so scheduling again replaces the earlier
 * alarm and cancelling finds it. A fire time keeps only the hour and minute of the model's time
 * and, for repeats, a comma-separated list of Calendar day-of-week numbers (Sunday 1 to Saturday
 * 7).
 */
package com.welnera.radioworld.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.welnera.radioworld.R;
import com.welnera.radioworld.ShortCut;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.models.AlarmModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmHelper {

    /**
     * Extra key under which setAlarm passes the alarm's station id to ShortCut.
     */
    public static final String KEY_ALARM = "alarm_key_default_rfm";

    /**
     * Request code shared by setAlarm and removeAlarm. Together with the target class it
     * identifies the one pending intent, so changing it in only one place would leave cancel
     * unable to match the scheduled alarm.
     */
    public static final int REQ_CODE_ALARM = 101918;

    private SimpleDateFormat _12HourSdf = new SimpleDateFormat("hh : mm a");

    private Context context;

    private DataSource dataSource;

    private AlarmManager alarmManager;

    /**
     * Cached alarm, null when nothing is stored; every public method except setAlarm does nothing
     * while it is null.
     */
    private AlarmModel alarmModel;

    /**
     * Reads the stored alarm once, opening and closing the data source around the read; a missing
     * alarm leaves alarmModel null.
     */
    public AlarmHelper(Context mContext) {
        this.context = mContext;
        dataSource = new DataSource(context);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        dataSource.open();
        AlarmModel alarm = dataSource.getAlarm();
        dataSource.close();
        if (alarm != null) {
            alarmModel = alarm;
        }

    }

    /**
     * Returns false and shows an error toast when the model is null or no fire time can be worked
     * out; otherwise it registers the alarm and returns true. The argument is cached before the
     * null check, so a null call also drops the cached alarm.
     */
    public boolean setAlarm(AlarmModel alarmModel) {
        //set alarm by model object
        this.alarmModel = alarmModel;
        if (alarmModel == null) {
            Toast.makeText(context, context.getString(R.string.alarm_data_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        long time = getNextAlarmTime();

        if (time == 0) {
            Toast.makeText(context, context.getString(R.string.alarm_data_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        // The station id rides along as an extra so ShortCut knows which station to start;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching pending intent instead
        // of creating a second one.
        Intent intent = new Intent(context, ShortCut.class);
        intent.putExtra(AlarmHelper.KEY_ALARM, alarmModel.getAlarmStationId());

        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                REQ_CODE_ALARM, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // API 21 and up use an alarm-clock entry, API 19–20 an exact RTC_WAKEUP alarm, and older
        // releases plain set with RTC_WAKEUP; all take the absolute wall-clock time in
        // milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(time, pendingIntent);
            alarmManager.setAlarmClock(info, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
        return true;
    }

    /**
     * A repeating alarm is scheduled again for its next matching day counted from now; a one-shot
     * alarm has its stored row deleted, though the cached model stays in memory.
     */
    public void resetNextAlarm() {
        Logger.show("Reset Alarm");
        if (alarmModel != null) {
            Logger.show("Alarm Not Null");
            if (alarmModel.isRepeat()) {
                setAlarm(alarmModel);
                Logger.show("Alarm Is Repeat " + alarmModel.getDaysOfWeek());
            } else {
                dataSource.open();
                dataSource.deleteAlarm();
                dataSource.close();
            }
        }
    }

    /**
     * Re-registers the cached alarm, repeating or not, with its next time computed from the
     * current moment.
     */
    public void resetAlarmAfterBoot() {
        if (alarmModel != null) {
            setAlarm(alarmModel);
        }
    }

    /**
     * Cancels the registered alarm and deletes the stored row. Any exception is swallowed, so a
     * failing cancel also skips the delete. This intent carries a different extra but still
     * matches the scheduled one, because intent matching ignores extras.
     */
    public void removeAlarm() {
        try {
            if (alarmModel != null) {
                Intent intent = new Intent(context, ShortCut.class);
                intent.putExtra("id", alarmModel.getAlarmStationId());
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        REQ_CODE_ALARM, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingIntent);
                dataSource.open();
                dataSource.deleteAlarm();
                dataSource.close();
            }
        } catch (Exception ignore) {

        }
    }


    /**
     * Returns the next fire time in epoch milliseconds, or 0 when the model's time can't be turned
     * into a date or, for a one-shot alarm, its calendar can't be built.
     */
    private long getNextAlarmTime() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // Today's day number is read before now is moved, and seconds are cleared so only hour and
        // minute come from the alarm.
        int _now = now.get(Calendar.DAY_OF_WEEK);
        now.set(Calendar.SECOND, 0);
        Calendar timeFormated = Calendar.getInstance();
        try {
            timeFormated.setTime(new Date(alarmModel.getAlarmTime()));
        } catch (Exception ignore) {
            return 0;
        }
        String[] daysSet = alarmModel.getDaysOfWeek().split(",");
        if (alarmModel.isRepeat() & daysSet != null) {
            boolean found = false;
            // Scans the listed days in list order and takes the first one later in the week, or
            // today if its time is still ahead, so an ascending list yields the nearest day.
            // Example: Tuesday (3) at 10:00 with days "2,5" and a 07:30 alarm skips day 2, then
            // day 5 adds 2 days and gives Thursday 07:30.
            for (int i = 0; i < daysSet.length; i++) {
                if (_now < Integer.parseInt(daysSet[i])) {
                    now.add(Calendar.DAY_OF_WEEK, Integer.parseInt(daysSet[i]) - _now);
                    now.set(Calendar.HOUR_OF_DAY, timeFormated.get(Calendar.HOUR_OF_DAY));
                    now.set(Calendar.MINUTE, timeFormated.get(Calendar.MINUTE));
                    found = true;
                    break;
                } else if (_now == Integer.parseInt(daysSet[i])) {
                    // Today counts only while the alarm's hour and minute are still ahead: at
                    // 07:10 with a 07:30 alarm the hours tie and 10 < 30 picks today, while at
                    // 07:30 exactly nothing matches.
                    if (now.get(Calendar.HOUR_OF_DAY) < timeFormated.get(Calendar.HOUR_OF_DAY)) {
                        now.set(Calendar.HOUR_OF_DAY, timeFormated.get(Calendar.HOUR_OF_DAY));
                        now.set(Calendar.MINUTE, timeFormated.get(Calendar.MINUTE));
                        found = true;
                        break;
                    } else if (now.get(Calendar.HOUR_OF_DAY) == timeFormated.get(Calendar.HOUR_OF_DAY)) {
                        if (now.get(Calendar.MINUTE) < timeFormated.get(Calendar.MINUTE)) {
                            now.set(Calendar.HOUR_OF_DAY, timeFormated.get(Calendar.HOUR_OF_DAY));
                            now.set(Calendar.MINUTE, timeFormated.get(Calendar.MINUTE));
                            found = true;
                            break;
                        }
                    }
                }
            }
            //No Day Ahead ? then find min day available
            if (!found) {
                // Every listed day is earlier in the week, or is today with its time gone by, so
                // this wraps to the first listed day.
                // Example: today Wednesday (4), days "1,2", so it adds 7 - 4 + 1 = 4 days and
                // fires Sunday.
                now.add(Calendar.DAY_OF_WEEK, 7 - _now + Integer.parseInt(daysSet[0]));
                now.set(Calendar.HOUR_OF_DAY, timeFormated.get(Calendar.HOUR_OF_DAY));
                now.set(Calendar.MINUTE, timeFormated.get(Calendar.MINUTE));
            }
            Logger.show("SET TIME: " + now.toString());
            return now.getTimeInMillis();
        } else {
            // One-shot path: today at the alarm time if that is still ahead, otherwise the same
            // time tomorrow; for example, 22:00 with a 06:00 alarm gives 06:00 tomorrow.
            Calendar cal = getTimeAsCalender();
            if (cal != null) {
                if (now.getTime().before(cal.getTime())) {
                    now.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                    now.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                } else {
                    now.add(Calendar.DAY_OF_WEEK, 1);
                    now.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                    now.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                }
                return now.getTimeInMillis();
            }
            return 0;
        }
    }

    /**
     * Builds today's date with the model's hour and minute and zero seconds, or returns null if
     * the time can't be read.
     */
    private Calendar getTimeAsCalender() {

        try {
            Calendar now = Calendar.getInstance();
            Calendar timeFormated = Calendar.getInstance();
            timeFormated.setTime(new Date(alarmModel.getAlarmTime()));
            now.set(Calendar.HOUR_OF_DAY, timeFormated.get(Calendar.HOUR_OF_DAY));
            now.set(Calendar.MINUTE, timeFormated.get(Calendar.MINUTE));
            now.set(Calendar.SECOND, 0);
            return now;
        } catch (Exception ignore) {

        }
        return null;
    }
}
