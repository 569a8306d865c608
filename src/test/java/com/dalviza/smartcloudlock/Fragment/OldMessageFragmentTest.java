/*
 * Exercises the message history list both in MainActivity's second tab and in a plain Activity
 * hosting OldMessageFragment, checking paging, pull-to-refresh, row titles, the empty view and a
 * network failure. Messages go into the IotCloud singleton after MessageRig signs USER in with a
 * gateway named 客厅网关, and rows are read back through the list's adapter. Gestures are touch
 * sequences made by pull, and settle advances the main looper by a second after each step so
 * requests, replies and animations finish. The cloud's request log is counted to show how many
 * history pages were fetched.
 */
package com.dalviza.smartcloudlock.Fragment;

import static com.dalviza.smartcloudlock.MessageRig.USER;
import static com.dalviza.smartcloudlock.MessageRig.settle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalviza.smartcloudlock.Activity.MainActivity;
import com.dalviza.smartcloudlock.MessageRig;
import com.dalviza.smartcloudlock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.IotCloud;

@RunWith(RobolectricTestRunner.class)
public class OldMessageFragmentTest {
    /**
     * The same singleton MessageRig resets, so messages added here answer the app's requests.
     */
    private final IotCloud cloud = IotCloud.get();
    private IotCloud.Device gateway;

    @Before
    public void setUp() {
        gateway = MessageRig.signInWithGateway();
    }

    @Test
    public void messageTabListsHistoryLoadsMoreAtTheEndAndRefreshesOnPull() {
        // 25 messages make one full page of 20 and a second page of 5, which the counts below
        // check.
        for (int i = 1; i <= 25; i++) {
            cloud.addMessage(USER, gateway.uuid, "消息" + i);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        List<View> tabs = new ArrayList<>();
        // Tabs are collected by class name from the decor view rather than by id; index 1 is the
        // second tab in tree order.
        collectTabs(main.getWindow().getDecorView(), tabs);
        tabs.get(1).performClick();
        settle();

        ListView list = main.findViewById(R.id.messageFragment_messageListView);
        // First page: 20 rows, newest first, so row 0 holds 消息25.
        assertEquals(20, list.getCount());
        assertRow(list, 0, "客厅网关", "消息25");
        // Scrolled to its end, the list asks for the next page (offset 20).
        list.setSelection(19);
        settle();
        assertEquals(25, list.getCount());
        assertRow(list, 24, "客厅网关", "消息1");
        // Pulled down at the top, it loads the first page again.
        cloud.addMessage(USER, gateway.uuid, "门已打开");
        list.setSelection(0);
        settle();
        // A 300 px downward drag at the top replaces the list with the first page, so the count
        // falls back to 20 with the new message first; three history requests in all: first page,
        // second page, refresh.
        pull(main.findViewById(R.id.messageFragment_refreshLayout), 300);
        assertEquals(20, list.getCount());
        assertRow(list, 0, "客厅网关", "门已打开");
        assertEquals(View.GONE, main.findViewById(R.id.messageFragment_emptyLayout).getVisibility());
        assertEquals(3, count(cloud.requests(), "mtop.openalink.message.history.list"));
    }

    @Test
    public void emptyHistoryTheLastPageFailuresAndTheRowTitle() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OldMessageFragment fragment = new OldMessageFragment();
        // commitNow attaches the fragment at once, so its views can be found right after; with no
        // messages the empty layout is visible.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();
        ListView list = host.findViewById(R.id.messageFragment_messageListView);
        View empty = host.findViewById(R.id.messageFragment_emptyLayout);
        View refresh = host.findViewById(R.id.messageFragment_refreshLayout);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // The nickname names a row; without one the device's display name does.
        cloud.addMessage(USER, gateway.uuid, "消息1");
        // The nickname is set between the two messages; afterwards the newer row is titled 前门 and
        // the older one 客厅网关.
        gateway.nickName = "前门";
        cloud.addMessage(USER, gateway.uuid, "消息2");
        pull(refresh, 300);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(2, list.getCount());
        assertRow(list, 0, "前门", "消息2");
        assertRow(list, 1, "客厅网关", "消息1");
        // Load more past the last message: no page, the rows stay and no empty view shows.
        pull(refresh, -300);
        assertEquals(3, count(cloud.requests(), "mtop.openalink.message.history.list"));
        assertEquals(2, list.getCount());
        assertEquals(View.GONE, empty.getVisibility());
        // A failed refresh leaves the list cleared and shows the empty view.
        cloud.setNetworkAvailable(false);
        // Called directly rather than by gesture; with the network off the refresh fails and the
        // rows are dropped.
        fragment.refreshMessageListView();
        settle();
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    private static void assertRow(ListView list, int position, String title, String content) {
        // Passing no recycled view builds the row from the adapter, so the check does not depend
        // on what the ListView has laid out.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(title, ((TextView) row.findViewById(R.id.notificationMessage_title)).getText().toString());
        assertEquals(content, ((TextView) row.findViewById(R.id.notificationMessage_content)).getText().toString());
    }

    /** A finger drags the content by dy pixels (down > 0) and lets go. */
    private static void pull(View layout, int dy) {
        // All events share down time t and start at the centre; pull(v, 300) moves to y+100 at 10
        // ms, y+300 at 20 ms and lifts there at 30 ms.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f, y = layout.getHeight() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + dy / 3f, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y + dy, 0));
        settle();
    }

    private static void collectTabs(View v, List<View> out) {
        // A matching view is added without searching inside it; others are walked depth-first, so
        // tabs come out in child order.
        if (v.getClass().getName().endsWith("BottomNavigationTab")) {
            out.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTabs(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static int count(List<String> items, String item) {
        int n = 0;
        for (String s : items) {
            // A null entry in the list throws NullPointerException.
            if (s.equals(item)) n++;
        }
        return n;
    }
}
