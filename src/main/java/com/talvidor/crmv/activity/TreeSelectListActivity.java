/*
 * Shows a single-select tree list and returns the chosen entry to the caller. initViews reads a
 * module name, an optional search condition and a title from the launching Intent, and builds a
 * NodeTreeAdapter over the shared mData list. initData then fetches the top level of the tree over
 * HTTP and appends it to mData. When the adapter reports a choice, the string it passes back is
 * returned under the "data" extra with RESULT_OK and the screen closes; the toolbar back arrow
 * closes it with no result.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.WaitDialog;
import com.talvidor.crmv.widget.treeview.Node;
import com.talvidor.crmv.widget.treeview.NodeTreeAdapter;
import com.talvidor.crmv.widget.treeview.TreeNode;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.x;

public class TreeSelectListActivity extends AppCompatActivity {
    private Toolbar toolBar;
    private TextView toolBarTitle;
    /**
     * Intent extra keys a caller can set to filter the server query and to title the toolbar; both
     * are optional.
     */
    public static final String INTENT_EXTRA_CONDITION = "extraCondition";
    public static final String INTENT_FIELD_LABEL = "fieldLabel";
    private ListView listView;
    private NodeTreeAdapter nodeTreeAdapter;
    /**
     * Handed to the adapter when it is built and filled in place later by the HTTP callback, which
     * then calls notifyDataSetChanged.
     */
    private LinkedList<Node> mData = new LinkedList<>();
    /**
     * Stays empty unless the caller supplied a condition, and an empty value keeps
     * extraSearchCondition out of the request.
     */
    private String extraCondition = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treeselect);
        initViews();
    }

    // 初始化控件和数据
    private void initViews() {
        toolBar = (Toolbar) findViewById(R.id.list_toolbar);
        toolBarTitle = (TextView) findViewById(R.id.toolbar_title);
        setSupportActionBar(toolBar);
        // The built-in title is hidden because the label is written into toolBarTitle instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolBar.setNavigationIcon(R.mipmap.arrow_left_blue);
        // Read without a default; the same value names the list endpoint and is passed to the
        // adapter.
        String module = getIntent().getStringExtra("module");
        if (getIntent().getStringExtra(INTENT_EXTRA_CONDITION) != null) {
            extraCondition = getIntent().getStringExtra(INTENT_EXTRA_CONDITION);
        }
        if (getIntent().getStringExtra(INTENT_FIELD_LABEL) != null) {
            String fieldLabel = getIntent().getStringExtra(INTENT_FIELD_LABEL);
            toolBarTitle.setText(fieldLabel);
        }
        listView = (ListView) findViewById(R.id.list_tree);
        nodeTreeAdapter = new NodeTreeAdapter(this, listView, mData, module, extraCondition);
        // The adapter calls back with the chosen item as a string, which is returned to the caller
        // before the activity finishes.
        nodeTreeAdapter.setOnItemChooseListener(new NodeTreeAdapter.OnItemChooseListener() {
            @Override
            public void ItemChoosed(String data) {
                Intent intent = new Intent();
                intent.putExtra("data", data);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        //设置adapter
        listView.setAdapter(nodeTreeAdapter);
        // Runs after setAdapter, so the list is already attached when the first nodes arrive.
        initData(module);
    }

    private void initData(String module) {
        final WaitDialog dialog = new WaitDialog(this, "");
        dialog.show();
        // Asks the module's list endpoint for the root level only, sorted by leaf ascending;
        // deeper levels are not loaded here.
        String url = Global.BASEURL + module + "/list?&sort=leaf&dir=ASC&node=root";
        CommonRequestParams params = new CommonRequestParams(url);
        if (!ValueUtil.isEmpty(extraCondition)){
            params.addQueryStringParameter("extraSearchCondition", extraCondition);
        }
        x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Dismissed before parsing, so a malformed body still closes the dialog.
                    dialog.dismiss();
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("data")) {
                        JSONArray array = jsonObject.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            String name = obj.getString("name");
                            int id = obj.getInt("id");
                            boolean isLeaf = obj.getBoolean("leaf");

                            //构建第一层节点
                            TreeNode treeNode = new TreeNode(id, -1, name, isLeaf);
                            treeNode.set_level(0);
                            // Branches get an icon that matches their expanded state; leaves get
                            // -1 in place of a resource id.
                            if (!isLeaf) {
                                if (treeNode.isExpand()) {
                                    treeNode.set_icon(R.mipmap.collapse);
                                } else {
                                    treeNode.set_icon(R.mipmap.expand);
                                }
                            } else {
                                treeNode.set_icon(-1);
                            }
                            mData.add(treeNode);
                        }
                        // Reached only when parsing finishes; an exception skips it, so nodes
                        // already added are not redrawn yet.
                        nodeTreeAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed request just closes the dialog and leaves the list empty.
                dialog.dismiss();
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar navigation arrow arrives as android.R.id.home; finishing without
                // setResult gives the caller RESULT_CANCELED.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
