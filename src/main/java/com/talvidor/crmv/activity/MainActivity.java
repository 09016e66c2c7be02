package com.talvidor.crmv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.demo.DesignActivity;
import com.talvidor.crmv.fragment.OrderFragment;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.main.MainFragmentH;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.ExitAppUtils;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.VcfReader;
import com.talvidor.crmv.widget.view.OrderLinear;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * 主界面：首页、工作、应用三个页面，底部标签切换
 */
public class MainActivity extends AppCompatActivity {

    /**
     * 0 means back has not been pressed yet.
     */
    private long backKeyDownTime = 0;
    private ViewPager viewPager;
    private RadioGroup radioGroup;
    private TextView titleText;
    private TextView unreadText;
    /**
     * Tab buttons in page order.
     */
    private final int[] tabIds = {R.id.main_tab_home, R.id.main_tab_work, R.id.main_tab_support};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ExitAppUtils.getInstance().addActivity(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        titleText = (TextView) findViewById(R.id.main_title);
        unreadText = (TextView) findViewById(R.id.main_unread);
        unreadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMessages();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.main_viewpager);
        radioGroup = (RadioGroup) findViewById(R.id.main_tab);
        // 三个页面都保留，工作页扫一扫的结果要交给应用页
        viewPager.setOffscreenPageLimit(tabIds.length - 1);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                radioGroup.check(tabIds[position]);
            }
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < tabIds.length; i++) {
                    if (tabIds[i] == checkedId) {
                        viewPager.setCurrentItem(i, false);
                        titleText.setText(((RadioButton) group.findViewById(checkedId)).getText());
                    }
                }
            }
        });
        radioGroup.check(R.id.main_tab_home);
    }

    /**
     * 回到主界面（例如看过消息后）时刷新未读消息数
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        refreshUnreadNum();
    }

    /**
     * 刷新未读消息数
     */
    public void refreshUnreadNum() {
        CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("unreadMessageNum"));
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                int num = JsonUtil.getInt(JsonUtil.getJson(result), "data");
                unreadText.setText(String.valueOf(num));
                unreadText.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(getString(R.string.main_menu_message)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openMessages();
                return true;
            }
        });
        // 环信账号为空时没有聊天
        addMenuItem(menu, R.string.main_menu_contacts, ContactListActivity.class).setVisible(!Global.CLOSE_MESSAGE);
        addMenuItem(menu, R.string.main_menu_security, PasswordActivity.class);
        addMenuItem(menu, R.string.main_menu_design, DesignActivity.class);
        addMenuItem(menu, R.string.main_menu_autograph, AutographActivity.class);
        addMenuItem(menu, R.string.main_menu_about, VersionMessageActivity.class);
        addMenuItem(menu, R.string.main_menu_feedback, FeedbackActivity.class);
        MenuItem logout = menu.add(getString(R.string.main_menu_logout));
        logout.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // 注销：服务器、极光标签、环信
                LoginHelper.INSTANCE.logout(MainActivity.this);
                // 清除保存的登录，再次打开时停在登录页
                for (String key : new String[]{"wbwy_username", "wbwy_password", "wbwy_userid", "wbwy_account", "wbwy_password2"}) {
                    Global.setSettingString(key, "");
                }
                startActivity(new Intent(MainActivity.this, OutLoginActivity.class));
                finish();
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 消息列表：与今日待办的消息入口一样，先从缓存载入 notify 模块（再次登录时模块不重新下载）
     */
    private void openMessages() {
        Intent intent = Global.createIntent("notify", "notifymlist", MessageActivity.class, this);
        if (intent != null) {
            startActivity(intent);
        }
    }

    private MenuItem addMenuItem(Menu menu, int title, final Class<?> target) {
        MenuItem item = menu.add(getString(title));
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(MainActivity.this, target));
                return true;
            }
        });
        return item;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == OrderLinear.RC_SCAN) {
                // 工作页扫一扫：与应用页扫一扫相同的查找
                for (Fragment f : getSupportFragmentManager().getFragments()) {
                    if (f instanceof SupportFragment) {
                        f.onActivityResult(requestCode, resultCode, data);
                    }
                }
            } else if (requestCode == OrderLinear.RC_SCANCARD) {
                scanCard(this, data, true);
            }
        }
        // Results of fragment requests (SupportFragment's own scan) reach the fragments here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 名片扫描结果：有同名客户时打开相似客户，否则打开新增客户（同 ListActivity 客户、联系人名片扫描，
     * isCustomer 为 false 时相似客户只能新增联系人）；记录上的扫名片（FormActivity）也由此处理
     */
    static void scanCard(final Activity activity, Intent data, final boolean isCustomer) {
        if (data == null) {
            return;
        }
        String imgPath = data.getStringExtra("result_trimed_image");
        // 200 为识别成功，300 为用户取消
        int errCode = data.getIntExtra("error-code", 200);
        if (errCode != 200) {
            if (errCode != 300) {
                Toast.makeText(activity, data.getStringExtra("error-message"), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        JSONObject object = VcfReader.vcfToJson(data.getStringExtra("result_vcf"));
        // 名片字段 → 客户字段、联系人字段（null 为联系人没有）
        String[][] fields = {{"cname", "name", null}, {"mobile1", "mobile", "mobile1"},
                {"address", "address", "address"}, {"website", "webUrl", "webUrl"},
                {"phone", "phone", "phone1"}, {"email", "email", "email1"}, {"fax", "fax", "fax"},
                {"name", "contactName", "name"}, {"role", "appellAtion", "appellAtion"},
                {"ailas", "alias", "alias"}};
        final JSONObject customer = new JSONObject();
        final JSONObject contact = new JSONObject();
        try {
            for (String[] field : fields) {
                if (object.has(field[0])) {
                    customer.put(field[1], object.getString(field[0]));
                    if (field[2] != null) {
                        contact.put(field[2], object.getString(field[0]));
                    }
                }
            }
            customer.put("card", imgPath);
            contact.put("card", imgPath);
            customer.put("contact", contact);
            final JSONObject search = new JSONObject();
            // A card without a company name ends here, as in ListActivity.
            search.put("searchValue", object.getString("cname"));
            final BaseStore store = new BaseStore("customer");
            store.load(0, search, false, new OnStoreLoadListener() {
                @Override
                public void onLoaded(boolean isLoadingMore) {
                    Intent intent;
                    if (store.datas.length() > 0) {
                        intent = Global.createIntent("customer", "customermlist", SweepActivity.class, activity);
                        if (intent == null) {
                            return;
                        }
                        intent.putExtra("searchCondition", search.toString());
                        intent.putExtra("data", customer.toString());
                        intent.putExtra("initValues", contact.toString());
                        intent.putExtra("isCustomer", isCustomer);
                    } else {
                        intent = Global.createIntent("customer", "customerMAdd", FormActivity.class, activity);
                        if (intent == null) {
                            return;
                        }
                        intent.putExtra("data", customer.toString());
                        intent.putExtra("isCard", true);
                    }
                    activity.startActivity(intent);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // A second back press within 2000 ms closes every activity registered in ExitAppUtils,
        // as in OutLoginActivity.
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
        ExitAppUtils.getInstance().delActivity(this);
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {
        private Object pendingPrimary;
        private int pendingPosition;

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new MainFragmentH();
                case 1:
                    return new OrderFragment();
                default:
                    return new SupportFragment();
            }
        }

        @Override
        public int getCount() {
            return tabIds.length;
        }

        /**
         * MainFragmentH calls getActivity() from setUserVisibleHint(true). A page added in this
         * update is attached only when finishUpdate commits, so its hint waits until then.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (((Fragment) object).getActivity() == null) {
                pendingPrimary = object;
                pendingPosition = position;
                return;
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            if (pendingPrimary != null) {
                Object object = pendingPrimary;
                pendingPrimary = null;
                super.setPrimaryItem(container, pendingPosition, object);
            }
        }
    }
}
