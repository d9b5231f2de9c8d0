/*
 * Keeps one shared instance that watches the message count of a single stream in Firebase Realtime
 * Database and turns timestamp strings into relative-time labels. getStationMessagesCount swaps
 * the database listener to the "message/<streamId>" node, and the listener's callbacks write
 * counts into fields the method later returns. The two date methods parse a "yyyy-MM-dd HH:mm:ss"
 * string against the current time and pick the largest non-zero unit from localized resources.
 * They differ only in the time zone used to print "now".
 */
package com.welnera.radioworld.helper;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welnera.radioworld.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FireBaseDatabaseHelper {
    /**
     * Created eagerly when the class loads, so getInstance has no null check or locking and every
     * caller shares the listener fields below.
     */
    private static final FireBaseDatabaseHelper ourInstance = new FireBaseDatabaseHelper();
    /**
     * Name of the root node whose children are keyed by stream id.
     */
    private static String RFM_GROUP_MESSAGE = "message";
    private DatabaseReference mStationMessagesCountReference;
    private ValueEventListener mMessagesCountEventListener;
    private int mMessagesCount;
    /**
     * Child count from the most recent onDataChange that found the node; it stays 0 until a
     * callback has run.
     */
    private long mTotalChildren = 0;
    /**
     * Both the server timestamp and the printed current time must follow this pattern, so any
     * difference is measured in whole seconds.
     */
    private String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private FireBaseDatabaseHelper() {
    }

    public static FireBaseDatabaseHelper getInstance() {
        return ourInstance;
    }

    /**
     * Starts or restarts observing one stream's message node and returns the count currently held,
     * which was set by an earlier callback and not by the listener attached in this call.
     */
    public long getStationMessagesCount(String streamId) {
        // Detaching the old listener first means only one stream is observed at a time; without
        // this, each call would leave another listener writing into the same fields.
        if (mStationMessagesCountReference != null && mMessagesCountEventListener != null) {
            mStationMessagesCountReference.removeEventListener(mMessagesCountEventListener);
        }
        mStationMessagesCountReference = FirebaseDatabase.getInstance().getReference().child(RFM_GROUP_MESSAGE)
                .child(streamId);

        // addValueEventListener returns the listener it was given, which is kept for the next
        // detach; Firebase delivers the node's current value and every later change
        // asynchronously.
        mMessagesCountEventListener = mStationMessagesCountReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    mTotalChildren = dataSnapshot.getChildrenCount();
                    mMessagesCount = (int) dataSnapshot.getChildrenCount();
                } else {
                    // -1 marks a stream node that does not exist, unlike 0 for a node that exists
                    // but has no children.
                    mMessagesCount = -1;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // -2 marks a listener that Firebase cancelled, for example on a permission error.
                mMessagesCount = -2;
            }
        });

        // Because the callback arrives later, the first call for a stream returns 0 or the count
        // of the previously watched stream.
        return mTotalChildren;
    }

    /**
     * Builds a relative label such as "3 hours" or "yesterday" from serverTime, read as wall-clock
     * time in the device's default zone.
     */
    public String checkDateDifference(Context context, String serverTime) {
        String date = "";
        long seconds = 0, minutes = 0, hours = 0, weeks = 0, months = 0, years = 0, days = 0;
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
        // Printing now with the same pattern and parsing it back drops milliseconds, so both dates
        // share one-second resolution.
        String current_date = simpleDateFormat.format(new Date());
        String strOldDate = serverTime;
        String strNewDate = current_date;
        //yyyy-MM-dd HH:mm:ss
        try {
            DateFormat format = new SimpleDateFormat(DATE_FORMAT);
            Date oldDate = format.parse(strOldDate);
            Date newDate = format.parse(strNewDate);

            // serverTime lies in the future; months and years stay 0 here, so future gaps are
            // shown in weeks at most.
            if (oldDate.after(newDate)) {
                long timeremaining = oldDate.getTime() - newDate.getTime();
                seconds = (timeremaining / 1000) % 60;
                minutes = (timeremaining / (60 * 1000)) % 60;
                hours = (timeremaining / (60 * 60 * 1000));
                days = (timeremaining / (24 * 60 * 60 * 1000));
                weeks = (timeremaining / (7 * 24 * 60 * 60 * 1000));

            } else if (oldDate.before(newDate)) {
                // serverTime lies in the past, the only branch that fills months and years.
                long timeremaining = newDate.getTime() - oldDate.getTime();
                seconds = (timeremaining / 1000) % 60;
                minutes = (timeremaining / (60 * 1000)) % 60;
                hours = (timeremaining / (60 * 60 * 1000));
                days = (timeremaining / (24 * 60 * 60 * 1000));
                weeks = (timeremaining / (7 * 24 * 60 * 60 * 1000));
                // A month counts as 4 weeks and a year as 12 such months: 10 weeks gives months 2
                // and years 0, so the label is "2 months", and 48 weeks already yields "1 year".
                months = weeks / 4;
                years = months / 12;
            } else if (oldDate.equals(newDate)) {
                // Equal dates leave every unit at 0, which falls through to "just now".
                long timeremaining = oldDate.getTime() - newDate.getTime();
                seconds = (timeremaining / 1000) % 60;
                minutes = (timeremaining / (60 * 1000)) % 60;
                hours = (timeremaining / (60 * 60 * 1000));
                days = (timeremaining / (24 * 60 * 60 * 1000));
                weeks = (timeremaining / (7 * 24 * 60 * 60 * 1000));
            }
            // Each unit above seconds is a total rather than a remainder, so the first non-zero
            // one in the chain, from years down, decides the label, with singular or plural text
            // chosen by comparing with 1.
            if (years != 0) {
                if (years > 1) {
                    date = String.valueOf(years + " " + context.getString(R.string.years));
                } else date = String.valueOf(years + " " + context.getString(R.string.year));
            } else if (months != 0) {
                if (months > 1)
                    date = String.valueOf(months + " " + context.getString(R.string.months));
                else
                    date = String.valueOf(months + " " + context.getString(R.string.month));
            } else if (weeks != 0) {
                if (weeks > 1)
                    date = String.valueOf(weeks + " " + context.getString(R.string.weeks));
                else date = String.valueOf(weeks + " " + context.getString(R.string.week));
            } else if (days != 0) {
                // A days value of 1 covers any gap from 24 up to just under 48 hours, in either
                // direction, and prints "yesterday".
                if (days < 2) {
                    date = context.getString(R.string.yesterday);
                } else {
                    date = String.valueOf(days + " " + context.getString(R.string.days));
                }
            } else if (hours != 0) {
                // Reached only when days is 0, so hours is below 24 here.
                if (hours > 1)
                    date = String.valueOf(hours + " " + context.getString(R.string.hours));
                else date = String.valueOf(hours + " " + context.getString(R.string.hour));
            } else if (minutes != 0) {
                if (minutes > 1)
                    date = String.valueOf(minutes + " " + context.getString(R.string.minutes));
                else
                    date = String.valueOf(minutes + " " + context.getString(R.string.minute));
            } else if (seconds != 0) {
                // Seconds always use the plural string, even for a gap of 1 second.
                date = String.valueOf(seconds + " " + context.getString(R.string.seconds));
            } else {
                // Identical timestamps produce this label.
                date = context.getString(R.string.just_now);
            }
        } catch (Exception j) {
            // A string that does not match the pattern ends here, and the method returns the empty
            // string it started with.
            j.printStackTrace();
        }
        return date;
    }

    /**
     * Same labelling as checkDateDifference, but "now" is printed in GMT, so serverTime must be a
     * GMT wall-clock time in the same pattern.
     */
    public String checkFirebaseDateDifference(Context context, String serverTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String current_date = simpleDateFormat.format(new Date());
        String strOldDate = serverTime, strNewDate = current_date;
        String date = "";
        long seconds = 0, minutes = 0, hours = 0, weeks = 0, months = 0, years = 0, days = 0;
        try {
            // Both strings are parsed in the default zone, so the zone offset cancels and only the
            // GMT wall-clock gap remains; at 12:00 GMT a serverTime of "… 11:30:00" gives "30
            // minutes".
            DateFormat format = new SimpleDateFormat(DATE_FORMAT);
            Date oldDate = format.parse(strOldDate);
            Date newDate = format.parse(strNewDate);

            if (oldDate.after(newDate)) {
                long timeremaining = oldDate.getTime() - newDate.getTime();
                seconds = (timeremaining / 1000) % 60;
                minutes = (timeremaining / (60 * 1000)) % 60;
                hours = (timeremaining / (60 * 60 * 1000));
                days = (timeremaining / (24 * 60 * 60 * 1000));
                weeks = (timeremaining / (7 * 24 * 60 * 60 * 1000));

            } else if (oldDate.before(newDate)) {
                long timeremaining = newDate.getTime() - oldDate.getTime();
                seconds = (timeremaining / 1000) % 60;
                minutes = (timeremaining / (60 * 1000)) % 60;
                hours = (timeremaining / (60 * 60 * 1000));
                days = (timeremaining / (24 * 60 * 60 * 1000));
                weeks = (timeremaining / (7 * 24 * 60 * 60 * 1000));
                months = weeks / 4;
                years = months / 12;
            } else if (oldDate.equals(newDate)) {
                long timeremaining = oldDate.getTime() - newDate.getTime();
                seconds = (timeremaining / 1000) % 60;
                minutes = (timeremaining / (60 * 1000)) % 60;
                hours = (timeremaining / (60 * 60 * 1000));
                days = (timeremaining / (24 * 60 * 60 * 1000));
                weeks = (timeremaining / (7 * 24 * 60 * 60 * 1000));
            }
            if (years != 0) {
                if (years > 1) {
                    date = String.valueOf(years + " " + context.getString(R.string.years));
                } else date = String.valueOf(years + " " + context.getString(R.string.year));
            } else if (months != 0) {
                if (months > 1)
                    date = String.valueOf(months + " " + context.getString(R.string.months));
                else
                    date = String.valueOf(months + " " + context.getString(R.string.month));
            } else if (weeks != 0) {
                if (weeks > 1)
                    date = String.valueOf(weeks + " " + context.getString(R.string.weeks));
                else date = String.valueOf(weeks + " " + context.getString(R.string.week));
            } else if (days != 0) {
                if (days < 2) {
                    date = context.getString(R.string.yesterday);
                } else {
                    date = String.valueOf(days + " " + context.getString(R.string.days));
                }
            } else if (hours != 0) {
                if (hours > 1)
                    date = String.valueOf(hours + " " + context.getString(R.string.hours));
                else date = String.valueOf(hours + " " + context.getString(R.string.hour));
            } else if (minutes != 0) {
                if (minutes > 1)
                    date = String.valueOf(minutes + " " + context.getString(R.string.minutes));
                else
                    date = String.valueOf(minutes + " " + context.getString(R.string.minute));
            } else if (seconds != 0) {
                date = String.valueOf(seconds + " " + context.getString(R.string.seconds));
            } else {
                date = context.getString(R.string.just_now);
            }
        } catch (Exception j) {
            j.printStackTrace();
        }
        return date;
    }

}
