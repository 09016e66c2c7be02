/*
 * Implements a text form field configured by a JSON definition. init reads its options and wires a
 * tap handler that picks one action by flag: a call, a barcode scan, the code-prefix editor,
 * courier tracking, a serial-number list, an express-company popup or the text editor. For coded
 * fields on add screens, init also builds a code from rule segments plus a server-issued prefix
 * and serial. setValue updates the display, keeping unmasked text in realValue when shielding is
 * on, then runs numberCaculate and detailUpdate, whose results go into other fields and detail
 * rows. validate checks required, characters, length, asynchronous uniqueness and conditional
 * requirement.
 */
package com.talvidor.crmv.widget;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.activity.CaptureActivity;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.EditActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.KuaiDiActivity;
import com.talvidor.crmv.activity.SelectListActivity;
import com.talvidor.crmv.adapter.ExpressAdapter;
import com.talvidor.crmv.bean.RuleBean;
import com.talvidor.crmv.bean.SumTargetBean;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.model.SelectionModel;
import com.talvidor.crmv.util.CompareUtils;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.view.ActionSheetDialog;
import com.talvidor.crmv.widget.view.AlertDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * Relies on inherited state such as params, activity, label, readOnly, required, unique and
 * uniqueResult. The field must be built through the FormActivity constructor: the two view
 * constructors never call init, so valueField stays null and no options are read.
 */
public class TextField extends BaseField {
    /**
     * Shows the text; when shielding is on it holds the masked form while realValue keeps the real
     * text.
     */
    private TextView valueField;
    /**
     * Length bounds read from params; -1, or any value of zero or less, turns the check in
     * validate off. Lengths are measured on getValue(true), so a masked field is measured by its
     * real text.
     */
    private int minLength = -1;
    private int maxLength = -1;
    private double maxValue = -1;
    private double minValue = -1;
    private boolean isPhone;
    private boolean isBarcode;
    /**
     * Courier-number mode; courierField names the form field whose value is the express company id
     * handed to the tracking screen.
     */
    private boolean isCourierNumber;
    private String courierField;
    /**
     * Shielding flag from getIsShield; with it, setRealValue shows the string from
     * JsonUtil.shildString(value, false) and getValue returns realValue instead of the visible
     * text.
     */
    private boolean isShield;
    /**
     * Unmasked text, written by setRealValue only in masked modes and cleared by reset and by the
     * empty branches of setValue. Unmasked fields never update it; getValue reads the TextView for
     * them instead.
     */
    private String realValue;
    /**
     * Forwarded to every editor launch; the values email and url also switch the keyboard input
     * type in init.
     */
    private String inputFormat;

    private boolean isExpressCompany = false;

    private boolean isManualPrefixCode = false;// 是否手工编码前缀

    private boolean isManualCode = false;// 是否手工编码
    private boolean isDecode = false;// 是否编码
    /**
     * Rule segments for coded fields, one RuleBean per entry of the rule array, in array order;
     * setRuleValue joins their codes between prefixCode and serialNum.
     */
    private List<RuleBean> list = new ArrayList<>();
    /**
     * Filled from the bill-code response; setPrefixCode can replace it after the manual prefix
     * editor returns.
     */
    private String prefixCode;// 编码前缀
    private String serialNum; // 最后顺序号
    private String multistageCode;// 多级编码

