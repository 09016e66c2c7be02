/*
 * Carries comment, label and lableState strings, each paired with a matching ...Name string, plus
 * a JSONArray of options, all through plain getters and setters without checks.
 */
package com.talvidor.crmv.bean;

import org.json.JSONArray;

public class RollCallBean {
	private String comment;
	
	private String commentName;
	
	private String label;
	private String labelName;
	private String lableState;
	private String lableStateName;
	/**
	 * Starts as an empty array, so getOptions returns a non-null array until setOptions passes
	 * something else; the string fields start as null.
	 */
	private JSONArray options = new JSONArray();
	public JSONArray getOptions() {
		return options;
	}
	public void setOptions(JSONArray options) {
		this.options = options;
	}
	public String getCommentName() {
		return commentName;
	}
	public void setCommentName(String commentName) {
		this.commentName = commentName;
	}
	public String getLabelName() {
		return labelName;
	}
	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getLableState() {
		return lableState;
	}
	public void setLableState(String lableState) {
		this.lableState = lableState;
	}
	public String getLableStateName() {
		return lableStateName;
	}
	public void setLableStateName(String lableStateName) {
		this.lableStateName = lableStateName;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
}
