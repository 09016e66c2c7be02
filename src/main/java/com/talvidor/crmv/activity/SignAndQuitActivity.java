/*
 * Shows a sign-in point on a Baidu map along with address, location and error texts taken from the
 * starting intent, and lets the user take a fresh location fix. initData reads the intent extras
 * and parses the VALUE JSON; initView then uses that JSON to centre the map and place one marker,
 * and it wires the buttons. The relocate button starts a location request through LocationUtil,
 * and the fix comes back to onReceiveLocation. That callback stops location, re-centres the map
 * and shows the fix's address. It also shows the distance between the fix and the intent's
 * latitude/longtitude pair. MapView lifecycle calls are forwarded from the activity's own.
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
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.util.LocationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SignAndQuitActivity extends BaseActivity implements BDLocationListener {
    /**
     * Intent extra keys that callers must use when starting this activity; the LONTITUDE key's
     * value is spelled "lontitude", so callers must put the extra under that exact string.
     */
    public static final String ADDRESS = "address";
    public static final String LOCATION = "location";
    public static final String ERROR = "error";
    public static final String LATITUDE = "latitude";
    public static final String LONTITUDE = "lontitude";
    public static final String SIGNERROR = "signError";
    public static final String VALUE = "value";
    private String address;
    private String location;
    private String error;
    /**
     * Reference point for the distance check in onReceiveLocation; it is -1.0 when the caller did
     * not supply the extra.
     */
    private double latitude;
    private double longtitude;
    private String signError;
    /**
     * Parsed VALUE extra; its "latitudeField" and "longtitudeField" numbers decide where the
     * initial marker goes.
     */
    private JSONObject value;
    private MapView mapView;
    private BaiduMap map;
    /**
     * Position of the single marker, replaced when the user taps the my-location dot.
     */
    private LatLng point;
    private TextView signErrorText;
    private TextView locationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_signandquit);
        // initData must run first, because initView reads value and the text fields that initData
        // fills.
        initData();
        initView();
    }

    private void initData() {
        Intent intent = getIntent();
        address = intent.getStringExtra(ADDRESS);
        location = intent.getStringExtra(LOCATION);
        error = intent.getStringExtra(ERROR);
        latitude = intent.getDoubleExtra(LATITUDE, -1.0);
        longtitude = intent.getDoubleExtra(LONTITUDE, -1.0);
        signError = intent.getStringExtra(SIGNERROR);
        String valueString = intent.getStringExtra(VALUE);
        // A malformed VALUE string is only logged, so value stays unset.
        try {
            value = new JSONObject(valueString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RelativeLayout mainPage = (RelativeLayout) findViewById(R.id.sign_record_main);
        // Adds 19dp of top padding, converted to pixels by Global.dip2px, only on API level 19 or
        // later.
        if (Build.VERSION.SDK_INT >= 19)
            mainPage.setPadding(0, Global.dip2px(getApplicationContext(), 19), 0, 0);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
    }

    private void initView() {
        mapView = (MapView) findViewById(R.id.location_map);
        map = mapView.getMap();
        map.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // The my-location layer must be on for the data set in onReceiveLocation to appear as a
        // dot that can be tapped.
        map.setMyLocationEnabled(true);
        map.setOnMapClickListener(null);
        // Only the zoom level is set here; the centre comes later from moveTo.
        final MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .zoom(16).build());
        map.setMapStatus(mapStatusUpdate);
        map.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {
            @Override
            public boolean onMyLocationClick() {
                // Reads the last fix stored by setMyLocationData in onReceiveLocation and moves
                // the marker there.
                MyLocationData locData = map.getLocationData();
                point = new LatLng(locData.latitude, locData.longitude);
                markPoint(point);
                return false;
            }
        });
        // A missing coordinate key throws JSONException, which is logged, and the map is then left
        // uncentred and without a marker.
        try {
            point = new LatLng(value.getDouble("latitudeField"), value.getDouble("longtitudeField"));
            moveTo(point);
            markPoint(point);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView addressText = (TextView) findViewById(R.id.sign_address);
        locationText = (TextView) findViewById(R.id.location_address);
        TextView errorText = (TextView) findViewById(R.id.erroe_address);
        signErrorText = (TextView) findViewById(R.id.location_error);
        addressText.setText(address);
        locationText.setText(location);
        errorText.setText(error);
        signErrorText.setText(signError);
        LinearLayout relocationBtn = (LinearLayout) findViewById(R.id.reloaction);
        relocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Results arrive asynchronously in onReceiveLocation, because this activity is the
                // listener.
                startLocation();
            }
        });
        ImageView backImg = (ImageView) findViewById(R.id.sign_back);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView backText = (TextView) findViewById(R.id.sign_backtext);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Baidu MapView needs the host's destroy, resume and pause calls forwarded to it.
        mapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    public void startLocation() {
        LocationUtil.startLocation(getApplicationContext(), this);
    }

    public void markPoint(LatLng point) {
        // Clearing first removes every overlay, including the previous marker, so only one marker
        // is shown at a time.
        map.clear();
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.mipmap.icon_mark);
        OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
        map.addOverlay(option);
    }

    public void moveTo(LatLng latLng) {
        // The builder sets only a target, so the animation re-centres the map on latLng.
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .target(latLng).build());
        map.animateMapStatus(mapStatusUpdate);
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        LatLng point = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(bdLocation.getRadius())
                // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(bdLocation.getDirection()).latitude(bdLocation.getLatitude())
                .longitude(bdLocation.getLongitude()).build();
        map.setMyLocationData(locData);
        moveTo(point);
        // Location is stopped after the first fix, so each press of the relocate button produces
        // one update.
        LocationUtil.stopLocation();
        // Compares the fresh fix with the latitude/longtitude from the intent, not with the marker
        // position.
        double errorDistance = Global.getDistance(bdLocation.getLatitude(), bdLocation.getLongitude(),
                latitude, longtitude);
        String errorDistanceStr;
        // Above 1 the value is rounded to two decimals; for example 2.3456 gives round(234.56) =
        // 235, and 235 / 100.0 = 2.35, shown as "2.35km".
        if (errorDistance > 1) {
            errorDistanceStr = (Math.round(errorDistance * 100) / 100.0) + "km";
        } else {
            // Values of 1 or less are scaled and cut to whole units with long division; for
            // example 0.3456 gives round(34560) = 34560, and 34560 / 100 = 345, shown as "345m".
            errorDistanceStr = (Math.round(errorDistance * 100000) / 100)
                    + "m";
        }
        signErrorText.setText(errorDistanceStr);
        // The distance label and the location label are updated from the new fix, but the address
        // label and the marker are left unchanged.
        locationText.setText(bdLocation.getAddrStr());
        Global.showMessage("重新定位成功");
    }
}
