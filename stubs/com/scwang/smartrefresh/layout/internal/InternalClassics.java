// Replacement for SmartRefreshLayout's shared part of ClassicsHeader and ClassicsFooter: a row with
// a spinner and a text that SmartRefreshLayout switches through pull, release, working and finish.
package com.scwang.smartrefresh.layout.internal;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class InternalClassics extends LinearLayout {

    private final String[] texts;
    private final TextView title;
    private final ProgressBar progress;

    /** texts: pull, release, working, finished, failed. */
    protected InternalClassics(Context context, String... texts) {
        super(context);
        this.texts = texts;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int size = (int) (20 * context.getResources().getDisplayMetrics().density);
        progress = new ProgressBar(context);
        progress.setVisibility(View.GONE);
        addView(progress, new LayoutParams(size, size));
        title = new TextView(context);
        title.setTextColor(Color.DKGRAY);
        title.setTextSize(14);
        title.setPadding(size / 2, 0, 0, 0);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        title.setText(texts[0]);
    }

    /** While dragged; overThreshold says letting go now starts the work. */
    public void onPulling(boolean overThreshold) {
        progress.setVisibility(View.GONE);
        title.setText(texts[overThreshold ? 1 : 0]);
    }

    public void onWorking() {
        progress.setVisibility(View.VISIBLE);
        title.setText(texts[2]);
    }

    public void onFinish(boolean success) {
        progress.setVisibility(View.GONE);
        title.setText(texts[success ? 3 : 4]);
    }
}
