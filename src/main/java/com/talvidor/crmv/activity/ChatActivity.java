/*
 * Shows a chat screen by hosting ChatFragment, which gets the "userId" and "chatType" extras of
 * the starting intent as its arguments. The layout comes from the ContentView annotation through
 * x.view().inject. A static reference lets other code reach the live activity through getInstance.
 */
package com.talvidor.crmv.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.RelativeLayout;

import com.hyphenate.easeui.ui.EaseChatFragment;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.easeui.ChatFragment;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_chat)
public class ChatActivity extends FragmentActivity {

    private EaseChatFragment chatFragment;
    private String TAG = "ChatActivity";
    private String userName;
    @ViewInject(R.id.chat_layout)
    RelativeLayout mainLayout;
    private EaseTitleBar titleBar;
    /**
     * Read from the "chatType" extra, 0 when it is absent; ContactListActivity starts this screen
     * with 1.
     */
    private int chatType;

    /**
     * Holds the most recently created ChatActivity until it is destroyed. getInstance returns
     * null before the first onCreate and after that activity's onDestroy.
     */
    private static ChatActivity instance;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        // inject sets the layout and fills mainLayout, so mainLayout can only be used after this
        // call.
        x.view().inject(this);
        Global.initSystemBar(this);
        if (Build.VERSION.SDK_INT >= 19) {
            mainLayout.setPadding(0, Global.dip2px(getApplicationContext(), 19), 0, 0);
        }
        userName = getIntent().getStringExtra("userId");
        chatType = getIntent().getIntExtra("chatType",0);

        Bundle args = new Bundle();
        args.putInt("chatType",chatType);
        args.putString("userId",userName);
        ChatFragment chatFragment = new ChatFragment();
        chatFragment.setArguments(args);
        // After recreation the FragmentManager restores the earlier fragment itself, so adding
        // only on a fresh start keeps chat_layout from holding two chat fragments. In that case
        // the local instance built above goes unused.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.chat_layout,chatFragment).commit();
        }
        getActionBar().hide();
    }

    public static ChatActivity getInstance()
    {
        return instance;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only while it still points to this activity, so destroying an older activity
        // does not clear a newer one registered by its own onCreate.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Each call resets the Resources to a default Configuration, such as font scale 1.0, before
     * returning them.
     */
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }
}
