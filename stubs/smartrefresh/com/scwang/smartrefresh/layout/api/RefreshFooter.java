/*
 * Stand-in for SmartRefreshLayout's RefreshFooter: the view below the content that loads more.
 */
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshFooter {

    View getView();

    /** Called by the layout when loading more starts (true) or finishes (false). */
    void onLoading(boolean loading);
}
