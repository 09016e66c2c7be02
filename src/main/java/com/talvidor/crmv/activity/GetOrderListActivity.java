/*
 * Shows the engineering order list as a ListActivity whose data switches between the install-task
 * and repair-task modules through two radio buttons in an order tab bar, which replaces the
 * default tab bar. A radio change swaps module, store, moduleSet and viewSet, clears the adapter,
 * rebuilds the menu and refreshes the list. On the first load, the starting tab depends on whether
 * the store has any rows. A transfer menu item puts the list into multi-select batch-edit mode,
 * and resetChevkBoxData() leaves that mode.
 */
package com.talvidor.crmv.activity;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.OperationModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 工程订单
 */
public class GetOrderListActivity extends ListActivity {
    /**
     * Stays true until the first onLoaded call has chosen the starting tab.
     */
    private boolean isFirstLoaded = true;

    @Override
    protected void initView() {
        try {
            // Three tab definitions are written into viewSet before the base initView() runs;
            // after it runs, the default tab bar is hidden and the order tab bar is shown.
            this.viewSet.setTabItems(new JSONArray(
                    "[{text:'安装任务',searchValues:{myConfirm:true},module:'install_task'},"
                            + "{text:'维修任务',searchValues:{myConfirm:true},module:'repair_task'},"
                            + "{text:'保养任务',searchValues:{myConfirm:true},module:'maintain_task'}]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.initView();
        tabBar.setVisibility(View.INVISIBLE);
        tabBarOrder.setVisibility(View.VISIBLE);

    }

    @Override
    protected void initListener() {
        super.initListener();
        this.radioButtonInstall.setOnCheckedChangeListener(this);
        this.radioButtonRepair.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        super.onCheckedChanged(buttonView, isChecked);
        // Only a newly checked button is handled; unchecks pass through this guard without effect.
        if (isChecked) {
            // Both buttons are cleared and the clicked one is rechecked, which makes the pair
            // exclusive. The nested setChecked calls do not notify again, because CompoundButton
            // suppresses callbacks while it is already broadcasting.
            this.radioButtonInstall.setChecked(false);
            this.radioButtonRepair.setChecked(false);
            RadioButton btn = (RadioButton) buttonView;
            btn.setChecked(true);
            switch (buttonView.getId()) {
                case R.id.radiobtn_install:
                    this.module = "installTask";
                    this.store = StoreUtil.getStore(this.module);
                    this.moduleSet = ModuleUtil.getModuleMap()
                            .get(this.module);
                    // The view key is lower-cased: "installTaskMList" is looked up as
                    // "installtaskmlist" in the module's view map.
                    this.viewSet = this.moduleSet
                            .getView().get(("installTaskMList").toLowerCase());
                    this.adapter = null;

                    // invalidateOptionsMenu() makes onPrepareOptionsMenu() rebuild the transfer
                    // item from the new moduleSet.
                    invalidateOptionsMenu();
                    onRefresh();
                    break;
                case R.id.radiobtn_repair:
                    this.module = "repairTask";
                    this.store = StoreUtil.getStore(this.module);
                    this.moduleSet = ModuleUtil.getModuleMap()
                            .get(this.module);
                    this.viewSet = this.moduleSet
                            .getView().get(("repairTaskMList").toLowerCase());
                    this.adapter = null;

                    invalidateOptionsMenu();
                    onRefresh();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onLoaded(boolean isLoad) {
        super.onLoaded(isLoad);
        if (this.isFirstLoaded) {
            // On the first load, an empty store selects the repair tab and any rows select the
            // install tab. Checking the button fires onCheckedChanged, which switches the module
            // and refreshes.
            if (this.store.datas.length() <= 0) {
                this.radioButtonRepair.setChecked(true);
            } else {
                this.radioButtonInstall.setChecked(true);
            }
            this.isFirstLoaded = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.initOrderMenu(menu);
        return true;
    }

    private void initOrderMenu(Menu menu) {
        if (this.moduleSet != null) {
            if (this.moduleSet.getOperation() != null) {
                if (this.moduleSet.getOperation().containsKey("transfer")) {
                    final OperationModel operationModel =
                            this.moduleSet.getOperation().get("transfer");
                    if (operationModel == null) {
                        return;
                    }
                    // The transfer item is added only for a custom, automatic, windowed operation
                    // that works on many records; any other transfer setup adds no item.
                    if (operationModel.isCustom() && operationModel.isAuto() && operationModel.isShowWin() && operationModel.getOptRecords().equals("many")) {
                        MenuItem menuItem = menu.add(operationModel.getText());
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                        menuItem.setIcon(R.mipmap.form_operation_transfer);
                        final String moduleId = operationModel.getModuleId();
                        final String viewId = operationModel.getMobileVw();
                        final String url = Global.BASEURL + "base/batchEdit";
                        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                adapter.setVisisble(true);
                                // Enters batch mode. The adapter shows checkboxes, and the
                                // operation's module, view id and batchEdit URL are stored in the
                                // inherited fields. The module is the transformed moduleId, or the
                                // current module when moduleId is empty.
                                isManyClick = !isManyClick;
                                isManyEdit = true;
                                operationTittle.setText(operationModel.getText());
                                if (!ValueUtil.isEmpty(moduleId)) {
                                    opreationModule = ModuleUtil.transformModule(moduleId);
                                } else {
                                    opreationModule = module;
                                }
                                operationViewId = viewId;
                                operationUrl = url;
                                // While the form bar is shown for the batch operation, the order
                                // tab bar and the action bar are hidden.
                                tabBarOrder.setVisibility(View.INVISIBLE);
                                ActionBar actionBar = getSupportActionBar();
                                if (actionBar != null) {
                                    actionBar.hide();
                                }
                                formBar.setVisibility(View.VISIBLE);
                                mainlayout.setPadding(0, Global.dip2px(getApplicationContext(), 20), 0, 0);
                                //设置选择框
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        });
                    }
                }
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on every preparation, so it always matches the current
        // moduleSet.
        menu.clear();
        this.initOrderMenu(menu);
        return true;
    }


    @Override
    protected void resetChevkBoxData() {
        tabBar.setVisibility(View.INVISIBLE);
        tabBarOrder.setVisibility(View.VISIBLE);
        // Leaves batch mode: it restores the order tab bar and the action bar, hides the form bar
        // and clears the selection.
        this.isManyConfirm = false;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        formBar.setVisibility(View.GONE);
        selectCheckBox.clear();
        mainlayout.setPadding(0, Global.dip2px(getApplicationContext(), 20), 0, 0);
        //设置选择框
        adapter.setVisisble(false);
        // Toggles isManyClick back, undoing the toggle made when batch mode was entered.
        isManyClick = !isManyClick;
        int length = adapter.list.length();
        // Builds a fresh list with one false value per row (5 rows give five false values), which
        // unchecks every row in the adapter.
        checkBoxData = new ArrayList<Boolean>();
        for (int i = 0; i < length; i++) checkBoxData.add(false);
        adapter.setCheckBoxData(checkBoxData);
        adapter.notifyDataSetChanged();
    }

    @Override
    public GetOrderListActivity getInstance() {
        return this;
    }
}
