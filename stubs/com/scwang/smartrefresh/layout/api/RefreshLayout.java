// Replacement for SmartRefreshLayout's RefreshLayout interface (1.0.x API, "Loadmore" spelling):
// only the members the app calls. SmartRefreshLayout implements it.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {

    RefreshLayout setRefreshHeader(ClassicsHeader header);

    RefreshLayout setRefreshFooter(ClassicsFooter footer);

    /** Called when the list is pulled down past the header and let go. */
    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    /** Called when the list is pulled up at its end, or scrolled to its end. */
    RefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener);

    /** Ends a running refresh as successful and lets the header go back. */
    RefreshLayout finishRefresh();

    RefreshLayout finishRefresh(boolean success);

    /** Ends a running load as successful and lets the footer go back. */
    RefreshLayout finishLoadmore();

    RefreshLayout finishLoadmore(boolean success);
}
