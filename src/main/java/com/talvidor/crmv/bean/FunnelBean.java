package com.talvidor.crmv.bean;

/**
 * 销售漏斗的一层
 */
public class FunnelBean {
	private int value;
	private int realValue;
	private int itemId;
	private String name;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setRealValue(int realValue) {
		this.realValue = realValue;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
