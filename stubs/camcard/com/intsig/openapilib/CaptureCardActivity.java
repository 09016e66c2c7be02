/*
 * Stand-in for the CamCard app's card-capture screen: there is no camera or recognition here, so
 * the card's fields are typed; "确定" returns them as a vCard text (CRLF lines: FN, ORG, TITLE,
 * TEL;CELL, TEL;WORK, TEL;WORK;FAX, EMAIL;WORK, URL;WORK, ADR;WORK; empty fields left out) under
 * the extra "result_vcf" with RESULT_OK; back cancels. The screen is built in code.
 */
package com.intsig.openapilib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class CaptureCardActivity extends Activity {

    /** vCard property and hint of each field, in screen order. */
    private static final String[][] FIELDS = {
            { "FN", "姓名" },
            { "ORG;WORK", "公司" },
            { "TITLE", "职位" },
            { "TEL;CELL", "手机" },
            { "TEL;WORK", "电话" },
            { "TEL;WORK;FAX", "传真" },
            { "EMAIL;WORK", "邮箱" },
            { "URL;WORK", "网址" },
            { "ADR;WORK", "地址" },
    };

    private final EditText[] inputs = new EditText[FIELDS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("名片识别");
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < FIELDS.length; i++) {
            EditText et = new EditText(this);
            et.setHint(FIELDS[i][1]);
            et.setSingleLine(true);
            if (FIELDS[i][0].startsWith("TEL")) {
                et.setInputType(InputType.TYPE_CLASS_PHONE);
            } else if (FIELDS[i][0].startsWith("EMAIL")) {
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
            inputs[i] = et;
            form.addView(et, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("result_vcf", toVcard());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        form.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
    }

    private String toVcard() {
        StringBuilder sb = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        for (int i = 0; i < FIELDS.length; i++) {
            String value = inputs[i].getText().toString().trim();
            if (value.isEmpty()) {
                continue;
            }
            if (FIELDS[i][0].startsWith("ADR")) {
                // post office box; extended address; street... : the whole address as the street
                value = ";;" + value + ";;;;";
            }
            sb.append(FIELDS[i][0]).append(':').append(value).append("\r\n");
        }
        return sb.append("END:VCARD\r\n").toString();
    }
}
