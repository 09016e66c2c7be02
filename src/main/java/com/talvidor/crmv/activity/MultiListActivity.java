/*
 * Lets the user tick several entries from a list passed in by the caller, with earlier choices
 * pre-ticked, and returns the chosen items' input values. The "list" extra supplies labels and
 * values, and the "data" extra names the labels already chosen. getData builds the label list and
 * the pre-selected indices before the adapter is created, and okClick maps the checked rows back
 * to values.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.MultipleLvAdapter;
import com.talvidor.crmv.model.MultiSelectionModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 多选列表页面
 */

public class MultiListActivity extends BaseActivity implements View.OnClickListener {
	private ListView mlistview;
	private MultipleLvAdapter madapter;
	private List<String> mlistdata = new ArrayList<String>();
	/**
	 * Row positions whose labels appear in the incoming "data" string; both the adapter and the
	 * initial checked state use them.
	 */
	private List<Integer> isSelected = new ArrayList<Integer>();
	private List<MultiSelectionModel> list = new ArrayList<MultiSelectionModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.multiactivity);
		if (super.getActionBar() != null) {
			if (getIntent().getStringExtra("name") != null)
				super.getActionBar()
						.setTitle(getIntent().getStringExtra("name"));
		}
		mlistview = (ListView) findViewById(R.id.multiplelv);
		getData();
		madapter = new MultipleLvAdapter(mlistdata, isSelected, this);
		mlistview.setAdapter(madapter);
		// 初始化被选中的checkbox
		for (int i = 0; i < isSelected.size(); i++) {
			Integer position = isSelected.get(i);
			mlistview.setItemChecked(position, true);
		}
		this.findViewById(R.id.multiplebt).setOnClickListener(this);
		this.findViewById(R.id.backbtn).setOnClickListener(this);
	}

	/**
	 * Labels are matched exactly. With labels [A, B, C] and data "A、C", isSelected becomes [0, 2],
	 * and a label listed twice in the model adds each of its positions.
	 */
	private void getData() {
		list = (List<MultiSelectionModel>) getIntent().getExtras().get("list");
		String data = getIntent().getStringExtra("data");
		for (int i = 0; i < list.size(); i++) {
			String boxlable = list.get(i).getBoxLabel();
			mlistdata.add(boxlable);
		}
		// 已选中的标签以“、”分隔
		String[] listdata2 = data.split("、");
		for (int i = 0; i < listdata2.length; i++) {
			String data2 = listdata2[i];
			for (int j = 0; j < mlistdata.size(); j++) {
				if (data2.equals(mlistdata.get(j))) {
					isSelected.add(j);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		case R.id.multiplebt:
			okClick();
			break;

		default:
			break;
		}
	}

	private void okClick() {
		// Each checked id is used as an index into list, and values are joined with commas in id
		// order. Ids [0, 2] give "v0,v2", and nothing checked gives an empty string.
		long[] ids = mlistview.getCheckedItemIds();
		StringBuffer buffer = new StringBuffer();
		for (int j = 0; j < ids.length; j++) {
			for (int i = 0; i < list.size(); i++) {
				MultiSelectionModel model = list.get(i);
				String boxLable = model.getBoxLabel();
				String value = model.getInputValue();

				String s = mlistdata.get((int) ids[j]);
				if (i == (int) ids[j]) {
					if (j == (ids.length - 1)) {
						buffer.append(value);
					} else {
						buffer.append(value);
						buffer.append(",");
					}
				}
			}
		}
		Intent intent = new Intent();
		intent.putExtra("data", buffer.toString());
		setResult(RESULT_OK, intent);
		finish();
	}
}
