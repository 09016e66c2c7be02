/*
 * Stand-in for the Yephone SIP wrapper's YephoneManager: holds the call state listener type.
 */
package org.yephone;

import org.linphone.core.LinphoneCall;

public class YephoneManager {

    public interface YephoneCallStateChangedListener {
        void state(LinphoneCall.State state, String message);
    }
}
