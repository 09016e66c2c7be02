/*
 * Stand-in for the Yephone SIP wrapper's YephoneDevice: there is no SIP server here. It keeps its
 * state in statics (initialised, microphone muted, speaker on, the current call, the DTMF digits
 * sent) and reports a call's states to the listener set with setcallstate, each on the main looper:
 * creatCallout reports OutgoingRinging (Error before initSdk); the remote side answers after
 * ANSWER_DELAY_MS (or at once on answer()), reporting Connected then StreamsRunning; hangUp() and
 * decline() report CallEnd then CallReleased.
 */
package org.yephone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.linphone.core.LinphoneCall;

public class YephoneDevice {

    /** How long after dialling the remote side answers. */
    public static final long ANSWER_DELAY_MS = 3000;

    private static boolean initialised;
    private static boolean muted;
    private static boolean speakerOn;
    private static YephoneManager.YephoneCallStateChangedListener listener;
    private static Call currentCall;
    private static final StringBuilder dtmfSent = new StringBuilder();

    private static class Call implements LinphoneCall {

        final String remoteAddress;
        final Handler handler = new Handler(Looper.getMainLooper());
        State state;
        final Runnable remoteAnswers = new Runnable() {
            @Override
            public void run() {
                connect(Call.this);
            }
        };

        Call(String remoteAddress) {
            this.remoteAddress = remoteAddress;
        }

        @Override
        public State getState() {
            return state;
        }

        @Override
        public String getRemoteAddress() {
            return remoteAddress;
        }
    }

    public static synchronized boolean isinitSdk() {
        return initialised;
    }

    public static synchronized void initSdk(Context context) {
        initialised = true;
    }

    /** 1 once initialised (registered), else 0. */
    public static synchronized int sipState() {
        return initialised ? 1 : 0;
    }

    public static synchronized void setcallstate(YephoneManager.YephoneCallStateChangedListener l) {
        listener = l;
    }

    /** The current call, or null. */
    public static synchronized LinphoneCall getCurrentCall() {
        return currentCall;
    }

    /** The remote address of the current call, or null. */
    public static synchronized String getCallInsip() {
        return currentCall == null ? null : currentCall.remoteAddress;
    }

    public static synchronized void creatCallout(String number) {
        end();
        Call call = new Call(number);
        if (!initialised) {
            report(call, LinphoneCall.State.Error, "SIP未初始化");
            return;
        }
        currentCall = call;
        dtmfSent.setLength(0);
        report(call, LinphoneCall.State.OutgoingRinging, "对方振铃");
        call.handler.postDelayed(call.remoteAnswers, ANSWER_DELAY_MS);
    }

    public static synchronized void answer(Context context) {
        if (currentCall != null) {
            connect(currentCall);
        }
    }

    public static synchronized void decline() {
        end();
    }

    public static synchronized void hangUp() {
        end();
    }

    public static synchronized boolean isMuteMic() {
        return muted;
    }

    public static synchronized void muteMic(boolean mute) {
        muted = mute;
    }

    public static synchronized boolean isOpenSpeaker(Context context) {
        return speakerOn;
    }

    public static synchronized void OpenOrCloseSpeaker(Context context, boolean open) {
        speakerOn = open;
    }

    public static synchronized void sendDtmf(char c) {
        if (currentCall != null) {
            dtmfSent.append(c);
        }
    }

    /** The DTMF digits sent during the current (or last) call. */
    public static synchronized String getDtmfSent() {
        return dtmfSent.toString();
    }

    private static synchronized void connect(Call call) {
        call.handler.removeCallbacks(call.remoteAnswers);
        if (call != currentCall || call.state != LinphoneCall.State.OutgoingRinging) {
            return;
        }
        report(call, LinphoneCall.State.Connected, "通话已接通");
        report(call, LinphoneCall.State.StreamsRunning, "通话中");
    }

    private static void end() {
        Call call = currentCall;
        if (call == null) {
            return;
        }
        currentCall = null;
        call.handler.removeCallbacks(call.remoteAnswers);
        report(call, LinphoneCall.State.CallEnd, "通话结束");
        report(call, LinphoneCall.State.CallReleased, "通话已释放");
    }

    /** Sets the call's state now and tells the listener on the main looper. */
    private static void report(Call call, final LinphoneCall.State state, final String message) {
        call.state = state;
        call.handler.post(new Runnable() {
            @Override
            public void run() {
                YephoneManager.YephoneCallStateChangedListener l;
                synchronized (YephoneDevice.class) {
                    l = listener;
                }
                if (l != null) {
                    l.state(state, message);
                }
            }
        });
    }
}