    public TextField(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    public TextField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * isManyViewEdit must be assigned before init, which reads it to decide whether to show the
     * many-view toggle button.
     */
    public TextField(FormActivity activity, JSONObject jsonObject,
                     boolean data, boolean isManyViewEdit) {
        super(activity, jsonObject, data);
        this.isManyViewEdit = isManyViewEdit;

        init();
    }

    /**
     * Layout for this field; init looks up field_value, select and field_item_button in it.
     */
    @Override
    public int getRes() {
        return R.layout.widget_textfield;
    }

    /**
     * Reads options from params, builds the rule list and starts the bill-code request when it
     * applies, then installs the click listener and the many-view toggle. Options absent from
     * params keep their field defaults.
     */
    private void init() {

        // 隐藏〈特殊处理
        try {
            // An xtype of hiddenfield, in any letter case, hides the whole field, but it still
            // reads its options and holds values like a visible one.
            if (params.has("xtype")) {
                if (params.getString("xtype").toLowerCase().equals(
                        "hiddenfield")) {
                    setVisibility(View.GONE);
                }
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        valueField = (TextView) findViewById(R.id.field_value);
        // A local copy captured by the click listener for the editor extras; getValue reads the
        // inherited isFillShield flag, not this variable.
        final boolean isFillShield = getIsFillShield();
        isShield = getIsShield();
        if (params.has("minLength")) {
            minLength = JsonUtil.getInt(params, "minLength");
        }

        if (params.has("maxLength")) {
            maxLength = JsonUtil.getInt(params, "maxLength");
        }


        // All option reads share one try block: a getString or getBoolean on a missing or mistyped
        // key throws JSONException and skips every later option here, though the click listener
        // and read-only setup below still run.
        try {

            if (params.has("placeholder")) {
                String placeholder = params.getString("placeholder");
                valueField.setHint(placeholder);
            }

            if (params.has("isPhone")) {
                isPhone = params.getBoolean("isPhone");
            }
            if (params.has("isBarcode")) {
                isBarcode = params.getBoolean("isBarcode");
            }
            if (params.has("isCourierNumber")) {
                isCourierNumber = params.getBoolean("isCourierNumber");
                // expressCompanyField must be present whenever isCourierNumber is; getString
                // throws without it.
                courierField = params.getString("expressCompanyField");
            }
            if (params.has("isExpressCompany")) {
                isExpressCompany = params.getBoolean("isExpressCompany");
            }
            if (params.has("inputFormat")) {
                inputFormat = params.getString("inputFormat");
                // isFax leaves the input type unchanged; every format is still passed to the
                // editor as inputFormat.
                if (inputFormat.equals("isFax")) {

                } else if (inputFormat.equals("email")) {

                    valueField.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                } else if (inputFormat.equals("url")) {

                    valueField.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_URI);
                }
            }


            if (this.params.has("isManualCode")) {// 客户编码

                isManualCode = params.getBoolean("isManualCode");
            }


            if (this.params.has("isManualPrefixCode")) {// 客户编码

                isManualPrefixCode = params.getBoolean("isManualPrefixCode");
            }




            // A field whose name is exactly decode is the coded field that the rule, bill-code and
            // manual-code logic act on.
            if (this.params.has("name")) {// 是否编码字段
                if ("decode".equals(this.params.getString("name"))) {
                    isDecode = true;
                } else {
                    isDecode = false;
                }
            }


            // repeatUpdate requires updateUrl as well; on an add screen validate offers to replace
            // the existing record through that URL when the value already exists.
            if (this.params.has("repeatUpdate")) {// 是否重复更新编码

                repeatUpdate = params.getBoolean("repeatUpdate");
                updateUrl = params.getString("updateUrl");

            }

            // Codes are generated only when the form is not in modify mode, the definition has
            // rules, this is the coded field, and the view id ends with MAdd in any case or the
            // activity is adding.
            if (!activity.isdatamodify) {



                // 直接对 编码编号相关数据封装
                if (this.params.has("rule") && isDecode
                        && (activity.getViewId().toLowerCase()
                        .endsWith("MAdd".toLowerCase()) || activity.isAdd)) {

                    // Each rule entry must carry index, code, length and codingType; a missing one
                    // throws and abandons the whole rule list and the request below.
                    JSONArray tmparray = this.params.getJSONArray("rule");
                    list = new ArrayList<>();
                    for (int i = 0; i < tmparray.length(); i++) {
                        RuleBean ruleBean = new RuleBean();
                        JSONObject object = tmparray.getJSONObject(i);
                        // 将信息封装到对象中,编码格式
                        ruleBean.setIndex(object.getInt("index"));// 等级
                        int code = object.getInt("code");// 编码规则
                        int length = object.getInt("length");// 位数
                        int codingType = object.getInt("codingType");// 年月日
                        // 缺省默认2位
                        Object tmpYear = object.opt("yearLength");
                        // yearLength 1, also the value when the key is absent, gives a two-digit
                        // year; 2 gives four digits, and any other value keeps four.
                        int yearLength = 1;
                        if (!ValueUtil.isEmpty(tmpYear)) {
                            yearLength = (int) tmpYear;
                        }

                        // The logged-in employee code in Global wins over the rule's
                        // employeeEncode; deptCode below uses the same order with deptEncode.
                        String empCode = null;
                        if (!ValueUtil.isEmpty(Global.EMPLOYEE_ENCODE)) {
                            empCode = Global.EMPLOYEE_ENCODE;
                        } else {
                            if (object.has("employeeEncode")) {
                                empCode = object.getString("employeeEncode");
                            }

                        }

                        String deptCode = null;
                        if (!ValueUtil
                                .isEmpty(Global.EMPLOYEE_DEPTENCODE)) {
                            deptCode = Global.EMPLOYEE_DEPTENCODE;
                        } else {
                            if (object.has("deptEncode")) {
                                deptCode = object.getString("deptEncode");
                            }

                        }

                        // code picks the segment source: -1 the current date, -2 the employee
                        // code, -3 the department code, and anything else the parent code of a
                        // multistage field.
                        switch (code) {
                            case -1: {// 年月
                                // 获取字符串的年月 yyyyMM
                                int yearLen = 4;
                                switch (yearLength) {
                                    case 1:
                                        yearLen = 2;
                                        break;
                                    case 2:
                                        yearLen = 4;
                                        break;
                                    default:
                                        break;
                                }
                                // The date is formatted as yyyy-MM-dd and split on dashes into
                                // year, zero-padded month and zero-padded day. codingType 1 uses
                                // the year, 2 year and month, 3 the full date; with a two-digit
                                // year and codingType 3 the segment is six digits, YYMMDD. Other
                                // codingType values set no code.
                                SimpleDateFormat sdf = new SimpleDateFormat(
                                        "yyyy-MM-dd");
                                long now = System.currentTimeMillis();
                                Date date = new Date(now);
                                String dateString = sdf.format(date);
                                String[] dt = dateString.split("-"); // 0:年
                                // 1:月
                                // 2:日
                                String yearString = dt[0];
                                // 两位年份时只取后两位
                                if (yearLen == 2) {
                                    yearString = dt[0].substring(
                                            dt[0].length() - 2, dt[0].length());
                                }
                                switch (codingType) {
                                    case 1:
                                        ruleBean.setCode(yearString); // 年
                                        break;
                                    case 2:
                                        ruleBean.setCode(yearString + dt[1]); // 年月
                                        break;
                                    case 3:
                                        ruleBean.setCode(yearString + dt[1]
                                                + dt[2]);// 整个日期
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case -2:// 员工
                                if (empCode != null) {

                                    // Left-pads with zeros up to the rule length; a longer code is
                                    // kept whole, never cut. Example: empCode 37 with length 5
                                    // gives 00037.
                                    int employeeEncodeLength = empCode.length();

                                    // 判断员工编号的长度与设置的规则位数
                                    try {
                                        if (employeeEncodeLength < length) {
                                            int subLength = length
                                                    - employeeEncodeLength;
                                            StringBuilder sb = new StringBuilder();
                                            for (int j = 0; j < subLength; j++) {
                                                sb.append("0");
                                            }
                                            sb.append(empCode);
                                            ruleBean.setCode(sb.toString());
                                        } else {
                                            ruleBean.setCode(empCode);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                                break;
                            case -3:// 部门

                                if (deptCode != null) {
                                    // Same padding as the employee case: deptCode 4 with length 3
                                    // gives 004.
                                    int deptEncodeLength = deptCode.length();

                                    // 判断部门编号的长度与设置的规则位数
                                    try {
                                        if (deptEncodeLength < length) {
                                            int subLength = length
                                                    - deptEncodeLength;
                                            StringBuilder sb = new StringBuilder();
                                            for (int j = 0; j < subLength; j++) {
                                                sb.append("0");
                                            }
                                            sb.append(deptCode);
                                            ruleBean.setCode(sb.toString());
                                        } else {
                                            ruleBean.setCode(deptCode);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                                break;
                            default: {
                                // Scans every fieldset entry that has an encodes map. That field's
                                // value in the form data is the key into encodes, giving the
                                // parent code, which is left-padded to multistageLength; an empty
                                // parent code sets nothing. A missing key throws and is caught per
                                // entry. When several entries match, the last one's code stands,
                                // since each overwrites the segment.
                                JSONArray sets = activity.getViewSet()
                                        .getFieldset();

                                // 遍历每一项
                                for (int j = 0; j < sets.length(); j++) {
                                    JSONObject jsonObject = sets
                                            .getJSONObject(j);
                                    String name = jsonObject.getString("name");

                                    // 判断
                                    if (jsonObject.has("encodes")) {

                                        try {
                                            int mubistageLenght = jsonObject
                                                    .getInt("multistageLength");
                                            JSONObject encodeObj = jsonObject
                                                    .getJSONObject("encodes");


                                            if (activity.getData().has(
                                                    name)) {

                                                String parentEncode = encodeObj
                                                        .getString(activity
                                                                .getData()
                                                                .get(name)
                                                                .toString());

                                                int parentEncodeLength = parentEncode
                                                        .length();

									/*	 多级编码 "" 0 空
                                     *   不是空的时候 > 0
									 * 在if语句里包含了 >0
									 * 
									 * 判断上一级的编码位数与规则的编码位数
									 */

                                                if (parentEncodeLength > 0) {

                                                    if (parentEncodeLength < mubistageLenght) {// 位数不足
                                                        int subLength = mubistageLenght
                                                                - parentEncodeLength;

                                                        StringBuilder sb = new StringBuilder();
                                                        for (int k = 0; k < subLength; k++) {
                                                            // 补齐需要的0
                                                            sb.append("0");
                                                        }
                                                        sb.append(parentEncode);

                                                        ruleBean.setCode(sb.toString());

                                                    } else {
                                                        ruleBean.setCode(parentEncode);

                                                    }

                                                }

                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }

                                break;
                            }

                        }

                        // The segment is added even when no code was set, so list keeps one entry
                        // per rule.
                        list.add(ruleBean);
                    }

                    // Asks the server for this module's prefix and next serial number, sending the
                    // concatenation of all non-empty segment codes as code.
                    CommonRequestParams parmas = new CommonRequestParams(Global.BASEURL + "billCode/getBillCodeByModuleId");
                    parmas.addQueryStringParameter("moduleId", Global.transformModule(activity.getModule()));
                    StringBuilder builder = new StringBuilder();
                    for(int k = 0 ; k < list.size() ; k++){
                        String code = list.get(k).getCode();
                        if(!TextUtils.isEmpty(code)){
                            builder.append(code);
                        }
                    }

                    parmas.addQueryStringParameter("code", builder.toString());


                    // Kept in the shared dialog field; both the error and the success callback
                    // dismiss it.
                    dialog = WaitDialog.showProgressDialog(activity, "加载中...", false, false);
                    dialog.show();
                    x.http().get(parmas, new Callback.CommonCallback<String>() {

                        @Override
                        public void onCancelled(CancelledException arg0) {

                        }

                        @Override
                        public void onError(Throwable arg0, boolean arg1) {
                            // Without a response no prefix, serial or code is set.
                            dialog.dismiss();
                        }

                        @Override
                        public void onFinished() {

                        }

                        @Override
                        public void onSuccess(String arg0) {

                            // Either key may be absent, and setRuleValue then leaves that part
                            // out. A body that is not JSON throws before setRuleValue, so no code
                            // is shown.
                            try {
                                dialog.dismiss();
                                JSONObject json = new JSONObject(arg0);
                                if(json.has("serialNum")){
                                    serialNum = json.getString("serialNum");
                                }
                                if(json.has("prefixCode")){
                                    prefixCode = json.getString("prefixCode");
                                }
                                setRuleValue(list);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        // Tap handling tests the flags in a fixed order and takes the first match: phone, barcode,
        // manual prefix, manual code, courier number, serial-number list, express company, then
        // the plain editor. A field with several flags therefore only ever gets the first
        // behaviour.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (isPhone) {
                    // A read-only phone field with a number offers a direct call; ACTION_CALL
                    // needs the CALL_PHONE permission, so until it is granted the tap asks for it.
                    // An editable phone field opens the editor instead.
                    if (isReadOnly() && !ValueUtil.isEmpty(getValueField().getText())) {

                        new ActionSheetDialog(activity).builder().setTitle("确定要拨打电话？").setCancelable(true).setCanceledOnTouchOutside(true).addSheetItem("拨打电话", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int witch) {
                                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 1);
                                    return;
                                }
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_CALL);
                                intent.setData(Uri.parse("tel:" + getValueField().getText()));
                                activity.startActivity(intent);
                            }
                        }).show();


                    } else if (isReadOnly()) {
                        // 如果是只读状态
                        // 没有任何 响应
                    } else {// 电话类型
                        // Every editor launch stores this field in activity.toSetField first and
                        // passes content, tittle, isFillShield and inputFormat under RC_TEXTFIELD.
                        activity.toSetField = TextField.this;
                        Intent intent = new Intent(activity, EditActivity.class);
                        intent.putExtra("content", getValueField().getText().toString());
                        intent.putExtra("tittle", label);
                        intent.putExtra("isFillShield", isFillShield);
                        intent.putExtra("inputFormat", inputFormat);
                        activity.startActivityForResult(intent, FormActivity.RC_TEXTFIELD);
                    }

                } else if (isBarcode) {
                    if (isReadOnly()) {
                        // 如果是只读状态
                        // 没有任何 响应
                    } else {//

                        // Writable barcode fields offer two choices: scanning, which returns under
                        // RC_TEXTFIELD_SCAN, or editing the text through the same editor request
                        // as a plain field.
                        new ActionSheetDialog(activity).builder().setCancelable(true)
                                .setCanceledOnTouchOutside(true).addSheetItem("扫描条码", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // 条形码扫描
                                        activity.toSetField = TextField.this;
                                        Intent intent = new Intent(activity, CaptureActivity.class);
                                        activity.startActivityForResult(intent, FormActivity.RC_TEXTFIELD_SCAN);
                                    }
                                }).addSheetItem("编辑条码", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // 编辑条码
                                activity.toSetField = TextField.this;
                                Intent intent = new Intent(activity, EditActivity.class);
                                intent.putExtra("content", getValueField().getText().toString());
                                intent.putExtra("tittle", label);
                                intent.putExtra("isFillShield", isFillShield);
                                intent.putExtra("inputFormat", inputFormat);
                                activity.startActivityForResult(intent, FormActivity.RC_TEXTFIELD);

                            }
                        }).show();
                    }

                } else if (isManualPrefixCode && isDecode) {// 手工客户编码
                    // The prefix editor opens only on add screens and starts from the current
                    // prefixCode, returning under RC_TEXTFIELD_PrefixCode; this branch does not
                    // check read-only.
                    if (activity.getViewId().endsWith("MAdd") || activity.isAdd) {
                        activity.toSetField = TextField.this;
                        Intent intent = new Intent(activity, EditActivity.class);
                        intent.putExtra("content", prefixCode);
                        intent.putExtra("tittle", "请输入手工前缀");
                        activity.startActivityForResult(intent, FormActivity.RC_TEXTFIELD_PrefixCode);
                    }
                } else if (isManualCode && isDecode) {

                    // A manual code is typed in full by the user; setRuleValue skips manual-code
                    // fields, so no generated code overwrites it.
                    if (isReadOnly()) {
                        // 如果是只读状态
                        // 没有任何 响应
                    } else {// 编辑状态
                        activity.toSetField = TextField.this;
                        Intent intent = new Intent(activity, EditActivity.class);
                        intent.putExtra("content", getValueField().getText().toString());
                        intent.putExtra("tittle", label);
                        intent.putExtra("isFillShield", isFillShield);
                        intent.putExtra("inputFormat", inputFormat);
                        activity.startActivityForResult(intent, FormActivity.RC_TEXTFIELD);

                    }

                } else if (isCourierNumber) {
                    // The company id comes from the field named by courierField; with no company
                    // chosen the tap does nothing. The courier number, company id and read-only
                    // flag go to the tracking screen under RC_TEXTFIELD_KUAIDI.
                    activity.toSetField = TextField.this;
                    Object companyObj = activity.getfield().get(
                            courierField).getValue(true);
                    // 快递公司字段
                    String id = companyObj.toString();
                    if (ValueUtil.isEmpty(id)) {// 快递公司
                        return;
                    }
                    Intent intent = new Intent(activity, KuaiDiActivity.class);
                    intent.putExtra("CourierNumber",
                            TextField.this.getValue(true).toString());
                    intent.putExtra("expressCompanyField", id);
                    intent.putExtra("data", isReadOnly());

                    activity.startActivityForResult(intent,
                            FormActivity.RC_TEXTFIELD_KUAIDI);

                } else if (isSelectList()) {
                    // 是否选择列表
                    if (isReadOnly()) {
                        // 如果是只读状态
                        // 没有任何 响应
                    } else {// 编辑状态
                        // 选择界面
                        String value = activity.getOwnerInFrom();

                        // picker 和 product
                        JSONObject initObject = new JSONObject();
                        // Both the owner chosen in the parent form and a product in newParts.name
                        // are needed; each missing one shows a message and stops. They become the
                        // picker and product entries of initSearchValues for the serialNo list.
                        if (ValueUtil.isEmpty(value)) {
                            Global.showMessage("请先选择上级表单中的所有者");
                            return;
                        }
                        try {
                            initObject.put("picker", value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Object pid = activity.getfield().get(
                                "newParts.name").getValue(true);
                        String id = pid.toString();
                        if (ValueUtil.isEmpty(id)) {// 产品
                            Global.showMessage("请先选择产品");
                            return;
                        }
                        // 需要根据产品，查找产品序列号
                        try {
                            initObject.put("product", id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Intent intent = Global.createIntent("serialNo",
                                "serialNoMList", SelectListActivity.class,
                                activity);

                        // A null intent ends the tap without opening anything.
                        if (intent == null) {
                            // 结束
                            // 未知模块

                            return;
                        }
                        intent.putExtra("initSearchValues",
                                initObject.toString());
                        intent.putExtra("text_select", true);
                        activity.toSetField = TextField.this;
                        activity.startActivityForResult(intent,
                                FormActivity.RC_TEXTFIELD);
                    }
                } else if (isExpressCompany) {
                    // The popup is half the screen width and closes on an outside touch. Picking
                    // an item writes its value through setValue, so formulas and detail updates
                    // run as for any other value.
                    View view = LayoutInflater.from(activity).inflate(R.layout.layout_express_pop, null, false);
                    ListView lv = (ListView) view.findViewById(R.id.express_pop_lv);
                    lv.setAdapter(new ExpressAdapter(activity, Global.ExpressCompany));
                    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    int width = wm.getDefaultDisplay().getWidth();
                    final PopupWindow popupWindow = new PopupWindow(view, (width / 2), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.spinner_drawable));
                    popupWindow.setFocusable(true);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The row position indexes Global.ExpressCompany directly, the same
                            // list the adapter shows.
                            SelectionModel model = Global.ExpressCompany.get(i);
                            setValue(model.getValue());
                            popupWindow.dismiss();
                        }
                    });
                    popupWindow.update();
                    popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                } else {
                    if (isReadOnly()) {
                        // 如果是只读状态
                        // 没有任何 响应
                    } else {// 编辑状态
                        activity.toSetField = TextField.this;
                        Intent intent = new Intent(activity, EditActivity.class);
                        intent.putExtra("content", getValueField().getText().toString());
                        intent.putExtra("tittle", label);
                        intent.putExtra("isFillShield", isFillShield);
                        intent.putExtra("inputFormat", inputFormat);
                        activity.startActivityForResult(intent,  FormActivity.RC_TEXTFIELD);
                    }
                }
            }
        });

        ImageView select = (ImageView) findViewById(R.id.select);

        // setReadOnly here only stores the flag; the select arrow is hidden for read-only fields,
        // and the tap handler checks isReadOnly again at click time.
        setReadOnly(readOnly);
        if (isReadOnly()) {
            select.setVisibility(View.GONE);

        }

        // In many-view edit mode each optional field shows a toggle, while required fields hide
        // it. Each tap flips isManyViewButtonClicked and swaps between the selected look with
        // orange text and the normal look with black text.
        if (isManyViewEdit) {
            manyViewButton = (TextView) findViewById(R.id.field_item_button);
            if (required) {// 必填字段不显示多选框
                manyViewButton.setVisibility(View.GONE);
            } else {
                manyViewButton.setVisibility(View.VISIBLE);
            }
            manyViewButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (!isManyViewButtonClicked) {
                        manyViewButton
                                .setBackgroundResource(R.drawable.btn_select);
                        manyViewButton.setTextColor(Color.rgb(0xfc, 0x86, 0x63));
                    } else {
                        manyViewButton
                                .setBackgroundResource(R.drawable.btn_manager);
                        manyViewButton.setTextColor(Color.rgb(0, 0, 0));
                    }
                    isManyViewButtonClicked = !isManyViewButtonClicked;
                }
            });
        }

    }

    @Override
    public void reset() {
        // Clears the displayed text and a masked field's realValue.
        getValueField().setText("");
        realValue = "";
    }

    @Override
    public int getValueType() {
        return VALUETYPEOFSTRING;
    }

    public TextView getValueField() {
        return valueField;
    }

    public void setValueField(TextView valueField) {
        this.valueField = valueField;
    }

    /**
     * isReal is not consulted: masked fields return realValue, which is null until a value
     * arrives, and others return the visible text.
     */
    @Override
    public Object getValue(boolean isReal) {
        if (isShield || isFillShield) {// 该字段具备脱敏属性
            return realValue;
        }

        return getValueField().getText().toString();

    }


    @Override
    public void setValue(Object value) {

        // Empty input on an add screen with a defValue shows the default instead. Otherwise the
        // value row is hidden and the label grows to 16sp with 12dp top padding, so an empty field
        // shows only its label; every non-empty display restores 14sp with no padding.
        if (ValueUtil.isEmpty(value)) {
            if (params.has("defValue") && activity.isAdd) {
                try {
                    valueField.setVisibility(View.VISIBLE);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                    labelView.setPadding(0, 0, 0, 0);
                    setRealValue(params.getString("defValue"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                valueField.setVisibility(View.GONE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                int topPx = Global.dip2px(activity, 12);
                labelView.setPadding(0, topPx, 0, 0);
                getValueField().setText("");
                this.realValue = "";
            }

        } else if (value instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) value;
            if (jsonObject.has("id")) {
                try {
                    valueField.setVisibility(View.VISIBLE);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                    labelView.setPadding(0, 0, 0, 0);
                    setRealValue(jsonObject.get("id").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                valueField.setVisibility(View.GONE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                int topPx = Global.dip2px(activity, 12);
                labelView.setPadding(0, topPx, 0, 0);
                getValueField().setText("");
                this.realValue = "";
            }

        } else {
            valueField.setVisibility(View.VISIBLE);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            labelView.setPadding(0, 0, 0, 0);
            setRealValue(value.toString());
        }

        // Formulas run only for non-empty values, using the raw value's string form, so a
        // JSONObject passes its whole JSON text rather than the id. detailUpdate runs on every
        // call, clears included.
        if (params.has("formula") && !ValueUtil.isEmpty(value)) {// 该字段可以用来计算

            numberCaculate(String.valueOf(value));

        }
        // 如果可以处理明细的
        detailUpdate();

    }

    /**
     * Shielded fields use shildString(value, false) and fill-shielded ones shildString(value,
     * true); both keep the unmasked text in realValue. Unmasked fields set only the TextView.
     */
    private void setRealValue(String value) {
        if (isShield) {
            StringBuilder shildStr = JsonUtil.shildString(value, false);
            getValueField().setText(shildStr.toString());
            this.realValue = value;
        } else if (isFillShield) {
            StringBuilder shildStr = JsonUtil.shildString(value, true);
            getValueField().setText(shildStr.toString());
            this.realValue = value;

        } else {// 属性没有改变 直接取值存贮
            getValueField().setText(value);
        }
    }

    /**
     * Writes the text directly, skipping setValue's masking, formula and detail steps;
     * calculateEnable is cleared for the write and set to true afterwards, whatever it was before.
     */
    @Override
    public void setValueWithoutCalculate(Object value) {
        calculateEnable = false;

        if (!ValueUtil.isEmpty(value)) {
            getValueField().setText(value.toString());

        } else {
            getValueField().setText("");
        }

        calculateEnable = true;
    }

    @Override
    public void setReadOnly(boolean isReadOnly) {
        this.readOnly = isReadOnly;

    }

    /**
     * Checks run in order and stop at the first failure with a message: required, characters,
     * minimum and maximum length, uniqueness, then conditional requirement.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean validate() {
        // Reads getValue(true), so a masked field is judged by realValue; null and the empty
        // string both fail.
        if (isRequired()) {// 是否必填字段

            String value = getValue(true) == null ? "" : getValue(true).toString();
            if ("".equals(value)) {
                Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));

                return false;
            }
        }

        // 验证正则规则

        int regexType = getRegexType();
        String value = getValueField().getText().toString();
        switch (regexType) {
            case 1: {// 数字类型

                Pattern p = Pattern.compile("[0-9]*");
                if (!isMatches(value, p)) {

                    // A duration of 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(activity, getLabel() + "请不要输入数字以外的其他符号",
                            0).show();

                    return false;
                }

                break;
            }
            case 2: {// 字母

                Pattern p = Pattern.compile("[a-zA-Z]");

                if (!isMatches(value, p)) {

                    Toast.makeText(activity, getLabel() + "请不要输入字母以外的其他符号",
                            0).show();

                    return false;
                }

                break;
            }
            case 3: {// 混合

                Pattern p = Pattern.compile("[A-Za-z0-9]");
                if (!isMatches(value, p)) {

                    Toast.makeText(activity, getLabel() + "请输入数字或者字母",
                            0).show();

                    return false;
                }

                break;
            }
            default: {

                break;
            }
        }

        // Example: with minLength 6 a five-character value fails, and six or more pass.
        if (minLength > 0) {
            if (getValue(true).toString().length() < minLength) {
                // 该字段长度不能小于

                Global.showMessage(getLabel() + getContext().getString(R.string.lessthanminlength) + minLength);

                return false;
            }

        }

        if (maxLength > 0) { // 该字段长度不能大于

            if (getValue(true).toString().length() > maxLength) {
                Global.showMessage(getLabel() + getContext().getString(R.string.morethanmaxlength) + maxLength);

                return false;
            }

        }

        // Uniqueness is asynchronous, with uniqueResult as its state: 0 not checked, 1 passed, 2
        // found to exist. A first call starts the request and returns false, and the response sets
        // the state. On a pass it also calls activity.callBackSubmit. A state of 2 shows the
        // message once and resets to 0, so the next attempt asks the server again.
        if (unique) {// 是否唯一性

            if (uniqueResult == 0) {// 未检查
                // 调用服务检查
                CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("uniqueVerify"));
                params.addQueryStringParameter("fieldName", getName());

                // The query value is the real value if present, else the displayed text; when both
                // are empty the check passes without a request.
                if (!ValueUtil.isEmpty(getValue(true))) {
                    params.addQueryStringParameter("value", getValue(true).toString());
                } else {// 值为空，但也需要下一步确保服务器数据有效性。在这里可能会直接通过~
                    if (ValueUtil.isEmpty(value)) {
                        uniqueResult = 1;
                        activity.callBackSubmit();
                        return false;
                    } else {
                        params.addQueryStringParameter("value", value);
                    }
                }
                params.addQueryStringParameter("moduleId", ModuleUtil.transformModule(activity.getModule()));

                try {
                    if (activity.getData() != null) {
                        if (activity.getData().has("id")) {
                            params.addQueryStringParameter("id", activity.getData().getString("id"));
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                x.http().get(params, new Callback.CommonCallback<String>() {

                    @Override
                    public void onCancelled(CancelledException arg0) {

                    }

                    @Override
                    public void onError(Throwable arg0, boolean arg1) {

                        // A failed request sets state 2, so the next validate shows the exists
                        // message and then starts over from 0.
                        uniqueResult = 2;
                        Global.showMessage(getLabel() + "验证失败，请重试");
                    }

                    @Override
                    public void onFinished() {

                    }

                    @Override
                    public void onSuccess(String arg0) {

                        try {
                            final JSONObject json = new JSONObject(arg0);
                            // success true means the value is free. Otherwise, on an add screen
                            // with repeatUpdate, the user may confirm replacement. This writes the
                            // existing record's id from the response into the form data, switches
                            // the submit URL to updateUrl and calls callBackSubmit. Without an id
                            // in the response, confirming does nothing.
                            if (json.has("success")
                                    && json.getBoolean("success")) {// 该字段值不存在
                                uniqueResult = 1;

                                activity.callBackSubmit();
                            } else if (repeatUpdate && activity.isAdd) {

                                uniqueResult = 2;

                                final String url = Global.BASEURL + updateUrl;

                                new AlertDialog(activity)

                                        .builder()
                                        .setMsg(getLabel()
                                                + getContext().getString(
                                                R.string.isexist)
                                                + ",是否确认替换？")
                                        .setNegativeButton("取消",
                                                new OnClickListener() {

                                                    // Cancel leaves uniqueResult at 2, so the next
                                                    // validate reports the value as existing and resets
                                                    // to 0.
                                                    @Override
                                                    public void onClick(View arg0) {

                                                    }
                                                })
                                        .setPositiveButton("确定",
                                                new OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            View arg0) {

                                                        if (json.has("id")) { // 如果已经存在

                                                            try {

                                                                int id = json
                                                                        .getInt("id");

                                                                activity.setSubmitUrl(url);
                                                                JSONObject data = activity
                                                                        .getData();

                                                                data.put(
                                                                        "id",
                                                                        id);
                                                                activity.setData(data);
                                                                uniqueResult = 1;

                                                                activity.callBackSubmit();

                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                        }

                                                    }
                                                }).show();
                            } else {// 该字段值存在
                                uniqueResult = 2;
                                Global.showMessage(getLabel() + getContext().getString(R.string.isexist));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Returns false while the check is pending; the outcome is applied only through
                // the callbacks above.
                return false;
            } else if (uniqueResult == 2) {// 该字段值存在
                // 需要清空数据
                uniqueResult = 0;
                Global.showMessage(getLabel() + getContext().getString(R.string.isexist));
                return false;
            }

        }

        // bitianCondition holds the text of a JSON array of conditions; the field becomes required
        // when CompareUtils reports any one of them met for the current activity.
        if (params.has("bitianCondition")) {
            try {
                String condition = params.getString("bitianCondition");
                JSONArray conditionArray = new JSONArray(condition);

                CompareUtils compareUtil = CompareUtils.getInstance();

                for (int i = 0; i < conditionArray.length(); i++) {
                    JSONObject jsonObject = conditionArray
                            .getJSONObject(i);
                    if (compareUtil.isRequiredCondition(jsonObject, activity)) {// 符合条件
                        // 判断该字段值是否为空

                        if (ValueUtil.isEmpty(getValue(true).toString())) {
                            // 该字段值是空的！~

                            Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));

                            return false;

                        }

                    }
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }

        }

        return true;
    }

    /**
     * 公式中的字段值只作为数字参与计算，非数字按0处理
     */
    private String formulaOperand(Object value) {
        // Accepts a plain decimal number after trimming, with optional sign, fraction and
        // exponent, such as ' 12.5 ', '-.5', '3.' or '1e3'. Anything else, such as '1,000' or an
        // empty string, becomes 0, so only numeric text is put into the evaluated script.
        if (value == null) {
            return "0";
        }
        String s = String.valueOf(value).trim();
        if (s.matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?")) {
            return s;
        }
        return "0";
    }

    private boolean isMatches(String sequence, Pattern p) {

        // Matches each character on its own, so single-character patterns such as [a-zA-Z] apply
        // to every character: 'ab1' fails at '1'. An empty string returns true.
        int leng = sequence.length();
        for (int i = 0; i < leng; i++) {

            Matcher m = p.matcher("" + sequence.charAt(i));
            if (!m.matches()) {
                return false;
            }
        }
        return true;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public double getMinValue() {
        return minValue;
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public List<RuleBean> getRuleList(){
        return list;
    }

    /**
     * 编辑编码
     */

    public void setRuleValue(List<RuleBean> list) {

        // Runs only for generated, not manual, coded fields on add screens. It joins prefixCode,
        // each non-empty segment code in list order, then serialNum, skipping a null prefix or
        // serial, and passes the result through setValue, so masking and formulas apply. Example:
        // prefix P, segments A1 and 007 and serial 15 give PA100715.
        if (isDecode && !isManualCode
                && (activity.getViewId().toLowerCase()
                .endsWith("MAdd".toLowerCase()) || activity.isAdd)) {

            StringBuilder editValue = new StringBuilder();
            if(!isManualCode){
                if(prefixCode!=null){
                    editValue.append(prefixCode);// prefixCode
                }
            }
            for (int i = 0; i < list.size(); i++) {

                String value = list.get(i).getCode();

                if (!TextUtils.isEmpty(value)) {
                    editValue.append(value);
                }
            }

            if(!isManualCode){
                if(serialNum!=null){
                    editValue.append(serialNum);
                }
            }

            setValue(editValue.toString());
        }

    }

    /**
     * Only stores the prefix; the shown code changes when setRuleValue runs again.
     */
    public void setPrefixCode(String prefixCode){
        this.prefixCode = prefixCode;
    }
    public boolean getIsDecode() {
        return isDecode;
    }

    public String getPrefixCode() {
        return prefixCode;
    }

    public String getSerialNum() {
        return serialNum;
    }

    public String getMultistageCode() {
        return multistageCode;
    }

    /**
     * Shared by the bill-code request in init and the coefficient lookups in numberCaculate, which
     * creates one only if it is still null.
     */
    private WaitDialog dialog;

    private String updateUrl;
    private boolean repeatUpdate;

    public boolean isSelectList(){
        // True only in a detail view, for the field named newPartSerialNo, when the work menu data
        // has an entry whose moduleId is employee_storage; entries that fail to parse are skipped.
        if (activity.getIsDetail() && name.equals("newPartSerialNo")) {
            for(int i = 0 ; i < Global.MenuData_work.length() ; i++){
                try {
                    if(Global.MenuData_work.getJSONObject(i).getString("moduleId").equals("employee_storage")){
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /*
     * 计算公式字段值
     */
    private int coefficientindex = 0;

    /**
     * Evaluates each entry of the formula array in params. An entry has formula text and
     * formulaParams names, and each name is replaced in the text by a number, the replacements
     * building up in fomularStr. Text with [[...]] coefficient lookups is resolved over HTTP
     * first; other text goes straight to caculateAndSetValueFinal with the Rhino engine.
     */
    private void numberCaculate(final String value) {
        // 获取公式

        if (calculateTargetSelf) {// 依赖自己防止多次计算

            // caculateAndSetValueFinal sets this flag on a target that appears among its own
            // formula's parameters; the target's next run clears it and returns, so writing the
            // result does not compute the same formula again.
            calculateTargetSelf = false;

            return;
        }
        try {

            // Counts formula items that are done, evaluated directly or with all lookups answered.
            coefficientindex = 0;// 从新清零

            String formulaArrayValue = params.getString("formula");

            // One engine per call is shared by every entry and all its lookup replies.
            final ScriptEngineManager manager = new ScriptEngineManager();
            final ScriptEngine engine = manager.getEngineByName("rhino");
            JSONArray formulaArray = new JSONArray(formulaArrayValue);
            if (formulaArray.length() > 0) {

                // 等待框只在首次请求系数时显示
                boolean lock = true;
                for (int index = 0; index < formulaArray.length(); index++) {
                    final JSONObject formulaItem = formulaArray
                            .getJSONObject(index);

                    String fomularStr = formulaItem.getString("formula");

                    // 公式参数
                    final List<String> formulaParams = ValueUtil
                            .splitString(formulaItem
                                    .getString("formulaParams"));

                    final Map<String, BaseField> fieldMap = activity
                            .getfield();
                    String formula = "";
                    for (int i = 0; i < formulaParams.size(); i++) {// 遍历参数
                        String code = formulaParams.get(i); // 获取参数的key

                        // $ parameters take detail totals from getDetailNumerMap; a missing entry
                        // or a null map gives 0.
                        if (code.contains("$")) {// 明细控件

                            Map<String, Double> detailValue = activity
                                    .getDetailNumerMap();
                            if (detailValue != null) {
                                if (detailValue.containsKey(code)) {
                                    formula = fomularStr.replace(code, String
                                            .valueOf(detailValue.get(code)));

                                } else {
                                    formula = fomularStr.replace(code, "0");
                                }

                            } else {
                                formula = fomularStr.replace(code, "0");
                            }

                        } else if (code.contains("+")) { // 明细 百分比字段 求和

                            // + parameters add the stored percent total from getDetailPercentValue
                            // to the named field's current number, using the incoming value when
                            // the name is this field's own. Example: a stored 30 and a value of 20
                            // put 50.0 into the text. An unknown field name ends the whole
                            // calculation.
                            String fieldName = code.replace("+", "");
                            BaseField temp = fieldMap.get(fieldName);
                            Object value_tmp = null;
                            if (fieldName.equals(this.params
                                    .getString("name"))) { // 对自身
                                // 某字段的值
                                // 进行明细计算

                                value_tmp = value;
                            } else {
                                if (temp != null) {
                                    value_tmp = temp.getValue(true);
                                } else {
                                    return;
                                }

                            }

                            Double sum = (double) 0;
                            Map<String, Double> tempValue = activity
                                    .getDetailPercentValue();

                            if (tempValue != null) {
                                if (tempValue.containsKey(code)) {
                                    sum = tempValue.get(code);
                                }
                            }
                            if (!ValueUtil.isEmpty(value_tmp)) {
                                sum += Double.valueOf(formulaOperand(value_tmp));
                            }

                            if (sum != 0) {
                                formula = fomularStr.replace(code,
                                        String.valueOf(sum));
                            } else {
                                formula = fomularStr.replace(code, "0");
                            }

                        } else if (code.startsWith("@")) { // 编辑字段
                            // @ parameters take getValue(false) mapped through getSelectFieldPid;
                            // a missing field or a null, empty or unmapped value becomes 0. These
                            // branches write fomularStr themselves, because continue skips the
                            // shared assignment below.
                            BaseField field_temp = fieldMap
                                    .get(code.replace("@", ""));
                            if (field_temp == null) {
                                // 被过滤的字段值一律按0处理
                                fomularStr = formula = fomularStr.replaceAll(code, "0");
                                continue;
                            }
                            Object value_tmp = field_temp.getValue(false);

                            if (value_tmp == null) {
                                // 被过滤的字段值一律按0处理
                                fomularStr = formula = fomularStr.replaceAll(code, "0");
                                continue;
                            }
                            String value_final = value_tmp.toString();
                            if (value_final.isEmpty()) {
                                // 被过滤的字段值一律按0处理
                                fomularStr = formula = fomularStr.replaceAll(code, "0");
                                continue;
                            }

                            value_final = ValueUtil.getSelectFieldPid(
                                    field_temp.params, value_final);

                            if (value_final == null || value_final.isEmpty()) {
                                // 被过滤的字段值一律按0处理
                                fomularStr = formula = fomularStr.replaceAll(code, "0");
                                continue;
                            }
                            formula = fomularStr.replaceAll(code, formulaOperand(value_final));
                        } else { // 普通字段
                            // Plain parameters use the incoming value for this field's own name
                            // and otherwise the other field's getValue(true). Both paths
                            // substitute 0 for a missing field, since formulaOperand maps null and
                            // non-numeric text to 0.
                            BaseField field_temp = fieldMap.get(code);

                            Object code_value = null;
                            if (code.equals(this.params
                                    .getString("name"))) { // 对自身
                                // 字段
                                // 进行计算

                                code_value = value;
                            } else {

                                if (field_temp != null) {

                                    code_value = field_temp.getValue(true);

                                }

                            }

                            if (!ValueUtil.isEmpty(String.valueOf(code_value))) {
                                formula = fomularStr.replace(code, formulaOperand(code_value));
                            } else {// 值为空 需要替换成0 可能被用来计算
                                // 没有值，按照0进行计算
                                formula = fomularStr.replace(code, "0");

                            }

                        }
                        // Keeps the replacements cumulative: each parameter is replaced in the
                        // text left by the previous one. With no parameters the formula stays
                        // empty and the entry is skipped at evaluation.
                        fomularStr = formula;

                    }

                    // Lookup example: '2*[[(k)]]+1' splits on '[[' into '2*' and '(k)]]+1', and
                    // the second part splits on ']]' into '(k)' and '+1'. 'k' is sent as
                    // searchParams, and a reply value of 3 rebuilds the text as '2*3+1'.
                    if(formula.contains("[[")&&formula.contains("]]")) {
                        final Vector<Integer> integers = new Vector<>();
                        final boolean[] lookupFailed = {false};
                        String[] formulas = formula.split("\\[\\[");
                        final Hashtable<Object, String> stringStringHashtable = new Hashtable<>();
                        stringStringHashtable.put(0, formulas[0]);
                        final JSONArray formula2 = formulaArray;
                        final String[] finalFormulas = formulas;
                        final Map<String, BaseField> finalFieldMap = fieldMap;
                        final List<String> finalFormulaParams1 = formulaParams;
                        final String url = Global.BASEURL + "coefficient/getCoefficientValue";
                        // The wait dialog is shown for the first entry needing lookups in this
                        // call and hidden once coefficientindex reaches the number of entries.
                        if (lock) {
                            if (dialog == null) {
                                dialog = new WaitDialog(activity, "请稍后...");
                            }
                            activity.showWaitDialog(dialog);
                            lock = false;
                        }
                        for(int i = 1;i<formulas.length;i++){
                            final int n = i;
                            String[] s = formulas[i].split("\\]\\]");
                            final String[] tmplet = s;

                            String tmp = s[0].replace("(", "").replace(")", "");
                            CommonRequestParams mParams = new CommonRequestParams(url);
                            mParams.addQueryStringParameter("searchParams", tmp);
                            x.http().get(mParams,new Callback.CommonCallback<String>(){


                                @Override
                                public void onSuccess(String s) {

                                    try {
                                        // Replies may arrive in any order; each stores its value
                                        // under its segment number and the text after ']]' under
                                        // VALUE plus that number. The reply that brings the count
                                        // to the number of lookups rebuilds the text in segment
                                        // order and evaluates it, unless a lookup failed.
                                        integers.add(n);
                                        JSONObject jsonObject = new JSONObject(s);
                                        Object value = jsonObject.get("value");
                                        stringStringHashtable.put(n,String.valueOf(value));
                                        if (tmplet.length>1){
                                            stringStringHashtable.put("VALUE"+n,tmplet[1]);
                                        }
                                        if (integers.size()==finalFormulas.length-1){
                                            coefficientindex++;
                                            if (coefficientindex == formula2.length()) {
                                                activity.hideWaitDialog(dialog);
                                            }
                                            StringBuilder sb = new StringBuilder();
                                            for (int k=0;k<finalFormulas.length;k++){
                                                sb.append(stringStringHashtable.get(k));
                                                if (stringStringHashtable.containsKey("VALUE"+k)){
                                                    sb.append(stringStringHashtable.get("VALUE"+k));
                                                }
                                            }
                                            if (!lookupFailed[0]) {
                                                caculateAndSetValueFinal( engine, formulaItem, finalFormulaParams1, finalFieldMap,
                                                        sb.toString());
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onError(Throwable throwable, boolean b) {
                                    // A failed lookup still adds to the answer count; once all
                                    // have answered, the formula is left unevaluated.
                                    integers.add(0);
                                    lookupFailed[0] = true;
                                    if (integers.size()==finalFormulas.length-1){
                                        coefficientindex++;
                                        if (coefficientindex == formula2.length()) {
                                            activity.hideWaitDialog(dialog);
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(CancelledException e) {

                                }

                                @Override
                                public void onFinished() {

                                }
                            });
                        }
                    } else {
                        // An entry without lookups counts as finished at once, and its result is
                        // written before the next entry is built.
                        coefficientindex++;
                        caculateAndSetValueFinal( engine, formulaItem, formulaParams, fieldMap,
                                formula);
                    }


                }
            }

        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * For every detail row except the one at getDetailIndex, recomputes this field's formulas
     * using the row's own values for plain parameters and writes each result into the row under
     * its target names. The rebuilt rows go to setArrayDetailShare. Nothing happens unless both
     * the detail data text and the detail number map exist.
     */
    private void detailUpdate() {

        // 获取明细数据
        String detailDataArray = activity.getDetailDataArray();
        Map<String, Double> detailNumbers = activity.getDetailNumerMap();
        int detailIndex = activity.getDetailIndex();
        Map<String, Double> detailPercentValue = activity
                .getDetailPercentValue();
        // 当前控件的值
        Object value = getValue(false);

        final JSONArray formulas = getFormula();

        final ScriptEngineManager manager = new ScriptEngineManager();
        final ScriptEngine engine = manager.getEngineByName("rhino");
        if (detailDataArray != null && detailNumbers != null) {
            try {

                JSONArray detailData = new JSONArray(detailDataArray);

                JSONArray temp = new JSONArray();

                for (int i = 0; i < detailData.length(); i++) {// 将数据遍历

                    JSONObject tempData = detailData.getJSONObject(i);
                    if (i != detailIndex) { // 如果不改变自己

                        // Each formula's results are put into tempData before the next formula
                        // runs, and plain parameters read tempData, so a later formula sees an
                        // earlier one's result for the same row.
                        for (int j = 0; j < formulas.length(); j++) {
                            JSONObject item = formulas
                                    .getJSONObject(j);
                            String fomularStr = item.getString("formula");

                            // 公式参数
                            final List<String> formulaParams = ValueUtil
                                    .splitString(item
                                            .getString("formulaParams"));

                            final Map<String, BaseField> fieldMap = activity
                                    .getfield();
                            String formula = "";
                            for (int k = 0; k < formulaParams.size(); k++) {// 遍历参数
                                String code = formulaParams.get(k); // 获取参数的key

                                if (code.contains("$")) {// 明细控件

                                    if (detailNumbers
                                            .containsKey(code)) {
                                        formula = fomularStr.replace(code, String
                                                .valueOf(detailNumbers
                                                        .get(code)));

                                    } else {
                                        formula = fomularStr.replace(code, "0");
                                    }
                                } else if (code.contains("+")) { // 明细 百分比字段 求和

                                    String fieldName = code.replace("+", "");
                                    // 此时 当前控件 有依赖自己的 字段
                                    // 并且自己的值 还需要计算

                                    BaseField temp_field = fieldMap.get(fieldName);

                                    Object value_tmp = null;

                                    // + parameters work as in numberCaculate, but use this field's
                                    // getValue(false) for its own name; an unknown field ends the
                                    // whole update before setArrayDetailShare.
                                    if (fieldName.equals(this.getParams()
                                            .getString("name"))) {

                                        // 如果依赖于自己，就只计算自己
                                        value_tmp = value;
                                    } else {

                                        if (temp_field == null) {
                                            return;
                                        } else {
                                            value_tmp = temp_field.getValue(true);
                                        }

                                    }
                                    Double sum = (double) 0;
                                    // 对设置的每一个值求和
                                    Map<String, Double> tempValue = detailPercentValue;
                                    if (tempValue != null) {
                                        if (tempValue.containsKey(code)) {
                                            sum = tempValue.get(code);
                                        }
                                    }
                                    if (!ValueUtil.isEmpty(value_tmp)) {
                                        sum += Double.valueOf(value_tmp
                                                .toString());
                                    }

                                    if (sum != 0) {

                                        formula = fomularStr.replace(code,
                                                String.valueOf(sum));
                                    } else {// 否则替换成空的表达式 防止用来做计算
                                        formula = fomularStr.replace(code, "0");
                                    }

                                } else if (code.startsWith("@")) { // 编辑字段
                                    BaseField field_temp = fieldMap.get(code
                                            .replace("@", ""));
                                    if (field_temp == null) {
                                        // 被过滤的字段值一律按0处理
                                        fomularStr = formula = fomularStr
                                                .replaceAll(code, "0");
                                        continue;
                                    }
                                    Object value_tmp = field_temp
                                            .getValue(false);
                                    if (value_tmp == null) {
                                        // 被过滤的字段值一律按0处理
                                        fomularStr = formula = fomularStr
                                                .replaceAll(code, "0");
                                        continue;
                                    }
                                    String value_final = value_tmp.toString();
                                    if (value_final.isEmpty()) {
                                        // 被过滤的字段值一律按0处理
                                        fomularStr = formula = fomularStr
                                                .replaceAll(code, "0");
                                        continue;
                                    }

                                    value_final = ValueUtil.getSelectFieldPid(
                                            field_temp.params, value_final);

                                    if (value_final == null
                                            || value_final.isEmpty()) {
                                        // 被过滤的字段值一律按0处理
                                        fomularStr = formula = fomularStr
                                                .replaceAll(code, "0");
                                        continue;
                                    }
                                    formula = fomularStr.replaceAll(code,
                                            formulaOperand(value_final));
                                } else { // 普通字段

                                    // Plain parameters read the row's own value; a missing key or
                                    // an empty value gives 0.
                                    if (!tempData.has(code)) {
                                        formula = fomularStr.replace(code, "0");
                                    } else {
                                        Object code_value = tempData.get(code);

                                        if (!ValueUtil.isEmpty(String.valueOf(code_value))) {
                                            formula = fomularStr.replace(code,
                                                    formulaOperand(code_value));
                                        } else {
                                            formula = fomularStr.replace(code, "0");

                                        }

                                    }

                                }

                                fomularStr = formula;

                            }
                            // 计算结果
                            try {
                                // Results are stored as trimmed strings; a failed evaluation is
                                // caught here, leaving that row's targets unchanged while later
                                // formulas still run.
                                if(!formula.equals("")){
                                    String result = String.valueOf(engine
                                            .eval(formula)).trim();
                                    String target = item.getString("formulaTargetField");

                                    JSONArray targetArray = new JSONArray(target);
                                    for (int z = 0; z < targetArray.length(); z++) {
                                        JSONObject targetObj = targetArray
                                                .getJSONObject(z);
                                        String targetFieldName = targetObj
                                                .getString("formulaTargetField");
                                        tempData.put(targetFieldName, result);

                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }

                    // Rows go into temp in their original order, the current row included
                    // unchanged.
                    temp.put(tempData);
                }

                activity.setArrayDetailShare(temp);

            } catch (Exception e2) {

                e2.printStackTrace();
            }

        }
    }

    /**
     * formulaTargetField holds the text of a JSON array whose objects each need formulaTargetField
     * and isCapital, with an optional isSum. Summary targets are also registered with the activity
     * as a SumTargetBean. The result is written through the target's setValue, so it can start
     * that field's own formulas.
     */
    private void caculateAndSetValueFinal( ScriptEngine engine,
                                           JSONObject formulaItem, List<String> formulaParams, Map<String, BaseField> fieldMap,
                                           String formula) {
        try {

            // 计算结果
            Log.e("formular2",formula);
            if(!formula.equals("")){
                String result = String.valueOf(engine.eval(formula))
                        .trim();
                String target = formulaItem
                        .getString("formulaTargetField");
                // 允许 多个字段赋值
                JSONArray targetArray = new JSONArray(target);
                for (int z = 0; z < targetArray.length(); z++) {
                    JSONObject targetObj = targetArray
                            .getJSONObject(z);
                    String targetFieldName = targetObj
                            .getString("formulaTargetField");
                    // isCapital is required: a missing key throws and stops the remaining targets.
                    boolean isCaps = targetObj
                            .getBoolean("isCapital");

                    boolean isSum = false;
                    if (targetObj.has("isSum")) {// 是否是汇总字段
                        isSum = targetObj.getBoolean("isSum");

                    }
                    // 如果是汇总字段 则需要用hashMap来记录
                    if (isSum) {
                        SumTargetBean bean = new SumTargetBean();
                        bean.setCapital(isCaps);
                        bean.setFormulaTargetField(targetFieldName);
                        bean.setAfterSumTargetField(targetObj
                                .getString("afterSumTargetField"));
                        activity.setFormula(bean);
                    }

                    // 去参数中查找是否包含可能对本身依赖字段
                    BaseField target_temp = fieldMap.get(targetFieldName);

                    for (int d = 0; d < formulaParams.size(); d++) {
                        if (formulaParams.get(d).equals(targetFieldName)) {
                            target_temp.calculateTargetSelf = true;
                        }
                    }

                    // NumField targets with a format are passed through DecimalFormat, so format
                    // 0.00 turns 3.14159 into 3.14. A result that does not parse as a double
                    // throws and stops the remaining targets.
                    if (target_temp instanceof NumField) {
                        String format = ((NumField) target_temp)
                                .getFormat();

                        if (!TextUtils.isEmpty(format)) {
                            DecimalFormat df = new DecimalFormat(format);
                            String right_result = df.format(Double
                                    .parseDouble(result));

                            target_temp.setValue(right_result);
                        } else {
                            target_temp.setValue(result);
                        }
                    } else {

                        // Targets not found in the form are skipped; a failing setValue is caught,
                        // so later targets still get the result.
                        if (target_temp != null) {


                            try {
                                target_temp.setValue(result);
                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                        }
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
