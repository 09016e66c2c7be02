/*
 * Stand-in for the EaseUI kit's EaseUser: a chat contact (user name, nickname, and the initial
 * letter the contact list groups it under; the stand-in screens show no avatar).
 */
package com.hyphenate.easeui.domain;

public class EaseUser {

    private final String username;
    private String nick;
    private String initialLetter;

    public EaseUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    /** The nickname, or the user name when none was set. */
    public String getNick() {
        return nick == null || nick.isEmpty() ? username : nick;
    }

    public void setAvatar(String avatar) {
    }

    /** The letter the contact list groups this contact under ("#" for others). */
    public void setInitialLetter(String initialLetter) {
        this.initialLetter = initialLetter;
    }

    public String getInitialLetter() {
        return initialLetter;
    }
}
