package com.talvidor.crmv.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.listener.OnListLoadListener;

/**
 * 下拉刷新，并在列表滑到底部时加载下一页。
 * When the user's scroll stops with the last row of the ListView in sight, the "加载中..." footer
 * is shown and OnListLoadListener.onLoad() asks for the next page. No new load starts while one is
 * running, while the layout is refreshing, or after setLoading(true); setLoading(false) hides the
 * footer and allows the next one.
 */
public class RefreshLayout extends SwipeRefreshLayout {
    private ListView listView;
    private OnListLoadListener onListLoadListener;
    private TextView footer;
    private boolean loading = false;
    private boolean footerAdded = false;

    public RefreshLayout(Context context) {
        super(context);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && isAtEnd()) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void setOnListLoadListener(OnListLoadListener listener) {
        this.onListLoadListener = listener;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        if (!loading && footerAdded) {
            listView.removeFooterView(footer);
            footerAdded = false;
        }
    }

    private boolean isAtEnd() {
        return listView != null && listView.getAdapter() != null && listView.getCount() > 0
                && listView.getLastVisiblePosition() == listView.getCount() - 1;
    }

    private void loadMore() {
        if (loading || isRefreshing() || onListLoadListener == null) {
            return;
        }
        loading = true;
        if (footer == null) {
            footer = new TextView(getContext());
            footer.setText("加载中...");
            footer.setGravity(Gravity.CENTER);
            int pad = Global.dip2px(getContext(), 10);
            footer.setPadding(pad, pad, pad, pad);
        }
        if (!footerAdded) {
            listView.addFooterView(footer, null, false);
            footerAdded = true;
        }
        onListLoadListener.onLoad();
    }
}
