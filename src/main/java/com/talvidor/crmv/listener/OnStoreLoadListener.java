/*
 * The flag tells the listener whether the load succeeded or failed.
 */
package com.talvidor.crmv.listener;

/**
 * 数据仓库加载完成回调
 */
public interface OnStoreLoadListener {

	void onLoaded(boolean success);
}
