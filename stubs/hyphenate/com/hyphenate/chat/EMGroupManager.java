/*
 * Stand-in for the Hyphenate chat SDK's EMGroupManager: there is no chat server here, so there
 * are no groups to load.
 */
package com.hyphenate.chat;

public class EMGroupManager {

    EMGroupManager() {
    }

    public void loadAllGroups() {
    }
}
