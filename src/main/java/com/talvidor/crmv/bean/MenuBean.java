package com.talvidor.crmv.bean;

/**
 * 弹出菜单项
 */
public class MenuBean {
	private String title;
	/**
	 * 图标资源，0 为无图标
	 */
	private int iconRes;
	private OnItemClickListener onItemClickListener;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIconRes() {
		return iconRes;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public interface OnItemClickListener {
		void onItemClick();
	}
}
