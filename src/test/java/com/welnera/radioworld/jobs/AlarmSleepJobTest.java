package com.welnera.radioworld.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.support.v7.app.AlertDialog;

import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.ShortCut;
import com.welnera.radioworld.TestHost;
import com.welnera.radioworld.activities.AlarmActivity;
import com.welnera.radioworld.activities.SleepTimerActivity;
import com.welnera.radioworld.activities.SplashActivity;
import com.welnera.radioworld.activities.ViewAlarmActivity;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.models.AlarmModel;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.AlarmHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 13: the station alarm and the sleep timer, from the screen the user is on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class AlarmSleepJobTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @Test
    public void alarmSavedForAStationIsScheduledForTheFullPlayerAndItsFiringPlaysTheStation() throws Exception {
        Activity stations = tap(germany(launch()), "Rhein Welle");
        shadowOf(stations).clickMenuItem(R.id.action_alarm);
        AlarmActivity alarm = (AlarmActivity) next(stations);
        alarm.findViewById(R.id.id_alarm_time).performClick();
        pickTime(alarm, 6, 45);
        alarm.findViewById(R.id.id_alarm_set_button).performClick();
        assertTrue(alarm.isFinishing());

        ScheduledAlarm scheduled = scheduled();
        Intent fire = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(ShortCut.class.getName(), fire.getComponent().getClassName());
        assertEquals("1022", fire.getStringExtra(AlarmHelper.KEY_ALARM));
        assertNextAt(scheduled, 6, 45);

        scheduled.operation.send();
        ShortCut player = (ShortCut) next(stations);
        waitForText(player.getWindow().getDecorView(), "Rhein Welle");
        TestHost.waitFor("the alarm's station to be current", () -> "1022".equals(AppApplication.getInstance().getCurrentModel().getStationId()));
        assertNull(storedAlarm());
    }

    @Test
    public void sleepTimerShowsItsCountdownAgainWhenReopenedAndRunningOutStopsPlayback() throws Exception {
        Activity stations = tap(germany(launch()), "Rhein Welle");
        shadowOf(stations).clickMenuItem(R.id.action_sleep);
        ActivityController<SleepTimerActivity> timer = Robolectric.buildActivity(SleepTimerActivity.class,
                shadowOf(stations).getNextStartedActivity()).setup();
        assertTrue(TestHost.visibleTexts(timer.get().getWindow().getDecorView()).contains("30 minutes"));
        timer.get().findViewById(R.id.id_sleep_timer_cancel_button).performClick();
        idle(Duration.ofSeconds(5));
        assertEquals("0 : 29 : 55", text(timer.get(), R.id.id_sleep_time_text));
        timer.pause().stop().destroy();

        SleepTimerActivity again = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
        assertEquals("Stop", text(again, R.id.id_sleep_timer_cancel_button));
        idle(Duration.ofSeconds(60));
        assertTrue(text(again, R.id.id_sleep_time_text).startsWith("0 : 28 : 5"));
        idle(Duration.ofMinutes(29));
        assertTrue(again.isFinishing());
        assertTrue(stopSent());
    }

    @Test
    public void cancellingTheSleepTimerStopsItsCountdown() throws Exception {
        SleepTimerActivity timer = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
        View button = timer.findViewById(R.id.id_sleep_timer_cancel_button);
        button.performClick();
        idle(Duration.ofSeconds(2));
        button.performClick();
        assertTrue(timer.isFinishing());
        assertFalse(AppApplication.getInstance().isCountdownTicking());
        idle(Duration.ofMinutes(31));
        assertFalse(stopSent());
        assertEquals("Start", text(Robolectric.buildActivity(SleepTimerActivity.class).setup().get(), R.id.id_sleep_timer_cancel_button));
    }

    @Test
    public void aSetAlarmIsShownEditedAndRescheduledReArmedAtBootAndDeleted() throws Exception {
        storeAlarm();
        Activity stations = germany(launch());
        ViewAlarmActivity view = (ViewAlarmActivity) viewAlarmFromTheMenu(stations);
        assertEquals("Klassik Bayern", view.getSupportActionBar().getSubtitle().toString());
        assertEquals("06 : 45 AM", text(view, R.id.id_alarm_time));
        view.findViewById(R.id.id_alarm_time).performClick();
        pickTime(view, 19, 15);
        view.findViewById(R.id.id_alarm_set_button).performClick();
        assertEquals(1, alarms().getScheduledAlarms().size());
        ScheduledAlarm scheduled = scheduled();
        assertNextAt(scheduled, 19, 15);
        assertEquals("1023", shadowOf(scheduled.operation).getSavedIntent().getStringExtra(AlarmHelper.KEY_ALARM));

        AppApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(Duration.ofMillis(100));
        assertNextAt(alarms().peekNextScheduledAlarm(), 19, 15);

        viewAlarmFromTheMenu(stations).findViewById(R.id.id_alarm_cancel_button).performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(storedAlarm());
        shadowOf(stations).clickMenuItem(R.id.action_alarm);
        assertEquals(AlarmActivity.class.getName(), shadowOf(stations).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void repeatDaysRingOnTheNearestChosenDayAndATimeGoneByOrNoDayLeftRingsOnceTomorrow() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            Calendar now = midWeekZone();
            int today = now.get(Calendar.DAY_OF_WEEK), hour = now.get(Calendar.HOUR_OF_DAY) - 1;
            StationModel station = new StationModel();
            station.setStationId("1022");
            station.setStationName("Rhein Welle");
            AppApplication.getInstance().setCurrentModel(station);

            AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();
            alarm.findViewById(R.id.id_alarm_time).performClick();
            pickTime(alarm, hour, 0);
            assertTrue(text(alarm, R.id.id_alarm_status).startsWith("Tomorrow, in 2"));
            alarm.findViewById(R.id.id_alarm_repeat).performClick();
            for (int day = 1; day <= 7; day++) {
                if (day != today && day != today - 1)
                    weekday(alarm, day).performClick();
            }
            alarm.findViewById(R.id.id_alarm_set_button).performClick();
            ScheduledAlarm scheduled = scheduled();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(scheduled.triggerAtTime);
            assertEquals((today + 5) % 7 + 1, at.get(Calendar.DAY_OF_WEEK));
            assertTrue(scheduled.triggerAtTime - now.getTimeInMillis() < 6 * 24 * 3600 * 1000L);
            assertEquals((today - 1) + "," + today, storedAlarm().getDaysOfWeek());
            scheduled.operation.send();
            next(alarm);
            assertEquals(scheduled.triggerAtTime / 60000, scheduled().triggerAtTime / 60000);
            assertTrue(storedAlarm().isRepeat());

            alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();
            alarm.findViewById(R.id.id_alarm_time).performClick();
            pickTime(alarm, hour, 0);
            alarm.findViewById(R.id.id_alarm_repeat).performClick();
            for (int day = 1; day <= 7; day++)
                weekday(alarm, day).performClick();
            assertFalse(((CheckBox) alarm.findViewById(R.id.id_alarm_repeat)).isChecked());
            alarm.findViewById(R.id.id_alarm_set_button).performClick();
            assertFalse(storedAlarm().isRepeat());
            assertNextAt(scheduled(), hour, 0);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Takes a time zone where it is now 02:00 to 22:59 on Monday to Saturday, so a day and an hour lie behind. */
    private static Calendar midWeekZone() {
        for (int offset = -12; ; offset++) {
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
            Calendar now = Calendar.getInstance();
            if (now.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY && now.get(Calendar.HOUR_OF_DAY) >= 2
                    && now.get(Calendar.HOUR_OF_DAY) <= 22)
                return now;
        }
    }

    /** The button of a Calendar day in the weekday bar, which starts on Sunday. */
    private static View weekday(Activity alarm, int day) {
        return ((ViewGroup) ((ViewGroup) alarm.findViewById(R.id.id_alarm_weekday_bar)).getChildAt(0)).getChildAt(day - 1);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Activity viewAlarmFromTheMenu(Activity stations) throws Exception {
        shadowOf(stations).clickMenuItem(R.id.action_alarm);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("View alarm", options.getListView().getAdapter().getItem(0).toString());
        options.getListView().performItemClick(null, 0, 0);
        return next(stations);
    }

    /** A one-shot alarm for Klassik Bayern at 06:45, stored and scheduled as the alarm screen does. */
    private static void storeAlarm() {
        AlarmModel alarm = new AlarmModel();
        alarm.setAlarmStationId("1023");
        alarm.setAlarmStationName("Klassik Bayern");
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 6);
        at.set(Calendar.MINUTE, 45);
        alarm.setAlarmTime(at.getTimeInMillis());
        alarm.setDaysOfWeek("1,2,3,4,5,6,7");
        DataSource dataSource = new DataSource(AppApplication.getInstance());
        dataSource.open();
        dataSource.insertAlarm(alarm);
        dataSource.close();
        new AlarmHelper(AppApplication.getInstance()).setAlarm(alarm);
    }

    private static boolean stopSent() {
        for (Intent intent : shadowOf(AppApplication.getInstance()).getBroadcastIntents()) {
            if ("com.welnera.radioworld.ACTION_STOP".equals(intent.getAction()))
                return true;
        }
        return false;
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The trigger is the next hh:mm to come, within a day. */
    private static void assertNextAt(ScheduledAlarm alarm, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour + ":" + minute, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        long ahead = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(String.valueOf(ahead), ahead > 0 && ahead <= 24 * 3600 * 1000L);
    }

    /** Sets the dial of the shown time picker and taps Done. */
    private static void pickTime(FragmentActivity activity, int hour, int minute) {
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("TIME_PICK_DIALOG");
        ((RadialPickerLayout) picker.getView().findViewById(R.id.time_picker)).setTime(hour, minute);
        picker.getView().findViewById(R.id.done_button).performClick();
    }

    private static AlarmModel storedAlarm() {
        DataSource dataSource = new DataSource(AppApplication.getInstance());
        dataSource.open();
        AlarmModel alarm = dataSource.getAlarm();
        dataSource.close();
        return alarm;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AppApplication.getInstance().getSystemService(Context.ALARM_SERVICE));
    }

    /** Takes the next alarm off the schedule, as its firing or a reboot does. */
    private static ScheduledAlarm scheduled() {
        return alarms().getNextScheduledAlarm();
    }

    private static Activity launch() throws Exception {
        return next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** Browse: Deutschland's stations. */
    private static Activity germany(Activity main) throws Exception {
        waitForText(main.getWindow().getDecorView(), "Deutschland");
        Activity stations = next(tap(main, "Deutschland"));
        waitForText(stations.getWindow().getDecorView(), "Rhein Welle");
        return stations;
    }

    private static Activity tap(Activity activity, String row) {
        assertTrue(row, tapRow(activity.getWindow().getDecorView(), row));
        return activity;
    }

    /** Starts the activity that was started last. */
    private static Activity next(final Activity from) throws Exception {
        TestHost.waitFor("a started activity", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static void waitForText(final View view, final String text) throws Exception {
        TestHost.waitFor("\"" + text + "\"", () -> TestHost.visibleTexts(view).contains(text));
    }

    private static boolean tapRow(View view, String text) {
        if (view instanceof RecyclerView) {
            for (int i = 0; i < ((RecyclerView) view).getChildCount(); i++) {
                View row = ((RecyclerView) view).getChildAt(i);
                if (TestHost.visibleTexts(row).contains(text))
                    return row.performClick();
            }
        }
        for (int i = 0; view instanceof ViewGroup && view.getVisibility() == View.VISIBLE && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapRow(((ViewGroup) view).getChildAt(i), text))
                return true;
        }
        return false;
    }
}
