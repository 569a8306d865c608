/*
 * Builds a horizontal row of radio buttons, one per title, styled as a segmented control with
 * rounded end pieces, blue text when unchecked and white when checked. The five-argument
 * constructor builds the row at once; the XML constructor builds nothing, so the caller sets
 * titles and listener through the setters and then calls init.
 */
package com.sellerix.digitallock.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sellerix.digitallock.R;

import java.util.List;

public class SegmentedSelector extends RadioGroup {

    private Context context;
    private List<String> titleArray;
    private int rbSelector;
    private int textSelector;
    private CompoundButton.OnCheckedChangeListener onRBCheckedChangeListener;


    public SegmentedSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SegmentedSelector(Context context, List<String> titleArray, int rbSelector, int textSelector, CompoundButton.OnCheckedChangeListener onRBCheckedChangeListener) {
        super(context);
        this.context = context;
        this.titleArray = titleArray;
        this.rbSelector = rbSelector;
        this.textSelector = textSelector;
        this.onRBCheckedChangeListener = onRBCheckedChangeListener;
        init();
    }

    /**
     * Only stores the list; buttons change when init runs, and each init call adds buttons without
     * removing earlier ones.
     */
    public void setSelectorTitle(List<String> titleArray) {
        this.titleArray = titleArray;
    }

    /**
     * Reaches only buttons created by later init calls.
     */
    public void setOnRBCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.onRBCheckedChangeListener = listener;
    }

    public void init() {
        // A null or empty list adds no buttons.
        if (titleArray != null && titleArray.size() > 0) {
            setOrientation(HORIZONTAL);
            for (int i = 0; i < titleArray.size(); i++) {
                String title = titleArray.get(i);
                RadioButton radioButton = new RadioButton(context);
                // With three titles the backgrounds are left, middle, right; a single title gets
                // the left one, since the first branch wins.
                if (i == 0) {
                    radioButton.setBackgroundResource(R.drawable.rb_background_left_radius);
                } else if (i == titleArray.size() - 1) {
                    radioButton.setBackgroundResource(R.drawable.rb_background_right_radius);
                } else {
                    radioButton.setBackgroundResource(R.drawable.rb_background_middle_radius);
                }
                int blue = Color.parseColor("#007AFF");
                int white = Color.WHITE;

                // Removes the radio circle so the background alone marks the segment.
                radioButton.setButtonDrawable(null);
                // The minus sign means not checked, so the first entry colours unchecked text blue
                // and the second colours checked text white.
                int[][] states = new int[][]{{-android.R.attr.state_checked}, {android.R.attr.state_checked}};
                int[] colors = new int[]{blue, white};
                ColorStateList colorStateList = new ColorStateList(states, colors);
                radioButton.setTextColor(colorStateList);
                radioButton.setText(title);
                // Set on each button, so it fires per button change rather than through the
                // group's own listener.
                radioButton.setOnCheckedChangeListener(onRBCheckedChangeListener);
                addView(radioButton);
            }
        }
    }
}
