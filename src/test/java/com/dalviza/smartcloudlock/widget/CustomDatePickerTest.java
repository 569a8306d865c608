/*
 * Drives the CustomDatePicker dialog through its wheels and confirm button, and checks both the
 * time it reports and the values its wheels allow. open builds a picker running from START to the
 * range end and shows it. turn sets a wheel and then calls onValueChange by hand, because
 * NumberPicker.setValue notifies no listener. confirm clicks the latest dialog's button and
 * returns what the ResultHandler stored in picked.
 */
package com.dalviza.smartcloudlock.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.NumberPicker;

import com.dalviza.smartcloudlock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomDatePickerTest {

    /**
     * START is both the range start and the time passed to show, so the lowest wheel values 12,
     * 13, 2 and 53 come from it.
     */
    private static final String START = "2026-12-13 02:53";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private String picked;

    private CustomDatePicker open(String initial) {
        CustomDatePicker picker = new CustomDatePicker(activity, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                picked = time;
            }
        }, START, "2117-12-31 23:59", initial);
        picker.showSpecificTime(true);
        picker.setIsLoop(false);
        // The time given to show is where the dialog opens when the initial pick lies outside the
        // range.
        picker.show(START);
        return picker;
    }

    private NumberPicker wheel(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_date_picker_confirm).performClick();
        return picked;
    }

    private void turn(CustomDatePicker picker, int id, int value) {
        NumberPicker wheel = wheel(id);
        int old = wheel.getValue();
        wheel.setValue(value);
        picker.onValueChange(wheel, old, value);
    }

    @Test
    public void opensOnTheEarlierPickWhileInRangeElseOnTheShowTime() {
        open("2027-03-05 08:09");
        assertEquals("2027-03-05 08:09", confirm());
        // An earlier pick that now lies before the start is not offered again.
        open("2026-12-01 10:00");
        assertEquals(START, confirm());
    }

    @Test
    public void wheelsOfferOnlyTimesInsideTheRange() {
        CustomDatePicker picker = open(START);
        assertEquals(12, wheel(R.id.dialog_date_picker_month).getMinValue());
        assertEquals(13, wheel(R.id.dialog_date_picker_day).getMinValue());
        assertEquals(2, wheel(R.id.dialog_date_picker_hour).getMinValue());
        assertEquals(53, wheel(R.id.dialog_date_picker_minute).getMinValue());

        turn(picker, R.id.dialog_date_picker_year, 2027);
        assertEquals(1, wheel(R.id.dialog_date_picker_month).getMinValue());
        assertEquals(0, wheel(R.id.dialog_date_picker_minute).getMinValue());
        turn(picker, R.id.dialog_date_picker_day, 31);
        // The day 31 is chosen before switching to February, so the day wheel must shrink. The
        // chosen year is not a leap year, so the maximum becomes 28 and the pick is clamped to the
        // 28th.
        turn(picker, R.id.dialog_date_picker_month, 2);
        assertEquals(28, wheel(R.id.dialog_date_picker_day).getMaxValue());
        assertEquals("2027-02-28 02:53", confirm());

        // Back to the start year in February would be before the start: the pick returns to it.
        turn(picker, R.id.dialog_date_picker_year, 2026);
        assertEquals(START, confirm());
    }
}
