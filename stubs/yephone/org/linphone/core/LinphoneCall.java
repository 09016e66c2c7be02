/*
 * Stand-in for liblinphone's LinphoneCall: a SIP call (its remote address and state) with the call
 * states the stand-in YephoneDevice reports.
 */
package org.linphone.core;

public interface LinphoneCall {

    enum State {
        OutgoingRinging,
        Connected,
        StreamsRunning,
        CallEnd,
        CallReleased,
        Error
    }

    State getState();

    String getRemoteAddress();
}
