/*
 * Evaluates field-linkage conditions on a FormActivity form. isRequiredCondition reads an item's
 * "condition" array and holds only when every entry passes isTrue. isTrue reads a field's current
 * value and compares it with a constant, another field's value or the current time. Non-date
 * comparisons go through compare, which handles set membership or ValueUtil.compareString. Date
 * comparisons parse values as yyyy-MM-dd HH:mm:ss and test either one calendar component or a
 * difference of components. JSON or parse failures make a condition false. One shared instance is
 * reached through getInstance.
 */
package com.talvidor.crmv.util;

import android.text.TextUtils;
import android.util.Log;

import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.widget.BaseField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 联动工具类
 */

public class CompareUtils {

	/**
	 * The class keeps no other state, so the single instance can be shared.
	 */
	private static CompareUtils instance = new CompareUtils();

	private CompareUtils() {
	}

	/**
	 * Returns the instance created when the class loads.
	 */
	public static CompareUtils getInstance() {
		return instance;
	}

	/**
	 * An item without "condition" is never required, and an empty array counts as all true because
	 * 0 equals 0.
	 */
	public boolean isRequiredCondition(JSONObject itemObject, FormActivity formActivity) {
		if (itemObject.has("condition")) {
			int totalTrues = 0;
			int trueNumber = 0;
			try {
				// Every entry is evaluated with no early exit; a malformed array or entry throws
				// and gives false.
				JSONArray array = itemObject.getJSONArray("condition");
				for (int i = 0; i < array.length(); i++) {
					if (isTrue(array.getJSONObject(i), formActivity))
						trueNumber++;
				}
				totalTrues = array.length();
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return trueNumber == totalTrues;
		} else
			return false;
	}

	/**
	 * Every key read here must be present, even paramField or paramValue when the type does not
	 * use them; a missing key throws, and the outer catch turns that into false. A condition whose
	 * field is absent from the form, or whose type is not 1, 2 or 4, is false.
	 */
	private boolean isTrue(JSONObject object, FormActivity formActivity) {
		try {
			Object date = object.get("isDateField");
			String fieldName = object.getString("fieldName");
			BaseField field1 = formActivity.getfield().get(fieldName);
			if (field1 == null)
				return false;
			// The value is turned to text, so compare and the date parsers all work on its string
			// form.
			String data1 = field1.getValue(true).toString();
			String type = object.getString("type");
			String paramField = object.getString("paramField");
			String paramValue = object.getString("paramValue");
			String opt = object.getString("opt");
			// When ValueUtil.isEmpty reports the isDateField value empty, values are compared as
			// plain strings, or for type 4 as a timestamp against the current time.
			if (ValueUtil.isEmpty(date)) {
				switch (type) {
					case "1"://常量
						return compare(opt, data1, paramValue);
					case "2"://字段
						// Type 2 compares against another form field named by paramField, and a
						// missing one makes the condition false.
						BaseField field = formActivity.getfield().get(paramField);
						if (field == null) {
							return false;
						}
						String data3 = field.getValue(true).toString();
						return compare(opt, data1, data3);
					case "4"://运行时状态
						try {
							// The field's epoch millis go first and now second to
							// ValueUtil.evalExpression with opt; a value that does not parse gives
							// false.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date date0 = sdf.parse(data1);
							Date date1 = new Date();
							return ValueUtil.evalExpression(date0.getTime(),date1.getTime(), opt);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						return false;
				}
			} else {
				// isDiff selects compareDate, which tests the difference of the chosen component
				// against diffValue, rather than compareDateSelf, which tests the two components
				// directly.
				String dateKind = object.getString("dateKind");
				boolean isDiff = object.getBoolean("isDiff");
				String diffValue = object.getString("diffValue");
				switch (type) {
					case "1"://常量
						if (isDiff) {
							return compareDate(dateKind, diffValue, data1, paramValue, opt);
						} else {
							return compareDateSelf(dateKind, data1, paramValue, opt);
						}
					case "2"://字段
						BaseField field = formActivity.getfield().get(paramField);
						if (field == null) {
							return false;
						}
						String data2 = field.getValue(true).toString();
						if (isDiff) {
							return compareDate(dateKind, diffValue, data1, data2, opt);
						} else {
							return compareDateSelf(dateKind, data1, data2, opt);
						}
					case "4"://运行时状态
						// 当前时间需与字段值使用相同格式才能被解析
						String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
						// The current time is the second date, so with isDiff a positive
						// difference means the field value lies after now.
						if (isDiff) {
							return compareDate(dateKind, diffValue, data1, now, opt);
						} else {
							return compareDateSelf(dateKind, data1, now, opt);
						}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

    /* 字段内部相比较年月日之间的差
     *
     * @param dateKind 比较方式 年 月 日 周
     * @param  date1 开始时间 date2结束时间
     * @param opt 比较类型 大于 等于
     * @return 相比结果
     */
    private boolean compareDateSelf(String dateKind, String date1, String date2, String opt) {
        // Both values must be non-empty and parse with the yyyy-MM-dd HH:mm:ss pattern; otherwise,
        // or for a dateKind other than year, month, day or week, the result is false. One Calendar
        // is reused for the second date after the first component is read.
        if (!ValueUtil.isEmpty(date1) && !ValueUtil.isEmpty(date2)) {
            switch (dateKind) {
                case "year"://年
                    int beginYear = 0;//开始时间年
                    int endYear = 0;//结束时间年
                    SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    try {
                        Date beginDate = format1.parse(date1);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(beginDate);
                        beginYear = calendar.get(Calendar.YEAR);
                        Date endDate = format1.parse(date2);
                        calendar.setTime(endDate);
                        endYear = calendar.get(Calendar.YEAR);
                        //比较
                        return ValueUtil.evalExpression(beginYear, endYear, opt);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return false;
                case "month"://月
                    int beginMonth = 0;
                    int endMonth = 0;
                    SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    try {
                        Date beginDate = format2.parse(date1);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(beginDate);
                        // Calendar.MONTH is zero-based, so January is 0 and December 11, and only
                        // this field is compared.
                        beginMonth = calendar.get(Calendar.MONTH);
                        Date endDate = format2.parse(date2);
                        calendar.setTime(endDate);
                        endMonth = calendar.get(Calendar.MONTH);
                        //比较
                        return ValueUtil.evalExpression(beginMonth, endMonth, opt);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return false;
                case "day"://日
                    int beginDay = 0;
                    int endDay = 0;
                    SimpleDateFormat format3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    try {
                        Date beginDate = format3.parse(date1);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(beginDate);
                        // DAY_OF_YEAR and WEEK_OF_YEAR restart each year, so these cases compare
                        // positions within a year.
                        beginDay = calendar.get(Calendar.DAY_OF_YEAR);
                        Date endDate = format3.parse(date2);
                        calendar.setTime(endDate);
                        endDay = calendar.get(Calendar.DAY_OF_YEAR);
                        return ValueUtil.evalExpression(beginDay, endDay, opt);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return false;
                case "week"://周
                    int beginWeek = 0;
                    int endWeek = 0;
                    SimpleDateFormat format4 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    try {
                        Date beginDate = format4.parse(date1);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(beginDate);
                        beginWeek = calendar.get(Calendar.WEEK_OF_YEAR);
                        Date endDate = format4.parse(date2);
                        calendar.setTime(endDate);
                        endWeek = calendar.get(Calendar.WEEK_OF_YEAR);

                        return ValueUtil.evalExpression(beginWeek, endWeek, opt);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return false;
            }
            return false;
        }
        return false;
    }

    /* 字段内部相比较年月日之间的差值
     *
     * @param dateKind 比较方式 年 月 日 周
     * @param diffValue 差值
     * @param  date1 开始时间 date2结束时间
     * @param opt 比较类型 大于 等于
     * @return 相比结果
     */
    private boolean compareDate(String dateKind, String diffValue, String date1, String date2, String opt) {
        // The year, month and week cases subtract date2's component from date1's and pass that
        // number as text to ValueUtil.compareString with diffValue and opt; two dates whose years
        // are 5 apart give "5" when date1 is the later one.
        if (!ValueUtil.isEmpty(date1) && !ValueUtil.isEmpty(date2)) {
            switch (dateKind) {
                case "year"://年
                    int beginYear = 0;
                    int endYear = 0;
                    SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    try {
                        Date beginDate = format1.parse(date1);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(beginDate);
                        beginYear = calendar.get(Calendar.YEAR);
                        Date endDate = format1.parse(date2);
                        calendar.setTime(endDate);
                        endYear = calendar.get(Calendar.YEAR);
                        //比较
                        int days = (int) (beginYear - endYear);
                        return ValueUtil.compareString(String.valueOf(days), diffValue, opt);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return false;
                case "month"://月
                    int beginMonth = 0;
                    int endMonth = 0;
                    SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    try {
                        Date beginDate = format2.parse(date1);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(beginDate);
                        beginMonth = calendar.get(Calendar.MONTH);
                        Date endDate = format2.parse(date2);
                        calendar.setTime(endDate);
                        endMonth = calendar.get(Calendar.MONTH);
                        //比较
                        int days = (int) (beginMonth - endMonth);
                        return ValueUtil.compareString(String.valueOf(days), diffValue, opt);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return false;
                case "day"://日
                    int beginDay = 0;
                    int endDay = 0;
                    SimpleDateFormat format3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    try {
                        if (!ValueUtil.isEmpty(date1)) {
                            Date beginDate = format3.parse(date1);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(beginDate);
                            beginDay = calendar.get(Calendar.DAY_OF_YEAR);
                            Date endDate = format3.parse(date2);
                            calendar.setTime(endDate);
                            endDay = calendar.get(Calendar.DAY_OF_YEAR);
                            //比较
                            int days = (int) Math.round((dayStart(beginDate) - dayStart(endDate)) / 86400000.0);
                            return ValueUtil.compareString(String.valueOf(days), diffValue, opt);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return false;
                case "week"://周
                    int beginWeek = 0;
                    int endWeek = 0;
                    SimpleDateFormat format4 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    try {
                        Date beginDate = format4.parse(date1);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(beginDate);
                        beginWeek = calendar.get(Calendar.WEEK_OF_YEAR);
                        Date endDate = format4.parse(date2);
                        calendar.setTime(endDate);
                        endWeek = calendar.get(Calendar.WEEK_OF_YEAR);
                        //比较
                        int days = (int) (beginWeek - endWeek);
                        return ValueUtil.compareString(String.valueOf(days), diffValue, opt);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the epoch millis of the given date's midnight in the default time zone; the work is
     * done on a new Calendar, so the Date passed in is not modified.
     */
    private long dayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
	 * @param data1 字段的值
	 * @param data2 比较值（常量或paramField字段的值）
	 */
	private boolean compare(String opt, String data1, String data2) {
		// For in, data2 is a JSON array of integers and data1 is one value or a comma-separated
		// list; every listed value must be in the array.
		if (opt.equals("in")) {
			if (ValueUtil.isEmpty(data2) || ValueUtil.isEmpty(data1)) {
				return false;
			}
			try {
				JSONArray array = new JSONArray(data2);
				StringBuilder builder = new StringBuilder();
				int totalFit = 0;
				int fit = 0;
				for (int i = 0; i < array.length(); i++) {
					// Each element is wrapped as ,n, so a lookup of ,1, cannot match inside ,13,;
					// [1,3] becomes ",1,,3,". A non-integer element makes getInt throw, which
					// gives false.
					builder.append(',').append(array.getInt(i)).append(',');
				}
				String[] s;
				if (data1.contains(",")) {
					s = data1.split(",");
				} else {
					s = new String[]{data1};
				}
				// With [1,3], data1 "1,3" finds both values and returns true, while "1,2" misses
				// one and returns false.
				for (int j = 0; j < s.length; j++) {
					if (builder.toString().contains("," + s[j] + ",")) {
						totalFit++;
					}
				}
				fit = s.length;
				return totalFit == fit;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		} else if (opt.equals("notin")) {
			if (ValueUtil.isEmpty(data2) || ValueUtil.isEmpty(data1)) {
				return false;
			}
			try {
				JSONArray array = new JSONArray(data2);
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < array.length(); i++) {
					builder.append(',').append(array.getInt(i)).append(',');
				}
				String[] s;
				if (data1.contains(",")) {
					s = data1.split(",");
				} else {
					s = new String[]{data1};
				}
				for (int j = 0; j < s.length; j++) {
					if (builder.toString().contains("," + s[j] + ",")) {
						return false;
					}
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		} else {
            Log.e("data", data1 + ";;" + data2);
            // Any other opt is passed to ValueUtil.compareString with data1 as the left operand; a
            // null data1 or an empty data2 gives false before that call.
            return data1 != null && !TextUtils.isEmpty(data2) && ValueUtil.compareString(data1, data2, opt);
		}
	}
}
