/*
 * Stand-in for the Hyphenate chat SDK's EMCallManager: names the broadcast action of an incoming
 * chat call (no call ever comes in here).
 */
package com.hyphenate.chat;

public class EMCallManager {

    public static final String INCOMING_CALL_ACTION = "com.hyphenate.chat.EMCallManager.INCOMING_CALL";

    EMCallManager() {
    }

    public String getIncomingCallBroadcastAction() {
        return INCOMING_CALL_ACTION;
    }
}
