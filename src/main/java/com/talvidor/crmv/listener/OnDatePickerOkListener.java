/*
 * Receives the moment confirmed in a date picker.
 */
package com.talvidor.crmv.listener;

import java.util.Date;

/**
 * 日期选择确定回调
 */
public interface OnDatePickerOkListener {

	void OnDatePickerOk(Date value);
}
