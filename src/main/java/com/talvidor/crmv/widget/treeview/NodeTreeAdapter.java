/*
 * Drives a ListView over a flat list of nodes in which an open branch's descendants sit directly
 * after it. getView indents each row by its level and wires the icon to toggle. toggle either
 * collapses the branch, re-inserts cached children, or fetches the children over HTTP and then
 * expands. Every change edits the shared LinkedList in place and then calls notifyDataSetChanged,
 * so the activity and the adapter see the same rows. Row taps are handled by a listener installed
 * on the ListView in the constructor, not by getView.
 */
package com.talvidor.crmv.widget.treeview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * 树形选择列表的适配器。data is the list of rows on screen, shared with the activity: a level's
 * nodes follow their parent, indented by level.
 * Tapping a branch's icon expands or collapses it; its children are fetched from
 * "{module}/list?node={id}" (with extraSearchCondition when given) the first time and kept.
 * Tapping a row chooses its node: OnItemChooseListener gets {"id":..,"name":..} as a JSON string.
 */
public class NodeTreeAdapter extends BaseAdapter {
    private Context context;
    private LinkedList<Node> data;
    private String module;
    private String extraCondition;
    private OnItemChooseListener onItemChooseListener;
    /**
     * Ids of nodes whose children are being fetched; a second tap during the request finds the id
     * already present and sends nothing more.
     */
    private Set<Integer> loadingIds = new HashSet<>();

    public NodeTreeAdapter(Context context, ListView listView, LinkedList<Node> data, String module,
                           String extraCondition) {
        this.context = context;
        this.data = data;
        this.module = module;
        this.extraCondition = extraCondition;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof Node) {
                    choose((Node) item);
                }
            }
        });
    }

    public void setOnItemChooseListener(OnItemChooseListener onItemChooseListener) {
        this.onItemChooseListener = onItemChooseListener;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, which change as branches open and close.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are built in code; a recycled row already has its icon at child 0 and its name at
        // child 1.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(Global.dip2px(context, 48));
            ImageView icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            int size = Global.dip2px(context, 40);
            row.addView(icon, new LinearLayout.LayoutParams(size, size));
            TextView name = new TextView(context);
            name.setTextSize(16);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        final Node node = data.get(position);
        // Indent grows by 20 dp per level: a level-2 node gets 8 + 40 = 48 dp on the left.
        row.setPadding(Global.dip2px(context, 8 + 20 * node._level), 0, Global.dip2px(context, 8), 0);
        ImageView icon = (ImageView) row.getChildAt(0);
        if (node._icon == -1) {
            icon.setImageDrawable(null);
            // A recycled row may carry the previous node's toggle listener, so a node without an
            // icon clears it.
            icon.setOnClickListener(null);
            icon.setClickable(false);
        } else {
            icon.setImageResource(node._icon);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(node);
                }
            });
        }
        ((TextView) row.getChildAt(1)).setText(node._label);
        return row;
    }

    private void choose(Node node) {
        if (onItemChooseListener == null) {
            return;
        }
        JSONObject chosen = new JSONObject();
        try {
            chosen.put("id", node._id);
            chosen.put("name", node._label);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onItemChooseListener.ItemChoosed(chosen.toString());
    }

    private void toggle(Node node) {
        // Leaves never expand; children == null means never loaded, while an empty list means
        // loaded with no children.
        if (node._isLeaf) {
            return;
        }
        if (node.isExpand()) {
            collapse(node);
        } else if (node._children != null) {
            expand(node);
        } else {
            loadChildren(node);
        }
    }

    private void expand(Node node) {
        // indexOf compares by reference, as Node does not override equals; a node no longer in the
        // list is left unchanged.
        int index = data.indexOf(node);
        if (index < 0) {
            return;
        }
        node.setExpand(true);
        node.set_icon(R.mipmap.collapse);
        // Inserting right after the parent keeps the rule that descendants follow their branch.
        data.addAll(index + 1, node._children);
        notifyDataSetChanged();
    }

    /**
     * Removes every row below the node that lies deeper than it, closing those rows as well so a
     * later expand shows the direct children only.
     */
    private void collapse(Node node) {
        int index = data.indexOf(node);
        node.setExpand(false);
        node.set_icon(R.mipmap.expand);
        // Stops at the first row no deeper than the node. With rows A(0), B(1), C(2), D(1), E(0),
        // collapsing A removes B, C and D and keeps E.
        while (index >= 0 && index + 1 < data.size() && data.get(index + 1)._level > node._level) {
            Node removed = data.remove(index + 1);
            if (!removed._isLeaf) {
                removed.setExpand(false);
                removed.set_icon(R.mipmap.expand);
            }
        }
        notifyDataSetChanged();
    }

    private void loadChildren(final Node node) {
        // add returns false when a request for this id is already running.
        if (!loadingIds.add(node._id)) {
            return;
        }
        CommonRequestParams params = new CommonRequestParams(
                Global.BASEURL + module + "/list?&sort=leaf&dir=ASC&node=" + node._id);
        if (!ValueUtil.isEmpty(extraCondition)) {
            params.addQueryStringParameter("extraSearchCondition", extraCondition);
        }
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                List<Node> children = new ArrayList<>();
                try {
                    JSONObject json = new JSONObject(result);
                    JSONArray array = json.optJSONArray("data");
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // Fields are read with getInt, getString and getBoolean, so an entry
                        // missing any of them throws and the whole response is dropped.
                        TreeNode child = new TreeNode(obj.getInt("id"), node._id, obj.getString("name"),
                                obj.getBoolean("leaf"));
                        child.set_level(node._level + 1);
                        child.set_icon(child._isLeaf ? -1 : R.mipmap.expand);
                        children.add(child);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse failure children stay null, so the next tap fetches again.
                    return;
                }
                // An empty data array still stores an empty list and marks the node open, so it is
                // not fetched again.
                node.setChildren(children);
                expand(node);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Global.showMessage("网络请求失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                // Clears the in-flight mark once the request ends, so a later tap can fetch again
                // after an error.
                loadingIds.remove(node._id);
            }
        });
    }

    public interface OnItemChooseListener {
        void ItemChoosed(String data);
    }
}
