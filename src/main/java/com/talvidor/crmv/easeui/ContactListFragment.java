package com.talvidor.crmv.easeui;

import com.hyphenate.easeui.ui.EaseContactListFragment;

/**
 * 通讯录（环信联系人列表）。Declared in activity_contactlist as contacts_fragment;
 * ContactListActivity fills it with setContactsMap and handles taps through
 * setContactListItemClickListener, both EaseUI's own members.
 */
public class ContactListFragment extends EaseContactListFragment {
}
