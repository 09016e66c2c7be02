/*
 * Reads boxLabel and inputValue from a JSON option once, in the constructor, and keeps only those
 * two strings, not the JSONObject, so the object stays Serializable.
 */
package com.talvidor.crmv.model;

import com.talvidor.crmv.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 多选项 {boxLabel, inputValue}，作为 Intent 参数传递
 */
public class MultiSelectionModel implements Serializable {
    private String boxLabel;
    private String inputValue;

    public MultiSelectionModel(JSONObject json) {
        this.boxLabel = JsonUtil.getString(json, "boxLabel");
        this.inputValue = JsonUtil.getString(json, "inputValue");
    }

    public String getBoxLabel() {
        return boxLabel;
    }

    public String getInputValue() {
        return inputValue;
    }
}
