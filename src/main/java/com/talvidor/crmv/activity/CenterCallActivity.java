/*
 * Shows the call-center screen, where four bottom radio buttons switch one container between four
 * call fragments. initViews builds the fragment list, reusing any fragment the FragmentManager
 * already holds under its tag, adds the first fragment and looks up the buttons. initListener must
 * run after initViews because it needs those buttons. Each newly checked button then runs one
 * transaction that adds its fragment if needed, shows it and hides the other three. The action
 * bar's home arrow finishes the activity.
 */
package com.talvidor.crmv.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talvidor.crmv.R;
import com.talvidor.crmv.fragment.CallFragment;
import com.talvidor.crmv.fragment.CallInFragment;
import com.talvidor.crmv.fragment.CallOutFragment;
import com.talvidor.crmv.fragment.MissCallFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 呼叫中心界面以及逻辑
 *
 */
public class CenterCallActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    /**
     * The tag for fragment N is this prefix plus its index, e.g. "centercall_tab_2"; findOrCreate
     * and every add call use the same scheme, so a restored fragment can be found again.
     */
    private static final String TAG_PREFIX = "centercall_tab_";
    /**
     * Only used in initViews; onCheckedChanged begins its own local transaction that shadows this
     * field, because a committed transaction cannot be committed again.
     */
    private FragmentTransaction fragmentTransaction;// Fragment事务
    /**
     * Indexes 0 to 3 match the first to fourth button; onCheckedChanged compares entries by
     * identity to decide between show and hide.
     */
    private List<Fragment> mFragments = new ArrayList<Fragment>(); // Fragment集合
    private RadioGroup radioGroup;
    private RadioButton mBtnFirst;// 底部导航按钮1
    private RadioButton mBtnSecond;// 底部导航按钮2
    private RadioButton mBtnThird;// 底部导航按钮3
    private RadioButton mBtnForth;// 底部导航按钮4

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_centercall);
        // Listeners are attached after initViews, so its setChecked(true) on the first button does
        // not reach onCheckedChanged; the first page is added directly instead.
        initViews();
        initListener();
    }

    /**
     * 初始化监听器
     */
    private void initListener() {
        mBtnFirst.setOnCheckedChangeListener(this);
        mBtnSecond.setOnCheckedChangeListener(this);
        mBtnThird.setOnCheckedChangeListener(this);
        mBtnForth.setOnCheckedChangeListener(this);
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        getActionBar().setTitle("呼叫中心");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        // When the activity is recreated, findOrCreate returns the fragment already registered
        // under the tag, so a restored page is not duplicated and the new instance passed in is
        // discarded.
        mFragments.add(findOrCreate(0, new MissCallFragment())); // 未接来电
        mFragments.add(findOrCreate(1, new CallInFragment())); // 呼入记录
        mFragments.add(findOrCreate(2, new CallOutFragment())); // 呼出记录
        mFragments.add(findOrCreate(3, new CallFragment()));
        fragmentTransaction = getFragmentManager().beginTransaction();
        //默认显示第一个页面
        if (!mFragments.get(0).isAdded()) {
            fragmentTransaction.add(R.id.centercall_fragment, mFragments.get(0), TAG_PREFIX + 0).commitAllowingStateLoss();
        }

        radioGroup = (RadioGroup) findViewById(R.id.rg_tab);
        mBtnFirst = (RadioButton) radioGroup.findViewById(R.id.centercall_firstbutton);
        mBtnFirst.setChecked(true);
        mBtnSecond = (RadioButton) radioGroup.findViewById(R.id.centercall_secondbutton);
        mBtnThird = (RadioButton) radioGroup.findViewById(R.id.centercall_thirdbutton);
        mBtnForth = (RadioButton) radioGroup.findViewById(R.id.centercall_forthbutton);
    }

    /**
     * Lookup is by tag only; the caller still constructs a new fragment for the argument even when
     * it goes unused.
     */
    private Fragment findOrCreate(int index, Fragment created) {
        Fragment restored = getFragmentManager().findFragmentByTag(TAG_PREFIX + index);
        return restored != null ? restored : created;
    }

    public void resetButton() {
        // 遍历所有的RadioButton，全部取消选中
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            RadioButton mRadioButton = (RadioButton) radioGroup.getChildAt(i);
            mRadioButton.setChecked(false);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // resetButton unchecks the other buttons, which calls this listener with isChecked false;
        // those calls fall through here. The tapped button's own uncheck and re-check happen
        // inside its current callback, which CompoundButton does not deliver again, so this does
        // not recurse.
        if (isChecked) {
            // 点击之前将所有按钮重新设置，避免重复点亮
            resetButton();
            // 按钮点亮效果
            RadioButton mRadioButton = (RadioButton) buttonView;
            mRadioButton.setChecked(true);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment;
            // The cases differ only in the index. For example, the third button selects index 2,
            // adds it under "centercall_tab_2" if it is not attached yet, and hides indexes 0, 1
            // and 3 in the same transaction before committing.
            switch (buttonView.getId()) {
                case R.id.centercall_firstbutton:
                    fragment = mFragments.get(0);
                    if (!fragment.isAdded()) {
                        // 如果fragment还未被添加，则添加到Fragment管理器中
                        fragmentTransaction.add(R.id.centercall_fragment, fragment, TAG_PREFIX + 0);
                    }
                    for (Fragment f : mFragments) {
                        if (f == fragment) {
                            fragmentTransaction.show(f);
                        } else {
                            fragmentTransaction.hide(f);
                        }
                    }
                    // commitAllowingStateLoss lets the switch commit even after the state was
                    // saved; a change made at that point may not survive recreation.
                    fragmentTransaction.commitAllowingStateLoss();
                    break;

                case R.id.centercall_secondbutton:
                    fragment = mFragments.get(1);
                    if (!fragment.isAdded()) {
                        // 如果fragment还未被添加，则添加到Fragment管理器中
                        fragmentTransaction.add(R.id.centercall_fragment, fragment, TAG_PREFIX + 1);
                    }
                    for (Fragment f : mFragments) {
                        if (f == fragment) {
                            fragmentTransaction.show(f);
                        } else {
                            fragmentTransaction.hide(f);
                        }
                    }
                    fragmentTransaction.commitAllowingStateLoss();
                    break;

                case R.id.centercall_thirdbutton:
                    fragment = mFragments.get(2);
                    if (!fragment.isAdded()) {
                        // 如果fragment还未被添加，则添加到Fragment管理器中
                        fragmentTransaction.add(R.id.centercall_fragment, fragment, TAG_PREFIX + 2);
                    }
                    for (Fragment f : mFragments) {
                        if (f == fragment) {
                            fragmentTransaction.show(f);
                        } else {
                            fragmentTransaction.hide(f);
                        }
                    }
                    fragmentTransaction.commitAllowingStateLoss();
                    break;

                case R.id.centercall_forthbutton:
                    fragment = mFragments.get(3);
                    if (!fragment.isAdded()) {
                        // 如果fragment还未被添加，则添加到Fragment管理器中
                        fragmentTransaction.add(R.id.centercall_fragment, fragment, TAG_PREFIX + 3);
                    }
                    for (Fragment f : mFragments) {
                        if (f == fragment) {
                            fragmentTransaction.show(f);
                        } else {
                            fragmentTransaction.hide(f);
                        }
                    }
                    fragmentTransaction.commitAllowingStateLoss();
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // super is still called after finish, so the return value is the framework's default.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every call applies a fresh default Configuration, for example font scale 1.0, to the
     * Resources returned by super. Text here therefore ignores the system font size setting, and
     * the reset happens on every resource lookup, not just once.
     */
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

}
