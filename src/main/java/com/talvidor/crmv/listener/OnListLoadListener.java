/*
 * One-method hook a list calls to ask its owner for more items.
 */
package com.talvidor.crmv.listener;

/**
 * 列表滑到底部，加载下一页
 */
public interface OnListLoadListener {

	void onLoad();
}
