/*
 * Screen shown after logging out. It registers itself with ExitAppUtils and closes every
 * registered activity when back is pressed twice within two seconds.
 */
package com.talvidor.crmv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.talvidor.crmv.R;
import com.talvidor.crmv.util.ExitAppUtils;

/**
 * 退出以后的界面
 *
 *
 */
public class OutLoginActivity extends BaseActivity {
	/**
	 * Zero means back has not been pressed yet.
	 */
	private long backKeyDownTime = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_outlogin);
		this.init();
	}
	
	public void init(){
		ExitAppUtils.getInstance().addActivity(this);
	}
	@Override
	public void onBackPressed() {
		// A second press within 2000 ms of the last one finishes every activity registered with
		// ExitAppUtils and then this one. Any other press shows a hint and restarts the timer.
		if (backKeyDownTime != 0 && System.currentTimeMillis() - backKeyDownTime <= 2000) {
			backKeyDownTime = System.currentTimeMillis();
			for (Activity a : ExitAppUtils.getInstance().getmActivityList()) {
				a.finish();
			}
			finish();
		} else {
			Toast.makeText(this, "再次点击关闭", Toast.LENGTH_SHORT).show();
			backKeyDownTime = System.currentTimeMillis();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this activity from the registry so a later exit does not reach it.
		ExitAppUtils.getInstance().delActivity(this);
	}
	

}
