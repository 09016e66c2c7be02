/*
 * Shows a map screen in one of three modes, chosen by intent extras: a given point, a transport
 * trajectory parsed from a JSON array, or the device's current position. When "locationmap" is set
 * and the screen is not read-only, the user can pick a point by tapping the map or by geocoding
 * typed text, and reverse geocoding fills in the address. Picks, searches and location fixes all
 * write the shared fields point and address. On back or home, beforeFinish can return these as a
 * JSON string in the "address" result extra.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.util.LocationUtil;
import com.talvidor.crmv.widget.view.AlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_map)
public class MapActivity extends BaseActivity implements BDLocationListener,
		OnGetGeoCoderResultListener {

	@ViewInject(R.id.map_mapview)
	private MapView mapView;
	@ViewInject(R.id.map_searchbtn)
	private Button searchBtn;
	@ViewInject(R.id.map_searchtext)
	private EditText searchText;
	@ViewInject(R.id.map_locationbtn)
	private Button locationBtn;

	/**
	 * Holds the point that is sent back when the user saves, and is set by map taps, geocode
	 * results, the given coordinates or a tap on the my-location dot.
	 */
	private BaiduMap map;
	private LatLng point;
	/**
	 * Starts from the "address" extra (empty if absent) and is replaced by each successful geocode
	 * or reverse geocode; it goes out as "location" on save.
	 */
	private String address;

	/**
	 * True when the caller lets the user choose a position, which shows search and routes back
	 * navigation through beforeFinish.
	 */
	private boolean locationmap;
	private boolean readOnly;

	/**
	 * Stays null when there is no "data" extra or it fails to parse, and onCreate then falls
	 * through to the other modes.
	 */
	private JSONArray locationArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readOnly = getIntent().getBooleanExtra("readOnly", false);

		// 是否可以选择位置
		locationmap = getIntent().getBooleanExtra("locationmap", false);

		// 是否是轨迹
		String data = getIntent().getStringExtra("data");
		// A "data" extra switches the screen to trajectory mode and hides the locate button.
		if (data != null) {
			super.getActionBar().setTitle("运输轨迹");
			locationBtn.setVisibility(View.GONE);
			try {
				locationArray = new JSONArray(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			super.getActionBar().setTitle(getString(R.string.map));
		}

		map = mapView.getMap();
		map = mapView.getMap();
		
		// 普通地图
		map.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		// 开启定位
		map.setMyLocationEnabled(true);
		// 关闭俯视图
		map.getUiSettings().setOverlookingGesturesEnabled(false);

		// Tap listeners are installed only when picking is allowed and editable, so read-only
		// picking leaves the map inert apart from the my-location tap.
		if (locationmap) {// 此时可以定位其他位置
			if (!readOnly) {
				// 点击地图的监听
				map.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

					@Override
					public boolean onMapPoiClick(MapPoi poi) {
						searchText.clearFocus();
						point = poi.getPosition();
						markPoint(poi.getPosition());
						return false;
					}

					@Override
					public void onMapClick(LatLng clicked) {
						searchText.clearFocus();
						point = clicked;
						markPoint(point);
					}
				});
			}else {
				map.setOnMapClickListener(null);
			}
			
			// Tapping the my-location dot adopts the last fix as the chosen point and adds a
			// marker without clearing the map or reverse geocoding it.
			map.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {

				@Override
				public boolean onMyLocationClick() {
					MyLocationData data = map.getLocationData();
					point = new LatLng(data.latitude, data.longitude);
					markPoint(point, null);
					return false;
				}
			});

		} else {
			// Outside picking mode the search row is hidden, and the later block keeps the button
			// hidden as well.
			searchText.setVisibility(View.GONE);
			searchBtn.setVisibility(View.GONE);
		}

		locationBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startLocation();
			}
		});

		if (!readOnly) {
			searchText.setEnabled(true);
		} else {
			searchText.setEnabled(false);
		}
		
		if (!readOnly && locationmap) {
			searchBtn.setVisibility(View.VISIBLE);
		}else {
			searchBtn.setVisibility(View.GONE);
		}
		
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				searchText.clearFocus();
				searchAddress();
			}
		});

		// Builds the popup text from the extras bundle that markPoint(LatLng, JSONObject) stores;
		// markers added with an empty bundle, as the tap path does, get a popup with no text.
		map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				Button btn = new Button(getApplicationContext());
				btn.setBackgroundResource(R.drawable.popup);
				Bundle data = marker.getExtraInfo();
				String address = data.getString("address");
				String time = data.getString("time");
				if (address != null && time != null) {
					btn.setText(address + "\n" + time);
				}else if (address != null) {
					btn.setText(address);
				}
				btn.setTextColor(Color.BLACK);
				LatLng p = marker.getPosition();
				InfoWindow info = new InfoWindow(btn, p, -65);
				map.showInfoWindow(info);
				return true;
			}
		});

		// A default of 500 marks a missing extra, since a real latitude or longitude never reaches
		// 500; both must be present for the single-point mode.
		double longitude = getIntent().getDoubleExtra("longtitude", 500);
		double latitude = getIntent().getDoubleExtra("latitude", 500);
		if (latitude != 500 && longitude != 500) {
			point = new LatLng(latitude, longitude);
			moveTo(point);
			markPoint(point, null);
		} else if (locationArray != null) {

			List<LatLng> list = new ArrayList<LatLng>();
			List<LatLng> blist = new ArrayList<LatLng>();
			// Each item sits in its own try, so a missing key or an unparsable date skips only
			// that item: it gets no marker and no place in either line.
			for (int i = 0; i < locationArray.length(); i++) {
				try {
					JSONObject item = locationArray.getJSONObject(i);
					String longtitude = item.getString("longtitude");
					String latitude2 = item.getString("latitude");
					String location = item.getString("location");
					String dateCreated = item.getString("dateCreated");
					Date d = Global.UTCFORMAT.parse(dateCreated);
					String date = Global.DATEFORMAT.format(d);
					int locusState = item.getInt("locusState");
					LatLng latlng = new LatLng(
							Double.parseDouble(latitude2), Double
									.parseDouble(longtitude));
					markPoint(latlng, item);
					// Points with state 5 or 6 go to a second line with its own colour. For
					// example, states 1, 5 and 6 give one point in list and two in blist, so only
					// blist is drawn.
					if (locusState == 5 || locusState == 6) {
						blist.add(latlng);
					} else
						list.add(latlng);

					// Only the last item moves the camera and opens its info window, so if that
					// item fails to parse, neither happens.
					if (i == locationArray.length() - 1) {
						moveTo(latlng);
						Button btn = new Button(getApplicationContext());
						btn.setBackgroundResource(R.drawable.popup);
						btn.setTextColor(Color.BLACK);
						btn.setText(location + "\n" + date);
						InfoWindow info = new InfoWindow(btn, latlng, -65);
						map.showInfoWindow(info);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// A polyline needs at least two points, so a list with one point or none is not drawn.
			if (list.size() > 1) {
				OverlayOptions ooPolyline = new PolylineOptions().width(10)
						.color(0xAA00FF00).points(list);
				map.addOverlay(ooPolyline);
			}
			if (blist.size() > 1) {
				OverlayOptions ooPolyline = new PolylineOptions().width(10)
						.color(0xAA4C97E3).points(blist);
				map.addOverlay(ooPolyline);
			}
		} else {// 定位当前点
			startLocation();
		}

		// Runs after the location request, so an address from a later reverse geocode can
		// overwrite this text.
		address = getIntent().getStringExtra("address");
		if (address == null)
			address = "";
		searchText.setText(address);

	}

	/**
	 * MapView needs the activity's pause, resume and destroy forwarded to it.
	 */
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * The fix arrives asynchronously in onReceiveLocation with this activity as the listener.
	 */
	public void startLocation() {
		LocationUtil.startLocation(getApplicationContext(), this);
	}

	/**
	 * Adds a marker without clearing earlier overlays, which lets the trajectory loop stack its
	 * markers. Given item data, it stores "address" and "time" for the popup; if parsing fails,
	 * the exception skips addOverlay, so no marker appears.
	 */
	public void markPoint(LatLng p, JSONObject data) {
		try {
			BitmapDescriptor bitmap = BitmapDescriptorFactory
					.fromResource(R.mipmap.icon_mark);
			Bundle bundle = new Bundle();
			if (data != null) {
				String location = data.getString("location");
				String dateCreated = data.getString("dateCreated");
				Date d = Global.UTCFORMAT.parse(dateCreated);
				String date = Global.DATEFORMAT.format(d);

				bundle.putString("address", location);
				bundle.putString("time", date);
			}
			MarkerOptions options = new MarkerOptions().position(p)
					.icon(bitmap).visible(true).extraInfo(bundle);
			map.addOverlay(options);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears every overlay first, trajectory lines included, so only the newly picked point stays
	 * marked. It also starts a reverse geocode whose result reaches onGetReverseGeoCodeResult and
	 * fills address and the search box.
	 */
	public void markPoint(LatLng p) {
		map.clear();
		LocationUtil.startReverseGeoCoder(p, this);
		try {
			BitmapDescriptor bitmap = BitmapDescriptorFactory
					.fromResource(R.mipmap.icon_mark);
			Bundle bundle = new Bundle();
			MarkerOptions options = new MarkerOptions().position(p)
					.icon(bitmap).visible(true).extraInfo(bundle);
			map.addOverlay(options);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {

		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		MyLocationData data = new MyLocationData.Builder()
				.accuracy(location.getRadius()) // 此处设置开发者获取到的方向信息，顺时针0-360
				.direction(location.getDirection()).latitude(location.getLatitude())
				.longitude(location.getLongitude()).build();

		map.setMyLocationData(data);

		moveTo(latLng);

		LocationUtil.stopLocation();
	}

	/**
	 * Animates the centre to p and then sets zoom level 8 directly, so every call ends at that
	 * zoom whatever zoom it had before.
	 */
	public void moveTo(LatLng p) {
		MapStatusUpdate mapUpdate = MapStatusUpdateFactory
				.newMapStatus(new MapStatus.Builder().target(p).build());

		map.animateMapStatus(mapUpdate);
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(8);
		map.setMapStatus(u);
	}

	/**
	 * Empty text gets a toast instead of a request; otherwise the result arrives in
	 * onGetGeoCodeResult.
	 */
	private void searchAddress() {
		String addressStr = searchText.getText().toString();
		if ("".equals(addressStr)) {
			Toast.makeText(this, "地址为空", Toast.LENGTH_SHORT).show();
			return;
		}
		LocationUtil.startGeoCoder(addressStr, this);
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "解析失败!", Toast.LENGTH_SHORT).show();
		} else {
			// Uses the geocoded position and address as the chosen ones and marks them without
			// clearing earlier markers.
			point = result.getLocation();
			address = result.getAddress();
			moveTo(point);
			markPoint(point, null);
		}
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "解析失败!", Toast.LENGTH_SHORT).show();
		} else {
			address = result.getAddress();
			searchText.setText(address);
		}
	}

	@Override
	public void onBackPressed() {
		// In picking mode, back goes through the save prompt instead of closing straight away.
		if (locationmap) {
			beforeFinish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home && locationmap) {
			beforeFinish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * A read-only screen closes with no result. Otherwise a dialog asks whether to save: "no"
	 * closes with no result, and "yes" with no chosen point also closes with no result. With a
	 * point, "yes" returns a JSON object with latitude, longtitude and location as the "address"
	 * extra with RESULT_OK.
	 */
	private void beforeFinish() {
		if (readOnly) {
			finish();
		} else {
			new AlertDialog(this).builder().setMsg("是否保存位置？")
					.setNegativeButton("否", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							finish();
						}
					}).setPositiveButton("是", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (point == null) {
								finish();
								return;
							}
							Intent intent = new Intent();
							JSONObject data = new JSONObject();
							try {
								data.put("latitude", point.latitude);
								data.put("longtitude", point.longitude);
								data.put("location", address);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							intent.putExtra("address", data.toString());
							setResult(RESULT_OK, intent);
							finish();
						}
					}).show();
		}

	}

	@Override
	public boolean haActionBar() {
		return true;
	}

}
