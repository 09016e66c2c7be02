/*
 * Stand-in for SmartRefreshLayout's RefreshHeader: the view shown above the content while it
 * refreshes.
 */
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshHeader {

    View getView();

    /** Called by the layout when a refresh starts (true) or finishes (false). */
    void onRefreshing(boolean refreshing);
}
