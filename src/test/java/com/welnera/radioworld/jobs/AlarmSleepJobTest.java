/*
 * Drives the station alarm and the sleep timer through Robolectric activities, starting from the
 * splash screen and the Deutschland station list, and checks what reaches AlarmManager, the alarm
 * table and the media controller. The tests chain small helpers: germany() and tap() reach a
 * station row, next() builds whatever activity was started last, pickTime() and save() fill in an
 * alarm screen, and scheduled() pops the next alarm from the shadow AlarmManager, so a later read
 * sees only alarms set after it. The media shadows in @Config route playback through MediaHost,
 * and waitForState() polls the controller until the expected station reaches the expected state.
 * Time moves only when idle() advances the main looper.
 */
package com.welnera.radioworld.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.MediaHost;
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

import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The station alarm and the sleep timer, from the screen the user is on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp", shadows = {MediaHost.Session.class, MediaHost.Controller.class,
        MediaHost.Transport.class, MediaHost.Starts.class})
public class AlarmSleepJobTest {

    @Before
    public void setUp() throws Exception {
        MediaHost.start();
    }

    @Test
    public void alarmSavedForAStationIsScheduledForTheFullPlayerAndItsFiringPlaysTheStation() throws Exception {
        // The station list stays the activity whose started intents the later steps read.
        Activity stations = tap(germany(), "Rhein Welle");
        shadowOf(stations).clickMenuItem(R.id.action_alarm);
        // Saving 06:45 must close the alarm screen.
        assertTrue(save(pickTime((AlarmActivity) next(stations), 6, 45)).isFinishing());
        // Popping the alarm here means the list is empty again until something new is scheduled.
        ScheduledAlarm scheduled = scheduled();
        // The PendingIntent must open ShortCut and carry the station id under KEY_ALARM, so the
        // firing knows which station to play.
        Intent fire = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(ShortCut.class.getName(), fire.getComponent().getClassName());
        assertEquals("1022", fire.getStringExtra(AlarmHelper.KEY_ALARM));
        assertNextAt(scheduled, 6, 45);

        // Another station, 1023, plays first, so the alarm's effect shows as a switch back to
        // 1022.
        waitForState(tap(stations, "Klassik Bayern"), STATE_PLAYING, "1023");
        // send() fires the PendingIntent as AlarmManager would at 06:45.
        scheduled.operation.send();
        waitForState(next(stations), STATE_PLAYING, "1022");
        // A one-time alarm is gone from storage once it has fired.
        assertNull(storedAlarm());
    }

    @Test
    public void sleepTimerShowsItsCountdownAgainWhenReopenedAndRunningOutStopsPlayback() throws Exception {
        // Playback must be running so that the timer running out has something to pause.
        Activity stations = waitForState(tap(germany(), "Rhein Welle"), STATE_PLAYING, "1022");
        shadowOf(stations).clickMenuItem(R.id.action_sleep);
        // Built with the intent the sleep menu item started.
        ActivityController<SleepTimerActivity> timer = Robolectric.buildActivity(SleepTimerActivity.class,
                shadowOf(stations).getNextStartedActivity()).setup();
        // Before starting, the screen shows the 30 minute default.
        assertEquals("30 minutes", text(timer.get(), R.id.id_sleep_time_text));
        // This button starts the countdown; once running, its label reads Stop.
        timer.get().findViewById(R.id.id_sleep_timer_cancel_button).performClick();
        idle(Duration.ofSeconds(5));
        // Five seconds after the start, 30:00 has become 0 : 29 : 55.
        assertEquals("0 : 29 : 55", text(timer.get(), R.id.id_sleep_time_text));
        // The first screen is fully destroyed, so the countdown has to live on outside it.
        timer.pause().stop().destroy();

        // Opened without an intent, the screen must find the running timer on its own.
        SleepTimerActivity again = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
        assertEquals("Stop", text(again, R.id.id_sleep_timer_cancel_button));
        idle(Duration.ofSeconds(60));
        // 5 s plus 60 s gone: 1800 - 65 = 1735 s, that is 28 min 55 s; the prefix also accepts 50
        // to 59 seconds, allowing for tick rounding.
        assertTrue(text(again, R.id.id_sleep_time_text).startsWith("0 : 28 : 5"));
        // 65 s plus 29 min is 30 min 5 s, just past the timer's end, so the screen closes itself.
        idle(Duration.ofMinutes(29));
        assertTrue(again.isFinishing());
        // Running out pauses the same station rather than clearing it.
        waitForState(stations, STATE_PAUSED, "1022");
    }

    @Test
    public void cancellingTheSleepTimerStopsItsCountdown() throws Exception {
        // A fresh timer with the 30 minute default.
        SleepTimerActivity timer = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
        View button = timer.findViewById(R.id.id_sleep_timer_cancel_button);
        button.performClick();
        idle(Duration.ofSeconds(2));
        // The same button stops what its first click started, and stopping closes the screen.
        button.performClick();
        assertTrue(timer.isFinishing());
        // Idling past the full 30 minutes shows the cancelled countdown never sent its stop
        // broadcast.
        idle(Duration.ofMinutes(31));
        assertTrue(shadowOf(AppApplication.getInstance()).getBroadcastIntents().stream()
                .noneMatch(sent -> "com.welnera.radioworld.ACTION_STOP".equals(sent.getAction())));
    }

