/*
 * Stand-in for the Hyphenate chat SDK's EMConnectionListener: told when the chat connection comes
 * up or goes down (with an EMError code such as USER_REMOVED or USER_LOGIN_ANOTHER_DEVICE).
 */
package com.hyphenate;

public interface EMConnectionListener {

    void onConnected();

    void onDisconnected(int error);
}
