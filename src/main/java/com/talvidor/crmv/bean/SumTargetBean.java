/*
 * Serializable holder for an isCapital flag and two field-name strings, afterSumTargetField and
 * formulaTargetField, read and written through plain accessors.
 */
package com.talvidor.crmv.bean;

import java.io.Serializable;

public class SumTargetBean implements Serializable{
 private boolean isCapital;
 private String afterSumTargetField;
 private String formulaTargetField;
/**
 * The boolean getter follows the is-prefix bean convention, so its property is named capital.
 */
public boolean isCapital() {
	return isCapital;
}
public void setCapital(boolean isCapital) {
	this.isCapital = isCapital;
}
public String getAfterSumTargetField() {
	return afterSumTargetField;
}
public void setAfterSumTargetField(String afterSumTargetField) {
	this.afterSumTargetField = afterSumTargetField;
}
public String getFormulaTargetField() {
	return formulaTargetField;
}
public void setFormulaTargetField(String formulaTargetField) {
	this.formulaTargetField = formulaTargetField;
}
 
}