    @Test
    public void aSetAlarmIsShownEditedAndRescheduledReArmedAtBootAndDeleted() throws Exception {
        Activity stations = tap(germany(), "Klassik Bayern");
        shadowOf(stations).clickMenuItem(R.id.action_alarm);
        // Klassik Bayern is station 1023, which the reschedule check below expects.
        save(pickTime((AlarmActivity) next(stations), 6, 45));
        ViewAlarmActivity view = (ViewAlarmActivity) viewAlarmFromTheMenu(stations);
        assertEquals("Klassik Bayern", view.getSupportActionBar().getSubtitle().toString());
        // The view screen shows the time in 12-hour form with zero padding.
        assertEquals("06 : 45 AM", text(view, R.id.id_alarm_time));
        // Editing on the view screen must replace the 06:45 alarm, so only one remains scheduled.
        save(pickTime(view, 19, 15));
        assertEquals(1, alarms().getScheduledAlarms().size());
        ScheduledAlarm scheduled = scheduled();
        assertNextAt(scheduled, 19, 15);
        assertEquals("1023", shadowOf(scheduled.operation).getSavedIntent().getStringExtra(AlarmHelper.KEY_ALARM));

        // The schedule was emptied by scheduled() above, so an alarm found after the boot
        // broadcast proves the stored one was armed again.
        AppApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(Duration.ofMillis(100));
        assertNextAt(alarms().peekNextScheduledAlarm(), 19, 15);

        // The cancel button on the view screen deletes the alarm: nothing scheduled and nothing
        // stored.
        viewAlarmFromTheMenu(stations).findViewById(R.id.id_alarm_cancel_button).performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(storedAlarm());
        // With no alarm stored, the alarm menu goes straight to AlarmActivity instead of the
        // choice dialog.
        shadowOf(stations).clickMenuItem(R.id.action_alarm);
        assertEquals(AlarmActivity.class.getName(), shadowOf(stations).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void repeatDaysRingOnTheNearestChosenDayAndATimeGoneByOrNoDayLeftRingsOnceTomorrow() throws Exception {
        // midWeekZone() changes the default zone, so it is put back in the finally block.
        TimeZone zone = TimeZone.getDefault();
        try {
            Calendar now = midWeekZone();
            // midWeekZone() gives Monday to Saturday (Calendar days 2 to 7) and an hour of 2 to
            // 22, so today - 1 is a real day from 1 to 6 and hour, one below now, has already gone
            // by today.
            int today = now.get(Calendar.DAY_OF_WEEK), hour = now.get(Calendar.HOUR_OF_DAY) - 1;
            StationModel station = new StationModel();
            station.setStationId("1022");
            // AlarmActivity is built here without the station screen, so the current station is
            // set directly.
            AppApplication.getInstance().setCurrentModel(station);

            AlarmActivity alarm = pickTime(Robolectric.buildActivity(AlarmActivity.class).setup().get(), hour, 0);
            // Without repeat, hour:00 from about hour+1:mm now rings tomorrow, 22 to 23 hours
            // ahead, which the prefix "in 2" accepts.
            assertTrue(text(alarm, R.id.id_alarm_status).startsWith("Tomorrow, in 2"));
            // The clicks leave only yesterday's and today's weekdays chosen, as the stored days
            // check shows.
            alarm.findViewById(R.id.id_alarm_repeat).performClick();
            for (int day = 1; day <= 7; day++) {
                if (day != today && day != today - 1)
                    weekday(alarm, day).performClick();
            }
            save(alarm);
            ScheduledAlarm scheduled = scheduled();
            // Yesterday's weekday, six days on at an hour before now: 5 whole days ahead.
            assertEquals(5, Duration.ofMillis(scheduled.triggerAtTime - now.getTimeInMillis()).toDays());
            // Days are stored as Calendar numbers, comma separated and ascending.
            assertEquals((today - 1) + "," + today, storedAlarm().getDaysOfWeek());
            scheduled.operation.send();
            // Builds the screen the firing started, so its start-up runs.
            next(alarm);
            // A repeating alarm is scheduled again after it fires; compared by whole minutes, the
            // new trigger is the same as the one just popped, since yesterday's weekday is still
            // the nearest.
            assertEquals(scheduled.triggerAtTime / 60000, scheduled().triggerAtTime / 60000);
            assertTrue(storedAlarm().isRepeat());

            alarm = pickTime(Robolectric.buildActivity(AlarmActivity.class).setup().get(), hour, 0);
            alarm.findViewById(R.id.id_alarm_repeat).performClick();
            for (int day = 1; day <= 7; day++)
                weekday(alarm, day).performClick();
            // Unchoosing all seven days unticks the repeat box by itself.
            assertFalse(((CheckBox) alarm.findViewById(R.id.id_alarm_repeat)).isChecked());
            save(alarm);
            assertFalse(storedAlarm().isRepeat());
            // With no day left, the alarm is saved as a one-off and rings at hour:00 tomorrow,
            // within a day.
            assertNextAt(scheduled(), hour, 0);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** A time zone where it is now 02:00 to 22:59, Monday to Saturday: a day and an hour lie behind. */
    private static Calendar midWeekZone() {
        // Offsets start at GMT-12 and rise by one hour per step, moving the local clock an hour
        // later each time, until day and hour fit.
        for (int offset = -12; ; offset++) {
            // "%+03d" always prints a sign and two digits: -12 gives "GMT-12:00", 5 gives
            // "GMT+05:00".
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            if (now.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY && hour >= 2 && hour <= 22)
                return now;
        }
    }

    /** The button of a Calendar day in the weekday bar, which starts on Sunday. */
    private static View weekday(Activity alarm, int day) {
        // The bar's first child holds the day buttons in order, so Calendar day 1 is child 0.
        return ((ViewGroup) ((ViewGroup) alarm.findViewById(R.id.id_alarm_weekday_bar)).getChildAt(0)).getChildAt(day - 1);
    }

    /** Taps the time, turns the picker's dial to the given time and taps Done. */
    private static <T extends FragmentActivity> T pickTime(T alarm, int hour, int minute) {
        alarm.findViewById(R.id.id_alarm_time).performClick();
        // Idling lets the dialog fragment be added before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        View picker = ((TimePickerDialog) alarm.getSupportFragmentManager().findFragmentByTag("TIME_PICK_DIALOG")).getView();
        ((RadialPickerLayout) picker.findViewById(R.id.time_picker)).setTime(hour, minute);
        // Done hands the dialed time back to the screen, which is then returned for chaining.
        picker.findViewById(R.id.done_button).performClick();
        return alarm;
    }

    private static Activity save(Activity alarm) {
        // The set button both stores and schedules, as the callers' checks show.
        alarm.findViewById(R.id.id_alarm_set_button).performClick();
        return alarm;
    }

    private static Activity viewAlarmFromTheMenu(Activity stations) throws Exception {
        // With an alarm stored, the alarm menu shows a dialog whose first item opens the alarm's
        // view screen.
        shadowOf(stations).clickMenuItem(R.id.action_alarm);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        return next(stations);
    }

    /** The trigger is the next hh:mm to come, within a day. */
    private static void assertNextAt(ScheduledAlarm alarm, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // Hour and minute are compared without padding, so 06:45 is "6:45" and hour:00 is
        // "hour:0".
        assertEquals(hour + ":" + minute, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        long ahead = alarm.triggerAtTime - System.currentTimeMillis();
        // The trigger must be strictly ahead and at most 24 h away, so a time gone by today has to
        // land tomorrow.
        assertTrue(ahead > 0 && ahead <= 24 * 3600 * 1000L);
    }

    private static AlarmModel storedAlarm() {
        // Opens its own DataSource and closes it after the read; the result is null when no alarm
        // is stored.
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

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(Duration duration) {
        // idleFor() moves the looper clock forward and runs every task that falls due, including
        // countdown ticks.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** From the launcher, Browse: Deutschland's stations. */
    private static Activity germany() throws Exception {
        // The splash screen starts the main screen, which next() builds.
        Activity main = next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // Rows arrive asynchronously, so the wait lasts until the Deutschland row is visible.
        TestHost.waitFor("Deutschland", () -> TestHost.visibleTexts(main.getWindow().getDecorView()).contains("Deutschland"));
        Activity stations = next(tap(main, "Deutschland"));
        TestHost.waitFor("its stations", () -> TestHost.visibleTexts(stations.getWindow().getDecorView()).contains("Rhein Welle"));
        return stations;
    }

    /** Starts the activity that was started last. */
    private static Activity next(Activity from) throws Exception {
        // Waits until an activity has been started, then takes its intent and builds that class
        // with it through the full setup lifecycle.
        TestHost.waitFor("a started activity", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static Activity waitForState(Activity activity, int state, String stationId) throws Exception {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        // Polls until the controller reports both the state and the station id as media id.
        TestHost.waitFor(stationId + " in state " + state, () -> controller.getPlaybackState() != null
                && controller.getPlaybackState().getState() == state && controller.getMetadata() != null
                && stationId.equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)));
        return activity;
    }

    private static Activity tap(Activity activity, String row) {
        // The row text is the failure message when no row matches.
        assertTrue(row, tapRow(activity.getWindow().getDecorView(), row));
        return activity;
    }

    private static boolean tapRow(View view, String text) {
        // A row is a direct child of a RecyclerView showing the text; the click goes to that row.
        if (view.getParent() instanceof RecyclerView && TestHost.visibleTexts(view).contains(text))
            return view.performClick();
        // Only shown ViewGroups are searched, depth first, and the first matching row in child
        // order is clicked.
        for (int i = 0; view instanceof ViewGroup && view.isShown() && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapRow(((ViewGroup) view).getChildAt(i), text))
                return true;
        }
        return false;
    }
}
