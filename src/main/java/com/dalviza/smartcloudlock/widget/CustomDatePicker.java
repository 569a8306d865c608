package com.dalviza.smartcloudlock.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;

import com.dalviza.smartcloudlock.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date-time picker dialog. Times go in and come out as "yyyy-MM-dd HH:mm". Only times from the
 * start to the end given to the constructor can be picked: each wheel offers only the values that
 * keep the pick inside that range, and a day beyond the month's length falls back to its last day.
 *
 * The dialog opens on the constructor's initial time when that lies inside the range; otherwise
 * (an earlier pick that is now in the past, or no valid text) on the time given to show(), brought
 * inside the range. "确定" hands the pick to the ResultHandler.
 */
public class CustomDatePicker implements NumberPicker.OnValueChangeListener {

    public interface ResultHandler {
        void handle(String time);
    }

    private static final String FORMAT = "yyyy-MM-dd HH:mm";

    private final Activity activity;
    private final ResultHandler handler;
    private final Calendar startTime;
    private final Calendar endTime;
    private final Calendar initialTime;
    /**
     * The current pick. After keepInRange it always lies between startTime and endTime.
     */
    private final Calendar selected = Calendar.getInstance();

    private boolean isLoop = true;
    private boolean showSpecificTime = false;

    private NumberPicker yearPicker, monthPicker, dayPicker, hourPicker, minutePicker;

    /**
     * Null or unparsable texts become null. A null start or end makes show() return at once; a
     * null initial time falls back to the time given to show().
     */
    public CustomDatePicker(Activity activity, ResultHandler resultHandler, String startDate, String endDate, String initialDate) {
        this.activity = activity;
        this.handler = resultHandler;
        this.startTime = parse(startDate);
        this.endTime = parse(endDate);
        this.initialTime = parse(initialDate);
    }

    /** Whether the wheels wrap around from their last value to their first. */
    public void setIsLoop(boolean isLoop) {
        this.isLoop = isLoop;
    }

    /** Whether hour and minute can be picked, not only the date. */
    public void showSpecificTime(boolean show) {
        this.showSpecificTime = show;
    }

