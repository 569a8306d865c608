/*
 * A RadioGroup that lays out one radio button per title in a horizontal row, styled as joined
 * segments with rounded outer ends. Buttons are built only by init, which the five-argument
 * constructor calls; with the XML constructor, setSelectorTitle and setOnRBCheckedChangeListener
 * must come before a separate init call, since both only store values. init adds buttons without
 * removing existing ones, so calling it again appends a second set.
 */
package com.dalviza.smartcloudlock.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalviza.smartcloudlock.R;

import java.util.List;

/**
 * Description : 分段选择器
 */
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

    public void setSelectorTitle(List<String> titleArray) {
        this.titleArray = titleArray;
    }

    public void setOnRBCheckedChangeListener(CompoundButton.OnCheckedChangeListener onRBCheckedChangeListener) {
        this.onRBCheckedChangeListener = onRBCheckedChangeListener;
    }

    public void init() {
        // A null or empty list adds nothing and leaves the orientation unchanged.
        if (titleArray == null || titleArray.size() <= 0)
            return;

        setOrientation(HORIZONTAL);
        for (int i = 0; i < titleArray.size(); i++) {
            String title = titleArray.get(i);
            RadioButton radioButton = new RadioButton(context);
            // 第一个需要设置左边为圆角背景，最后一个需要设置右边为圆角背景，中间为直角背景
            if (i == 0) {
                radioButton.setBackgroundResource(R.drawable.rb_background_left_radius);
            } else if (i == titleArray.size() - 1) {
                radioButton.setBackgroundResource(R.drawable.rb_background_right_radius);
            } else {
                radioButton.setBackgroundResource(R.drawable.rb_background_middle_radius);
            }
            // 去除原按钮样式，并显示我们定义的背景
            radioButton.setButtonDrawable(null);
            // ColorStateList picks the first entry whose state matches: an unchecked button gets
            // #007AFF text, a checked one white.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked},
                    new int[]{android.R.attr.state_checked},
            };
            int[] colors = new int[]{Color.parseColor("#007AFF"), Color.WHITE};
            ColorStateList colorStateList = new ColorStateList(states, colors);
            radioButton.setTextColor(colorStateList);
            radioButton.setText(title);
            // All buttons share the one listener held when init runs; setting a new listener later
            // does not reach buttons already added.
            radioButton.setOnCheckedChangeListener(onRBCheckedChangeListener);
            addView(radioButton);
        }
    }
}
