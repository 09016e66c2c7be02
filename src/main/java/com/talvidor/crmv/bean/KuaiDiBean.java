package com.talvidor.crmv.bean;

/**
 * 快递跟踪记录，Gson 解析：time 时间，context 描述
 */
public class KuaiDiBean {
	private String time;
	private String context;

	public String getTime() {
		return time;
	}

	public String getContext() {
		return context;
	}
}
