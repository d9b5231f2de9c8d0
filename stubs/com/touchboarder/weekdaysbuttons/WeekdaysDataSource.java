/*
 * Stand-in for the weekdays-buttons-bar library (not served): seven day toggles in a row, placed
 * in the activity's view with the given id (a ViewGroup, or a ViewStub that the row replaces).
 * A tap toggles a day and calls back with that day and with all the days; selecting from code
 * calls nothing back.
 */
package com.touchboarder.weekdaysbuttons;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Builds seven round day toggles into a horizontal row, ordered from the configured first day, and
 * adds that row inside the view with the given id, or puts it in place of a ViewStub with that id.
 * The first-day, letter-count and fill-width setters only take effect if called before start,
 * which builds the row from them. updateButton repaints a toggle from its item's selected flag,
 * and only taps reach the callback.
 */
public class WeekdaysDataSource {

    private final AppCompatActivity mActivity;
    private final int mViewId;
    private final ArrayList<WeekdaysDataItem> mItems = new ArrayList<>();
    private final ArrayList<TextView> mButtons = new ArrayList<>();
    private View mBar;
    private Callback mCallback;
    private int mFirstDayOfWeek = Calendar.SUNDAY;
    private int mNumberOfLetters = 3;
    private boolean mFillWidth;
    private int mSelectedColorRes = android.R.color.darker_gray;
    private int mTextColorSelectedRes = android.R.color.white;
    private int mUnselectedColorRes = android.R.color.transparent;
    private int mTextColorUnselectedRes = android.R.color.black;

    public interface Callback {

        void onWeekdaysItemClicked(int attachId, WeekdaysDataItem item);

        void onWeekdaysSelected(int attachId, ArrayList<WeekdaysDataItem> items);
    }

    public WeekdaysDataSource(AppCompatActivity activity, int viewId) {
        mActivity = activity;
        mViewId = viewId;
    }

    public WeekdaysDataSource setFirstDayOfWeek(int firstDayOfWeek) {
        mFirstDayOfWeek = firstDayOfWeek;
        return this;
    }

    public WeekdaysDataSource setNumberOfLetters(int numberOfLetters) {
        mNumberOfLetters = numberOfLetters;
        return this;
    }

    public WeekdaysDataSource setFillWidth(boolean fillWidth) {
        mFillWidth = fillWidth;
        return this;
    }

    public WeekdaysDataSource setSelectedColorRes(int colorRes) {
        mSelectedColorRes = colorRes;
        return this;
    }

    public WeekdaysDataSource setTextColorSelectedRes(int colorRes) {
        mTextColorSelectedRes = colorRes;
        return this;
    }

    public WeekdaysDataSource setUnselectedColorRes(int colorRes) {
        mUnselectedColorRes = colorRes;
        return this;
    }

    public WeekdaysDataSource setTextColorUnselectedRes(int colorRes) {
        mTextColorUnselectedRes = colorRes;
        return this;
    }

    /** Builds the row of days into the view and starts calling back on taps. */
    public WeekdaysDataSource start(Callback callback) {
        mCallback = callback;
        LinearLayout row = new LinearLayout(mActivity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        String[] names = new DateFormatSymbols().getWeekdays();
        int size = (int) (40 * mActivity.getResources().getDisplayMetrics().density);
        for (int i = 0; i < 7; i++) {
            final int index = i;
            // With Calendar.MONDAY (2) as the first day, i = 6 gives (2 - 1 + 6) % 7 + 1 = 1,
            // which is Sunday, so the week wraps back to its start.
            int day = (mFirstDayOfWeek - 1 + i) % 7 + 1;
            mItems.add(new WeekdaysDataItem(day, names[day]));
            TextView button = new TextView(mActivity);
            button.setText(names[day].substring(0, Math.min(mNumberOfLetters, names[day].length())));
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WeekdaysDataItem item = mItems.get(index);
                    item.setSelected(!item.isSelected());
                    updateButton(index);
                    mCallback.onWeekdaysItemClicked(mViewId, item);
                    mCallback.onWeekdaysSelected(mViewId, mItems);
                }
            });
            LinearLayout.LayoutParams params = mFillWidth
                    ? new LinearLayout.LayoutParams(0, size, 1f) : new LinearLayout.LayoutParams(size, size);
            row.addView(button, params);
            mButtons.add(button);
            updateButton(i);
        }
        View view = mActivity.findViewById(mViewId);
        if (view instanceof ViewStub) {
            ViewGroup parent = (ViewGroup) view.getParent();
            int position = parent.indexOfChild(view);
            parent.removeView(view);
            row.setId(mViewId);
            parent.addView(row, position, view.getLayoutParams());
            mBar = row;
        } else {
            ((ViewGroup) view).addView(row, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mBar = view;
        }
        return this;
    }

    public void selectAll(boolean selected) {
        for (int i = 0; i < mItems.size(); i++) {
            mItems.get(i).setSelected(selected);
            updateButton(i);
        }
    }

    /** Selects exactly the given Calendar days. */
    public void setSelectedDays(int... days) {
        for (int i = 0; i < mItems.size(); i++) {
            boolean selected = false;
            for (int day : days) {
                selected |= mItems.get(i).getCalendarDayId() == day;
            }
            mItems.get(i).setSelected(selected);
            updateButton(i);
        }
    }

    public void setVisible(boolean visible) {
        mBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public ArrayList<WeekdaysDataItem> getWeekdaysItems() {
        return mItems;
    }

    private void updateButton(int index) {
        boolean selected = mItems.get(index).isSelected();
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(ContextCompat.getColor(mActivity, selected ? mSelectedColorRes : mUnselectedColorRes));
        TextView button = mButtons.get(index);
        button.setBackground(background);
        button.setTextColor(ContextCompat.getColor(mActivity, selected ? mTextColorSelectedRes : mTextColorUnselectedRes));
    }
}
