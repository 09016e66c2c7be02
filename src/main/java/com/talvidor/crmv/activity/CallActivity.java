/*
 * Runs a SIP call screen for either an incoming or an outgoing call, chosen by whether the
 * launching intent carries a phone extra. The activity registers itself with YephoneDevice as the
 * call state listener. state() reacts to ringing, streams-running and end states, while button
 * listeners answer, decline, hang up, toggle mute and speaker, or send keypad DTMF tones. Once
 * media streams run, a Handler and a self-reposting Runnable count call seconds into times, and
 * formatTime renders them. Ending the call or destroying the activity stops the timer, and
 * onDestroy also unregisters the listener.
 */
package com.talvidor.crmv.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;

import org.linphone.core.LinphoneCall;
import org.linphone.mediastream.Log;
import org.yephone.YephoneDevice;
import org.yephone.YephoneManager;

public class CallActivity extends Activity implements YephoneManager.YephoneCallStateChangedListener {

	private ImageView one;
	private ImageView tow;
	private ImageView three;
	private ImageView four;
	private ImageView five;
	private ImageView six;
	private ImageView seven;
	private ImageView eight;
	private ImageView nine;
	private ImageView zero;
	private ImageView star;
	private ImageView jing;

	private ImageView jingyin;
	private ImageView mianti;
	private ImageView hangUp_call;
	private ImageView decline_call;
	private ImageView answer_call;

	private TextView time;
	private TextView sip;

	private FrameLayout callin;
	private TextView callinsip;

