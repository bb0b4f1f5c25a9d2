/*
 * The constructor builds the dialog once and registers this object as the value listener of all
 * six wheels and the click listener of both buttons. show loads a timestamp into the wheels.
 * Changes to year or month re-limit the day wheel, and the OK click reads the wheels back into a
 * Calendar. The scroll-loop flag is stored because changing the day wheel's range makes its
 * wrapping need to be set again.
 */
package com.zenvedex.widget.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;

import com.zenvedex.regomii.jh.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * A dialog of number wheels for year, month, day, hour and minute (and second when precise time
 * is shown). OK hands the chosen local time in epoch milliseconds to the callback; cancel, Back
 * or a tap outside close it without a call.
 */
public class CustomDatePicker implements View.OnClickListener, NumberPicker.OnValueChangeListener {

    public interface Callback {
        void onTimeSelected(long timestamp);
    }

    /**
     * The span of a signed 32-bit count of seconds since 1970, which is how the panel keeps time.
     */
    private static final int MIN_YEAR = 1970;
    private static final int MAX_YEAR = 2037;

    /**
     * Pads the month, day and time wheels to two digits, e.g. 5 shows as "05". Locale.US keeps
     * Western digits whatever the device locale.
     */
    private static final NumberPicker.Formatter TWO_DIGITS = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            return String.format(Locale.US, "%02d", value);
        }
    };

    private final Callback callback;
    private final Dialog dialog;
    private final NumberPicker npYear, npMonth, npDay, npHour, npMinute, npSecond;
    /**
     * Kept so updateDayRange can apply wrapping again after it changes the day wheel's maximum.
     */
    private boolean scrollLoop = true;

    public CustomDatePicker(Context context, Callback callback) {
        this.callback = callback;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.widget_date_picker);
        npYear = initPicker(R.id.widget_np_year, MIN_YEAR, MAX_YEAR, null);
        npMonth = initPicker(R.id.widget_np_month, 1, 12, TWO_DIGITS);
        npDay = initPicker(R.id.widget_np_day, 1, 31, TWO_DIGITS);
        npHour = initPicker(R.id.widget_np_hour, 0, 23, TWO_DIGITS);
        npMinute = initPicker(R.id.widget_np_minute, 0, 59, TWO_DIGITS);
        npSecond = initPicker(R.id.widget_np_second, 0, 59, TWO_DIGITS);
        dialog.findViewById(R.id.widget_date_cancel).setOnClickListener(this);
        dialog.findViewById(R.id.widget_date_ok).setOnClickListener(this);
        // The seconds wheel starts hidden, so OK reports whole minutes unless
        // setCanShowPreciseTime(true) is called.
        setCanShowPreciseTime(false);
    }

    /**
     * Finds a wheel in the dialog's layout and fixes its range and display. It blocks focus on the
     * wheel's inner text field, so values change only by scrolling, not by typing. It then
     * registers this object for value changes.
     */
    private NumberPicker initPicker(int id, int min, int max, NumberPicker.Formatter formatter) {
        NumberPicker picker = dialog.findViewById(id);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setFormatter(formatter);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener(this);
        return picker;
    }

    /**
     * Back and a tap outside are switched together.
     */
    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
    }

    /**
     * Shows or hides the seconds wheel; hidden, the seconds are 0.
     */
    public void setCanShowPreciseTime(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        npSecond.setVisibility(visibility);
        dialog.findViewById(R.id.widget_date_second_colon).setVisibility(visibility);
    }

    public void setScrollLoop(boolean loop) {
        scrollLoop = loop;
        for (NumberPicker picker : new NumberPicker[]{npYear, npMonth, npDay, npHour, npMinute, npSecond}) {
            picker.setWrapSelectorWheel(loop);
        }
    }

    /**
     * Whether the dialog slides in and out.
     */
    public void setCanShowAnim(boolean anim) {
        // 0 means no window animation.
        dialog.getWindow().setWindowAnimations(anim ? android.R.style.Animation_Dialog : 0);
    }

    /**
     * Loads the local-time fields of timestamp; Calendar months are 0-based, hence the +1.
     * setValue does not fire onValueChange, so the day range is updated explicitly, after year and
     * month are set and before the day. Otherwise a day such as 31 could be clamped or wrapped
     * against a range left over from an earlier month, such as February's 28. Years outside the
     * wheel's range are not shown as given.
     */
    public void show(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        npYear.setValue(calendar.get(Calendar.YEAR));
        npMonth.setValue(calendar.get(Calendar.MONTH) + 1);
        updateDayRange();
        npDay.setValue(calendar.get(Calendar.DAY_OF_MONTH));
        npHour.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        npMinute.setValue(calendar.get(Calendar.MINUTE));
        npSecond.setValue(calendar.get(Calendar.SECOND));
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Sets the day wheel's maximum to the length of the chosen month, e.g. year 2024 month 2 gives
     * 29 and 2023 month 2 gives 28. clear() drops the current time so only year, month and day 1
     * count. If the current day is above the new maximum, the wheel lowers it, e.g. 31 becomes 28.
     * setMaxValue resets the wheel's wrapping, so the stored flag is applied again.
     */
    private void updateDayRange() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(npYear.getValue(), npMonth.getValue() - 1, 1);
        npDay.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        npDay.setWrapSelectorWheel(scrollLoop);
    }

    /**
     * Only year and month change how many days the month has; the other wheels need no follow-up.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (picker == npYear || picker == npMonth) {
            updateDayRange();
        }
    }

    /**
     * Both buttons close the dialog first, and only OK builds a time. With the seconds wheel
     * hidden the seconds count as 0, so 2024-03-05 14:07 gives the epoch milliseconds of 14:07:00
     * local time. clear() also zeroes the milliseconds.
     */
    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.widget_date_ok) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(npYear.getValue(), npMonth.getValue() - 1, npDay.getValue(), npHour.getValue(),
                    npMinute.getValue(), npSecond.getVisibility() == View.VISIBLE ? npSecond.getValue() : 0);
            callback.onTimeSelected(calendar.getTimeInMillis());
        }
    }
}
