/*
 * Lists the company's user accounts fetched from the user/users endpoint and returns the one
 * tapped. onCreate wires an empty-view placeholder and a UserIdAdapter over searchRecordsList.
 * getData fills that list from the JSON "data" array. A tap puts the chosen userId under the
 * "UserId" extra with RESULT_OK and finishes the screen.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.UserIdAdapter;
import com.talvidor.crmv.bean.UserIdBean;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.widget.WaitDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class UserIdActivity extends BaseActivity {
    private ListView mlistview;
    private UserIdAdapter recordsAdapter;
    /**
     * Shared by the adapter and the click handler; the click handler treats the row's item id as
     * an index into this list.
     */
    private ArrayList<UserIdBean> searchRecordsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_userid);
        // Skipped when there is no action bar, so the title is only set when one exists.
        if (getActionBar() != null) {
            getActionBar().setTitle("企业账号");
        }
        mlistview = (ListView) findViewById(R.id.userid_lv);
        View emptyView = findViewById(R.id.emptyview);
        // The empty view shows while the request is pending and whenever the server returns no
        // rows.
        mlistview.setEmptyView(emptyView);
        searchRecordsList = new ArrayList<UserIdBean>();
        recordsAdapter = new UserIdAdapter(UserIdActivity.this, searchRecordsList);
        mlistview.setAdapter(recordsAdapter);
        getData();
        initListener();
    }

    private void getData() {
        // Closed in both onSuccess and onError; the isShowing checks avoid dismissing a dialog
        // that is already closed.
        final WaitDialog waitDialog = new WaitDialog(this, "正在加载...");
        waitDialog.show();
        CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("user/users"));
        x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // 访问服务器返回的数据
                try {
                    if (waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    JSONObject jsob = new JSONObject(result);
                    // A body without "data" leaves the list empty and the empty view visible.
                    if (jsob.has("data")) {
                        JSONArray array = jsob.getJSONArray("data");
                        UserIdBean record;
                        for (int i = 0; i < array.length(); i++) {
                            record = new UserIdBean();
                            JSONObject item = array.getJSONObject(i);
                            // A missing "userId" or "name" throws JSONException. Records added
                            // before it stay in the list and the adapter is still notified.
                            String userId = item.getString("userId");
                            String userName = item.getString("name");
                            record.setName(userName);
                            record.setUserId(userId);
                            searchRecordsList.add(record);
                        }
                        recordsAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Redraws whatever rows were parsed before the failure.
                    recordsAdapter.notifyDataSetChanged();

                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On a network failure the list stays empty and the empty view remains.
                if (waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    private void initListener() {
        mlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent it = new Intent();
                // The adapter's item id for this row is cast to int and used as the index into
                // searchRecordsList.
                int itemR = (int) parent.getItemIdAtPosition(position);
                it.putExtra("UserId", searchRecordsList.get(itemR).getUserId());
                setResult(RESULT_OK, it);
                // Only the userId is returned; the name stays behind.
                finish();
            }

        });
    }


}
