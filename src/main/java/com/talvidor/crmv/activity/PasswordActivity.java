/*
 * Shows a security settings screen with a password-change row, a gesture switch and a
 * gesture-change row. On each resume it reads the cached employee JSON in Global.EMPLOYEE to set
 * the switch, the gesture title and whether the change row shows. A tap on the switch flips
 * switchStatus, updates the views at once and posts the new isGesture value to the employee update
 * endpoint. Success writes that value into the cached JSON, and an error rebuilds the views from
 * the cache. The two rows open ChangePasswordActivity with the employee id, or GestureActivity
 * with the current title and an edit flag.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.easeui.widget.EaseSwitchButton;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.util.ValueUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.x;

/**
 * 安全中心
 */
public class PasswordActivity extends AppCompatActivity{
    /**
     * Flipped on every tap of the switch; hasGesture keeps it in step with the switch it sets.
     */
    private boolean switchStatus;
    /**
     * Found in initViews, which onCreate runs before initListener and before onResume calls
     * hasGesture, so these are set before any of them are used.
     */
    private View changePassword, changeGesture;
    private EaseSwitchButton switchButton;
    private TextView titleTv;
    private Toolbar toolBar;
    private TextView toolBarTitle;

    /**
     * Starts false, but onResume calls hasGesture before any tap can flip it, so the first flip
     * starts from the shown state.
     */
    public PasswordActivity() {
        switchStatus = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_password);
        // Must run before initListener, because the listeners are attached to the views found
        // here.
        initViews();
        initListener();
    }

    private void initViews() {
        changePassword = findViewById(R.id.rv_change_password);
        switchButton = (EaseSwitchButton) findViewById(R.id.switch_button);
        changeGesture = findViewById(R.id.rv_change_gesture);
        titleTv = (TextView) findViewById(R.id.gesture_title);
        toolBar = ((Toolbar) findViewById(R.id.list_toolbar));
        toolBarTitle = ((TextView) findViewById(R.id.toolbar_title));
        toolBarTitle.setText("安全中心");
        setSupportActionBar(toolBar);
        // The toolbar's own title is hidden because the toolbar_title TextView shows "安全中心"
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // A tap on this icon reaches onOptionsItemSelected as android.R.id.home.
        toolBar.setNavigationIcon(R.mipmap.arrow_left_blue);
    }

    /**
     * A non-empty "gesture" value on the cached employee JSON, with "isGesture" true, counts as a
     * gesture being set, as at login. A missing key or an exception leaves it false, which shows the "设置手势" title, closes the switch
     * and hides the change row.
     */
    private void hasGesture() {
        JSONObject o = Global.EMPLOYEE;
        boolean hasGesture = false;
        if (o.has("gesture")) {
            try {
                // isGesture is compared through String.valueOf, so both a boolean true and the
                // string "true" count, while a missing key gives "null" and counts as false.
                hasGesture = !ValueUtil.isEmpty(o.get("gesture")) && "true".equals(String.valueOf(o.opt("isGesture")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Setting the flag here keeps the next tap's flip consistent with what the switch now
        // shows.
        switchStatus = hasGesture;
        if (hasGesture) {
            titleTv.setText("修改手势");
            switchButton.openSwitch();
            changeGesture.setVisibility(View.VISIBLE);
        } else {
            titleTv.setText("设置手势");
            switchButton.closeSwitch();
            changeGesture.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading on every resume shows changes made in GestureActivity or by an earlier
        // request once the user returns.
        hasGesture();
    }

    private void initListener() {
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PasswordActivity.this, ChangePasswordActivity.class);
                // The employee id goes under the "data" extra.
                i.putExtra("data", Global.EMPLOYEE_ID);
                startActivity(i);
            }
        });

        // The switch and row change before the request is sent. If the request fails, the callback
        // restores them from the cached employee data and tells the user.
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchStatus = !switchStatus;
                if (switchStatus) {
                    switchButton.openSwitch();
                    changeGesture.setVisibility(View.VISIBLE);
                    // 设置服务器
                    updateGesture(true);
                } else {
                    switchButton.closeSwitch();
                    changeGesture.setVisibility(View.GONE);
                    // 删除服务器
                    updateGesture(false);
                }
            }
        });

        changeGesture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PasswordActivity.this, GestureActivity.class);
                // Passes whichever title hasGesture chose, "修改手势" or "设置手势", along with the edit
                // flag.
                i.putExtra("title", titleTv.getText());
                i.putExtra("edit_gesture", true);
                startActivity(i);
            }
        });
    }

    private void updateGesture(final boolean isGesture) {
        String url = Global.BASEURL + "employee/update";
        CommonRequestParams p = new CommonRequestParams(url);
        // Sent at xUtils BG_TOP priority.
        p.setPriority(Priority.BG_TOP);

        p.addBodyParameter("moduleId", "employee");
        // Sent as the text "true" or "false".
        p.addBodyParameter("isGesture", String.valueOf(isGesture));
        // The empty-string concatenation turns the id into text whatever type it has.
        p.addBodyParameter("id", Global.EMPLOYEE_ID + "");

        Callback.CommonCallback callback = new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The cache stores a boolean, which hasGesture's String.valueOf turns into
                    // "true" or "false". hasGesture also needs a non-empty "gesture" value, so on
                    // a later resume it reports true only when one is cached.
                    Global.EMPLOYEE.put("isGesture", isGesture);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Rebuilding from the cache also resets switchStatus, so the next tap starts from
                // the restored state.
                hasGesture();
                Toast.makeText(PasswordActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        };

        x.http().post(p, callback);
    }

    /**
     * Only the toolbar's home item is handled here; every other id goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                finish();
                return true;
        }
    }
}
