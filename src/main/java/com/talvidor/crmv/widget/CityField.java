/*
 * Builds a form field from two linked spinners. The first spinner lists the province string-array
 * resource, and picking an entry reloads the second spinner with the city array of the same name.
 * The FormActivity constructor runs init, which makes taps on two wrapper layouts open the
 * spinners. init fills the first spinner only when the label matches one of four literal strings,
 * then applies the read-only state to both spinners. Listeners store the chosen names in province
 * and city, and citySelection holds a city index to restore the next time the city list is
 * rebuilt.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.adapter.MyAdapter;

import org.json.JSONObject;

public class CityField extends BaseField{
    /**
     * First spinner, holding the province list; getValueField, setValue and setReadOnly all act on
     * it.
     */
    public MySpinner valueField;
    public Spinner cityField;
    public MyAdapter provinceAdapter;
    /**
     * City index applied right after the city list is rebuilt. When the field is editable it is
     * reset to 0 after that use, so only the first rebuild restores a saved position.
     */
    private int citySelection=0;
    /**
     * City names currently loaded into cityField; replaced on every province selection.
     */
    public String[] stringArray;
    /**
     * Province names from R.array.province, shared with provinceAdapter.
     */
    public String[] stringArray1;
    private String city;
    private String province;
    /**
     * Unlike the FormActivity constructor, this one does not call init, so this class leaves the
     * spinner fields and touch forwarding unset.
     */
    public CityField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CityField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * init looks views up by id, so it runs only after the BaseField constructor has finished.
     */
    public CityField(FormActivity formActivity, JSONObject field,
                         boolean readonly) {
        super(formActivity, field, readonly);
        init();
    }

    private void init() {
        valueField = (MySpinner) findViewById(R.id.field_value);
        cityField = (Spinner) findViewById(R.id.field_value2);
        RelativeLayout hhh=(RelativeLayout) findViewById(R.id.hhh);
        RelativeLayout hhh1=(RelativeLayout)findViewById(R.id.hhh1);
        // Opens the province dropdown on ACTION_UP only. Returning true consumes every event, even
        // in read-only mode, so the wrapper layout does nothing else with touches.
        hhh.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isReadOnly()) {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        valueField.performClick();
                }
                return true;
            }
        });
        // Same forwarding as above, but for the city spinner.
        hhh1.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isReadOnly()) {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        cityField.performClick();
                }
                return true;
            }
        });
        // The province adapter and its selection listener are installed only when the label text
        // is exactly one of these four strings. For any other label the first spinner gets no
        // adapter here and the city spinner is never filled.
        if (((TextView)labelView).getText().toString().equals("省份")||
                ((TextView)labelView).getText().toString().equals("*省份")||
                ((TextView)labelView).getText().toString().equals("*省")||
                ((TextView)labelView).getText().toString().equals("省")){
            TextView label2=(TextView)findViewById(R.id.field_label2);
            // Only the two asterisk variants give the second label a red leading star; for the
            // other two labels, label2 is left as the layout defines it.
            if (((TextView)labelView).getText().toString().equals("*省份")){
                SpannableString ss = new SpannableString("*城市");
                // color the leading * red
                ss.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                label2.setText(ss);
            }else if(((TextView)labelView).getText().toString().equals("*省")){
                SpannableString ss = new SpannableString("*城市");
                // color the leading * red
                ss.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                label2.setText(ss);
            }
            stringArray1 = getResources().getStringArray(R.array.province);
            provinceAdapter = new MyAdapter(getContext(), stringArray1, valueField);
            valueField.setAdapter(provinceAdapter);
            valueField.setOnItemSelectedListener(new spinnerItemSelected());
            // The listener is attached first, so selecting entry 0 lets it load the city list for
            // that first entry.
            valueField.setSelection(0,true);
        }
        // Runs after both spinners are looked up, because setReadOnly skips any spinner that is
        // still null.
        setReadOnly(isReadOnly());
        ImageView select=(ImageView)findViewById(R.id.select);
        ImageView select1=(ImageView)findViewById(R.id.select1);
        // In read-only mode both dropdown arrow images are removed from layout, not just hidden.
        if (isReadOnly()){
            select.setVisibility(View.GONE);
            select1.setVisibility(View.GONE);
        }
    }

    @Override
    public void reset() {
        this.getValueField();
    }

    public MySpinner getValueField() {
        return valueField;
    }

    public void setValueField(MySpinner valueField) {
        this.valueField = valueField;
    }

    @Override
    public Object getValue(boolean needFormat) {
        return 1;
    }

    /**
     * Only Integer values are used, as a position in the province spinner; values of any other
     * type are ignored.
     */
    @Override
    public void setValue(Object value) {
        if (value instanceof Integer) {
            this.getValueField().setSelection((Integer) value);
        }
    }

    /**
     * Neither spinner ever takes focus, and enabled mirrors the flag. readOnly is stored only if
     * at least one spinner exists, so a call made before init leaves the flag unchanged.
     */
    @Override
    public void setReadOnly(boolean value) {
        if (this.getValueField() != null) {
            this.getValueField().setFocusable(false);
            this.getValueField().setFocusableInTouchMode(false);
            this.readOnly = value;
            if (value) {
                this.getValueField().setEnabled(false);
            } else {
                this.getValueField().setEnabled(true);
            }
        }
        if (this.cityField!=null){
            this.cityField.setFocusable(false);
            this.cityField.setFocusableInTouchMode(false);
            this.readOnly = value;
            if (value) {
                this.cityField.setEnabled(false);
            } else {
                this.cityField.setEnabled(true);
            }
        }
    }

    @Override
    public boolean validate() {
        if (isRequired()) {
            try {
                if ("".equals(getValue(true).toString())) {
                    Global.showMessage(getLabel()+getContext().getString(R.string.donotbeempty));
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public int getRes() {
        return R.layout.widget_citypicker;
    }

    @Override
    public int getValueType() {
        return VALUETYPEOFINTEGER;
    }
    //创建item监听类，默认勾选第一个
    class spinnerItemSelected implements AdapterView.OnItemSelectedListener {
        /**
         * The chosen entry's text becomes province and selects the city array resource of the same
         * name. Text that matches none of the names, such as a placeholder entry, falls back to
         * R.array.def. A new adapter is then built for the city spinner each time.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
            String province=(String)((Spinner)parent).getItemAtPosition(position);
            setprovince(province);
            // Read before the reset below, so a saved index such as 3 is still the one applied to
            // the new city list.
            int selection=getCitySelection();

            if (province.equals("北京")){
                stringArray = getResources().getStringArray(R.array.北京);
            }else if(province.equals("天津")){
                stringArray = getResources().getStringArray(R.array.天津);
            }else if(province.equals("河北")){
                stringArray = getResources().getStringArray(R.array.河北);
            }else if(province.equals("山西")){
                stringArray = getResources().getStringArray(R.array.山西);
            }else if(province.equals("内蒙古")){
                stringArray = getResources().getStringArray(R.array.内蒙古);
            }else if(province.equals("辽宁")){
                stringArray = getResources().getStringArray(R.array.辽宁);
            }else if(province.equals("吉林")){
                stringArray = getResources().getStringArray(R.array.吉林);
            }else if(province.equals("黑龙江")){
                stringArray = getResources().getStringArray(R.array.黑龙江);
            }else if(province.equals("上海")){
                stringArray = getResources().getStringArray(R.array.上海);
            }else if(province.equals("江苏")){
                stringArray = getResources().getStringArray(R.array.江苏);
            }else if(province.equals("浙江")){
                stringArray = getResources().getStringArray(R.array.浙江);
            }else if(province.equals("安徽")){
                stringArray = getResources().getStringArray(R.array.安徽);
            }else if(province.equals("福建")){
                stringArray = getResources().getStringArray(R.array.福建);
            }else if(province.equals("江西")){
                stringArray = getResources().getStringArray(R.array.江西);
            }else if(province.equals("山东")){
                stringArray = getResources().getStringArray(R.array.山东);
            }else if(province.equals("河南")){
                stringArray = getResources().getStringArray(R.array.河南);
            }else if(province.equals("湖北")){
                stringArray = getResources().getStringArray(R.array.湖北);
            }else if(province.equals("湖南")){
                stringArray = getResources().getStringArray(R.array.湖南);
            }else if(province.equals("广东")){
                stringArray = getResources().getStringArray(R.array.广东);
            }else if(province.equals("广西")){
                stringArray = getResources().getStringArray(R.array.广西);
            }else if(province.equals("海南")){
                stringArray = getResources().getStringArray(R.array.海南);
            }else if(province.equals("重庆")){
                stringArray = getResources().getStringArray(R.array.重庆);
            }else if(province.equals("四川")){
                stringArray = getResources().getStringArray(R.array.四川);
            }else if(province.equals("贵州")){
                stringArray = getResources().getStringArray(R.array.贵州);
            }else if(province.equals("云南")){
                stringArray = getResources().getStringArray(R.array.云南);
            }else if(province.equals("西藏")){
                stringArray = getResources().getStringArray(R.array.西藏);
            }else if(province.equals("陕西")){
                stringArray = getResources().getStringArray(R.array.陕西);
            }else if(province.equals("甘肃")){
                stringArray = getResources().getStringArray(R.array.甘肃);
            }else if(province.equals("青海")){
                stringArray = getResources().getStringArray(R.array.青海);
            }else if(province.equals("宁夏")){
                stringArray = getResources().getStringArray(R.array.宁夏);
            }else if(province.equals("新疆")){
                stringArray = getResources().getStringArray(R.array.新疆);
            }else if (province.equals("台湾")){
                stringArray = getResources().getStringArray(R.array.台湾);
            }else if (province.equals("香港")){
                stringArray = getResources().getStringArray(R.array.香港);
            }else if (province.equals("澳门")){
                stringArray = getResources().getStringArray(R.array.澳门);
            }else {
                stringArray = getResources().getStringArray(R.array.def);
            }
            MyAdapter adapter=new MyAdapter(getContext(),stringArray,cityField);
            cityField.setAdapter(adapter);
            // Example: citySelection was set to 2 and the field is editable. The first province
            // load selects city 2, then resets the index to 0, so later province changes start at
            // city 0. In read-only mode, every rebuild reuses 2.
            cityField.setSelection(selection);
            if (!readOnly)
                setCitySelection(0);
            // A fresh city listener is attached on each province change. city is assigned only
            // here, so getCity returns null until a city selection is reported.
            cityField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String city=(String)((Spinner)parent).getItemAtPosition(position);
                    setcity(city);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent){

        } //不做任何事情
    }

    /**
     * Returns "" when the stored text equals the placeholder literal, and null if no province
     * selection has happened yet.
     */
    public String getProvince(){
        return "请选择省份".equals(province)?"":province;
    }
    /**
     * Same rule as getProvince, using the city placeholder literal.
     */
    public String getCity(){
        return "请选择城市".equals(city)?"":city;
    }

    public void setprovince(String str){
        this.province=str;
    }
    public void setcity(String str){
        this.city=str;
    }

    /**
     * Must be set before the province listener fires for the saved city index to be applied to the
     * rebuilt list.
     */
    public void setCitySelection(int citySelection) {
        this.citySelection = citySelection;
    }

    public int getCitySelection() {
        return citySelection;
    }
}
