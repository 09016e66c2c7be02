/*
 * Lets the user set a pattern-lock gesture on a GestureLockViewGroup, or verify the existing one
 * and replace it. When the employee record has no gesture, the first drawing becomes the view's
 * answer and the second drawing must match it. When a gesture exists, the drawing is hashed and
 * compared with the stored hash. The flags isFirst, hasGesture and isEdit are shared by the
 * listener and setGesture() and decide which step a drawing belongs to. A confirmed gesture goes
 * to uploadGesture().
 */
package com.talvidor.crmv.activity;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.util.Des;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.WaitDialog;
import com.talvidor.crmv.widget.view.GestureLockViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * 设置手势密码
 */
public class GestureActivity extends AppCompatActivity {
	private Toolbar toolBar;
	private TextView toolBarTitle;
    private TextView warnTitle;
	private ColorStateList warnColors;
	/**
	 * Block ids captured during the first drawing of a new gesture; setGesture() turns them into
	 * the view's answer.
	 */
	private List<Integer> mChoose = new ArrayList<Integer>();
	boolean isFirst = true;
	boolean hasGesture = false;
	private String gesture;
	private boolean isEditGesture;//是否编辑手势密码
	private boolean isEdit;
	private GestureLockViewGroup mGestureLockViewGroup ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gesture);
		mGestureLockViewGroup = (GestureLockViewGroup)findViewById(R.id.gestureLockViewGroup);
		toolBar = (Toolbar) findViewById(R.id.list_toolbar);
		toolBarTitle = (TextView) findViewById(R.id.toolbar_title);
		CharSequence title = getIntent().getCharSequenceExtra("title");
		isEditGesture = getIntent().getBooleanExtra("edit_gesture", false);
		toolBarTitle.setText(title);
        warnTitle = (TextView) findViewById(R.id.warn_title);
		warnColors = warnTitle.getTextColors();
		// The locally saved gesture is a Gson list of block ids, such as "[1,2,3]". It is loaded
		// as the view's answer so the view can mark drawings correct or wrong.
		String gestureSer = Global.getSettingString("lockSecrect");
		if (!ValueUtil.isEmpty(gestureSer)) {
			Gson gson = new Gson();
			List<Integer> answer_strs = gson.fromJson(gestureSer,new TypeToken<List<Integer>>() {}.getType());
			int n = answer_strs.size();
			int[] answer = new int[n];
			for (int i = 0; i < n; i++) {
				answer[i] = answer_strs.get(i);
			}
			mGestureLockViewGroup.setAnswer(answer);
		}
		JSONObject employee = Global.EMPLOYEE;
		// hasGesture depends on the employee's gesture field being present and non-empty; that
		// value is the MD5 that drawings are checked against.
		if (employee.has("gesture")) {
			try {
				if (!ValueUtil.isEmpty(employee.get("gesture"))) {
					gesture = employee.getString("gesture");
					hasGesture = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!hasGesture) {
            warnTitle.setText("请设置手势");
		} else {
            warnTitle.setText("请输入原手势");
		}

        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolBar.setNavigationIcon(R.mipmap.arrow_left_blue);
		mGestureLockViewGroup.setOnGestureLockViewListener(new GestureLockViewGroup.OnGestureLockViewListener() {
			@Override
			public void onUnmatchedExceedBoundary() {
			}

			@Override
			public void onBlockSelected(int cId) {
				// Ids are recorded only during a first drawing: either when setting a gesture for
				// the first time, or after the old gesture has been verified.
				if (!hasGesture && isFirst || (isEdit && isFirst))
				mChoose.add(cId);
			}


			@Override
			public void onGestureEvent(boolean isCorrect) {
				if (!hasGesture){//设置手势
					setGesture(isCorrect);
				} else {
					// After verification, drawings go to setGesture() only when the screen was
					// opened with edit_gesture true; otherwise they keep being checked against the
					// old hash.
					if (isEditGesture&&isEdit){
						setGesture(isCorrect);
					} else {
						List<Integer> choose = mGestureLockViewGroup.getChoosed();
						StringBuilder lockSecrect1 = new StringBuilder();
						for (int i = 0; i < choose.size(); i++) {
							// Each id is lowered by one before the ids are joined, so blocks 1, 5
							// and 9 give the string "048", whose MD5 is compared with the stored
							// value.
							lockSecrect1.append(Integer.valueOf(choose.get(i).intValue()-1));
						}
						String password = Des.MD5(lockSecrect1.toString());
						if (password.equals(gesture)){//原手势密码验证通过
							mGestureLockViewGroup.setTryTimes();
                            warnTitle.setText("验证成功,请输入新手势");
                            warnTitle.setTextColor(warnColors);
							// isFirst is reset so that the next drawing is captured as the first
							// half of the new gesture.
							isEdit = true;
							isFirst = true;
							mGestureLockViewGroup.reset();
						} else {//手势错误
                            warnTitle.setText("手势错误");
                            warnTitle.setTextColor(Color.RED);
						}
					}
				}
			}

		});
	}

	private void setGesture(boolean isCorrect){
		// On the first pass the captured ids become the answer and the view is reset. On the
		// second pass, isCorrect is the view's check of the drawing against that answer.
		if (isFirst) {
            warnTitle.setText("请再次输入手势");
            warnTitle.setTextColor(warnColors);
			int size = mChoose.size();
			int[] answer = new int[size];
			for (int i = 0; i < size; i++) {
				answer[i] = mChoose.get(i);
			}
			mGestureLockViewGroup.setAnswer(answer);
			isFirst = false;
			mGestureLockViewGroup.reset();

		} else {
			if (!isCorrect) {
                warnTitle.setText("与初始设置的手势不一致");
                warnTitle.setTextColor(Color.RED);
			} else {
                warnTitle.setText("设置完成");
                warnTitle.setTextColor(warnColors);
				mGestureLockViewGroup.reset();

				uploadGesture();

			}
		}
	}

	private void uploadGesture(){
		String url  = Global.BASEURL + "employee/update";
		int[] answer = mGestureLockViewGroup.getAnswer();
		StringBuilder lockSecrect1 = new StringBuilder();
		for (int i = 0; i < answer.length; i++) {
			// Uses the same minus-one encoding as verification, so the uploaded hash matches what
			// a later check computes.
			lockSecrect1.append(Integer.valueOf(answer[i]-1));
		}
		final WaitDialog dialog = new WaitDialog(GestureActivity.this, "");
		dialog.show();
		final String gestureMd5 = Des.MD5(lockSecrect1.toString());
		CommonRequestParams params = new CommonRequestParams(url);
		params.addBodyParameter("moduleId", "employee");
		params.addBodyParameter("gesture", gestureMd5);
		params.addBodyParameter("id", Global.EMPLOYEE_ID + "");
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String s) {
				try {
					Global.EMPLOYEE.put("gesture", gestureMd5);
					// The local setting keeps the raw ids without the minus-one offset, in the
					// format onCreate reads back.
					Global.setSettingString("lockSecrect", new Gson().toJson(answer));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dialog.dismiss();
				GestureActivity.this.finish();
			}

			@Override
			public void onError(Throwable throwable, boolean b) {
				dialog.dismiss();
				// On failure the activity still finishes, and the employee record and local
				// setting stay unchanged.
				Toast.makeText(GestureActivity.this, "手势设置失败", Toast.LENGTH_SHORT).show();
				GestureActivity.this.finish();
			}

			@Override
			public void onCancelled(Callback.CancelledException e) {

			}

			@Override
			public void onFinished() {

			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				GestureActivity.this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
