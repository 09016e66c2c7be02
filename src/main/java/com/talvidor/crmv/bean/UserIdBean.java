/*
 * Plain data pair of a display name and a user id, both strings with getters and setters.
 */
package com.talvidor.crmv.bean;

/**
 * 公司帐号：名称和 userId
 */
public class UserIdBean {
	private String name;
	private String userId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
