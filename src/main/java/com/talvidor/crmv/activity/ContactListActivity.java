/*
 * Shows the contact list. The ContactListFragment declared in the layout is fetched by id, and the
 * left area of its title bar finishes the activity. AddressBookStore supplies the contacts map,
 * which is handed to the fragment after the logged-in user is removed. Tapping a contact opens
 * ChatActivity with chatType 1 and the contact's username as "userId".
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.ui.EaseContactListFragment;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.easeui.ContactListFragment;
import com.talvidor.crmv.store.AddressBookStore;

import java.util.Map;

import org.json.JSONException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_contactlist)
public class ContactListActivity extends FragmentActivity {

    /**
     * contact list fragment
     */
    private ContactListFragment contactListFragment;
    private String TAG = "ContactListActivity";
    @ViewInject(R.id.main_container)
    RelativeLayout mainLayout;
    private EaseTitleBar titleBar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // inject sets the content view, which inflates contacts_fragment; findFragmentById below
        // depends on that.
        x.view().inject(this);
        Global.initSystemBar(this);
        if (Build.VERSION.SDK_INT >= 19) {
            mainLayout.setPadding(0, Global.dip2px(getApplicationContext(), 19), 0, 0);
        }

        contactListFragment = (ContactListFragment) getSupportFragmentManager().findFragmentById(R.id.contacts_fragment);
        // Relies on the fragment declared in the layout having created its view during inflation;
        // the title bar is part of the fragment's own layout.
        titleBar = (EaseTitleBar) contactListFragment.getView().findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getActionBar().hide();
        AddressBookStore store = new AddressBookStore();
        store.getContacts(new AddressBookStore.OnContactCallback() {
            @Override
            public void callback(Map<String, EaseUser> contactsMap) {

                // 从联系人中去掉当前登录的用户
                if (Global.EMPLOYEE != null)
                {
                    try {
                        // The logged-in user's key in the map is the "qxuid" value of
                        // Global.EMPLOYEE. If that field is missing, the JSONException is only
                        // logged and the full map, including that user, is shown.
                        String uid = Global.EMPLOYEE.getString("qxuid");
                        if (contactsMap.containsKey(uid))
                        {
                            contactsMap.remove(uid);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Runs after the removal, so when the uid was found the fragment does not receive
                // the current user.
                contactListFragment.setContactsMap(contactsMap);
            }
        });
        // set click listener
        contactListFragment.setContactListItemClickListener(new EaseContactListFragment.EaseContactListItemClickListener() {
            @Override
            public void onListItemClicked(EaseUser user) {
                //skip to chat activity
                Intent intent = new Intent(getApplicationContext(),ChatActivity.class);
                // ChatActivity copies these two extras into its chat fragment's arguments.
                intent.putExtra("chatType",1);
                intent.putExtra("userId",user.getUsername());
                startActivity(intent);
            }
        });
    }

    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }
}
