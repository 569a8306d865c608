// Replacement for SmartRefreshLayout's ClassicsHeader: the text header shown above the list
// while it is pulled down and refreshing.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;

import com.scwang.smartrefresh.layout.internal.InternalClassics;

public class ClassicsHeader extends InternalClassics {

    public ClassicsHeader(Context context) {
        super(context, "下拉可以刷新", "释放立即刷新", "正在刷新...", "刷新完成", "刷新失败");
    }
}
