/*
 * Shows shipment tracking entries for a courier number in a list, lets the user search again, and
 * can return the number to the caller. The caller passes the number and a company code as extras.
 * onCreate builds the views, reads those extras, then asks the server for the tracking list and
 * fills the shared data list behind the adapter. Searching, through the keyboard action or the
 * search button, repeats the same request with the field's current text. Leaving asks whether to
 * save the number unless the "data" extra marked the screen read-only; saving sends the field text
 * back with RESULT_OK.
 */
package com.talvidor.crmv.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.KuaiDiAdapter;
import com.talvidor.crmv.bean.KuaiDiBean;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.widget.view.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class KuaiDiActivity extends BaseActivity {

    /**
     * Extra key used both for the incoming number and for the number put in the result intent.
     */
    public static final String CourierNumber = "CourierNumber";
    public static final String expressCompanyField = "expressCompanyField";

    /**
     * Computed once from Global.BASEURL when the class is loaded.
     */
    private static final String submitUrl = Global.BASEURL + "base/callKuaiDi100";

    private EditText searchText;
    private TextView searchClose;
    private ListView listView;

    /**
     * Handed to the adapter by reference and never replaced. Responses clear and refill it in
     * place, so the adapter shows the new rows after notifyDataSetChanged.
     */
    private List<KuaiDiBean> data = new ArrayList<>();

    private String courierNumber;
    private String companyField;
    private boolean readOnly;

    private KuaiDiAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_kuaidi);

        listView = (ListView) findViewById(R.id.lv_kuaidi);

        // initView must run first because it sets courierNumber and companyField from the intent,
        // and initData reads both. In the reverse order the first request would send null
        // parameters.
        initView();
        initData(courierNumber);
        initListeners();
    }

    private void initView() {
        searchText = (EditText) findViewById(R.id.edit_content);
        searchClose = (TextView) findViewById(R.id.search_close);
        if (getActionBar() != null) getActionBar().setTitle("快递信息");
        adapter = new KuaiDiAdapter(this, data);
        listView.setAdapter(adapter);

        // The empty view is added to the ListView's parent so setEmptyView can show it while the
        // list has no rows, for example before the first response arrives.
        View view = LayoutInflater.from(this).inflate(R.layout.empty_view, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) listView.getParent()).addView(view);
        listView.setEmptyView(view);

        courierNumber = getIntent().getStringExtra(CourierNumber);
        searchText.setText(courierNumber);
        companyField = getIntent().getStringExtra(expressCompanyField);
        readOnly = getIntent().getBooleanExtra("data", false);
    }

    /**
     * The argument is sent as the number, while the company code always comes from the field read
     * in initView. Only a response containing a "data" array changes the list. Errors,
     * cancellation and malformed JSON leave the earlier rows on screen.
     */
    private void initData(String courierNumber) {

        CommonRequestParams params = new CommonRequestParams(submitUrl);
        params.addQueryStringParameter("courierNumber", courierNumber);
        params.addQueryStringParameter("expressCompanyCode", companyField);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("data")) {
                        String data_json = jsonObject.getJSONArray("data").toString();
                        // This local list shadows the field of the same name, hence the
                        // KuaiDiActivity.this qualifier below.
                        List<KuaiDiBean> data = new Gson().fromJson(data_json, new TypeToken<List<KuaiDiBean>>() {
                        }.getType());
                        KuaiDiActivity.this.data.clear();
                        KuaiDiActivity.this.data.addAll(data);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    private void initListeners() {

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent paramKeyEvent) {
                // Reacts to editor action id 3, or to id 0 when it arrives with a key-down event.
                // Returning false lets the EditText carry on with its default handling.
                if (actionId == 3 || (actionId == 0 && paramKeyEvent != null
                        && paramKeyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager.isActive())
                        inputManager.hideSoftInputFromWindow(
                                v.getWindowToken(), 0);
                    String courierNumber = searchText.getText().toString();
                    initData(courierNumber);
                }
                return false;
            }
        });

        searchText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right-hand drawable. Without one, touches
                // are left alone.
                Drawable drawableRight = searchText.getCompoundDrawables()[2];
                if (drawableRight == null) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Tapping the right-hand icon clears the field
                        if (event.getX() > searchText.getWidth() - searchText.getPaddingRight() - drawableRight.getIntrinsicWidth()) {
                            // Example: a width of 600, right padding of 16 and icon width of 48
                            // give a threshold of 536, so a touch lifted at x 540 clears the text.
                            // Returning false keeps the normal touch handling.
                            searchText.setText("");
                        }
                        break;
                }
                return false;
            }
        });

        // Does the same as the keyboard search action: hides the keyboard and reloads with the
        // field's text.
        searchClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager.isActive())
                    inputManager.hideSoftInputFromWindow(
                            view.getWindowToken(), 0);
                String courierNumber = searchText.getText().toString();
                initData(courierNumber);
            }
        });
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button goes through the same save prompt as Back.
                beforefinish();
                break;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        beforefinish();
    }

    private void beforefinish() {
        // readOnly comes from the boolean extra "data" and is false when that extra is absent, so
        // the prompt shows by default.
        if (!readOnly) {
            new AlertDialog(KuaiDiActivity.this).builder()
                    .setMsg("是否保存单号？")
                    .setNegativeButton("取消", new View.OnClickListener() {
                        // The negative listener does nothing itself, so the activity stays open.
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            // The result carries the field's current text, which may differ from
                            // the number the screen was opened with.
                            intent.putExtra(CourierNumber, searchText.getText().toString());
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }).show();
        } else finish();
    }
}
