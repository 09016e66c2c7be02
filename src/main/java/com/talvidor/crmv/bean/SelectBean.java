/*
 * Holds one dropdown linkage rule as plain data: the linked field's name, an integer mode and a
 * string value, each read and written through a getter and setter.
 */
package com.talvidor.crmv.bean;

/**
 * 下拉联动：联动字段、联动方式和值
 */
public class SelectBean {
	private String linkageField;
	private int mode;
	private String value;

	public String getLinkageField() {
		return linkageField;
	}

	public void setLinkageField(String linkageField) {
		this.linkageField = linkageField;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
