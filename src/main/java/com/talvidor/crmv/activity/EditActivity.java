/*
 * Edits one value for a calling screen and returns it. The caller passes a title, the initial text
 * and field flags as extras under the constants below, and OK returns the text under
 * EDITACTIVITY_CONTENT with RESULT_OK. initData must run before initListener, because the input
 * type chosen there depends on the flags it reads. When a number format is given, a TextWatcher
 * debounces typing, and 800 ms after the last change delayRun rewrites the text through
 * DecimalFormat. Back finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.util.ValueUtil;

import java.text.DecimalFormat;

public class EditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 控件
     */
    private EditText mContent;
    private TextView okText;
    private TextView backText;
    private TextView tittle;
    /**
     * Created on the UI thread while the activity is constructed, so delayRun runs on the UI
     * thread and can update mContent.
     */
    private Handler handler = new Handler();
    private MyTextWatcher myTextWatcher;
    private String s1;
    /**
     * Latest text captured by afterTextChanged; delayRun formats this copy rather than reading the
     * field again.
     */
    private String editString;
    private String inputFormat;
    /**
     * DecimalFormat pattern from the "format" extra; when it is empty, no formatting is scheduled.
     */
    private String format;

    /**
     * 内容名称
     */
    private String contentName;

    /**
     * 控件属性
     */
    private boolean isNum;
    private boolean isShield;
    private boolean isFillShield;


    /**
     * Extra keys shared with callers; OK writes the result under EDITACTIVITY_CONTENT, the same
     * key that carries the initial text.
     */
    public static final String EDITACTIVITY_TITTLE = "tittle";
    public static final String EDITACTIVITY_CONTENT = "content";
    public static final String NUMFIELD = "number";
    public static final String TEXTFIELD_ISFILLShIELD = "isFillShield";
    public static final String TEXTFIELD_INPUTFORMAT = "inputFormat";
    public static final String NUMFIELD_FORMAT = "format";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_edit);
        initViews();
        initData();
        initListener();
    }

    private void initListener()
    {
        okText.setOnClickListener(this);
        backText.setOnClickListener(this);

        myTextWatcher = new MyTextWatcher();
        mContent.addTextChangedListener(myTextWatcher);

        // Later setInputType calls replace earlier ones, so isNum takes precedence over
        // inputFormat, which takes precedence over isFillShield. For example, isFillShield with
        // inputFormat "email" ends up with an email keyboard.
        if(isFillShield){
            mContent.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }

        if(inputFormat != null) {
            // Only "email" and "url" change the type; "isFax" or any other value keeps the current
            // input type.
            if (!inputFormat.equals("isFax")){
                if (inputFormat.equals("email")) {
                    mContent.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                } else if (inputFormat.equals("url")) {
                    mContent.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_URI);
                }
            }
        }
        if(isNum){
            mContent.setInputType(InputType.TYPE_CLASS_PHONE);
            // The key listener accepts only digits and '.', even though the phone keypad shows
            // other symbols.
            mContent.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        }
    }

    private void initData(){
        contentName = getIntent().getStringExtra(EDITACTIVITY_CONTENT);
        String tittleName = getIntent().getStringExtra(EDITACTIVITY_TITTLE);
        isFillShield = getIntent().getBooleanExtra(TEXTFIELD_ISFILLShIELD,false);
        inputFormat = getIntent().getStringExtra(TEXTFIELD_INPUTFORMAT);
        format = getIntent().getStringExtra(NUMFIELD_FORMAT);
        isNum = getIntent().getBooleanExtra(NUMFIELD,false);
        mContent.setText(contentName);
        tittle.setText(tittleName);
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.edit_main);
        tittle = (TextView) findViewById(R.id.form_tittle);
        okText = (TextView) findViewById(R.id.okbtn);
        backText = (TextView) findViewById(R.id.backbtn);
        mContent = (EditText) findViewById(R.id.edit_content);

        if (Build.VERSION.SDK_INT >= 19) {
            linearLayout.setPadding(0, Global.dip2px(getApplicationContext(), 19), 0, 0);
        }
        if (getActionBar() != null)
            getActionBar().hide();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backbtn:
                finish();
                break;
            case R.id.okbtn:
                Intent okIntent = new Intent();
                okIntent.putExtra(EDITACTIVITY_CONTENT, mContent.getText().toString());
                setResult(RESULT_OK, okIntent);
                finish();
                break;
        }
    }

    private class MyTextWatcher implements TextWatcher {

        public void afterTextChanged(Editable s) {

            // Removing the pending run on every change restarts the 800 ms delay with each
            // keystroke.
            if(delayRun != null){
                handler.removeCallbacks(delayRun);
            }
            editString = s.toString();
            if (TextUtils.isEmpty(format)){
                return;
            }
            // 停止输入800毫秒后再格式化
            handler.postDelayed(delayRun, 800);

        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }
    }

    private Runnable delayRun = new Runnable() {

        @Override
        public void run() {
            // Masked fields (isFillShield) are never reformatted.
            if (!TextUtils.isEmpty(editString) && !isShield && !isFillShield){
                    if (!TextUtils.isEmpty(format)) {
                        try {
                            // For example, format "0.00" and typed "12.5" give "12.50". Text that
                            // does not parse, or an invalid pattern, throws an exception that is
                            // caught, leaving the field as typed.
                            DecimalFormat df = new DecimalFormat(format);
                            String s2 = df.format(Double.parseDouble(editString));
                            mContent.setText(s2);
                            // setText moves the cursor to the start, so it is put back at the end
                            // of the new text.
                            if (!ValueUtil.isEmpty(mContent.getText().toString()))
                                mContent.setSelection(mContent.getText().toString().length());
                            handler.removeCallbacks(this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mContent.setText(editString);
                        if (!ValueUtil.isEmpty(mContent.getText().toString()))
                            mContent.setSelection(mContent.getText().toString().length());
                        handler.removeCallbacks(this);
                    }
            }
        }
    };
}
