/*
 * Shows today's attendance card with up to two sign-on/sign-off pairs, and submits a clock event
 * after checking the device's location. onCreate loads the schedule from Global.EMPLOYEE and
 * restores today's saved stamps. It then requests a location fix, and that first fix only formats
 * the distance to the configured spot. Tapping a sign button runs sign(), which checks for a
 * needed earlier sign-on, fills the shared params object and asks for confirmation; confirming
 * sets toSubmit and requests a fresh fix. With toSubmit set, onReceiveLocation checks the
 * distance, adds the position fields and calls doSign, whose HTTP result reaches onSuccess to
 * update the card and the saved record.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.Poi;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.LocationUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.view.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * The activity is its own location listener and HTTP callback, so LocationUtil and
 * CommonHttpCallback both report back into this instance and share its fields.
 */
public class AttendenceActivity extends BaseActivity implements BDLocationListener,
        HttpCallbackListener {
    /**
     * Schedule settings taken from Global.EMPLOYEE: the four times, timeMode, maxDistance,
     * ifMaxDistSign and the reference coordinates; it stays null when the employee has no
     * attendanceModel entry.
     */
    private JSONObject attendanceModel;
    /**
     * Reference coordinates read from attendanceModel in initViews; they are only forwarded to
     * SignAndQuitActivity, since the distance check rereads them from the model.
     */
    private double latitude;
    private double longtitude;
    /**
     * Today's stamps as epoch milliseconds under signOnAm, signOffAm, signOnPm and signOffPm; it
     * is loaded from the wbwy_attendancedata setting and written back after each successful sign.
     */
    private JSONObject attendanceData;
    private TextView attendanceAmSignon;
    private ImageView attendanceAmSignonIcon;
    private TextView attendanceAmSignonTime;
    private TextView attendanceAmSignoff;
    private ImageView attendanceAmSignoffIcon;
    private TextView attendanceAmSignoffTime;
    private TextView attendancePmSignon;
    private ImageView attendancePmSignonIcon;
    private TextView attendancePmSignonTime;
    private TextView attendancePmSignoff;
    private ImageView attendancePmSignoffIcon;
    private TextView attendancePmSignoffTime;
    private String signLocation;
    private String maxDistance;
    private String addrStr;
    /**
     * Formatted distance text such as "456m" or "1.23km", set by a location fix that arrives while
     * toSubmit is false.
     */
    private String distanceLocation;
    private RelativeLayout attendenceSecondOn;
    private RelativeLayout attendenceSecondOff;
    private RelativeLayout attendenceFirstOn;
    private RelativeLayout attendenceFirstOff;
    /**
     * Current longitude and latitude, set only when the fix has a non-empty address; it is passed
     * to SignAndQuitActivity as a JSON string.
     */
    private JSONObject value;
    private BDLocation location;
    /**
     * Pending request built by sign() and completed by onReceiveLocation; doSign sends it, and
     * onSuccess reads signPeriod and signType from it to pick which slot to update.
     */
    private JSONObject params;
    /**
     * Tells onReceiveLocation whether a fix is for a confirmed submission (true) or only for the
     * distance label (false).
     */
    private boolean toSubmit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_attendence);
        // Views must be bound before initData, because initData sets the labels and icons that
        // initListener looks up.
        initViews();
        initListener();
        initData();
        // The first fix arrives with toSubmit false, so it only fills addrStr, value and
        // distanceLocation.
        startLocation();
    }

    private void initViews() {
        LinearLayout attendence = (LinearLayout) findViewById(R.id.attendence);
        // On API 19 and above the root layout gets 19dp of top padding, converted to pixels by
        // Global.dip2px.
        if (Build.VERSION.SDK_INT >= 19) {
            attendence.setPadding(0, Global.dip2px(getApplicationContext(), 19), 0, 0);
        }
        if (getActionBar() != null)
            getActionBar().hide();
        TextView week = (TextView) findViewById(R.id.attendence_week);
        TextView date = (TextView) findViewById(R.id.attendence_date);
        TextView amSignOn = (TextView) findViewById(R.id.attendence_towork_morning_time);
        TextView amSignOff = (TextView) findViewById(R.id.attendence_offwork_morning_time);
        TextView pmSignOff = (TextView) findViewById(R.id.attendence_offwork_afternoon_time);
        TextView pmSignOn = (TextView) findViewById(R.id.attendence_towork_afternoon_time);
        attendenceSecondOn = (RelativeLayout) findViewById(R.id.attendance_second_on);
        attendenceSecondOff = (RelativeLayout) findViewById(R.id.attendance_second_off);
        attendenceFirstOn = (RelativeLayout) findViewById(R.id.attendance_first_on);
        attendenceFirstOff = (RelativeLayout) findViewById(R.id.attendance_first_off);
        long time = System.currentTimeMillis();
        Date dt = new Date(time);
        // The date label uses a year/month/day pattern in the default locale, and sdfWeek gives
        // the full weekday name.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy年MM月dd日");
        SimpleDateFormat sdfWeek = new SimpleDateFormat("EEEE");
        String strWeek = sdfWeek.format(dt);
        String strdate = sdfDate.format(dt);
        date.setText(strdate);
        week.setText(strWeek);
        try {
            // If the key is missing, attendanceModel stays null and the block below is skipped.
            // Then the schedule labels keep their layout text and signLocation, maxDistance and
            // the coordinates stay unset.
            if (Global.EMPLOYEE.has("attendanceModel")) {
                attendanceModel = Global.EMPLOYEE.getJSONObject("attendanceModel");
            }
            // A missing key among these getString, getInt or getDouble calls throws JSONException,
            // which ends the whole setup, so later labels are not filled.
            if (!ValueUtil.isEmpty(attendanceModel)) {
                String signOnFirst = attendanceModel.getString("startTime1");
                String signOffFirst = attendanceModel.getString("endTime1");
                String signOnSecond = attendanceModel.getString("startTime2");
                String signOffSecond = attendanceModel.getString("endTime2");
                int signType = attendanceModel.getInt("timeMode");
                maxDistance = attendanceModel.getString("maxDistance");
                signLocation = attendanceModel.getString("location");
                latitude = attendanceModel.getDouble("latitude");
                longtitude = attendanceModel.getDouble("longtitude");
                // timeMode 1 shows only the first on/off pair, and any other value shows both
                // pairs. The labels of the second pair are set either way.
                if (signType == 1) {
                    attendenceSecondOn.setVisibility(View.GONE);
                    attendenceSecondOff.setVisibility(View.GONE);
                    attendenceFirstOn.setVisibility(View.VISIBLE);
                    attendenceFirstOff.setVisibility(View.VISIBLE);
                } else {
                    attendenceFirstOn.setVisibility(View.VISIBLE);
                    attendenceFirstOff.setVisibility(View.VISIBLE);
                    attendenceSecondOn.setVisibility(View.VISIBLE);
                    attendenceSecondOff.setVisibility(View.VISIBLE);

                }
                amSignOn.setText(signOnFirst);
                amSignOff.setText(signOffFirst);
                pmSignOn.setText(signOnSecond);
                pmSignOff.setText(signOffSecond);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initListener() {
        TextView backHistory = (TextView) findViewById(R.id.attendence_barhistory);
        backHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If Global.createIntent returns null, the history tap does nothing.
                Intent intent = Global.createIntent("attendanceData", "attendanceDataMList",
                        ListActivity.class, AttendenceActivity.this);
                if (intent == null)
                    return;
                startActivity(intent);
            }
        });
        ImageView back = (ImageView) findViewById(R.id.outside_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView backtext = (TextView) findViewById(R.id.outside_backtext);
        backtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView location = (ImageView) findViewById(R.id.location_click);
        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the configured spot, the last fix's address, the allowed distance and the
                // formatted distance to SignAndQuitActivity; several of these are null until the
                // first fix or when no model is loaded.
                Intent intent = new Intent(AttendenceActivity.this, SignAndQuitActivity.class);
                intent.putExtra("address", signLocation);
                intent.putExtra("location", addrStr);
                intent.putExtra("error", maxDistance);
                intent.putExtra("signError", distanceLocation);
                if (value != null)
                    intent.putExtra("value", value.toString());
                intent.putExtra("latitude", latitude);
                // The extra key is spelled lontitude, so the receiving screen must read that exact
                // key.
                intent.putExtra("lontitude", longtitude);
                startActivity(intent);
            }
        });
        // Each of the four slots has a tap label, an icon and a stamped-time label; a slot shows
        // either the label or the stamped time, never both.
        attendanceAmSignon = (TextView) findViewById(R.id.attendence_towork_morning);
        attendanceAmSignonIcon = (ImageView) findViewById(R.id.attendence_towork_morning_iv);
        attendanceAmSignonTime = (TextView) findViewById(R.id.attendence_towork_morning_ok);
        attendanceAmSignon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // sign takes (isAm, isSignOn), so the four buttons map to (true,true),
                // (true,false), (false,true) and (false,false).
                sign(true, true);
            }

        });
        attendanceAmSignoff = (TextView) findViewById(R.id.attendence_offwork_morning);
        attendanceAmSignoffIcon = (ImageView) findViewById(R.id.attendence_offwork_morning_iv);
        attendanceAmSignoffTime = (TextView) findViewById(R.id.attendence_offwork_morning_ok);
        attendanceAmSignoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sign(true, false);
            }
        });
        attendancePmSignon = (TextView) findViewById(R.id.attendence_towork_afternoon);
        attendancePmSignonIcon = (ImageView) findViewById(R.id.attendence_towork_afternoon_iv);
        attendancePmSignonTime = (TextView) findViewById(R.id.attendence_towork_afternoon_ok);
        attendancePmSignon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sign(false, true);
            }
        });
        attendancePmSignoff = (TextView) findViewById(R.id.attendence_offwork_afternoon);
        attendancePmSignoffIcon = (ImageView) findViewById(R.id.attendence_offwork_afternoon_iv);
        attendancePmSignoffTime = (TextView) findViewById(R.id.attendence_offwork_afternoon_ok);
        attendancePmSignoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sign(false, false);
            }
        });

    }

    private void initData() {
        // Nothing is stored yet, so the slots keep their layout defaults.
        String strData = Global.getSettingString("wbwy_attendancedata");
        if (strData == null || "".equals(strData)) {
            return;
        }
        try {
            attendanceData = new JSONObject(strData);
            final String DATEF = Global.DATEFORMATDAY.format(new Date(System.currentTimeMillis()));
            // Midnight at the start of today, used as the cutoff: a stamp counts as done only if
            // it is later than this. For example, a signOnAm from yesterday at 18:00 is below the
            // cutoff, so that slot shows as not clocked.
            Date date = Global.DATEFORMAT.parse(DATEF + " 00:00:00");
            if (attendanceData == null) {
                attendanceAmSignonTime.setVisibility(View.GONE);
                attendanceAmSignon.setVisibility(View.VISIBLE);
                attendanceAmSignonIcon.setImageResource(R.mipmap.attendance_towork_noclock);
                attendanceAmSignoffTime.setVisibility(View.GONE);
                attendanceAmSignoff.setVisibility(View.VISIBLE);
                attendanceAmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_noclock);
                attendancePmSignonTime.setVisibility(View.GONE);
                attendancePmSignon.setVisibility(View.VISIBLE);
                attendancePmSignonIcon.setImageResource(R.mipmap.attendance_towork_noclock);
                attendancePmSignoffTime.setVisibility(View.GONE);
                attendancePmSignoff.setVisibility(View.VISIBLE);
                attendancePmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_noclock);
            } else {
                // Each slot is handled on its own: a stamp later than midnight shows "已打卡" plus
                // its time-of-day and hides the tap label; otherwise the tap label and the
                // no-clock icon are shown.
                if (attendanceData.has("signOnAm")
                        && attendanceData.getLong("signOnAm") > date.getTime()) {
                    attendanceAmSignonTime.setText("已打卡"
                            + Global.DATEFORMATINDAY.format(new Date(attendanceData
                                    .getLong("signOnAm"))));
                    attendanceAmSignonTime.setVisibility(View.VISIBLE);
                    attendanceAmSignon.setVisibility(View.GONE);
                    attendanceAmSignonIcon.setImageResource(R.mipmap.attendance_towork_didclock);
                } else {
                    attendanceAmSignonTime.setVisibility(View.GONE);
                    attendanceAmSignon.setVisibility(View.VISIBLE);
                    attendanceAmSignonIcon.setImageResource(R.mipmap.attendance_towork_noclock);
                }
                if (attendanceData.has("signOffAm")
                        && attendanceData.getLong("signOffAm") > date.getTime()) {
                    attendanceAmSignoffTime.setText("已打卡"
                            + Global.DATEFORMATINDAY.format(new Date(attendanceData
                                    .getLong("signOffAm"))));
                    attendanceAmSignoffTime.setVisibility(View.VISIBLE);
                    attendanceAmSignoff.setVisibility(View.GONE);
                    attendanceAmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_didclock);
                } else {
                    attendanceAmSignoffTime.setVisibility(View.GONE);
                    attendanceAmSignoff.setVisibility(View.VISIBLE);
                    attendanceAmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_noclock);
                }
                if (attendanceData.has("signOnPm")
                        && attendanceData.getLong("signOnPm") > date.getTime()) {
                    attendancePmSignonTime.setText("已打卡"
                            + Global.DATEFORMATINDAY.format(new Date(attendanceData
                                    .getLong("signOnPm"))));
                    attendancePmSignonTime.setVisibility(View.VISIBLE);
                    attendancePmSignon.setVisibility(View.GONE);
                    attendancePmSignonIcon.setImageResource(R.mipmap.attendance_towork_didclock);
                } else {
                    attendancePmSignonTime.setVisibility(View.GONE);
                    attendancePmSignon.setVisibility(View.VISIBLE);
                    attendancePmSignonIcon.setImageResource(R.mipmap.attendance_towork_noclock);
                }
                if (attendanceData.has("signOffPm")
                        && attendanceData.getLong("signOffPm") > date.getTime()) {
                    attendancePmSignoffTime.setText("已打卡"
                            + Global.DATEFORMATINDAY.format(new Date(attendanceData
                                    .getLong("signOffPm"))));
                    attendancePmSignoffTime.setVisibility(View.VISIBLE);
                    attendancePmSignoff.setVisibility(View.GONE);
                    attendancePmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_didclock);
                } else {
                    attendancePmSignoffTime.setVisibility(View.GONE);
                    attendancePmSignoff.setVisibility(View.VISIBLE);
                    attendancePmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_noclock);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sign(boolean isAm, boolean isSignOn) {
        try {
            // Midnight today is rebuilt here with the same cutoff rule as initData, so the order
            // check matches what the card shows.
            String DATEF = Global.DATEFORMATDAY.format(new Date(System.currentTimeMillis()));
            Date date = Global.DATEFORMAT.parse(DATEF + " 00:00:00");
            // Without a loaded model or a timeMode, no order check is made and the flow goes
            // straight to building params.
            if (attendanceModel != null && attendanceModel.has("timeMode")) {
                if (attendanceModel.getInt("timeMode") == 1) {
                    // In timeMode 1, any sign-off, morning or afternoon, needs a morning sign-on
                    // stamped today; a stamp before midnight counts as missing.
                    if (!isSignOn
                            && (attendanceData == null || !attendanceData.has("signOnAm") || attendanceData
                            .getLong("signOnAm") < date.getTime())) {
                        Global.showMessage(getString(R.string.attendance_withoutsignon));
                        return;
                    }
                } else if (attendanceModel.getInt("timeMode") == 2) {
                    // In timeMode 2, each period's sign-off needs that same period's sign-on
                    // today: the morning sign-off checks signOnAm and the afternoon sign-off
                    // checks signOnPm.
                    if (isAm
                            && !isSignOn
                            && (attendanceData == null || !attendanceData.has("signOnAm") || attendanceData
                            .getLong("signOnAm") < date.getTime())) {
                        Global.showMessage(getString(R.string.attendance_withoutsignon));
                        return;
                    }
                    if (!isAm
                            && !isSignOn
                            && (attendanceData == null || !attendanceData.has("signOnPm") || attendanceData
                            .getLong("signOnPm") < date.getTime())) {
                        Global.showMessage(getString(R.string.attendance_withoutsignon));
                        return;
                    }
                }
            }
            // A new object replaces any earlier pending request, so only the last confirmed tap is
            // submitted.
            params = new JSONObject();
            // signType 1 means sign-on and 2 means sign-off; signPeriod 1 means morning and 2
            // means afternoon. onReceiveLocation, doSign and onSuccess all depend on these values.
            params.put("signType", isSignOn ? 1 : 2);
            params.put("signPeriod", isAm ? 1 : 2);
            if (isSignOn) {
                // The device value from Global.MAC_ADDRESS goes under signEqu for a sign-on and
                // under signOutEqu for a sign-off.
                params.put("signEqu", Global.MAC_ADDRESS);
            } else {
                params.put("signOutEqu", Global.MAC_ADDRESS);
            }
            new AlertDialog(this)
                    .builder()
                    .setMsg(getString(isSignOn ? R.string.attendance_issignon
                            : R.string.attendance_issignoff))
                    .setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The confirm step does not submit directly; it raises toSubmit and
                            // asks for a fresh fix, and the actual submit happens in
                            // onReceiveLocation.
                            toSubmit = true;
                            progressDialog = Global.showProgress(AttendenceActivity.this);
                            startLocation();
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startLocation() {
        // Passes this activity as both the context and the listener, so every fix is delivered to
        // onReceiveLocation.
        LocationUtil.startLocation(this, this);
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        this.location = location;
        StringBuffer sb = new StringBuffer(256);
        sb.append("time : ");
        sb.append(this.location.getTime());
        sb.append("\nerror code : ");
        sb.append(this.location.getLocType());
        sb.append("\nlatitude : ");
        sb.append(this.location.getLatitude());
        sb.append("\nlontitude : ");
        sb.append(this.location.getLongitude());
        sb.append("\nradius : ");
        sb.append(this.location.getRadius());
        if (this.location.getLocType() == BDLocation.TypeGpsLocation) {
            sb.append("\nspeed : ");
            sb.append(this.location.getSpeed());
            sb.append("\nsatellite : ");
            sb.append(this.location.getSatelliteNumber());
            sb.append("\nheight : ");
            sb.append(this.location.getAltitude());
            sb.append("\ndirection : ");
            sb.append(this.location.getDirection());
            sb.append("\naddr : ");
            sb.append(this.location.getAddrStr());
            sb.append("\ndescribe : ");
            sb.append("gps定位成功");

        } else if (this.location.getLocType() == BDLocation.TypeNetWorkLocation) {
            sb.append("\naddr : ");
            sb.append(this.location.getAddrStr());

            sb.append("\noperationers : ");
            sb.append(this.location.getOperators());
            sb.append("\ndescribe : ");
            sb.append("网络定位成功");
        } else if (this.location.getLocType() == BDLocation.TypeOffLineLocation) {
            sb.append("\ndescribe : ");
            sb.append("离线定位成功，离线定位结果也是有效的");
        } else if (this.location.getLocType() == BDLocation.TypeServerError) {
            sb.append("\ndescribe : ");
            sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
        } else if (this.location.getLocType() == BDLocation.TypeNetWorkException) {
            sb.append("\ndescribe : ");
            sb.append("网络不同导致定位失败，请检查网络是否通畅");
        } else if (this.location.getLocType() == BDLocation.TypeCriteriaException) {
            sb.append("\ndescribe : ");
            sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
        }
        sb.append("\nlocationdescribe : ");
        sb.append(this.location.getLocationDescribe());
        List<Poi> list = this.location.getPoiList();
        if (list != null) {
            sb.append("\npoilist size = : ");
            sb.append(list.size());
            for (Poi p : list) {
                sb.append("\npoi= : ");
                sb.append(p.getId() + " " + p.getName() + " " + p.getRank());
            }
        }
        // addrStr and value are updated only when the fix carries an address, so a fix without one
        // keeps the earlier values.
        if (!ValueUtil.isEmpty(location.getAddrStr())) {
            addrStr = location.getAddrStr();
            value = new JSONObject();
            try {
                value.put("longtitudeField", this.location.getLongitude());
                value.put("latitudeField", this.location.getLatitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            // With no schedule there is no reference point, so the progress dialog is closed and
            // the attempt ends before any distance is computed.
            if (attendanceModel == null) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Global.showMessage("操作失败,签到模块未配置");
                return;
            }
            // The distance is measured from this fix to the coordinates stored in the model, not
            // to the latitude and longtitude fields.
            double distance = Global.getDistance(location.getLatitude(), location.getLongitude(),
                    attendanceModel.getDouble("latitude"), attendanceModel.getDouble("longtitude"));
            if (toSubmit) {
                // When ifMaxDistSign is true, a sign is allowed at any distance. Otherwise the
                // distance (km) must not exceed maxDistance (m).
                if (!attendanceModel.getBoolean("ifMaxDistSign")
                        && distance * 1000 > attendanceModel.getInt("maxDistance")) {
                    // Clearing toSubmit here means later fixes only update the distance label
                    // until the user confirms again.
                    toSubmit = false;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Global.showMessage(getString(R.string.attendance_notin));
                    return;
                }
                // Sign-on and sign-off write position fields under different keys; signOffsetDist
                // holds the distance value as computed, in the same unit as the check above.
                if (params.getInt("signType") == 1) {
                    params.put("signLocation", location.getAddrStr());
                    params.put("signLongtitude", location.getLongitude());
                    params.put("signLatitude", location.getLatitude());
                    params.put("signOffsetDist", distance);
                } else {
                    params.put("signOutLocation", location.getAddrStr());
                    params.put("signOutLongtitude", location.getLongitude());
                    params.put("signOutLatitude", location.getLatitude());
                    params.put("signOffsetDist", distance);
                }
                doSign();
            } else {
                if (distance > 1) {
                    // Above 1 the value is rounded to two decimals: 1.2345 gives round(123.45) =
                    // 123, then 123 / 100.0 = 1.23, so the text is "1.23km".
                    distanceLocation = (Math.round(distance * 100) / 100.0) + "km";
                } else {
                    // Up to 1 it is shown in whole meters through long division: 0.4567 gives
                    // round(45670.0) = 45670, then 45670 / 100 = 456, so the text is "456m".
                    distanceLocation = Math.round(distance * 100000) / 100 + "m";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void doSign() {
        try {
            // A sign-on (signType 1) goes to the add-submit URL and a sign-off to the edit-submit
            // URL for attendanceData.
            String url = params.getInt("signType") == 1 ? UrlUtil
                    .getAddSubmitUrl("attendanceData") : UrlUtil
                    .getEditSubmitUrl("attendanceData");
            // This local variable hides the field of the same name, so the JSON fields are read
            // through this.params.
            CommonRequestParams params = new CommonRequestParams(
                    url);
            Iterator<String> it = this.params.keys();
            while (it.hasNext()) {
                String item = it.next();
                // Every key is sent as a query-string parameter; getString turns numbers such as
                // signType and the coordinates into their string form.
                params.addQueryStringParameter(item, this.params.getString(item));
            }
            // The callback routes the result back to this activity's onSuccess, onError,
            // onCancelled and onFinished.
            CommonHttpCallback callback = new CommonHttpCallback(this, 0);
            x.http().post(params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONObject result, int type, String isNew) {
        try {
            // The server's signOrSignOutDate is read first; if it is missing, a JSONException
            // skips every update below, including closing the dialog here.
            Date date = new Date(result.getLong("signOrSignOutDate"));
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result.has("msg")) {
                Global.showMessage(result.getString("msg"));
            }
            // Starts an empty record when nothing was saved before, so put works on the first sign
            // of the day.
            if (attendanceData == null)
                attendanceData = new JSONObject();
            // The pair (signPeriod, signType) from the request picks one of the four slots: (1,1)
            // morning on, (1,2) morning off, (2,1) afternoon on, (2,2) afternoon off. The slot's
            // stamp is set to the server time.
            if (params.getInt("signPeriod") == 1 && params.getInt("signType") == 1) {
                attendanceData.put("signOnAm", date.getTime());
                attendanceAmSignonTime.setText("已打卡" + Global.DATEFORMATINDAY.format(date));
                attendanceAmSignonTime.setVisibility(View.VISIBLE);
                attendanceAmSignon.setVisibility(View.GONE);
                attendanceAmSignonIcon.setImageResource(R.mipmap.attendance_towork_didclock);
            } else if (params.getInt("signPeriod") == 1 && params.getInt("signType") == 2) {
                attendanceData.put("signOffAm", date.getTime());
                attendanceAmSignoffTime.setText("已打卡" + Global.DATEFORMATINDAY.format(date));
                attendanceAmSignoffTime.setVisibility(View.VISIBLE);
                attendanceAmSignoff.setVisibility(View.GONE);
                attendanceAmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_didclock);
            } else if (params.getInt("signPeriod") == 2 && params.getInt("signType") == 1) {
                attendanceData.put("signOnPm", date.getTime());
                attendancePmSignonTime.setText("已打卡" + Global.DATEFORMATINDAY.format(date));
                attendancePmSignonTime.setVisibility(View.VISIBLE);
                attendancePmSignon.setVisibility(View.GONE);
                attendancePmSignonIcon.setImageResource(R.mipmap.attendance_towork_didclock);
            } else if (params.getInt("signPeriod") == 2 && params.getInt("signType") == 2) {
                attendanceData.put("signOffPm", date.getTime());
                attendancePmSignoffTime.setText("已打卡" + Global.DATEFORMATINDAY.format(date));
                attendancePmSignoffTime.setVisibility(View.VISIBLE);
                attendancePmSignoff.setVisibility(View.GONE);
                attendancePmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_didclock);
            }
            // Saving the record lets initData show the same stamps after a restart, with the
            // midnight cutoff hiding them on later days.
            Global.setSettingString("wbwy_attendancedata", attendanceData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(int errorCode, String msg) {
        // The progress dialog shown on confirm is closed here. A toast appears only when the
        // message is empty.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (ValueUtil.isEmpty(msg)) {
            Global.showMessage("操作失败");
        }
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        // A cancelled request only closes the progress dialog; the card and saved record stay as
        // they were.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    @Override
    public void onFinished() {
        // onFinished closes any open progress dialog; the isShowing check makes it harmless if a
        // result callback has already closed it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops location updates so no fixes reach this activity after it is destroyed.
        LocationUtil.stopLocation();
    }

}
