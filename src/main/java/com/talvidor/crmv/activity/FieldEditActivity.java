/*
 * Opens an editor screen for one field and configures it entirely from intent extras: the label
 * becomes the title, and a list of JSON option strings becomes SelectionModel entries. For a
 * select field, a FieldEditSelectFieldFragment is attached to the fieldEditFrame container and
 * given those options; for any other type the frame stays empty. initIntentParam() must run before
 * initFragment(), because the fragment setup reads the fieldType and fieldOptionModelAry that it
 * fills.
 */
package com.talvidor.crmv.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.fragment.FieldEditSelectFieldFragment;
import com.talvidor.crmv.model.SelectionModel;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FieldEditActivity extends AppCompatActivity {

    private FieldEditSelectFieldFragment selectFieldFragment;

    private String fieldName;
    private String fieldType;
    /**
     * Starts as an empty list, so the fragment receives an empty list rather than null when there
     * is no options extra.
     */
    private List<SelectionModel> fieldOptionModelAry = new ArrayList<>();

    public static final String INTENT_FIELD_NAME = "fieldName";
    public static final String INTENT_FIELD_TYPE = "fieldType";
    public static final String INTENT_FIELD_LABEL = "fieldLabel";
    public static final String INTENT_FIELD_VALUE = "fieldValue";
    public static final String INTENT_FIELD_OPTIONS = "fieldOptions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_field_edit);
        Global.initSystemBar(this);

        initIntentParam();

        initFragment();
    }

    private void initIntentParam(){
        String fieldLabel = this.getIntent().getStringExtra(INTENT_FIELD_LABEL);
        // With an empty or missing label, the layout's default title text stays.
        if(!ValueUtil.isEmpty(fieldLabel)){
            TextView titleTextView=(TextView)findViewById(R.id.titleTextView);
            titleTextView.setText(fieldLabel);
        }
        fieldName = this.getIntent().getStringExtra(INTENT_FIELD_NAME);
        fieldType = this.getIntent().getStringExtra(INTENT_FIELD_TYPE);
        List<String> optionStr = this.getIntent().getStringArrayListExtra(INTENT_FIELD_OPTIONS);
        if(optionStr != null && optionStr.size() > 0){
            fieldOptionModelAry = new ArrayList<>();
            for (String jsonStr:optionStr){
                JSONObject json = JsonUtil.getJson(jsonStr);
                // Strings that JsonUtil cannot turn into a JSON object are skipped, so the options
                // list can be shorter than the extra.
                if(json == null){
                    continue;
                }
                SelectionModel model = new SelectionModel(json);
                fieldOptionModelAry.add(model);
            }
        }
    }

    private void initFragment(){
        if(fieldType == null || fieldType.isEmpty()){
            return;
        }

        // The match ignores case, so both "selectField" and "SELECTFIELD" select the option
        // fragment.
        if(fieldType.toLowerCase().equals("selectfield")){
            FragmentManager fmgr = getFragmentManager();
            // Looks up a fragment already added under the tag, so a recreated activity reuses it
            // instead of adding a second one. In both cases the current options are set on the
            // fragment.
            selectFieldFragment = (FieldEditSelectFieldFragment) fmgr.findFragmentByTag("fieldEditFrame");
            if (selectFieldFragment == null) {
                selectFieldFragment = new FieldEditSelectFieldFragment();
                FragmentTransaction fragmentTransaction = fmgr.beginTransaction();
                fragmentTransaction.add(R.id.fieldEditFrame, selectFieldFragment, "fieldEditFrame");
                fragmentTransaction.commit();
            }

            selectFieldFragment.setOptionModelAry(fieldOptionModelAry);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void backBtnClick(View v) {
        finish();
    }

}
