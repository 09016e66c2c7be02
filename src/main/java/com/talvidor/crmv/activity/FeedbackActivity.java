/*
 * Collects free-text feedback and posts it to the server's userFeedback/insert endpoint once the
 * user confirms. A click on the submit button hides the keyboard and calls submit(), which checks
 * connectivity and non-empty text before it shows a confirmation dialog. Only that dialog's
 * positive button opens the wait dialog and sends the request. The activity passes itself to
 * CommonHttpCallback as the HttpCallbackListener, and its onSuccess and onError close the shared
 * wait dialog.
 */
package com.talvidor.crmv.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.NetworkUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.WaitDialog;
import com.talvidor.crmv.widget.view.AlertDialog;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * 反馈界面
 */
public class FeedbackActivity extends BaseActivity implements
		View.OnClickListener, HttpCallbackListener {
	/**
	 * 反馈输入框
	 */
	private EditText feedBack;
	/**
	 * 等待弹窗
	 */
	private WaitDialog waitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_feedback);
		initViews();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		LinearLayout mainLayout = (LinearLayout)this.findViewById(R.id.edit_main);
		TextView okBtn = (TextView) this.findViewById(R.id.okbtn);//提交
		TextView backBtn = (TextView) this.findViewById(R.id.backbtn);//取消
		feedBack = (EditText) this.findViewById(R.id.feedback);//反馈输入框

		okBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		// On API 19 and newer the main layout gets 19dp of top padding; older versions keep the
		// layout's own padding.
		if(Build.VERSION.SDK_INT>=19){
			mainLayout.setPadding(0, Global.dip2px(this.getApplicationContext(), 19), 0, 0);
		}

		if (getActionBar() != null) {
			getActionBar().hide();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backbtn:
				finish();
				break;
			case R.id.okbtn:
				InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard through the window token of the inherited contentView
				// before the confirmation dialog appears.
				imm2.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
				submit();
				break;
		}
	}

	/**
	 * 提交反馈
	 */
	private void submit() {
		// Connectivity is checked before the text is read, so an offline user gets the no-network
		// message even when the box is empty.
		if (!NetworkUtil.isNetworkConnected(x.app())) {
			// 无网络连接
			Global.showMessage(x.app().getString(R.string.nonetwork));
			return;
		}
		String url = Global.BASEURL + "userFeedback/insert";
		final CommonRequestParams params = new CommonRequestParams(url);
		String content = this.feedBack.getText().toString();
		// Empty feedback returns with neither a message nor a request.
		if (ValueUtil.isEmpty(content)) {
			return;
		}
		params.addBodyParameter("content", content);
		AlertDialog dialog = new AlertDialog(FeedbackActivity.this).builder()
				.setMsg(this.getString(R.string.form_submit)).setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				})
				.setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each confirmation creates a new wait dialog and stores it in the field,
						// so the callbacks dismiss the most recent one.
						waitDialog = new WaitDialog(FeedbackActivity.this, "请稍后...");
						waitDialog.show();
						x.http().post(params, new CommonHttpCallback(FeedbackActivity.this, 0));
					}
				});
		dialog.show();
	}

	@Override
	public void onSuccess(JSONObject json, int what, String message) {
		// The null check covers a callback that arrives when no wait dialog was ever shown.
		if(waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		Toast.makeText(this,"操作成功",Toast.LENGTH_SHORT).show();
		this.finish();
	}

	@Override
	public void onError(int what, String message) {
		if(waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		// The generic failure notice appears only when the error has no message; a non-empty
		// message produces no notice here.
		if (ValueUtil.isEmpty(message)) {
			Global.showMessage("网络请求失败");
		}
	}

	@Override
	public void onCancelled(Callback.CancelledException cex) {

	}

	@Override
	public void onFinished() {

	}

}
