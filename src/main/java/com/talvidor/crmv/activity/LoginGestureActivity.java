package com.talvidor.crmv.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.util.Des;
import com.talvidor.crmv.widget.view.GestureLockViewGroup;

import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 登录手势验证：登录返回 isGesture 时，输入手势，与 extra "answer"（手势的 MD5）比对
 */
@ContentView(R.layout.activity_login_gesture)
public class LoginGestureActivity extends BaseActivity {

    @ViewInject(R.id.login_gesture_warn)
    private TextView warnTitle;
    @ViewInject(R.id.login_gesture_lock)
    private GestureLockViewGroup mGestureLockViewGroup;

    private String answer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(getString(R.string.login_gesture_title));
        answer = getIntent().getStringExtra("answer");
        mGestureLockViewGroup.setOnGestureLockViewListener(new GestureLockViewGroup.OnGestureLockViewListener() {
            @Override
            public void onBlockSelected(int cId) {
            }

            @Override
            public void onGestureEvent(boolean isCorrect) {
                // The pad holds no answer of its own; the drawn cells are digested the way
                // GestureActivity stores them (cell id - 1, then MD5).
                List<Integer> choose = mGestureLockViewGroup.getChoosed();
                StringBuilder lockSecrect = new StringBuilder();
                for (int i = 0; i < choose.size(); i++) {
                    lockSecrect.append(Integer.valueOf(choose.get(i).intValue() - 1));
                }
                if (Des.MD5(lockSecrect.toString()).equals(answer)) {
                    startActivity(new Intent(LoginGestureActivity.this, MainActivity.class));
                    finish();
                } else {
                    warnTitle.setText(getString(R.string.login_gesture_error));
                    warnTitle.setTextColor(Color.RED);
                }
            }

            @Override
            public void onUnmatchedExceedBoundary() {
            }
        });
    }
}
