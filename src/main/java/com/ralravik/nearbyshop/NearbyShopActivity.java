/*
 * Shows the user's position and one shop on a Baidu map and lets the user start navigation to the
 * shop. initView reads both coordinate pairs and the shop's name, address and phone from the
 * launching intent and installs the marker tap handler; initData depends on those fields to fill
 * the text views, add the two markers and centre the map. The navigation button tries the Baidu
 * Maps app, then the Amap app, then an Amap web route page in a browser. The MapView is resumed,
 * paused and destroyed along with the activity.
 */
package com.ralravik.nearbyshop;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.ralravik.R;
import com.ralravik.main.BaseActivity;

public class NearbyShopActivity extends BaseActivity {

	private Double mLatitude;
	private Double mLongitude;
	private Double shopLatitude;
	private Double shopLongitude;

	private String title;
	private String address;
	private String telephone;

	private TextView shopname;
	private TextView shopaddress;
	private TextView shopphone;
	private Button navigation;

	private BaiduMap mBaiduMap;
	private MapView mMapView = null;
	private BitmapDescriptor MyLocation;
	private BitmapDescriptor mIconMaker;
	private Marker usermarker;
	private Marker shopmarker;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_nearby_shop);
		findViewById(R.id.back).setOnClickListener(this);

		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();

		shopname = (TextView) findViewById(R.id.shopname);
		shopaddress = (TextView) findViewById(R.id.shopaddress);
		shopphone = (TextView) findViewById(R.id.shopphone);

		navigation = (Button) findViewById(R.id.navigation);

		Intent intent = getIntent();
		// A missing extra defaults to 0, so absent coordinates put that marker at latitude 0,
		// longitude 0.
		mLatitude = intent.getDoubleExtra("mLatitude", 0);
		mLongitude = intent.getDoubleExtra("mLongitude", 0);
		shopLatitude = intent.getDoubleExtra("shopLatitude", 0);
		shopLongitude = intent.getDoubleExtra("shopLongitude", 0);

		title = intent.getStringExtra("title");
		address = intent.getStringExtra("address");
		telephone = intent.getStringExtra("telephone");

		mIconMaker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_baidu_map_3);
		MyLocation = BitmapDescriptorFactory.fromResource(R.mipmap.ic_my_location);

		// Tapping a marker shows a small popup label at its position: a fixed label for the user
		// marker, the shop title for the shop marker, and empty text for any other marker.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(final Marker marker) {
				TextView textView = new TextView(getApplicationContext());
				textView.setBackgroundResource(R.drawable.popup);
				textView.setTextSize(12);
				textView.setTextColor(getResources().getColor(R.color.black));
				textView.setGravity(Gravity.CENTER);
				textView.setWidth(300);
				textView.setHeight(30);

				if (marker == usermarker) {
					textView.setText("我的位置");
				} else if (marker == shopmarker) {
					textView.setText(title);
				}

				// Clicking the popup moves the tapped marker 0.005 degrees up in both latitude and
				// longitude, for example 31.200,121.400 becomes 31.205,121.405, then hides the
				// popup.
				InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick() {
						LatLng ll = marker.getPosition();
						LatLng llNew = new LatLng(ll.latitude + 0.005, ll.longitude + 0.005);
						marker.setPosition(llNew);
						
						mBaiduMap.hideInfoWindow();
					}
				};
				LatLng ll = marker.getPosition();
				InfoWindow mInfoWindow = new InfoWindow(
						BitmapDescriptorFactory.fromView(textView), ll,
						-47, listener);
				mBaiduMap.showInfoWindow(mInfoWindow);
				// Returning true reports the tap as handled by this listener.
				return true;
			}
		});
	}

	@Override
	protected void initData() {
		mMapView.showScaleControl(false);
		mMapView.showZoomControls(false);

		// Reads title, address and telephone stored by initView, so initView must run before this
		// method.
		shopname.setText(title);
		shopaddress.setText("地址:" + address);
		shopphone.setText("电话:" + telephone);

		initOverlay();
		changeCity();
	}

	@Override
	protected void setListenr() {
		navigation.setOnClickListener(this);
	}

	@Override
	protected void processClick(View view) {
		// Handles the back view registered in initView and the navigation button registered in
		// setListenr, both with this activity as listener.
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.navigation:
			navigation();
			break;

		default:
			break;
		}
	}

	private void navigation() {
		// Each branch catches any exception from building or starting its intent and then does
		// nothing more, so a failed launch leaves the screen unchanged.
		if (isInstalled("com.baidu.BaiduMap")) {// 百度地图
			try {
				StringBuilder sbs = new StringBuilder();
				// The Baidu URI lists latitude before longitude, as in origin=latlng:31.2,121.4,
				// names the origin and leaves the destination name empty.
				sbs.append(
						"intent://map/direction?origin=latlng:")
						.append(mLatitude).append(",").append(mLongitude)
						.append("|name:我的位置&destination=latlng:")
						.append(shopLatitude).append(",").append(shopLongitude)
						.append("|name:&referer=com.menu|menu#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
				Intent intent = Intent.getIntent(sbs.toString());
				startActivity(intent);
			} catch (Exception e) {
			}
		} else if (isInstalled("com.autonavi.minimap")) {// 高德地图
			try {
				// Only the shop coordinates are sent here; no origin is given, unlike the other
				// two branches.
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("androidamap://navi?sourceApplication=LOVO家居&lat="+ shopLatitude +"&lon="+ shopLongitude
								+"&dev=0&style=2"));
				intent.setPackage("com.autonavi.minimap");
				startActivity(intent);
			} catch (Exception e) {
			}
		} else {
			// The web route lists longitude first, as in from=121.4,31.2, and uses the shop
			// address as the destination name.
			String url = "http://uri.amap.com/navigation?from="
					+ mLongitude
					+ ","
					+ mLatitude
					+ ",我的位置&to="
					+ shopLongitude
					+ ","
					+ shopLatitude
					+ ","
					+ address
					+ "&mode=car&policy=1&src=mypage&coordinate=gaode&callnative=0";

			try {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(intent);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A lookup that throws NameNotFoundException counts as not installed.
	 */
	private boolean isInstalled(String packageName) {
		try {
			return getPackageManager().getPackageInfo(packageName, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 初始化地图覆盖物
	 */
	private void initOverlay() {
		// Both markers use z-index 9 and can be dragged; the returned markers are kept so the tap
		// handler can tell them apart by identity.
		LatLng uselatLng = new LatLng(mLatitude, mLongitude);
		LatLng shoplatLng = new LatLng(shopLatitude, shopLongitude);

		MarkerOptions usemarkerOptions = new MarkerOptions()
				.position(uselatLng).icon(MyLocation).zIndex(9).draggable(true);
		usermarker = (Marker) mBaiduMap.addOverlay(usemarkerOptions);

		MarkerOptions shopmarkerOptions = new MarkerOptions()
				.position(shoplatLng).icon(mIconMaker).zIndex(9)
				.draggable(true);
		shopmarker = (Marker) mBaiduMap.addOverlay(shopmarkerOptions);
	}

	/**
	 * 移动到目标位置
	 */
	private void changeCity() {
		// Centres on the user's position, not the shop's, at zoom level 11.
		LatLng p = new LatLng(mLatitude, mLongitude);
		MapStatus mMapStatus = new MapStatus.Builder().target(p).zoom(11).build();
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		mBaiduMap.setMapStatus(mMapStatusUpdate);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Markers are dropped and overlays cleared, then the MapView is destroyed, and only after
		// that are the two marker bitmaps recycled.
		usermarker = null;
		shopmarker = null;
		mBaiduMap.clear();
		mMapView.onDestroy();
		mIconMaker.recycle();
		MyLocation.recycle();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The MapView receives the activity's resume and pause so the map follows the activity
		// lifecycle.
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}
}