    public void show(String time) {
        // Without a range to pick from there is nothing to show.
        if (startTime == null || endTime == null || !startTime.before(endTime)) {
            return;
        }
        Calendar opening = initialTime;
        if (opening == null || opening.before(startTime) || opening.after(endTime)) {
            opening = parse(time);
        }
        // When neither time parses, the dialog opens on the start of the range.
        selected.setTimeInMillis(opening == null ? startTime.getTimeInMillis() : opening.getTimeInMillis());
        keepInRange();

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_date_picker, null);
        yearPicker = initPicker(view, R.id.dialog_date_picker_year);
        monthPicker = initPicker(view, R.id.dialog_date_picker_month);
        dayPicker = initPicker(view, R.id.dialog_date_picker_day);
        hourPicker = initPicker(view, R.id.dialog_date_picker_hour);
        minutePicker = initPicker(view, R.id.dialog_date_picker_minute);
        // With the time wheels hidden, the hour and minute of the opening time stay in the pick
        // and in the text handed back.
        view.findViewById(R.id.dialog_date_picker_time).setVisibility(showSpecificTime ? View.VISIBLE : View.GONE);
        updatePickers();

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        view.findViewById(R.id.dialog_date_picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.dialog_date_picker_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.handle(new SimpleDateFormat(FORMAT, Locale.CHINA).format(selected.getTime()));
                dialog.dismiss();
            }
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** A wheel moved: take its value, bring the pick back inside the range, refresh all wheels. */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        int year = selected.get(Calendar.YEAR);
        int month = selected.get(Calendar.MONTH);
        int day = selected.get(Calendar.DAY_OF_MONTH);
        if (picker == yearPicker) {
            year = newVal;
        } else if (picker == monthPicker) {
            // The wheel shows months 1-12, while Calendar counts them 0-11.
            month = newVal - 1;
        } else if (picker == dayPicker) {
            day = newVal;
        } else if (picker == hourPicker) {
            selected.set(Calendar.HOUR_OF_DAY, newVal);
        } else if (picker == minutePicker) {
            selected.set(Calendar.MINUTE, newVal);
        }
        // The day goes to 1 before the year and month change, so a day missing from the new month
        // cannot roll over. Day 31 moved to April would otherwise become the 1st of May; here it
        // is clamped to the 30th. Day 29 of February moved to a non-leap year becomes the 28th.
        selected.set(Calendar.DAY_OF_MONTH, 1);
        selected.set(Calendar.YEAR, year);
        selected.set(Calendar.MONTH, month);
        selected.set(Calendar.DAY_OF_MONTH, Math.min(day, selected.getActualMaximum(Calendar.DAY_OF_MONTH)));
        // Changing a larger unit can push the pick outside the range. It then snaps to that end of
        // the range exactly.
        keepInRange();
        updatePickers();
    }

    private void keepInRange() {
        if (selected.before(startTime)) {
            selected.setTimeInMillis(startTime.getTimeInMillis());
        } else if (selected.after(endTime)) {
            selected.setTimeInMillis(endTime.getTimeInMillis());
        }
    }

    /** Each wheel offers the values allowed by the range given the larger units already picked. */
    private void updatePickers() {
        boolean startYear = same(Calendar.YEAR, startTime);
        boolean endYear = same(Calendar.YEAR, endTime);
        // The flags chain, so a bound limits a wheel only while every larger unit equals that
        // bound's. With a start at 10:30, the minute wheel begins at 30 only on the start day at
        // hour 10.
        boolean startMonth = startYear && same(Calendar.MONTH, startTime);
        boolean endMonth = endYear && same(Calendar.MONTH, endTime);
        boolean startDay = startMonth && same(Calendar.DAY_OF_MONTH, startTime);
        boolean endDay = endMonth && same(Calendar.DAY_OF_MONTH, endTime);
        boolean startHour = startDay && same(Calendar.HOUR_OF_DAY, startTime);
        boolean endHour = endDay && same(Calendar.HOUR_OF_DAY, endTime);

        setRange(yearPicker, startTime.get(Calendar.YEAR), endTime.get(Calendar.YEAR), selected.get(Calendar.YEAR));
        setRange(monthPicker, startYear ? startTime.get(Calendar.MONTH) + 1 : 1,
                endYear ? endTime.get(Calendar.MONTH) + 1 : 12, selected.get(Calendar.MONTH) + 1);
        setRange(dayPicker, startMonth ? startTime.get(Calendar.DAY_OF_MONTH) : 1,
                endMonth ? endTime.get(Calendar.DAY_OF_MONTH) : selected.getActualMaximum(Calendar.DAY_OF_MONTH),
                selected.get(Calendar.DAY_OF_MONTH));
        setRange(hourPicker, startDay ? startTime.get(Calendar.HOUR_OF_DAY) : 0,
                endDay ? endTime.get(Calendar.HOUR_OF_DAY) : 23, selected.get(Calendar.HOUR_OF_DAY));
        setRange(minutePicker, startHour ? startTime.get(Calendar.MINUTE) : 0,
                endHour ? endTime.get(Calendar.MINUTE) : 59, selected.get(Calendar.MINUTE));
    }

    private boolean same(int field, Calendar other) {
        return selected.get(field) == other.get(field);
    }

    private void setRange(NumberPicker picker, int min, int max, int value) {
        // The bounds change in an order that never leaves min above max between the two calls.
        // When the new min is above the current max, the max is raised first.
        if (min > picker.getMaxValue()) {
            picker.setMaxValue(max);
            picker.setMinValue(min);
        } else {
            picker.setMinValue(min);
            picker.setMaxValue(max);
        }
        // Set after the bounds so that the value lies within them.
        picker.setValue(value);
        picker.setWrapSelectorWheel(isLoop);
    }

    private NumberPicker initPicker(View view, int id) {
        NumberPicker picker = view.findViewById(id);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // One-digit values are padded, so 5 shows as "05".
                return String.format(Locale.CHINA, "%02d", value);
            }
        });
        picker.setOnValueChangedListener(this);
        return picker;
    }

    private static Calendar parse(String time) {
        if (time == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.CHINA);
        // Strict parsing rejects out-of-range fields such as month 13, which then give null
        // instead of rolling over.
        format.setLenient(false);
        try {
            Calendar calendar = Calendar.getInstance();
            // Seconds and milliseconds are zero, so the range bounds are whole minutes.
            calendar.setTime(format.parse(time));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }
}
