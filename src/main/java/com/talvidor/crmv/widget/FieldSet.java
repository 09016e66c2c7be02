package com.talvidor.crmv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表单字段容器：竖排放置表单的各个字段控件。
 * fields maps each field name to its widget in the order the form adds them, which is the order
 * the form renders and checks them. initName maps a field name to the "initName" its config gives.
 */
public class FieldSet extends LinearLayout {
    public Map<String, BaseField> fields = new LinkedHashMap<String, BaseField>();
    public Map<String, String> initName = new HashMap<String, String>();

    public FieldSet(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public FieldSet(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
