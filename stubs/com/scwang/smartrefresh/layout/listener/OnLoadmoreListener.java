// Replacement for SmartRefreshLayout's OnLoadmoreListener (1.0.x spelling): fired when loading
// more starts, by a pull-up at the end of the list or by reaching its end.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadmoreListener {
    void onLoadmore(RefreshLayout refreshlayout);
}
