/*
 * Stand-in for SmartRefreshLayout: a vertical layout holding its content (the child from the
 * layout file) between the refresh header and the load-more footer. autoRefresh() shows the header
 * and calls the OnRefreshListener; a tap on the footer (or autoLoadMore()) calls the
 * OnLoadMoreListener; finishRefresh()/finishLoadMore() end them. No pull gestures.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * SmartRefreshLayout is a LinearLayout that stacks the header, content and footer. The library's
 * layout is a custom ViewGroup that moves the header and content with the finger; here nothing
 * moves, and views are only added, removed and toggled.
 */
public class SmartRefreshLayout extends LinearLayout implements RefreshLayout {

    private RefreshHeader header;
    private RefreshFooter footer;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshing;
    private boolean loading;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // the content takes the height left by the header and the footer
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.height = 0;
            lp.weight = 1;
            child.setLayoutParams(lp);
        }
    }

    public SmartRefreshLayout setRefreshHeader(RefreshHeader newHeader) {
        if (header != null) {
            removeView(header.getView());
        }
        header = newHeader;
        addView(header.getView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        header.onRefreshing(refreshing);
        return this;
    }

    public SmartRefreshLayout setRefreshFooter(RefreshFooter newFooter) {
        if (footer != null) {
            removeView(footer.getView());
        }
        footer = newFooter;
        addView(footer.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        footer.getView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                autoLoadMore();
            }
        });
        footer.onLoading(loading);
        return this;
    }

    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    /**
     * In the library, autoRefresh returns false and does nothing unless the layout is idle. Here
     * it always returns true and calls the listener again, even while a refresh is running.
     */
    public boolean autoRefresh() {
        refreshing = true;
        if (header != null) {
            header.onRefreshing(true);
        }
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
        return true;
    }

    public boolean autoLoadMore() {
        loading = true;
        if (footer != null) {
            footer.onLoading(true);
        }
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore(this);
        }
        return true;
    }

    public SmartRefreshLayout finishRefresh() {
        refreshing = false;
        if (header != null) {
            header.onRefreshing(false);
        }
        return this;
    }

    public SmartRefreshLayout finishLoadMore() {
        loading = false;
        if (footer != null) {
            footer.onLoading(false);
        }
        return this;
    }
}
