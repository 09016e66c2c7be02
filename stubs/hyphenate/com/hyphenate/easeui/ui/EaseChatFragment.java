/*
 * Stand-in for the EaseUI kit's EaseChatFragment: a support-library Fragment showing whom it chats
 * with (argument "userId", by nickname from EaseUI's user profile provider) in an EaseTitleBar, the
 * messages of this screen, and a text box with a "发送" button that adds the typed message to the
 * list (there is no chat server here, so nothing is sent anywhere).
 */
package com.hyphenate.easeui.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.widget.EaseTitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages list is a field of the fragment, and each onCreateView builds a new adapter over
 * it, so messages typed earlier come back while the same fragment instance lives. The title comes
 * from nickOf, which falls back to the user name when no provider is set or the provider returns
 * null. With no "userId" argument, the title gets null.
 */
public class EaseChatFragment extends Fragment {

    protected EaseTitleBar titleBar;
    protected ListView listView;
    protected EditText inputText;
    protected Button sendButton;
    protected String toChatUsername;
    private final List<String> messages = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            toChatUsername = args.getString("userId");
        }
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        titleBar = new EaseTitleBar(context);
        titleBar.setTitle(nickOf(toChatUsername));
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        root.addView(titleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        listView = new ListView(context);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, messages);
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        inputText = new EditText(context);
        inputText.setHint("输入消息");
        bar.addView(inputText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        sendButton = new Button(context);
        sendButton.setText("发送");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputText.getText().toString().trim();
                if (!text.isEmpty()) {
                    messages.add("我：" + text);
                    adapter.notifyDataSetChanged();
                    inputText.setText("");
                }
            }
        });
        bar.addView(sendButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private static String nickOf(String username) {
        EaseUI.EaseUserProfileProvider provider = EaseUI.getInstance().getUserProfileProvider();
        if (provider != null && username != null) {
            EaseUser user = provider.getUser(username);
            if (user != null) {
                return user.getNick();
            }
        }
        return username;
    }
}
