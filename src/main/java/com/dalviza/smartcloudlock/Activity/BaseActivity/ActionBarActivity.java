package com.dalviza.smartcloudlock.Activity.BaseActivity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalviza.smartcloudlock.R;

/**
 * Base of the screens with the common title bar. A subclass sets its layout before calling
 * super.onCreate; the layout holds the back arrow (product_left) and the title (top_title).
 * The back arrow closes the screen, and initData is called once the bar is ready so that the
 * subclass can set its title there.
 */
public abstract class ActionBarActivity extends Activity {
    private TextView topTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when the subclass has not set its layout before super.onCreate, and the next line
        // then throws.
        View returnArrow = findViewById(R.id.product_left);
        returnArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        topTitle = findViewById(R.id.top_title);

        // Runs last, so topTitle is already set when the subclass calls setActionBarTitle from
        // initData.
        initData();
    }

    public abstract void initData();

    public void setActionBarTitle(String title) {
        topTitle.setText(title);
    }

    /**
     * @param colorRes a colour resource id, e.g. R.color.deviceOnline
     */
    public void setActionBarTitleColor(int colorRes) {
        topTitle.setTextColor(getResources().getColor(colorRes));
    }
}
