/*
 * Plain holder for one field-linkage setting: a default value, the linked field's key and name,
 * the linked value and its integer ID, and a range of values.
 */
package com.talvidor.crmv.model;

import java.util.List;

public class LinkageMode {
  private String defValue;
  private String linkageField;
  private String linkageFieldName;
  private String linkageValue;
  private int linkageValueId;
  /**
   * Each inner list is one entry of the range. The class neither builds nor checks it, so it is
   * null until setValueRange and then holds whatever list the caller passed.
   */
  private List<List<String>> valueRange;

	public String getDefValue() {
		return defValue;
	}
	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}
	public String getLinkageField() {
		return linkageField;
	}
	public void setLinkageField(String linkageField) {
		this.linkageField = linkageField;
	}
	public String getLinkageFieldName() {
		return linkageFieldName;
	}
	public void setLinkageFieldName(String linkageFieldName) {
		this.linkageFieldName = linkageFieldName;
	}
	public String getLinkageValue() {
		return linkageValue;
	}
	public void setLinkageValue(String linkageValue) {
		this.linkageValue = linkageValue;
	}
	public int getLinkageValueId() {
		return linkageValueId;
	}
	public void setLinkageValueId(int linkageValueId) {
		this.linkageValueId = linkageValueId;
	}
	public List<List<String>> getValueRange() {
		return valueRange;
	}
	public void setValueRange(List<List<String>> valueRange) {
		this.valueRange = valueRange;
	}  
	
  
}
