/*
 * A form field that shows an address next to a small, non-interactive map and stores the place as
 * a JSONObject, with the address under getName() and the coordinates under the latitude and
 * longtitude key names. In LOCATION mode the icon asks LocationUtil for a device fix and
 * onReceiveLocation fills the value. In MAP mode the icon starts MapActivity for a result, after
 * pointing activity.toSetField at this field. In read-only mode, taps open MapActivity only for
 * viewing. setValue and onReceiveLocation both rebuild value and then call moveTo and markPoint,
 * so the map always follows the stored coordinates.
 */
package com.talvidor.crmv.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.MapActivity;
import com.talvidor.crmv.util.LocationUtil;
import com.talvidor.crmv.util.ValueUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationField extends BaseField implements BDLocationListener {

    private EditText valueField;
    private ImageView loctionBtn;

    private JSONObject value;

    /**
     * Holds the last fix passed to onReceiveLocation; value keeps its own copy of the address and
     * coordinates.
     */
    private BDLocation location;

    /**
     * True from getLocation until onReceiveLocation or stopLocation runs; callers read it through
     * isLocationing.
     */
    private boolean locationing;

    /**
     * Set when the location callback delivers null; nothing shown clears it, and callers read it
     * through getPermission.
     */
    private boolean shouldPermission;
    private MapView mapView;
    private BaiduMap map;

    /**
     * Values for locationType: LOCATION takes a device fix, and MAP lets the user pick a point.
     */
    public static final int LOCATION = 1;
    public static final int MAP = 2;

    /**
     * 数据库中longtitude对应的字段
     */
    private String longtitudeField = "longtitude";
    /**
     * 数据库中latitude对应的字段
     */
    private String latitudeField = "latitude";

    /**
     * 两种定位：
     *      一种是直接定位，另一种是选点然后定位
     */
    private int locationType = 1;

    public LocationField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LocationField(final FormActivity activity, JSONObject params, boolean isReadOnly) {
        super(activity, params, isReadOnly);

        init();
    }

    private void init() {
        try {
            mapView = (MapView) findViewById(R.id.locationfield_map);
            // The map is zoomed to level 16, gestures and controls are off, and the view is
            // registered in activity.maps, so it acts as a static preview.
            map = mapView.getMap();
            MapStatusUpdate status = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(16).build());
            map.setMapStatus(status);
            map.getUiSettings().setAllGesturesEnabled(false);
            mapView.showZoomControls(false);
            mapView.showScaleControl(false);
            map.setMapType(BaiduMap.MAP_TYPE_NORMAL);
            activity.maps.add(mapView);
        } catch(Exception e) {
            e.printStackTrace();
        }

        valueField = (EditText) findViewById(R.id.field_value);
        loctionBtn = (ImageView) findViewById(R.id.locationfield_icon);

        loctionBtn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Only the icon tells the modes apart: editable LOCATION fetches a fix, editable
                // MAP opens the picker, and read-only opens the viewer.
                if(!isReadOnly() && locationType == LOCATION) {
                    getLocation();
                } else if(!isReadOnly() && locationType == MAP) {
                    // In MAP mode the button opens the picker, passing the stored point when a value has been set.
                    Intent intent = new Intent(getContext(), MapActivity.class);

                    intent.putExtra("readOnly", readOnly);

                    intent.putExtra("locationmap", true);

                    // getDouble throws when a coordinate key is missing, so extras already put
                    // stay and later ones are skipped; a value holding only an address sends no
                    // extras.
                    if(value != null) {
                        try {
                            intent.putExtra("latitude", value.getDouble(getLatitudeField()));
                            intent.putExtra("longtitude", value.getDouble(getLongtitudeField()));
                            intent.putExtra("address", value.getString(getName()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Must be set before the activity starts for RC_MAP, so the returning result
                    // can be tied to this field.
                    activity.toSetField = LocationField.this;
                    activity.startActivityForResult(intent, FormActivity.RC_MAP);
                } else if(isReadOnly()) {
                    Intent intent = new Intent(getContext(), MapActivity.class);
                    intent.putExtra("readOnly", true);
                    if(value != null) {
                        try {
                            intent.putExtra("latitude", value.getDouble(getLatitudeField()));
                            intent.putExtra("longtitude", value.getDouble(getLongtitudeField()));
                            intent.putExtra("address", value.getString(getName()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    activity.startActivity(intent);
                }
            }
        });

        // Shared by the field root and the text box, and acts only in read-only mode, so in
        // editable mode only the icon reacts.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isReadOnly()) {
                    Intent intent = new Intent(getContext(), MapActivity.class);
                    intent.putExtra("readOnly", true);
                    if(value != null) {
                        try {
                            intent.putExtra("latitude", value.getDouble(getLatitudeField()));
                            intent.putExtra("longtitude", value.getDouble(getLongtitudeField()));
                            intent.putExtra("address", value.getString(getName()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    activity.startActivity(intent);
                }
            }
        };
        setOnClickListener(listener);
        valueField.setOnClickListener(listener);

        // Gestures are disabled, so a tap on the preview map is passed to the text box's click
        // handling and opens the viewer only when read-only; POI taps return false.
        map.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            public void onMapClick(LatLng latLng) {
                valueField.callOnClick();
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });

        try {
            // Only an explicit "location": false switches to MAP; a missing key or true keeps
            // LOCATION, and a non-boolean value throws and is caught, which also leaves LOCATION.
            if(params.has("location") && !params.getBoolean("location")) {
                locationType = MAP;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A fix is requested automatically only for editable fields in LOCATION mode whose view id
        // ends in neither "MView" nor "MEdit".
        if(!isReadOnly() && !activity.getViewId().endsWith("MView") && !activity.getViewId().endsWith("MEdit") && locationType == LOCATION) {
            getLocation();
        }
    }

    public void getLocation() {
        // The placeholder text stays until onReceiveLocation overwrites it with the address.
        valueField.setText(getContext().getString(R.string.gettinglocation));
        locationing = true;
        LocationUtil.startLocation(getContext(), this);
    }

    @Override
    public void reset() {
        // With value null, getValue returns null and moveTo and markPoint do nothing; the marker
        // already on the map is not cleared here.
        value = null;
        getValueField().setText("");
    }

    public EditText getValueField() {
        return valueField;
    }

    public void setValueField(EditText valueField) {
        this.valueField = valueField;
    }

    @Override
    public Object getValue(boolean getHiddenValue) {
        // Returns the field's own object, not a copy, whatever getHiddenValue is.
        return value;
    }

    @Override
    public void setValue(Object value) {
        // Copies only the address and the two coordinate keys into a fresh object, so any other
        // keys in the input are dropped.
        if(value instanceof JSONObject) {
            JSONObject value2 = (JSONObject) value;

            this.value = new JSONObject();

            try {
                if(!value2.has(getName())) {
                    // Without an address key, value stays an empty object and neither the text nor
                    // the map is touched.
                    return;
                }

                this.value.put(getName(), value2.getString(getName()));

                // Coordinates are read with getDouble, so numeric strings such as "116.4" are
                // stored as doubles; empty ones are skipped.
                if(value2.has(longtitudeField) && !ValueUtil.isEmpty(value2.get(longtitudeField))) {
                    this.value.put(longtitudeField, value2.getDouble(longtitudeField));
                }

                if(value2.has(latitudeField) && !ValueUtil.isEmpty(value2.get(latitudeField))) {
                    this.value.put(latitudeField, value2.getDouble(latitudeField));
                }

                // An empty address leaves whatever text was shown before.
                if(!ValueUtil.isEmpty(value2.get(getName()))) {
                    valueField.setText(value2.get(getName()).toString());
                }

                moveTo();

                markPoint();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A non-JSONObject input clears only the text; value keeps its previous content.
            getValueField().setText("");
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public boolean validate() {
        // Checks the visible text, not value.
        if(isRequired() && ValueUtil.isEmpty(valueField.getText().toString())) {
            Global.showMessage(getLabel() + LocationField.this.getContext().getString(R.string.donotbeempty));
            return false;
        }
        return true;
    }

    public void onReceiveLocation(BDLocation location) {
        // A null fix clears the busy flag and only raises shouldPermission; the text and value
        // stay as they were.
        locationing = false;
        if(location != null) {
            String address = location.getAddrStr();
            valueField.setText(address);

            // Replaces value entirely with the fix's address, longitude and latitude under the
            // configurable key names.
            value = new JSONObject();

            this.location = location;

            try {
                value.put(getName(), address);
                value.put(longtitudeField, location.getLongitude());
                value.put(latitudeField, location.getLatitude());
                moveTo();
                markPoint();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            shouldPermission = true;
        }
    }

    /**
     * Centers the map on the stored point with an animation and keeps the zoom level set in init;
     * nothing happens unless both coordinates are present.
     */
    private void moveTo() {
        if(value == null) {
            return;
        }

        if(value.has(getLatitudeField()) && value.has(getLongtitudeField())) {
            try {
                LatLng point = new LatLng(value.getDouble(getLatitudeField()), value.getDouble(getLongtitudeField()));
                MapStatusUpdate status = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(point).build());
                map.animateMapStatus(status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void markPoint() {
        // Overlays are cleared before the null check, so calling this with no value removes the
        // old marker, and at most one marker is ever drawn.
        map.clear();

        if(value == null) {
            return;
        }

        if(value.has(getLatitudeField()) && value.has(getLongtitudeField())) {
            try {
                LatLng point = new LatLng(value.getDouble(getLatitudeField()), value.getDouble(getLongtitudeField()));
                BitmapDescriptor pointIcon = BitmapDescriptorFactory.fromResource(R.mipmap.icon_mark);
                MarkerOptions markerOptions = new MarkerOptions().position(point)//放置位置
                        .icon(pointIcon);//替换资源
                map.addOverlay(markerOptions);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getLongtitudeField() {
        return longtitudeField;
    }

    public void setLongtitudeField(String longtitudeField) {
        this.longtitudeField = longtitudeField;
    }

    public String getLatitudeField() {
        return latitudeField;
    }

    public void setLatitudeField(String latitudeField) {
        this.latitudeField = latitudeField;
    }

    public boolean isLocationing() {
        return locationing;
    }

    /**
     * Clears the busy flag and stops LocationUtil's updates.
     */
    public void stopLocation() {
        locationing = false;
        LocationUtil.stopLocation();
    }

    public boolean getPermission() {
        return shouldPermission;
    }

    @Override
    public int getRes() {
        return R.layout.widget_locationfield;
    }

    @Override
    public int getValueType() {
        // Tells BaseField that getValue returns a JSONObject.
        return VALUETYPEOFJSONOBJECT;
    }
}
