/*
 * Stand-in for the Hyphenate chat SDK's EMOptions: the chat settings (there is no chat server
 * here, so they are not kept).
 */
package com.hyphenate.chat;

public class EMOptions {

    public EMOptions() {
    }

    public void setAcceptInvitationAlways(boolean accept) {
    }

    public void setAutoLogin(boolean autoLogin) {
    }
}
