package com.talvidor.crmv.easeui;

import com.hyphenate.easeui.ui.EaseChatFragment;

/**
 * 单聊界面。ChatActivity passes the EaseUI arguments "chatType" and "userId"; EaseChatFragment
 * reads "userId" itself.
 */
public class ChatFragment extends EaseChatFragment {
}
