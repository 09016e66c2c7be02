/*
 * Stand-in for liblinphone's LinphoneCall: holds the call states the stand-in YephoneDevice
 * reports.
 */
package org.linphone.core;

public interface LinphoneCall {

    enum State {
        IncomingReceived,
        OutgoingRinging,
        Connected,
        StreamsRunning,
        CallEnd,
        CallReleased,
        Error
    }
}
