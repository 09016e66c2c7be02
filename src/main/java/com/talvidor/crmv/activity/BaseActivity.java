package com.talvidor.crmv.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.x;

/**
 * 带 ActionBar 的界面基类
 *
 * A framework Activity (not AppCompat): subclasses call getActionBar(), and MapActivity and
 * KuaiDiActivity override onMenuItemSelected.
 */
public class BaseActivity extends Activity {

    /**
     * Set by subclasses from Global.showProgress, which returns it already shown.
     */
    protected ProgressDialog progressDialog;

    /**
     * Root view of the layout set through setContentView, whether by the subclass or by the
     * xUtils injection below.
     */
    protected View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 注入 @ContentView 布局和 @ViewInject 控件；没有 @ContentView 的界面随后自己 setContentView
        x.view().inject(this);
        ActionBar actionBar = getActionBar();
        if (actionBar != null && haActionBar()) {
            // 左上角返回键
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * 是否在 ActionBar 上显示返回键
     */
    public boolean haActionBar() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
