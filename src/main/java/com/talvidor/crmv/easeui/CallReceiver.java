package com.talvidor.crmv.easeui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * 环信来电广播接收者，WbwyApp 注册。The app has no voice or video call screen, so an incoming call
 * is only logged and shown as a hint.
 */
public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 拨打方 username
        String from = intent.getStringExtra("from");
        // call type: "video" or "voice"
        String type = intent.getStringExtra("type");
        String call = "video".equals(type) ? "视频通话" : "语音通话";
        Log.i("CallReceiver", "来电 " + from + " " + type);
        Toast.makeText(context, from + " 发起" + call, Toast.LENGTH_SHORT).show();
    }
}
