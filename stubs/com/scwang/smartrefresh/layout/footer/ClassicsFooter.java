// Replacement for SmartRefreshLayout's ClassicsFooter: the text footer shown below the list
// while it is pulled up at its end and loading more.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;

import com.scwang.smartrefresh.layout.internal.InternalClassics;

public class ClassicsFooter extends InternalClassics {

    public ClassicsFooter(Context context) {
        super(context, "上拉加载更多", "释放立即加载", "正在加载...", "加载完成", "加载失败");
    }
}
