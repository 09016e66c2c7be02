package com.talvidor.crmv.bean;

/**
 * 单据编号规则的一段：index 为段的序号，code 为该段生成的文本
 */
public class RuleBean {
	private int index;
	private String code;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
