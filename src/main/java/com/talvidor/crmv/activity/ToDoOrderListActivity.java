/*
 * Shows a to-do work order list with one tab each for install, repair and maintain tasks, on top
 * of the shared ListActivity setup. initView replaces the tab bar's children with three radio
 * buttons, each tagged with a module name. It points store and the intent's module and viewId
 * extras at the first tab, then wires the refresh layout and a new ListAdapter. Switching tabs
 * goes through onCheckedChanged, which reloads the store, module and view settings for the tagged
 * module, rewrites the same extras, and rebuilds the search bar before refreshing.
 */
package com.talvidor.crmv.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.ListAdapter;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;

import org.json.JSONArray;

/**
 * 待办工单
 */
public class ToDoOrderListActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		super.initView();

		// The listener is attached before the tabs are added, so later check calls on the group
		// can reach onCheckedChanged.
		listPopGroup.setOnCheckedChangeListener(this);

		// Any tabs from the base layout are cleared so only the three order tabs below remain.
		// Each tab's tag holds the module name that onCheckedChanged and the branch below switch
		// on.
		listPopGroup.removeAllViews();
        // 安装工单
        RadioButton button = (RadioButton) getLayoutInflater().inflate(R.layout.widget_list_tab, null);
        button.setText(getString(R.string.order_install_order));
        button.setTag("installTask");
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT, 1);
        listPopGroup.addView(button, params);
        listPopGroup.check(button.getId());

        // Each tab block overwrites store and the extras in turn. The values left at the end come
        // from the first-tab branch further down, not from the last block.
        store = StoreUtil.getStore("installTask");
        getIntent().putExtra("module", "installTask");
        getIntent().putExtra("viewId", "installTaskMList");
		// 维修工单
		RadioButton button2 = (RadioButton) getLayoutInflater().inflate(R.layout.widget_list_tab, null);
		button2.setText(getString(R.string.order_repair_task));
		button2.setTag("repairTask");
		RadioGroup.LayoutParams params2 = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT, 1);
		listPopGroup.addView(button2, params2);

		store = StoreUtil.getStore("repairTask");
		getIntent().putExtra("module", "repairTask");
		getIntent().putExtra("viewId", "repairTaskMList");


		// 维护工单
		RadioButton button3 = (RadioButton) getLayoutInflater().inflate(R.layout.widget_list_tab, null);
		button3.setText(getString(R.string.order_maintain_task));
		button3.setTag("maintainTask");
		RadioGroup.LayoutParams params3 = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT, 1);
		listPopGroup.addView(button3, params3);
		store = StoreUtil.getStore("maintainTask");
		getIntent().putExtra("module", "maintainTask");
		getIntent().putExtra("viewId", "maintainTaskMList");


		// With exactly one tab the bar is hidden and the search bar is built directly. With
		// several, the first tab is checked and its module is selected. Here there are three tabs,
		// so the install branch runs.
		if (listPopGroup != null) {
			if (listPopGroup.getChildCount() == 1) {
				listPopGroup.setVisibility(View.GONE); // 只有1个tab时，不显示模块选择栏
				initSearchBar();
			} else if (listPopGroup.getChildAt(0) != null) {
				listPopGroup.check(listPopGroup.getChildAt(0).getId());
				if (listPopGroup.getChildAt(0).getTag() instanceof String) {
					String module = (String) listPopGroup.getChildAt(0).getTag();
					if ("installTask".equals(module)) {
						store = StoreUtil.getStore(module);
						getIntent().putExtra("module", "installTask");
						getIntent().putExtra("viewId", "installTaskMList");
					} else if ("repairTask".equals(module)) {
						store = StoreUtil.getStore(module);
						getIntent().putExtra("module", "repairTask");
						getIntent().putExtra("viewId", "repairTaskMList");
					} else if ("maintainTask".equals(module)) {
						store = StoreUtil.getStore(module);
						getIntent().putExtra("module", "maintainTask");
						getIntent().putExtra("viewId", "maintainTaskMList");
					}
				}
			} else {
				listPopGroup.setVisibility(View.GONE);
			}
		}

		mRefreshLayout.setListView(mListView);
		mRefreshLayout.setOnListLoadListener(this);
		mRefreshLayout.setOnRefreshListener(this);
		// The adapter starts over an empty JSONArray, using the viewSet and moduleSet current at
		// this point.
		adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, this, viewSet.getListItemRes(), viewSet.getSetListItem());
		mListView.setAdapter(adapter);
	}

	/**
	 * Looks up the checked button by id and switches every list setting to the module in its tag.
	 * The view id is lowercased for the lookup, so "installTaskMList" is found under
	 * "installtaskmlist". adapter is reset to null before initSearchBar and refresh run, and
	 * btnAll takes the tab's label. A tag that is not a String leaves everything unchanged.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		RadioButton radio = (RadioButton) group.findViewById(checkedId);
		if (radio.getTag() instanceof String) {
			String m = (String) radio.getTag();

			if ("installTask".equals(m)) {
                store = StoreUtil.getStore(m);
                adapter = null;
                module = m;
                moduleSet = ModuleUtil.getModuleMap().get(module);

                viewSet = moduleSet.getView().get("installTaskMList".toLowerCase());
                getIntent().putExtra("module", "installTask");
                getIntent().putExtra("viewId", "installTaskMList");
			} else if ("repairTask".equals(m)) {
				store = StoreUtil.getStore(m);
				adapter = null;
				module = m;
				moduleSet = ModuleUtil.getModuleMap().get(module);

				viewSet = moduleSet.getView().get("repairTaskMList".toLowerCase());
				getIntent().putExtra("module", "repairTask");
				getIntent().putExtra("viewId", "repairTaskMList");
			} else if ("maintainTask".equals(m)) {
				store = StoreUtil.getStore(m);
				adapter = null;
				module = m;
				moduleSet = ModuleUtil.getModuleMap().get(module);

				viewSet = moduleSet.getView().get("maintainTaskMList".toLowerCase());
				getIntent().putExtra("module", "maintainTask");
				getIntent().putExtra("viewId", "maintainTaskMList");
			}
			initSearchBar();
			refresh();
			btnAll.setText(radio.getText());
		}
	}

	/**
	 * Returns this activity itself.
	 */
	@Override
	public ToDoOrderListActivity getInstance() {
		return this;
	}
}
