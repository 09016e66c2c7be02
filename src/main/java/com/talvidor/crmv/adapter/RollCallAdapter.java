/*
 * Builds one row per roll-call bean with a name, two labels taken from the view model's field set,
 * a state picked from a drop-down list of options and an editable comment. Edits are stored in
 * Global.ROLLCALL_STATE and Global.ROLLCALL_COMMENT, keyed by row position. Whenever a row is
 * drawn, those stored values override the bean's own state and comment. Every getView inflates a
 * new row, so all listeners and visibility start fresh on each draw.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.RollCallBean;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.util.ListViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class RollCallAdapter extends BaseAdapter {
	private Context context;
	private final LayoutInflater inflater;
	private List<RollCallBean> list= new ArrayList<RollCallBean>();
	private final ViewModel viewSet;
	/**
	 * The same option list backs every row's state picker. A click in the nested list reads it by
	 * the clicked index.
	 */
	private List<String> optionsData = new ArrayList<>();


	public RollCallAdapter(Context c, List<RollCallBean> list,
			ViewModel viewSet,List<String> optionsData) {
		this.context = c;
		this.inflater = LayoutInflater.from(c);
		this.list = list;
		this.viewSet = viewSet;
		this.optionsData = optionsData;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is discarded and a new row is inflated on each call, so no expanded panel or
		// listener carries over between rows.
		convertView = inflater.inflate(R.layout.rollcall_item, null);
		final RollCallBean rollCallBean = list.get(position);
		TextView name = (TextView) convertView.findViewById(R.id.rollcall_name);
		TextView rollcalllableName = (TextView) convertView.findViewById(R.id.rollcall_lablename);
		TextView rollcalllable = (TextView) convertView.findViewById(R.id.rollcall_lable);
		name.setText(rollCallBean.getLabel());
		try {
			// Field set entries at index 1 and 2 supply the two column labels. If either is
			// missing or lacks "label", the exception is only logged and those labels keep their
			// inflated text.
			rollcalllableName.setText(viewSet.getFieldset().getJSONObject(1).getString("label"));
			rollcalllable.setText(viewSet.getFieldset().getJSONObject(2).getString("label"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final ImageView state = (ImageView) convertView.findViewById(R.id.rollcall_down);
		final ImageView stateUp = (ImageView) convertView.findViewById(R.id.rollcall_up);
		final TextView stateName = (TextView) convertView.findViewById(R.id.rollcall_state);
		stateName.setText(rollCallBean.getLableStateName());
		// A state stored for this position replaces the bean's state name. Because the key is the
		// position, the stored value follows the row index, not the bean.
		if (Global.ROLLCALL_STATE.get(position) != null) {
			stateName.setText(Global.ROLLCALL_STATE.get(position));
		}

		final LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.rollcall_down_linear);

		final ImageView comment = (ImageView) convertView.findViewById(R.id.rollcall_downarrow);
		final ImageView commentUp = (ImageView) convertView.findViewById(R.id.rollcall_uparrow);
		final TextView commentName = (TextView) convertView.findViewById(R.id.rollcall_comment);
		// The bean's comment is shown only when it is non-empty. A stored comment for this
		// position then overrides it.
		if (rollCallBean.getCommentName() != null && !rollCallBean.getCommentName().isEmpty()) {
			commentName.setText(rollCallBean.getCommentName());
		}
		if (Global.ROLLCALL_COMMENT.get(position) != null) {
			commentName.setText(Global.ROLLCALL_COMMENT.get(position));
		}

		final LinearLayout linearLayoutArrow = (LinearLayout) convertView.findViewById(R.id.rollcall_downarrow_linear);

		state.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opening the state list shows its container, swaps the down arrow for the up
				// arrow and attaches a new RollCallListAdapter over the shared options.
				linearLayout.setVisibility(View.VISIBLE);
				state.setVisibility(View.GONE);
				stateUp.setVisibility(View.VISIBLE);
				ListView listView = (ListView) linearLayout.findViewById(R.id.rollcall_listview);
				RollCallListAdapter rollCallListAdapter = new RollCallListAdapter(context, optionsData);
				listView.setAdapter(rollCallListAdapter);
				ListViewUtils.setListViewHeightBasedOnChildren(listView);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
						// Picking option i stores it for this row, shows it in the row and
						// collapses the list back to the down arrow.
						String selectedState = optionsData.get(i);
						Global.ROLLCALL_STATE.put(position, selectedState);
						stateName.setText(selectedState);
						linearLayout.setVisibility(View.GONE);
						state.setVisibility(View.VISIBLE);
						stateUp.setVisibility(View.GONE);
					}
				});
			}
		});

		stateUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});

		comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				linearLayoutArrow.setVisibility(View.VISIBLE);
				EditText text = (EditText) linearLayoutArrow.findViewById(R.id.rollcall_downarrow_linear_edit);
				// Prefills the box with the stored comment, or with the bean's comment when none
				// is stored yet.
				if (Global.ROLLCALL_COMMENT.get(position) != null) {
					text.setText(Global.ROLLCALL_COMMENT.get(position));
				} else {
					text.setText(rollCallBean.getCommentName());
				}
				text.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable editable) {
						// Every text change writes the whole text into the global map and the
						// row's comment label. The comment is therefore recorded even if the panel
						// is never closed with the up arrow.
						Global.ROLLCALL_COMMENT.put(position, editable.toString());
						commentName.setText(editable.toString());
					}
				});
				comment.setVisibility(View.GONE);
				text.requestFocus();
				// toggleSoftInput flips the keyboard's visibility. It follows requestFocus so that
				// typed input reaches this box.
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				commentUp.setVisibility(View.VISIBLE);
			}
		});

		commentUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				linearLayoutArrow.setVisibility(View.GONE);
				EditText text = (EditText) linearLayoutArrow.findViewById(R.id.rollcall_downarrow_linear_edit);
				// On close, only a non-empty box is written to the map and label again; while
				// typing, the watcher has already stored each change.
				if (text.getText().toString() != null && !text.getText().toString().isEmpty()) {
					Global.ROLLCALL_COMMENT.put(position, text.getText().toString());
					commentName.setText(text.getText().toString());
				}
				comment.setVisibility(View.VISIBLE);
				commentUp.setVisibility(View.GONE);
			}
		});

		return convertView;
	}

}
