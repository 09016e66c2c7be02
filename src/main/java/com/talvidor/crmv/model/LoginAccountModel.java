/*
 * Holds a logged-in account read from a server response, keeping both the whole data object and
 * individual values copied out of it. The no-argument constructor gives empty defaults, while the
 * JSONObject constructor pulls each value by a dot-separated path under data. There are no
 * setters, so values are fixed once constructed.
 */
package com.talvidor.crmv.model;

import com.talvidor.crmv.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginAccountModel {
	private JSONObject account;
	private int id;
	private String userId;
	private String jpushAlias;
	private List<String> jpushTags;
	private String qxUid;
	private String qxPwd;
	private String authToken;
	private boolean isGesture;
	private String gesturePaw;
	private int gestureUnlockInterval;
	private String fileUrl;
	private String localFileUrl;
	
	
	
	/**
	 * Every field gets a non-null empty value, with 0 for the numbers and false for the flag, so
	 * an account can be read before any login data exists.
	 */
	public LoginAccountModel(){
		super();
		account = new JSONObject();
		id = 0;
		userId = "";
		jpushAlias = "";
		jpushTags = new ArrayList<String>();
		qxUid = "";
		qxPwd = "";
		authToken = "";
		isGesture = false;
		gesturePaw = "";
		gestureUnlockInterval = 0;
		fileUrl = "";
		localFileUrl = "";
	}

	/**
	 * Reads each value through JsonUtil with a path rooted at data; for example,
	 * data.fileUrl.HTTP_FILE_URL names a key two levels down. Several JSON keys differ from the
	 * field names, such as jpushTag for the tag list, qxuid, qxpwd, gesture and gestureInterval.
	 */
	public LoginAccountModel(JSONObject params) {
		this.account = JsonUtil.getOptJSON(params, "data");
		this.id = JsonUtil.getInt(params, "data.id");
		this.userId = JsonUtil.getString(params, "data.userId");
		this.jpushAlias = JsonUtil.getString(params, "data.jpushAlias");
		this.jpushTags = JsonUtil.getStringList(params, "data.jpushTag");
		this.qxUid = JsonUtil.getString(params, "data.qxuid");
		this.qxPwd = JsonUtil.getString(params, "data.qxpwd");
		this.authToken = JsonUtil.getString(params, "data.authToken");
		this.isGesture = JsonUtil.getBoolean(params, "data.isGesture");
		this.gesturePaw = JsonUtil.getString(params, "data.gesture");
		this.gestureUnlockInterval = JsonUtil.getInt(params, "data.gestureInterval");
		this.fileUrl = JsonUtil.getString(params, "data.fileUrl.HTTP_FILE_URL");
		this.localFileUrl = JsonUtil.getString(params, "data.fileUrl.LOCAL_HTTP_FILE_URL");
	}

	public JSONObject getAccount() {
		return account;
	}

	public int getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public String getJpushAlias() {
		return jpushAlias;
	}

	public List<String> getJpushTags() {
		return jpushTags;
	}

	public String getQxUid() {
		return qxUid;
	}

	public String getQxPwd() {
		return qxPwd;
	}

	public String getAuthToken() {
		return authToken;
	}

	public boolean getIsGesture() {
		return isGesture;
	}

	public String getGesturePaw() {
		return gesturePaw;
	}

	public int getGestureUnlockInterval() {
		return gestureUnlockInterval;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public String getLocalFileUrl() {
		return localFileUrl;
	}

}
