/*
 * Lets a caller pick records from a module list and returns the choice through setResult as JSON
 * in intent extras. Extras read in onCreate set the mode. A single tap returns one row: the whole
 * row, the sub-object named by displayName, a serialNo text, or a shared customer's customer
 * object. In multi-select mode, taps toggle row positions in selectCheckBox and the OK button
 * returns those rows as an array. For the customer module with customer sharing enabled, a title
 * popup switches between the normal and shared lists through resetList, which swaps module, view
 * and search values and loads module settings over HTTP when they are not cached. initOperation
 * builds the add, work-plan and photo menu entries for the current module.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.MenuBean;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.model.OperationModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.store.TreeStore;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class SelectListActivity extends ListActivity{

    private boolean multiSelectList;// 多选列表
    /**
     * Dotted path from the intent; onItemClick uses only its first segment to pick a nested object
     * from the tapped row.
     */
    private String displayName;
    /**
     * When true, a tap returns the row's serialNo as a content extra instead of row data.
     */
    private boolean textSelect;
    /**
     * Set by resetList while the shared-customer list is shown; onItemClick then returns the row's
     * customer object instead of the whole row.
     */
    private boolean isCustomerShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each extra defaults to false or null when the caller omits it, which gives the plain
        // single-select list.
        textSelect = getIntent().getBooleanExtra("text_select",false);
        multiSelectList = getIntent().getBooleanExtra("multi_selectlist", false);
        displayName = getIntent().getStringExtra("displayName");
    }

    @Override
    protected void onResume() {
        super.onResume();
        //多选列表页面
        if(multiSelectList){
            // Runs on each resume, not only the first, so resetView and its flag inversion repeat
            // every time the screen comes back.
            resetView();
        }
    }
    private void resetView() {
        // Makes the adapter show its selection controls; the form bar shown below replaces the tab
        // bar and the action bar.
        adapter.setVisisble(true);

        // Inverts the flag rather than setting it; dealWithMultiSelect toggles selections only
        // while it is false, and otherwise lets a tap return a single row.
        isManyClick= !isManyClick;
        tabBar.setVisibility(View.INVISIBLE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        formBar.setVisibility(View.VISIBLE);
        // Copies the list title into the form bar so the title stays visible while the action bar
        // is hidden.
        operationTittle.setText(toolbarTitle.getText());

        // Adds 20dp of top padding, converted to pixels for the screen density.
        mainlayout.setPadding(0,Global.dip2px(getApplicationContext(),20),0,0);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initListener() {
        // The title popup is built only for the customer module when the customer_share work
        // module is available; every other module just gets clickListener.
        if(module.equals("customer")&& ModuleUtil.hasWorkModule("customer_share")){
            LayoutInflater inflater=getLayoutInflater();
            final View view=inflater.inflate(R.layout.layout_list_pop, null);
            RadioGroup toolbarPop= (RadioGroup) view.findViewById(R.id.list_pop);
            // The popup spans the screen width and is focusable, so back or an outside touch can
            // close it.
            mPopupWindowToolBar = new PopupWindow(view,RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    true);
            mPopupWindowToolBar.setTouchable(true);
            mPopupWindowToolBar.setFocusable(true);
            mPopupWindowToolBar.setOutsideTouchable(true);
            // 设置点击窗口外边窗口消失
            ColorDrawable dw = new ColorDrawable(0x00000000);

            // The popup gets a background drawable, here fully transparent, so the outside-touch
            // setting above can close it.
            mPopupWindowToolBar.setBackgroundDrawable(dw);
            mPopupWindowToolBar.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // After the popup closes, whatever closed it, restores full window opacity and
                    // the downward arrow on the title.
                    WindowManager.LayoutParams params1=getWindow().getAttributes();
                    params1.alpha=1f;
                    getWindow().setAttributes(params1);
                    Drawable down=getResources().getDrawable(R.mipmap.main_arrow_bottom_gray);
                    down.setBounds(0,0,40,40);//必须设置图片大小，否则不显示
                    toolbarTitle.setCompoundDrawables(null, null, down,null);
                    toolbarTitle.setCompoundDrawablePadding(4);
                }
            });
            // The first option is the current title, which resetList handles through its default
            // customer branch; the second option opens the shared list.
            String[] menuTitles = {
                    toolbarTitle.getText().toString(),
                    "共享客户"};
            for (String name : menuTitles) {
                RadioButton rb = (RadioButton) getLayoutInflater().inflate(
                        R.layout.widget_list_tab, null);
                rb.setText(name);
                // The tag carries the option text that the change listener passes to resetList as
                // its menu key.
                rb.setTag(name);
                toolbarPop.addView(rb, new RadioGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
                // Pre-checks the option matching the current title; the change listener is
                // attached only afterwards, so this check does not trigger resetList.
                if (name.equals(toolbarTitle.getText())) {
                    toolbarPop.check(rb.getId());
                }
            }

            toolbarPop.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Each new selection updates the title, closes the popup and reloads the list
                    // for the chosen option.
                    final RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                    String menu = radioButton.getTag().toString();
                    toolbarTitle.setText(menu);
                    disMissPopUpWindow(mPopupWindowToolBar);
                    resetList(menu);
                }
            });
            // Puts the down arrow beside the title to show that it opens the popup.
            Drawable down = getResources().getDrawable(R.mipmap.main_arrow_bottom_gray);
            down.setBounds(0,0,40,40);//必须设置图片大小，否则不显示
            toolbarTitle.setCompoundDrawables(null, null, down,null);
            //设置图片和标题的距离
            toolbarTitle.setCompoundDrawablePadding(4);


        }

        // Runs for every module, with or without the popup, to attach the OK and back handlers.
        clickListener();
    }

    /**
     * Rebuilds the store, module settings and view for the chosen title option, then refreshes;
     * tempViewId starts as the activity's own viewId, and only the shared option replaces it with
     * customersharemlist.
     */
    private void resetList(String menu) {
        String tempViewId = viewId;
        // A saved search string is parsed into initSearchValues first. The shared branch below
        // overwrites it with shareType 3; the default branch drops shareType again.
        if(!ValueUtil.isEmpty(searchValue)) {
            try {
                initSearchValues=new JSONObject(searchValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        switch(menu){
            case "共享客户":
                module = "customerShare";
                tempViewId = "customersharemlist";
                try {
                    // This flag makes onItemClick return the customer object nested in each shared
                    // row.
                    isCustomerShare = true;
                    initSearchValues = new JSONObject();
                    initSearchValues.put("shareType","3");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                module = "customer";
                // Returning to the normal list restores module customer and the activity's own
                // view id.
                tempViewId = viewId;
                isCustomerShare = false;
                if (initSearchValues != null) {
                    initSearchValues.remove("shareType");
                }
                break;

        }

        // A new BaseStore is created for the switched module on every call.
        store = new BaseStore(module);
        // Settings come from the in-memory module map; a null entry triggers a fetch from the
        // initModule endpoint, with the module id passed through Global.transformModule.
        moduleSet = ModuleUtil.getModuleMap().get(module);
        if (moduleSet == null) {
            String url = UrlUtil.getUrl("initModule");
            CommonRequestParams params = new CommonRequestParams(url);
            params.addQueryStringParameter("moduleId", Global.transformModule(module));
            // Copied into a final local so the nested callbacks can read the view id chosen above.
            final String finalMobileViewId = tempViewId;
            x.http().get(params, new CommonHttpCallback(new HttpCallbackListener() {
                @Override
                public void onSuccess(JSONObject json, int statusCode, String msg) {
                    // Parsing and storing the module JSON runs on a pool thread; the pool is sized
                    // processors times two plus one but receives this single task.
                    ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2 + 1);
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject moduelJson = json.getJSONObject("data");
                                // Caches the raw settings under WCB_MODULE_ plus the module name,
                                // e.g. WCB_MODULE_customerShare, then builds the module set so the
                                // map lookup below can find it.
                                Global.setSettingString("WCB_MODULE_" + module, moduelJson.toString());
                                Global.initModuleSet(moduelJson, module);
                                moduleSet = ModuleUtil.getModuleMap().get(module);
                                if (moduleSet != null) {
                                    // View setup touches widgets and the menu, so it is posted to
                                    // the UI thread; if the module set is still missing, no
                                    // refresh starts.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Lower-cases the chosen view id for the lookup, then
                                            // clears adapter before initSearchBar,
                                            // invalidateOptionsMenu and onRefresh, the same
                                            // sequence as the cached branch.
                                            viewSet = moduleSet.getView().get(finalMobileViewId.toLowerCase());
                                            adapter = null;
                                            initSearchBar();
                                            invalidateOptionsMenu();
                                            onRefresh();
                                        }
                                    });

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // shutdown lets the submitted task finish and stops the pool from taking new
                    // work, so its threads end afterwards.
                    executor.shutdown();
                }

                @Override
                public void onError(int statusCode, String msg) {

                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            }, 0));
        } else {
            // Cached settings skip the request and set up the new view at once.
            viewSet = moduleSet.getView().get(tempViewId.toLowerCase());
            adapter = null;
            initSearchBar();
            invalidateOptionsMenu();
            onRefresh();
        }
    }

    @Override
    protected void initOperation(Menu menu) {
        if(manyViewOperations.size()>0){
            menuItem = new ArrayList<MenuBean>();
            for(int i=0;i<manyViewOperations.size();i++){
                // An operation qualifies only if it is in the module's operation map, is custom,
                // is not auto-disabled and has optType add.
                String opt = manyViewOperations.get(i);
                Map<String, OperationModel> operationModelMap = this.moduleSet.getOperation();
                if (operationModelMap != null) {
                    final OperationModel operationModel = operationModelMap.get(opt);
                    if (operationModel != null
                            && operationModel.isCustom()
                            && !operationModel.isAutodisabled()
                            && operationModel.getOptType().equals(
                            "add")) {
                        MenuBean mb = new MenuBean();
                        mb.setTitle(operationModel.getText());
                        mb.setIconRes(R.mipmap.list_operation_add);
                        // Module id, mobile view id and submit URL come from the operation; if any
                        // of them is empty, the entry falls back to the current module's MAdd
                        // form.
                        final String moduleId = operationModel.getModuleId();
                        final String viewId = operationModel.getMobileVw();// 自定义按钮的视图id
                        final String url = UrlUtil.getNormalUrl(operationModel

                                .getSubmitUrl());
                        final SelectListActivity me=this;
                        if (ValueUtil.isEmpty(moduleId)
                                || ValueUtil.isEmpty(viewId)
                                || ValueUtil.isEmpty(url)) {
                            mb.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                                @Override
                                public void onItemClick() {
                                    // The form is module plus MAdd, e.g. customerMAdd for module
                                    // customer.
                                    final Intent intent = Global.createIntent(
                                            module, module + "MAdd",
                                            FormActivity.class, me);
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        // Form data takes the initValues string first, then
                                        // manyViewInitData, else an empty object; when
                                        // manyViewInitData is used, the put below writes into that
                                        // same object, not a copy.
                                        if (!TextUtils.isEmpty(initValues)) {
                                            jsonObject = new JSONObject(initValues);
                                        } else if (manyViewInitData != null) {
                                            jsonObject = manyViewInitData;
                                        }
                                        // For a select-list field, jsonObjectInitData holds a key
                                        // at index 0 and a JSON object at index 1, and that pair
                                        // is added to the form data.
                                        if (isSelectListField && jsonObjectInitData != null) {
                                            try {
                                                jsonObject.put(jsonObjectInitData.getString(0), jsonObjectInitData.getJSONObject(1));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // A null intent from Global.createIntent cancels the
                                        // launch.
                                        if (intent == null) {
                                            return;
                                        }
                                        intent.putExtra("isadd", true);
                                        intent.putExtra("data", jsonObject.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    startActivity(intent);
                                }
                            });
                        } else {
                            mb.setOnItemClickListener(new MenuBean.OnItemClickListener() {

                                @Override
                                public void onItemClick() {
                                    // Opens the operation's own view, in the module named by its
                                    // transformed module id.
                                    Intent intent = Global.createIntent(
                                            ModuleUtil.transformModule(moduleId), viewId,
                                            FormActivity.class, SelectListActivity.this);
                                    if (intent == null) {
                                        return;
                                    }


                                    // Submits to the operation's URL from UrlUtil.getNormalUrl
                                    // when its raw submit URL is set, otherwise to BASEURL plus
                                    // module plus /insert, e.g. BASEURL followed by
                                    // customer/insert.
                                    if (!operationModel.getSubmitUrl().isEmpty()) {
                                        intent.putExtra("submiturl", url);
                                    } else {
                                        intent.putExtra("submiturl", Global.BASEURL
                                                + module + "/insert");
                                    }

                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        if (!TextUtils.isEmpty(initValues)) {
                                            jsonObject = new JSONObject(initValues);
                                        } else if (manyViewInitData != null) {
                                            jsonObject = manyViewInitData;
                                        }
                                        if (isSelectListField && jsonObjectInitData != null) {
                                            try {
                                                jsonObject.put(jsonObjectInitData.getString(0)
                                                        , jsonObjectInitData.getJSONObject(1));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        intent.putExtra("isadd", true);
                                        intent.putExtra("data", jsonObject.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    startActivity(intent);
                                }
                            });
                        }
                        // Keeps the last qualifying operation name; each later match overwrites
                        // it.
                        manyviewAdd = opt;
                        menuItem.add(mb);
                    }
                }
            }
            // All entries sit behind one always-visible action item whose click calls showMenu;
            // with no qualifying operation, no item is added.
            if (menuItem != null && menuItem.size() > 0) {
                MenuItem mi = menu.add(getString(R.string.menu));

                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.message_add);
                mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        showMenu();
                        return true;
                    }
                });
            }
        }else {
            // Without manyViewOperations, the module's add operation yields a single Add entry
            // that opens the module's MAdd form.
            if (moduleSet != null && moduleSet.getOperation() != null) {
                menuItem = new ArrayList<MenuBean>();
                if (moduleSet.getOperation().containsKey("add")) {
                    MenuBean mb = new MenuBean();
                    mb.setTitle(getString(R.string.add));
                    mb.setIconRes(R.mipmap.list_operation_add);
                    final SelectListActivity me=this;
                    mb.setOnItemClickListener(new MenuBean.OnItemClickListener() {

                        @Override
                        public void onItemClick() {
                            final Intent intent = Global.createIntent(
                                    module, module + "MAdd",
                                    FormActivity.class, me);
                            // Here the form data is initValues or an empty object;
                            // manyViewInitData is not consulted.
                            JSONObject jsonObject = null;
                            try {
                                if (!TextUtils.isEmpty(initValues)) {
                                    jsonObject = new JSONObject(initValues);
                                } else {
                                    jsonObject = new JSONObject();
                                }
                                if (isSelectListField && jsonObjectInitData != null) {
                                    try {
                                        jsonObject.put(jsonObjectInitData.getString(0), jsonObjectInitData.getJSONObject(1));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (intent == null) {
                                    return;
                                }
                                intent.putExtra("isadd", true);
                                intent.putExtra("data", jsonObject.toString());
                                Log.e("data",jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            startActivity(intent);
                        }
                    });
                    menuItem.add(mb);
                }
            }
            // 工作计划添加
            if ("planSummary".equals(module)) {
                // planSummary gets an extra Add entry that opens the form module plus
                // Global.SUFFIX_WORKADD, with no initial data.
                MenuBean mb = new MenuBean();
                mb.setTitle(getString(R.string.add));
                mb.setIconRes(R.mipmap.list_operation_add);
                final SelectListActivity me=this;
                mb.setOnItemClickListener(new MenuBean.OnItemClickListener() {

                    @Override
                    public void onItemClick() {
                        final Intent intent = Global.createIntent(
                                module,
                                module + Global.SUFFIX_WORKADD,
                                FormActivity.class, me);
                        if (intent == null) {
                            return;
                        }
                        intent.putExtra("isadd", true);
                        startActivity(intent);
                    }
                });
                // When no entry exists yet, the list is created and the menu action item is added
                // right here; otherwise the entry is appended to the existing list.
                if (menuItem == null) {
                    menuItem = new ArrayList<MenuBean>();
                    menuItem.add(mb);
                    MenuItem mi = menu.add(getString(R.string.menu));
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.message_add);
                    mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            showMenu();
                            return true;
                        }
                    });
                } else {
                    menuItem.add(mb);
                }
            }

            // 拍照
            if (isPhoto) {
                // The photo action is its own item, added when isPhoto is set and shown if there
                // is room.
                MenuItem addPhoto = menu.add(getString(R.string.takephoto));
                addPhoto.setIcon(R.mipmap.list_operation_add_photo);
                addPhoto.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                addPhoto.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem arg0) {
                        Intent i = Global.createIntent(
                                module, module + "Photo",
                                FormActivity.class, SelectListActivity.this);

                        if (i == null) {
                            return false;
                        }
                        // Passes submitValues as text and builds the photo submit URL from its
                        // first key, so submitValues must hold at least one key, or next() throws.
                        i.putExtra("submitValues", submitValues.toString());
                        i.putExtra("submiturl", UrlUtil.getPhotoSubmitUrl(submitValues
                                .keys().next()));

                        startActivity(i);
                        // Returns false even after starting the form, so the click is not
                        // consumed.
                        return false;
                    }
                });
            }
            // The same single showMenu action item as in the other branch.
            if (menuItem != null && menuItem.size() > 0) {
                MenuItem mi = menu.add(getString(R.string.menu));

                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.message_add);
                mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        showMenu();
                        return true;
                    }
                });
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        final Intent intent = new Intent();
        // The row's adapter id, not the raw position, is used as the index into the data arrays.
        int item = (int) parent.getItemIdAtPosition(position);
        // In multi-select mode the tap only toggles the row, and no result is returned.
        if(dealWithMultiSelect(item)) return;
        try {
            if (store instanceof TreeStore) {
                // Tree stores return the element of data at that index as text.
                intent.putExtra("data", data.getString(item));
            } else {

                // Every non-tree result carries initSearchValues {"isServiceMan":"true"},
                // whichever branch fills the rest.
                JSONObject search = new JSONObject();
                search.put("isServiceMan","true");
                intent.putExtra("initSearchValues",search.toString());

                // The branches are tried in order: textSelect, then shared customer, then
                // displayName, then the whole row.
                if (textSelect) {
                    try {
                        JSONObject jsonObject = new JSONObject(adapter.list.getString(item));
                        // A missing serialNo gives an empty content string; a parse failure is
                        // caught, and the screen still finishes with RESULT_OK but without
                        // content.
                        if (jsonObject.has("serialNo")) {
                            intent.putExtra("content", jsonObject.getString("serialNo"));
                        } else {
                            intent.putExtra("content","");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if(isCustomerShare){
                    JSONObject jsonObject = new JSONObject(adapter.list.getString(item));
                    if (jsonObject.has("customer")) {
                        intent.putExtra("data", jsonObject.get("customer").toString());
                    }
                } else if(!ValueUtil.isEmpty(displayName)){
                    // Splits displayName on dots and uses only the first segment, e.g.
                    // customer.name returns the row's customer value as text; if the row lacks
                    // that key, no data extra is set.
                    String[] names = displayName.split("\\.");
                    JSONObject jsonObject = new JSONObject(adapter.list.getString(item));
                    if (jsonObject.has(names[0])) {
                        intent.putExtra("data", jsonObject.get(names[0]).toString());
                    }
                }else{
                    intent.putExtra("data", adapter.list.getString(item));
                }
            }

            // Finishing with RESULT_OK hands the intent to the caller; a JSONException skips both
            // calls and keeps the screen open.
            setResult(RESULT_OK, intent);
            finish();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Toggles item in selectCheckBox and rebuilds checkBoxData from it. For example, with [2, 5]
     * selected, tapping 5 removes it and leaves [2]. Tapping 7 instead scans both entries, count
     * reaches 2, which equals size, and 7 is appended to give [2, 7].
     */
    private boolean dealWithMultiSelect(int item) {
            // Returning false lets onItemClick return a single row.
            if(isManyClick) return false;
            int size1 = adapter.list.length();
            // The flag list is rebuilt on each tap with one false per loaded row, so its length
            // matches the current list.
            checkBoxData = new ArrayList<>();
            for(int i=0;i<size1;i++){
                checkBoxData.add(false);
            }
            int size = selectCheckBox.size();
            int count = 0;
                for (int j = 0; j < size; j++) {
                    if (item == selectCheckBox.get(j)) {
                        // remove(int) removes by index j, the slot where item was found.
                        selectCheckBox.remove(j);
                        break;
                    }
                    count++;
                }
            // count equals size only when the loop reached the end without finding item.
            if(count==size){
                selectCheckBox.add(item);
            }
            for(int k=0;k<selectCheckBox.size();k++){
                Integer integer = selectCheckBox.get(k);
                Log.e("被选择的positon",integer+"");
                // Each selected position must be below the list length, or set throws.
                checkBoxData.set(integer, true);
            }
            adapter.setCheckBoxData(checkBoxData);
            adapter.notifyDataSetChanged();
            return true;

    }

    @Override
    protected void clickListener() {
        super.clickListener();
        // OK returns the selected rows, in selection order, as a JSON array under data.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final Intent intent = new Intent();
                    JSONArray data = new JSONArray();
                    for (int i = 0; i < selectCheckBox.size(); i++) {
                        Integer position = selectCheckBox.get(i);
                        data.put(adapter.list.getJSONObject(position));
                    }
                    // With nothing selected, a message shows and the screen stays open.
                    if(data.length()==0){
                        Global.showMessage("当前所选不能操作");
                        return;
                    }
                    intent.putExtra("data", data.toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }catch (Exception e){
                    // Any exception while collecting rows is only logged; no result is set and the
                    // screen stays open.
                    e.printStackTrace();
                }
            }
        });

        // Back closes the screen without setting a result.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
            // Finishes without calling super, so the caller receives the activity's default
            // canceled result with no data.
            finish();
    }
}
