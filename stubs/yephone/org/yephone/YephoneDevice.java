/*
 * Stand-in for the Yephone SIP wrapper's YephoneDevice: there is no SIP server here. It keeps its
 * state in statics (the context initSdk got, microphone muted, speaker on, the current call) and reports a
 * call's states to the listener set with setcallstate, each on the main looper: creatCallout
 * reports OutgoingRinging (Error before initSdk) and the remote side answers after ANSWER_DELAY_MS;
 * a call from the other end arrives through incomingCall, which reports IncomingReceived and starts
 * the activity that the app's manifest gives for ACTION_INCOMING_CALL, without a "phone" extra.
 * answer() connects a ringing call, reporting Connected then StreamsRunning; hangUp() and decline()
 * report CallEnd then CallReleased.
 */
package org.yephone;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;

import org.linphone.core.LinphoneCall;

public class YephoneDevice {

    /** The action of the app's incoming-call activity in its manifest. */
    private static final String ACTION_INCOMING_CALL = "org.yephone.action.INCOMING_CALL";

    /** How long after dialling the remote side answers. */
    private static final long ANSWER_DELAY_MS = 3000;

    private static Context context;
    private static boolean muted;
    private static boolean speakerOn;
    private static YephoneManager.YephoneCallStateChangedListener listener;
    private static Call currentCall;

    private static class Call {

        final String remoteAddress;
        final Handler handler = new Handler(Looper.getMainLooper());
        LinphoneCall.State state;
        final Runnable remoteAnswers = new Runnable() {
            @Override
            public void run() {
                connect(Call.this);
            }
        };

        Call(String remoteAddress) {
            this.remoteAddress = remoteAddress;
        }
    }

    public static synchronized boolean isinitSdk() {
        return context != null;
    }

    public static synchronized void initSdk(Context context) {
        YephoneDevice.context = context.getApplicationContext();
    }

    /** 1 once initialised (registered), else 0. */
    public static synchronized int sipState() {
        return isinitSdk() ? 1 : 0;
    }

    public static synchronized void setcallstate(YephoneManager.YephoneCallStateChangedListener l) {
        listener = l;
    }

    /** The remote address of the current call, or null. */
    public static synchronized String getCallInsip() {
        return currentCall == null ? null : currentCall.remoteAddress;
    }

    public static synchronized void creatCallout(String number) {
        end();
        Call call = new Call(number);
        if (!isinitSdk()) {
            report(call, LinphoneCall.State.Error, "SIP未初始化");
            return;
        }
        currentCall = call;
        report(call, LinphoneCall.State.OutgoingRinging, "对方振铃");
        call.handler.postDelayed(call.remoteAnswers, ANSWER_DELAY_MS);
    }

    /** The SIP side: the other end (remoteAddress) calls this phone, once initialised. */
    public static synchronized void incomingCall(String remoteAddress) {
        if (!isinitSdk()) {
            return;
        }
        end();
        currentCall = new Call(remoteAddress);
        report(currentCall, LinphoneCall.State.IncomingReceived, "来电");
        Intent intent = new Intent(ACTION_INCOMING_CALL).setPackage(context.getPackageName());
        ActivityInfo screen = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        context.startActivity(intent.setClassName(screen.packageName, screen.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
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

    /** Sends the tone to the other end, which is nobody here. */
    public static void sendDtmf(char c) {
    }

    private static synchronized void connect(Call call) {
        call.handler.removeCallbacks(call.remoteAnswers);
        if (call != currentCall || (call.state != LinphoneCall.State.OutgoingRinging
                && call.state != LinphoneCall.State.IncomingReceived)) {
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