	/**
	 * Seconds counted by timerRunnable since the call's streams started running.
	 */
	private int times;
	/**
	 * Caller address of an incoming call, taken from YephoneDevice.
	 */
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_callin);
		// initview must precede initData, which uses callin, callinsip and sip.
		initview();
		initviewnumber();
		initData();
		// Registers this activity as the call state listener; onDestroy clears it again.
		YephoneDevice.setcallstate(this);
		// These flags wake the screen and show the activity over the lock screen, so a call can be
		// handled on a locked device.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

	}

	private void initData() {
		// With no phone extra the screen is for an incoming call and keeps the answer/decline
		// overlay visible; otherwise it places an outgoing call.
		if (getIntent().getStringExtra("phone") == null) {
			callin.setVisibility(View.VISIBLE);
			phone = YephoneDevice.getCallInsip();
			callinsip.setText(phone);
		} else {
			callin.setVisibility(View.GONE);
			String number = getIntent().getStringExtra("phone");
			String number1 = Global.CALLPREFIX;
			// CALLPREFIX is prepended only to numbers longer than five characters, and only when
			// it is set and not the text "null". With prefix "9", "13800000000" is dialed as
			// "913800000000", while "8001" is dialed unchanged; the label shows the number without
			// the prefix.
			if(number.length()>5 && (!TextUtils.isEmpty(number1)) && !"null".equals(number1)){
				number = number1 + number;
			}				
			YephoneDevice.creatCallout(number);
			sip.setText(getIntent().getStringExtra("phone"));

		}
	}

	private void initviewnumber() {
		one = (ImageView) findViewById(R.id.one);
		tow = (ImageView) findViewById(R.id.tow);
		three = (ImageView) findViewById(R.id.three);
		four = (ImageView) findViewById(R.id.four);
		five = (ImageView) findViewById(R.id.five);
		six = (ImageView) findViewById(R.id.six);
		seven = (ImageView) findViewById(R.id.seven);
		eight = (ImageView) findViewById(R.id.eight);
		nine = (ImageView) findViewById(R.id.nine);
		zero = (ImageView) findViewById(R.id.zero);
		star = (ImageView) findViewById(R.id.star);
		jing = (ImageView) findViewById(R.id.jing);

		one.setOnClickListener(listener);
		tow.setOnClickListener(listener);
		three.setOnClickListener(listener);
		four.setOnClickListener(listener);
		five.setOnClickListener(listener);
		six.setOnClickListener(listener);
		seven.setOnClickListener(listener);
		eight.setOnClickListener(listener);
		nine.setOnClickListener(listener);
		zero.setOnClickListener(listener);
		star.setOnClickListener(listener);
		jing.setOnClickListener(listener);

	}

	private void initview() {
		callin = (FrameLayout) findViewById(R.id.callin);
		callinsip = (TextView) callin.findViewById(R.id.callinsip);
		callin.setVisibility(View.VISIBLE);
		sip = (TextView) findViewById(R.id.sip);
		time = (TextView) findViewById(R.id.time);

		hangUp_call = (ImageView) findViewById(R.id.hangUp_call);
		decline_call = (ImageView) findViewById(R.id.decline_call);
		answer_call = (ImageView) findViewById(R.id.answer_call);

		jingyin = (ImageView) findViewById(R.id.jingyin);
		mianti = (ImageView) findViewById(R.id.mianti);

		jingyin.setOnClickListener(clickListener);
		mianti.setOnClickListener(clickListener);
		hangUp_call.setOnClickListener(clickListener);
		answer_call.setOnClickListener(clickListener);
		decline_call.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.answer_call:
				YephoneDevice.answer(CallActivity.this);
				callin.setVisibility(View.GONE);
				break;
			case R.id.decline_call:
				// The timer is stopped before finishing so no further ticks reach a closing
				// activity.
				handler.removeCallbacks(timerRunnable);
				YephoneDevice.decline();
				finish();
				break;
			case R.id.hangUp_call:
				handler.removeCallbacks(timerRunnable);
				YephoneDevice.hangUp();
				finish();
				break;
			case R.id.jingyin:
				// Mute toggles from the device's current state rather than a local flag, so the
				// icon follows the real microphone state; the speaker below works the same way.
				if (YephoneDevice.isMuteMic()) {
					YephoneDevice.muteMic(false);
					jingyin.setImageResource(R.mipmap.dialphone_mute_highl);// 恢复正常状态
				} else {
					YephoneDevice.muteMic(true);
					jingyin.setImageResource(R.mipmap.dialphone_mute_normal);
				}
				break;
			case R.id.mianti:
				if (!YephoneDevice.isOpenSpeaker(CallActivity.this)) {
					YephoneDevice.OpenOrCloseSpeaker(CallActivity.this, true);
					mianti.setImageResource(R.mipmap.dialphone_handsfree_normal);// 打开
				} else {
					YephoneDevice.OpenOrCloseSpeaker(CallActivity.this, false);
					mianti.setImageResource(R.mipmap.dialphone_handsfree_high);// 关闭
				}
				break;
			}
		}
	};
	/**
	 * Each keypad button sends its DTMF tone into the active call, with star and jing sending '*'
	 * and '#'.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.one:
				YephoneDevice.sendDtmf('1');
				break;
			case R.id.tow:
				YephoneDevice.sendDtmf('2');
				break;
			case R.id.three:
				YephoneDevice.sendDtmf('3');
				break;
			case R.id.four:
				YephoneDevice.sendDtmf('4');
				break;
			case R.id.five:
				YephoneDevice.sendDtmf('5');
				break;
			case R.id.six:
				YephoneDevice.sendDtmf('6');
				break;
			case R.id.seven:
				YephoneDevice.sendDtmf('7');
				break;
			case R.id.eight:
				YephoneDevice.sendDtmf('8');
				break;
			case R.id.nine:
				YephoneDevice.sendDtmf('9');
				break;
			case R.id.zero:
				YephoneDevice.sendDtmf('0');
				break;
			case R.id.star:
				YephoneDevice.sendDtmf('*');
				break;
			case R.id.jing:
				YephoneDevice.sendDtmf('#');
				break;
			}
		}
	};

	@Override
	public void state(LinphoneCall.State cs, String message) {
		Log.i("sipactivity call state" + cs);
		// Once the far end is ringing, the incoming-call overlay is hidden.
		if (cs == LinphoneCall.State.OutgoingRinging) {
			callin.setVisibility(View.GONE);
		}
		if (cs == LinphoneCall.State.Connected) {
			Log.i("sipactivity 已建立通话连接" + cs);
		}
		// Removing pending callbacks before posting keeps a single tick chain even if
		// StreamsRunning is reported more than once; times is not reset, so counting resumes from
		// its current value.
		if (cs == LinphoneCall.State.StreamsRunning) {
			Log.i("sipactivity 开始通话:" + cs);
			handler.removeCallbacks(timerRunnable);
			handler.postDelayed(timerRunnable, 0);
			if (callin.getVisibility() == View.VISIBLE) {
				callin.setVisibility(View.GONE);
			}
		}
		// Any of these states ends the screen: it shows the end text, stops the timer, and
		// finishes the activity unless it is already finishing.
		if (cs == LinphoneCall.State.CallEnd || cs == LinphoneCall.State.CallReleased || cs == LinphoneCall.State.Error) {
			Log.i("sipactivity 通话结束" + cs);
			time.setText("通话结束");
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
			handler.removeCallbacks(timerRunnable);
			Log.i("sipactivity 通话结束1" + cs);
			if (!isFinishing()) {
				finish();
				setResult(RESULT_CANCELED, null);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the timer and unregistering the listener keep the handler and YephoneDevice
		// from calling into a destroyed activity.
		handler.removeCallbacks(timerRunnable);
		YephoneDevice.setcallstate(null);
	}

	/**
	 * Built during construction on the UI thread, so messages with what 1 update the time label on
	 * that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				time.setText(formatTime(times));
			}
		}
	};

	/**
	 * 通话计时器，每秒更新一次
	 */
	private Runnable timerRunnable = new Runnable() {
		// Each run adds one second, asks the handler to redraw, and reposts itself one second
		// later, until removeCallbacks stops it.
		@Override
		public void run() {
			times += 1;
			handler.sendEmptyMessage(1);
			handler.postDelayed(timerRunnable, 1000);
		}
	};

	/**
	 * Splits seconds into hours, minutes and seconds, zero-pads each value below ten, and joins
	 * them with full-width colons, so 3725 gives "01：02：05". Hours do not wrap, so 36000 gives
	 * "10：00：00".
	 */
	public String formatTime(int seconds) {
		String durationString;
		int miao = seconds % 60;
		int fen = seconds / 60 % 60;
		int shi = seconds / 3600;

		if (shi < 10) {
			if (fen < 10) {
				if (miao < 10) {
					durationString = "0" + shi + "：" + "0" + fen + "：" + "0"
							+ miao;
				} else {
					durationString = "0" + shi + "：" + "0" + fen + "：" + miao;
				}

			} else {
				if (miao < 10) {
					durationString = "0" + shi + "：" + fen + "：" + "0" + miao;
				} else {
					durationString = "0" + shi + "：" + fen + "：" + miao;
				}

			}
		} else {
			if (fen < 10) {
				if (miao < 10) {
					durationString = shi + "：" + "0" + fen + "：" + "0" + miao;
				} else {
					durationString = shi + "：" + "0" + fen + "：" + miao;
				}
			} else {
				if (miao < 10) {
					durationString = shi + "：" + fen + "：" + "0" + miao;
				} else {
					durationString = shi + "：" + fen + "：" + miao;
				}
			}
		}
		return durationString;
	}

	@Override
	public Resources getResources() {
		// Each call applies a default Configuration to the resources, so values such as font scale
		// stay at their defaults whatever the system settings are.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
}
