/*
 * Stand-in for the Hyphenate chat SDK's EMOptions: keeps the chat settings it is given.
 */
package com.hyphenate.chat;

public class EMOptions {

    private boolean acceptInvitationAlways = true;
    private boolean autoLogin = true;

    public EMOptions() {
    }

    public void setAcceptInvitationAlways(boolean accept) {
        acceptInvitationAlways = accept;
    }

    public boolean getAcceptInvitationAlways() {
        return acceptInvitationAlways;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public boolean getAutoLogin() {
        return autoLogin;
    }
}
