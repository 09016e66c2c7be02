package com.talvidor.crmv.activity;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.PopupWindow;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.MenuBean;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.OperationModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.BaseField;
import com.talvidor.crmv.widget.CardField;
import com.talvidor.crmv.widget.FieldSet;
import com.talvidor.crmv.widget.PhotoFieldL;
import com.talvidor.crmv.widget.SelectListField;
import com.talvidor.crmv.widget.SignField;
import com.talvidor.crmv.widget.view.PopupMenu;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_form)
public class FormActivity extends AppCompatActivity implements PhotoFieldL.OnFinishedUploadListener, HttpCallbackListener, SignField.OnFinishedUploadListener, CardField.OnFinishedUploadListener {
    /**
     * Key is the first segment of a field key, value is the last id loaded for it; see
     * linkedMethod.
     */
    private HashMap<String, String> linkedMap;
    private String manyViewAdd;
    private JSONObject initSearchValues;

    /**
     * Fills the fields linked to a select field once it has a value. objec must carry "id", or
     * nothing happens. key names the field whose module store is loaded by id. Three passes then
     * run inside the store callback: fields sharing the select field's name prefix, the
     * fieldset.initName entries, and the linkageCondition params.
     */
    private void linkedMethod(final String key, final BaseField selectField, JSONObject objec) {
        Log.e("objec", objec.toString());
        if (objec.has("id")) {
            try {
                String id = objec.getString("id");
                selectField.setFieldId(id);

                final BaseField selectedField = fieldset.fields.get(key);
                if (selectedField instanceof SelectListField) {
                    final BaseStore store = StoreUtil.getStore(((SelectListField) selectedField).getMoudle());
                    if (store == null)
                        return;
                    // linkedMap holds the last id loaded for each first key segment, so
                    // "customer.id" and "customer.name" share the entry "customer". An unchanged
                    // id returns here. This stops repeated store loads and ends the recursion
                    // below when linked fields point back at each other.
                    if (linkedMap.containsKey(key.split("\\.")[0])) {
                        if (linkedMap.get(key.split("\\.")[0]).equals(id)) {
                            return;
                        } else {
                            linkedMap.put(key.split("\\.")[0], id);
                        }
                    } else {
                        linkedMap.put(key.split("\\.")[0], id);
                    }

                    JSONObject tempObj = new JSONObject();
                    if (((SelectListField) selectedField).getIsExcludeEmp()) {
                        tempObj.put("isExcludeEmp", true);
                    }
                    // The id is stored in linkedMap before this check. An empty id therefore still
                    // replaces the previous one, and a later non-empty id for the same segment
                    // will load again.
                    if (TextUtils.isEmpty(id))
                        return;
                    store.loadById(id, tempObj, new OnStoreLoadListener() {
                        @Override
                        public void onLoaded(boolean success) {
                            // Only the first loaded row is used. When datas is empty, no field is
                            // filled.
                            if (store.datas.length() > 0) {
                                try {
                                    JSONObject valueObj = store.datas.getJSONObject(0);
                                    if (valueObj != null) {
                                        //根据别名找相同别名的字段
                                        Map<String, BaseField> fieldMap = fieldset.fields;
                                        if (selectField.getParams().has("name")) {
                                            String alsName = selectField.getParams().getString("name");
                                            String[] tempNames = alsName.split("\\.");
                                            String name1 = null;
                                            if (tempNames.length > 0)
                                                name1 = tempNames[0];
                                            else
                                                name1 = alsName;

                                            for (Map.Entry<String, BaseField> map : fieldMap.entrySet()) {
                                                BaseField myField = map.getValue();
                                                String keyName = myField.getName();
                                                // contains is a substring test, not a prefix test.
                                                // If the select field is named "customer.id", name1
                                                // is "customer", and a field "customer.phone" gets
                                                // valueObj's "phone". Any other field whose name
                                                // contains "customer" anywhere also matches. The
                                                // select field itself is excluded by the equals
                                                // check.
                                                if (name1 != null && keyName.contains(name1) && !alsName.equals(keyName)) {
                                                    String[] _splits = keyName.split("\\.");
                                                    // Only the second name segment is looked up, so
                                                    // "a.b.c" reads valueObj's "b". Names without a dot
                                                    // are skipped.
                                                    if (_splits.length > 1 && valueObj.has(_splits[1])) {
                                                        myField.setValue(valueObj.getString(_splits[1]));
                                                        if (myField instanceof SelectListField) {
                                                            Object object = ValueUtil.dateFromJSON(valueObj, keyName.split("\\.")[0]);
                                                            if (null != object && object instanceof JSONObject) {
                                                                JSONObject _object = (JSONObject) object;
                                                                // Nested select fields recurse with their embedded
                                                                // object, so their own linked fields are filled too.
                                                                // linkedMap is what keeps this from looping.
                                                                linkedMethod(keyName, myField, _object);
                                                                if (viewId.toLowerCase().endsWith("MAdd".toLowerCase())
                                                                        || isAdd) {
                                                                    if (myField.getParams().has("pullDetail")) {
                                                                        String valueDetail = toSetField.getParams().getString("pullDetail");
                                                                        setDetailData(valueDetail, _object);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        //根据初始化名称设置对应字段的值
                                        Map<String, String> initNames = fieldset.initName;
                                        if (initNames.size() > 0) {
                                            for (Map.Entry<String, String> a : initNames.entrySet()) {
                                                String _fieldname = a.getKey();
                                                String _init_name = a.getValue();
                                                BaseField myFieldx = fieldset.fields.get(_fieldname);
                                                // An init name splits into its first segment and the
                                                // rest. For example, "customer.contact.name" gives
                                                // name1 "customer" and _mysplit "contact.name". The
                                                // entry applies only when key contains "customer"
                                                // and valueObj has "contact".
                                                String[] tempNames = _init_name.split("\\.");
                                                String name1 = tempNames[0];
                                                StringBuffer str = new StringBuffer();
                                                for (int iy = 0; iy < tempNames.length; iy++) {
                                                    if (iy > 0) {
                                                        if (iy < tempNames.length - 1) {
                                                            str.append(tempNames[iy]);
                                                            str.append(".");
                                                        } else {
                                                            str.append(tempNames[iy]);
                                                        }
                                                    }
                                                }
                                                String _mysplit = str.toString();
                                                if (valueObj.has(_mysplit.split("\\.")[0]) && null != myFieldx && key.contains(name1)) {
                                                    // Each init-name entry has its own catch, so one
                                                    // failing entry does not stop the others.
                                                    try {
                                                        if (myFieldx instanceof SelectListField) {
                                                            myFieldx.setValue(valueObj.get(_mysplit.split("\\.")[0]));
                                                            Object object = ValueUtil.dateFromJSON(valueObj, _mysplit.split("\\.")[0]);
                                                            if (null != object && object instanceof JSONObject) {
                                                                JSONObject _object = (JSONObject) object;
                                                                linkedMethod(_mysplit, myFieldx, _object);
                                                                if (viewId.toLowerCase().endsWith("MAdd".toLowerCase())
                                                                        || isAdd) {
                                                                    if (myFieldx.getParams().has("pullDetail")) {
                                                                        String valueDetail = toSetField.getParams().getString("pullDetail");
                                                                        setDetailData(valueDetail, _object);
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            // A key that literally contains the dots is
                                                            // preferred. Otherwise the whole dotted name goes to
                                                            // ValueUtil.dateFromJSON.
                                                            if (valueObj.has(_mysplit))
                                                                myFieldx.setValue(valueObj.get(_mysplit));
                                                            else
                                                                myFieldx.setValue(ValueUtil.dateFromJSON(valueObj, _mysplit));
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                        //根据linkageCondition字段查询字段名称设置值
                                        JSONObject params = selectField.getParams();
                                        if (params.has("linkageCondition")) {
                                            JSONArray arr = params.getJSONArray("linkageCondition");
                                            for (int i1 = 0; i1 < arr.length(); i1++) {
                                                JSONObject b = arr.getJSONObject(i1);
                                                // Each condition needs both fieldName and
                                                // linkageFieldName. If either is missing, getString
                                                // throws, and the outer catch abandons the remaining
                                                // conditions.
                                                String fieldName = b.getString("fieldName");
                                                Log.e("fieldName", fieldName);
                                                String linkageFieldName = b.getString("linkageFieldName");
                                                BaseField myField = fieldset.fields.get(linkageFieldName);
                                                if (null != myField) {
                                                    if (myField instanceof SelectListField) {
                                                        // For a select field only the first segment of
                                                        // fieldName is read, so "owner.name" reads
                                                        // valueObj's "owner". A value that is not a
                                                        // JSONObject is set as it is, with no recursion.
                                                        Object object = ValueUtil.dateFromJSON(valueObj, fieldName.split("\\.")[0]);
                                                        if (null != object && object instanceof JSONObject) {
                                                            JSONObject _object = (JSONObject) object;
                                                            myField.setValue(_object);
                                                            linkedMethod(linkageFieldName, myField, _object);
                                                            if (viewId.toLowerCase().endsWith("MAdd".toLowerCase())
                                                                    || isAdd) {
                                                                if (myField.getParams().has("pullDetail")) {
                                                                    String valueDetail = toSetField.getParams().getString("pullDetail");
                                                                    setDetailData(valueDetail, _object);
                                                                }
                                                            }

                                                        } else {
                                                            myField.setValue(object);
                                                        }
                                                    } else {
                                                        Object values = ValueUtil.dateFromJSON(valueObj, fieldName);
                                                        myField.setValue(values);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {//创建执行
        initOperation(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {//自定义执行
        // onCreateOptionsMenu has already added items, and every invalidateOptionsMenu runs this
        // again. Without the clear, each rebuild would append another set of items.
        menu.clear();//去除那些又加的
        initOperation(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Nullable
    private void initOperation(Menu menu) {
        if (readOnly) {
            if (-1 == taskType) {
                menuItem = new ArrayList<MenuBean>();
                //加载操作按钮
                if (data == null || data.length() <= 1) {
                    return;
                }
                if (viewSet.isHiddenBtn()) return;
                // This is a copy, so changes the handlers make to the map do not reach
                // Global.ACTIONBARBTNS.
                HashMap map = new HashMap<>(Global.ACTIONBARBTNS);

                // When manyViewOperations is present, it decides which operations appear and in
                // what order. Otherwise every operation of the module is offered, in the map's
                // iteration order.
                if (manyViewOperations != null && manyViewOperations.size() > 0) {
                    for (int i = 0; i < manyViewOperations.size(); i++) {
                        // Actions are lowercased before the compare, so manyViewAdd only matches
                        // when it is lowercase too.
                        String tempAction = manyViewOperations.get(i).toLowerCase();
                        if (!ValueUtil.isEmpty(manyViewAdd) && tempAction.equals(manyViewAdd)) {
                            continue;
                        }
                        OperationModel operation = (OperationModel) moduleSet.getOperation().get(tempAction);
                        if (operation == null) {
                            continue;
                        }
                        if (operation.getEnableMobile()) {
                            dealWithPcOperation(operation, menu, map, tempAction);
                        } else {
                            dealWithLocOperation(operation, menu, map, tempAction);
                        }
                    }
                } else if (viewId.endsWith("MView") || viewId.toLowerCase().endsWith("mviewday") ||
                        viewId.toLowerCase().endsWith("mviewweek") || viewId.toLowerCase().endsWith("mviewmonth")) {
                    if (isPickModule) {
                        Iterator itx = moduleSet.getOperation().keySet().iterator();
                        while (itx.hasNext()) {
                            String key = (String) itx.next();
                            // Pick modules offer only these three task actions, and they pass no
                            // OperationModel.
                            if (key.equals("receivetask") || key.equals("refusetask") || key.equals("transfer")) {
                                dealWithLocOperation(null, menu, map, key);
                            }
                        }
                    } else {
                        Iterator<String> it = moduleSet.getOperation().keySet().iterator();
                        while (it.hasNext()) {
                            String key = it.next();
                            OperationModel operation = (OperationModel) moduleSet.getOperation().get(key);
                            if (operation == null) {
                                continue;
                            }
                            if (operation.getEnableMobile()) {
                                dealWithPcOperation(operation, menu, map, key);
                            } else {
                                dealWithLocOperation(operation, menu, map, key);
                            }
                        }
                    }
                }

                // A single toolbar button opens all collected operations through showMenu. No
                // button is added when nothing was collected.
                if (menuItem != null && menuItem.size() > 0) {
                    MenuItem item = menu.add(getString(R.string.menu));
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.message_add);

                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            showMenu();
                            return true;
                        }
                    });
                }
            }

            // The related view comes from perigonView first, then childPerigonViewId, then the
            // module's default "<module>MperigonView". View keys are compared in lowercase.
            if (!ValueUtil.isEmpty(perigonView)) {//TODO 判断在本地还是在远程
                // Returning here also skips the task and audit-list items further down.
                if (ModuleUtil.getModuleMap().get(module) == null)
                    return;
                if (ModuleUtil.getModuleMap().get(module).getView().containsKey(perigonView.toLowerCase())) {
                    MenuItem item = menu.add(getString(R.string.totalview));
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.mipmap.form_operation_correlation);
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Intent intent = new Intent(FormActivity.this, TotalActivity.class);
                            intent.putExtra("data", data.toString());
                            intent.putExtra("module", module);
                            intent.putExtra("viewId", perigonView.toLowerCase());
                            startActivity(intent);

                            return true;
                        }
                    });
                }
            } else if (!ValueUtil.isEmpty(childPerigonViewId)) {//TODO 判断在本地还是在远程
                if (ModuleUtil.getModuleMap().get(module) == null)
                    return;
                if (ModuleUtil.getModuleMap().get(module).getView().containsKey(childPerigonViewId.toLowerCase())) {
                    MenuItem item = menu.add(getString(R.string.totalview));
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.mipmap.form_operation_correlation);
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Intent intent = new Intent(FormActivity.this, TotalActivity.class);
                            intent.putExtra("data", data.toString());
                            intent.putExtra("module", module);
                            intent.putExtra("viewId", childPerigonViewId.toLowerCase());
                            startActivity(intent);

                            return true;
                        }
                    });
                }
            } else if (ModuleUtil.getModuleMap().get(module) != null
                    && ModuleUtil.getModuleMap().get(module).getView().containsKey((module + "MperigonView").toLowerCase())) {
                MenuItem item = menu.add(getString(R.string.totalview));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.mipmap.form_operation_correlation);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent intent = new Intent(FormActivity.this, TotalActivity.class);
                        intent.putExtra("data", data.toString());
                        intent.putExtra("module", module);
                        intent.putExtra("viewId", (module + "MperigonView").toLowerCase());
                        startActivity(intent);

                        return true;
                    }
                });
            }
        }

        // The menu button is added here whether or not menuItem has entries.
        if (2 == taskType) {
            setSecondOperations();

            MenuItem item = menu.add(getString(R.string.menu));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.message_add);

            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showMenu();
                    return true;
                }
            });
        } else if (1 == taskType) {
            MenuBean item = new MenuBean();
            item.setTitle(getString(R.string.claim));
            item.setIconRes(R.mipmap.form_operation_claim_task);
            item.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                @Override
                public void onItemClick() {
                    CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("myTaskWF/claimTasks"));
                    // taskIds is sent as a one-element array, so taskTypeId 42 becomes "[42]".
                    // Success closes the form. Errors and cancels do nothing, and the form stays
                    // open.
                    params.addQueryStringParameter("taskIds", "[" + taskTypeId + "]");
                    x.http().post(params, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            FormActivity.this.finish();
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {

                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    });
                }
            });
            // Replaces any operations collected earlier with the single claim action.
            menuItem = new ArrayList<MenuBean>();
            menuItem.add(item);

            if (menuItem != null && menuItem.size() > 0) {
                MenuItem item1 = menu.add(getString(R.string.menu));
                item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item1.setIcon(R.drawable.message_add);

                item1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        showMenu();
                        return true;
                    }
                });
            }
        }
        if ("myTaskWFMComplete".equals(viewId)) {
            MenuItem item = menu.add(getString(R.string.auditlist));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.mipmap.form_operation_comment_list);

            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ModuleModel moduleModel = new ModuleModel();
                    moduleModel.setView(Global.LOCVIEWSETS);
                    // Each click registers a local "comment" module so createIntent can resolve
                    // it. The contains check keeps "comment" from being added twice to the service
                    // and local lists.
                    ModuleUtil.getModuleMap().put("comment", moduleModel);
                    if (!Global.MODULESSERVICE.contains("comment")) {
                        Global.MODULESSERVICE.add("comment");
                        Global.MODULESLOCAL.add("comment");
                    }
                    Intent intent = Global.createIntent("comment", "commentMlist",
                            ListActivity.class, FormActivity.this);
                    // The click is still reported as handled when no intent could be built.
                    if (null == intent)
                        return true;
                    try {
                        initSearchValues.put("taskId", taskTypeId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    intent.putExtra("initSearchValues", initSearchValues.toString());
                    intent.putExtra("title", "审核意见列表");
                    startActivity(intent);
                    return true;
                }
            });
        }
    }

    private ModuleModel moduleSet;
    private ViewModel viewSet;
    private ArrayList<MenuBean> menuItem;
    public BaseField toSetField;
    @ViewInject(R.id.form_toolbar)
    protected Toolbar toolbar;
    @ViewInject(R.id.form_fieldset)
    public FieldSet fieldset;

    private void showMenu() {
        PopupMenu popupMenu = new PopupMenu(FormActivity.this, menuItem);
        popupMenu.showLocation(toolbar);

        // The window is dimmed to half alpha while the popup shows. The dismiss listener restores
        // alpha 1; without it the form would stay dim.
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.5f;
        getWindow().setAttributes(params);
        popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
    }

    private String module, viewId;
    protected JSONObject data;
    private String perigonView;
    private String childPerigonViewId;
    /**
     * initOperation handles taskType values -1, 1 and 2. taskTypeId is the id sent when claiming
     * and used as the comment list's taskId.
     */
    private int taskType, taskTypeId;
    private boolean isPickModule;
    protected boolean readOnly;
    public boolean isAdd;

    ArrayList<String> manyViewOperations;
}
