/*
 * Holds one field condition: a field name, a fieldoOpt string and a Date value, each set and read
 * through plain accessors without checks.
 */
package com.talvidor.crmv.bean;

import java.util.Date;

public class FieldRangeBean {
	private String fieldName;
	private String fieldoOpt;
	private Date fieldVaue;
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getFieldoOpt() {
		return fieldoOpt;
	}
	public void setFieldoOpt(String fieldoOpt) {
		this.fieldoOpt = fieldoOpt;
	}
	public Date getFieldVaue() {
		return fieldVaue;
	}
	public void setFieldVaue(Date fieldVaue) {
		this.fieldVaue = fieldVaue;
	}
	
}
