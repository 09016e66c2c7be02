/*
 * Wraps one record JSON for a list row. It reads the "id", "name" and "dept.name" values once at
 * construction and keeps the whole record for getRecordData.
 */
package com.talvidor.crmv.model;

import com.talvidor.crmv.util.JsonUtil;

import org.json.JSONObject;

public class ScheduleOwnerListItemModel {
    JSONObject recordData;
    String id;
    String title;
    String subtitle;

    public ScheduleOwnerListItemModel(JSONObject recordData) {
        this.recordData = recordData;
        this.id = JsonUtil.getString(recordData, "id");
        this.title = JsonUtil.getString(recordData, "name");
        this.subtitle = JsonUtil.getString(recordData, "dept.name");
    }

    public JSONObject getRecordData() {
        return recordData;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
