/*
 * Stand-in for the Hyphenate chat SDK's EMClient (singleton): login reports success to the
 * EMCallBack on the main looper when user and password are both non-empty, an EMError otherwise;
 * it keeps the connection listeners (notifyDisconnected tells them, as the chat server would), and
 * hands out the group, chat and call managers.
 */
package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;

import java.util.ArrayList;
import java.util.List;

public class EMClient {

    private static final EMClient instance = new EMClient();

    private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
    private final EMGroupManager groupManager = new EMGroupManager();
    private final EMChatManager chatManager = new EMChatManager();
    private final EMCallManager callManager = new EMCallManager();
    private String currentUser;

    private EMClient() {
    }

    public static EMClient getInstance() {
        return instance;
    }

    public void login(final String username, final String password, final EMCallBack callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (username == null || username.isEmpty()) {
                    callback.onError(EMError.INVALID_USER_NAME, "用户名为空");
                } else if (password == null || password.isEmpty()) {
                    callback.onError(EMError.INVALID_PASSWORD, "密码为空");
                } else {
                    synchronized (EMClient.this) {
                        currentUser = username;
                    }
                    callback.onSuccess();
                }
            }
        });
    }

    public synchronized int logout(boolean unbindToken) {
        currentUser = null;
        return 0;
    }

    /** The user of the last successful login, null before it and after logout. */
    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMCallManager callManager() {
        return callManager;
    }

    public synchronized void addConnectionListener(EMConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public synchronized void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /** 当前注册的连接监听器。 */
    public synchronized List<EMConnectionListener> getConnectionListeners() {
        return new ArrayList<EMConnectionListener>(connectionListeners);
    }

    /** Tells every connection listener that the connection went down with the given EMError code. */
    public void notifyDisconnected(int error) {
        for (EMConnectionListener l : getConnectionListeners()) {
            l.onDisconnected(error);
        }
    }
}
