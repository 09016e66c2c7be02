/*
 * Wraps one dropdown option. value, text and pid are copied out of the JSON once at construction,
 * and the JSON itself is kept so callers can read other keys; later edits to that JSON do not
 * reach the three copied strings.
 */
package com.talvidor.crmv.model;

import com.talvidor.crmv.util.JsonUtil;

import org.json.JSONObject;

/**
 * 下拉选项 {value, text, pid}
 */
public class SelectionModel {
    private JSONObject json;
    private String value;
    private String text;
    private String pid;

    public SelectionModel(JSONObject json) {
        this.json = json;
        this.value = JsonUtil.getString(json, "value");
        this.text = JsonUtil.getString(json, "text");
        this.pid = JsonUtil.getString(json, "pid");
    }

    public JSONObject getJson() {
        return json;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    /**
     * 级联下拉的上级选项值
     */
    public String getPid() {
        return pid;
    }
}
