/*
 * Lets the user pick or type a server base address, checks it by posting to its login/check path,
 * and on success makes it the app's active address and clears cached module version settings.
 * Typed text filters a history of past addresses kept by RecordsDao. tempList holds the DAO
 * result, and searchRecordsList, the adapter's backing list, holds it in reverse order;
 * reversedList rebuilds it after every change. Choosing a history entry also fetches the user list
 * and sets has_userid before closing, while the OK button closes right after a successful check. A
 * WaitDialog shows during the check, and cancelling it cancels the pending request.
 */
package com.talvidor.crmv.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.SearchRecordsAdapter;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.db.RecordsDao;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.WaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_service_address)
public class AddressActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(R.id.service_address)
	private EditText serviceAddress;
	
	@ViewInject(R.id.search_records_lv)
	private ListView recordsListLv;
	/**
	 * Backing list of recordsAdapter; it is only cleared and refilled in place, never reassigned,
	 * so the adapter keeps seeing the current contents.
	 */
	private ArrayList<String> searchRecordsList;
	private SearchRecordsAdapter recordsAdapter;
	private WaitDialog pd;
	/**
	 * Handle of the latest login/check request, kept so the wait dialog's cancel listener can
	 * abort it.
	 */
	private Callback.Cancelable request;
	private RecordsDao recordsDao;
	
	/**
	 * Records in the order RecordsDao returns them; reversedList copies them backwards into
	 * searchRecordsList.
	 */
	private ArrayList<String> tempList;
	@ViewInject(R.id.clear_all_records_tv)
	private TextView clearAllRecordsTv;
	@ViewInject(R.id.search_records_list_layout)
	private LinearLayout searchRecordsLl;
	@ViewInject(R.id.clear_btn)
	private ImageView clearBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serviceAddress.setText(Global.BASEURL);
		getActionBar().setTitle(getString(R.string.set_service_address));
		
		// initDao must run first because initViews hands searchRecordsList to the adapter, which
		// would otherwise receive null.
		initDao();
		initViews();
		initListener();
	}
	

	private void initDao() {
		recordsDao = new RecordsDao(this);
		searchRecordsList = new ArrayList<String>();
		
		tempList = new ArrayList<String>();
		tempList.addAll(recordsDao.getRecordsList());
		reversedList();
	}

	private void initViews() {
		recordsAdapter = new SearchRecordsAdapter(AddressActivity.this, searchRecordsList);
		recordsListLv.setAdapter(recordsAdapter);
	}
	
	private void initListener() {
		clearAllRecordsTv.setOnClickListener(this);
		// Tapping the field shows the history panel when it holds any entries.
		serviceAddress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkRecordsSize();
			}
		});
		serviceAddress.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {

				// Runs for typed text and for setText calls alike, so every change refilters the
				// history through querySimlarRecord; the clear button shows only while the field
				// is non-empty.
				String strContent = serviceAddress.getText().toString();
				if (!ValueUtil.isEmpty(strContent)) {

					clearBtn.setVisibility(View.VISIBLE);

				} else {

					clearBtn.setVisibility(View.GONE);

				}				
				tempList.clear();
				tempList.addAll(recordsDao.querySimlarRecord(strContent));
				reversedList();
				checkRecordsSize();
				recordsAdapter.notifyDataSetChanged();
			}
		});	
		
		recordsListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The entry is read from the reversed list, so position 0 is the last element of
				// tempList.
				final String baseUrl = searchRecordsList.get(position);
				// Removing an existing record before adding it keeps a single stored copy of the
				// address.
				if (recordsDao.isHasRecord(baseUrl)) {
					recordsDao.delRecords(baseUrl);
				}
				recordsDao.addRecords(baseUrl);
				// Setting the text fires afterTextChanged, which refilters the history to
				// addresses matching the chosen one.
				serviceAddress.setText(baseUrl);

				pd = new WaitDialog(AddressActivity.this, "");
				// Cancelling the dialog aborts the check; the request's onCancelled then hides the
				// dialog.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (request != null && !request.isCancelled()) {
							request.cancel();
						}
					}
				});
				pd.show();
				
				// The address counts as usable when a POST to its login/check path succeeds; any
				// error shows the unusable message and leaves settings unchanged.
				CommonRequestParams params = new CommonRequestParams(baseUrl + "login/check");
				request = x.http().post(params,
                        new Callback.CommonCallback<String>() {
							
							@Override
							public void onSuccess(String result) {
								hideDialog(pd);
								Global.showMessage(getString(R.string.addressisuseable));
								
								// The new address is saved in settings and written into the three
								// in-memory holders so that later requests go to it.
								Global.setSettingString("wbwy_service", baseUrl);
								Global.BASEURL = baseUrl;
								UrlUtil.serviceAddress=baseUrl;
								UrlHelper.INSTANCE.setServiceAddress(baseUrl);
								// 清空模块版本
								Global.setSettingString("WCB_MODULE_VERSION", "");
								// Each module name in Global.MODULESSERVICE maps to an upper-cased
								// WCB_MODULE_ key in the WBWY preferences, and that value is
								// blanked along with the overall module version.
								List<String> list = Global.MODULESSERVICE;
					            int size = list.size();
					            SharedPreferences sharedPreferences = x.app()
					                    .getSharedPreferences("WBWY",
					                            Context.MODE_PRIVATE);
					            SharedPreferences.Editor editor = sharedPreferences.edit();
					            for (int i =0;i<size;i++) {
					            	editor.putString(("WCB_MODULE_" + Global.transformModule(list.get(i))).toUpperCase(), "");
					            }
					            editor.apply();
								// Unlike the OK button path, this path finishes the activity only
								// once getUserData completes.
								getUserData();
							}
							
							@Override
							public void onFinished() {
								// xUtils calls onFinished after success, error or cancel, so the
								// dialog may already be gone; hideDialog skips a dialog that is no
								// longer showing.
								hideDialog(pd);
							}
							
							@Override
							public void onError(Throwable e, boolean isOnCallback) {
								hideDialog(pd);
								Global.showMessage(getString(R.string.addressisunuseable));
							}
							
							@Override
							public void onCancelled(Callback.CancelledException e) {
								hideDialog(pd);
							}
						});
			}
		});
		

		
        clearBtn.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(
                            View v) {

                        serviceAddress
                                .setText("");

                    }
                });
	}

	/**
	 * Asks the newly set server for its user list and records in has_userid whether the data array
	 * is non-empty; a missing data key or an unparsable reply leaves the flag as it was. The
	 * activity closes on every outcome: on success through finally, on error and cancel directly.
	 */
	public void getUserData() {
		
		CommonRequestParams params = new CommonRequestParams(
				UrlUtil.getUrl("user/users"));
		x.http().get(params, new Callback.CommonCallback<String>() {
			
			@Override
			public void onSuccess(String result) {
				
				JSONObject json;
				try {
					json = new JSONObject(result);
					if(json.has("data")){
						
						JSONArray jsonArray = json.getJSONArray("data");
						if(jsonArray.length() > 0){
							
							Global.setSettingBoolean("has_userid", true);
							
						} else{
							
							Global.setSettingBoolean("has_userid", false);
							
						}
					}
					
				} catch (JSONException e) {

					e.printStackTrace();
					
				} finally {
					
					finish();
					
				}
				
			}
			
			@Override
			public void onFinished() {
			}

			@Override
			public void onError(Throwable e, boolean isOnCallback) {

				finish();

			}

			@Override
			public void onCancelled(Callback.CancelledException e) {

				finish();
			}
		});
	}
	
	public void onButtonClick(View v) {
		if (v.getId() == R.id.okbtn) {
			String newBaseUrl = serviceAddress.getText().toString();
			if (!newBaseUrl.startsWith("http://") && !newBaseUrl.startsWith("https://")) {
				newBaseUrl = "http://" + newBaseUrl;

			}

			if (!newBaseUrl.endsWith("/")) {
				newBaseUrl += "/";
			}	
			// The address joins tempList only when it is not yet stored, so the visible history
			// gains no duplicate; addRecords runs either way.
			if (!recordsDao.isHasRecord(newBaseUrl)) {
				tempList.add(newBaseUrl);
			}
			recordsDao.addRecords(newBaseUrl);
			reversedList();
			recordsAdapter.notifyDataSetChanged();
			final String baseUrl = newBaseUrl;
			// This fires afterTextChanged, which rebuilds tempList from querySimlarRecord for the
			// normalised text.
			serviceAddress.setText(baseUrl);

			pd = new WaitDialog(AddressActivity.this, "");
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (request != null && !request.isCancelled()) {
						request.cancel();
					}
				}
			});
			pd.show();
			CommonRequestParams params = new CommonRequestParams(newBaseUrl
					+ "login/check");
			
			// Same check as for a history entry; on success the address is saved and module
			// settings are cleared, then the activity closes without fetching users.
			request = x.http().post(params, new Callback.CommonCallback<String>() {
				
				@Override
				public void onSuccess(String result) {
					hideDialog(pd);
					Global.showMessage(getString(R.string.addressisuseable));
					Global.setSettingString("wbwy_service", baseUrl);
					Global.BASEURL = baseUrl;
					UrlUtil.serviceAddress = baseUrl;
					UrlHelper.INSTANCE.setServiceAddress(baseUrl);
					// 清空模块版本
		            Global.setSettingString("WCB_MODULE_VERSION", "");
		            List<String> list = Global.MODULESSERVICE;
		            int size = list.size();
		            SharedPreferences sharedPreferences = x.app().getSharedPreferences("WBWY", Context.MODE_PRIVATE);
		            SharedPreferences.Editor editor = sharedPreferences.edit();
		            for (int i =0;i<size;i++) {
		            	editor.putString(("WCB_MODULE_" + Global.transformModule(list.get(i))).toUpperCase(), "");
		            }
		            editor.apply();
					finish();
				}
				
				@Override
				public void onFinished() {
					hideDialog(pd);
				}
				
				@Override
				public void onError(Throwable e, boolean isOnCallback) {
					hideDialog(pd);
					Global.showMessage(getString(R.string.addressisunuseable));
				}
				
				@Override
				public void onCancelled(Callback.CancelledException e) {
					hideDialog(pd);
				}
			});
		} else {
			if(v.getId() == R.id.backbtn){
				finish();
			}
		}

	}

	/**
	 * Dismisses only a dialog that exists and is showing, since several callbacks call this for
	 * the same dialog; any exception from dismiss is printed instead of thrown.
	 */
	public void hideDialog(WaitDialog pd) {
		try {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Example: tempList [a, b, c] gives searchRecordsList [c, b, a].
	 */
	private void reversedList() {
		searchRecordsList.clear();
		for (int i=tempList.size()-1; i>=0; i--) {
			searchRecordsList.add(tempList.get(i));
		}
	}
	
	/**
	 * Hides the whole history panel when no entries remain and shows it otherwise.
	 */
	private void checkRecordsSize() {
		if (searchRecordsList.size() == 0) {
			searchRecordsLl.setVisibility(View.GONE);
		} else {
			searchRecordsLl.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Deletes every stored record, empties the displayed list, then hides the now empty panel.
		case R.id.clear_all_records_tv:
			recordsDao.deleteAllRecords();
			searchRecordsList.clear();
			recordsAdapter.notifyDataSetChanged();
			checkRecordsSize();
			break;

		}
	}
}
