/*
 * Stand-in for the EaseUI kit's EaseContactListFragment: a support-library Fragment whose view is
 * an EaseTitleBar (id title_bar of the app, looked up by name so the stand-in needs no app R) over
 * a list of the contacts given to setContactsMap, in order of initial letter and nickname; a
 * tapped contact is reported to the EaseContactListItemClickListener.
 */
package com.hyphenate.easeui.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.widget.EaseTitleBar;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EaseContactListFragment extends Fragment {

    public interface EaseContactListItemClickListener {
        void onListItemClicked(EaseUser user);
    }

    protected EaseTitleBar titleBar;
    protected ListView listView;
    private final List<EaseUser> contacts = new ArrayList<EaseUser>();
    private ArrayAdapter<EaseUser> adapter;
    private EaseContactListItemClickListener listItemClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        titleBar = new EaseTitleBar(context);
        titleBar.setTitle("通讯录");
        root.addView(titleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        listView = new ListView(context);
        // Each row is a plain text row with only the nickname; the kit's fragment also shows a
        // search box, avatars, letter headers and a side index bar.
        adapter = new ArrayAdapter<EaseUser>(context, android.R.layout.simple_list_item_1, contacts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setText(getItem(position).getNick());
                return tv;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listItemClickListener != null) {
                    listItemClickListener.onListItemClicked(contacts.get(position));
                }
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    /** Shows these contacts, sorted by initial letter, then nickname. */
    public void setContactsMap(Map<String, EaseUser> contactsMap) {
        contacts.clear();
        if (contactsMap != null) {
            contacts.addAll(contactsMap.values());
        }
        final Collator collator = Collator.getInstance(Locale.CHINA);
        Collections.sort(contacts, new Comparator<EaseUser>() {
            @Override
            public int compare(EaseUser a, EaseUser b) {
                int byLetter = letterKey(a).compareTo(letterKey(b));
                return byLetter != 0 ? byLetter : collator.compare(a.getNick(), b.getNick());
            }
        });
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** "#" (and no letter) after A-Z. */
    private static String letterKey(EaseUser user) {
        String letter = user.getInitialLetter();
        return letter == null || letter.isEmpty() || "#".equals(letter) ? "\uffff" : letter;
    }

    public void setContactListItemClickListener(EaseContactListItemClickListener listener) {
        listItemClickListener = listener;
    }
}
