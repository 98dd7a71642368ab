/*
 * Shows a Baidu map around the device's position and lists nearby shops returned by a Baidu
 * geosearch query, both as map markers and as numbered rows. onCreateView first prepares the map
 * and its marker popup, then starts the location client. The first location callback stops the
 * client, stores mLatitude and mLongitude, queries nearby shops and recenters the map. A
 * successful response is kept in nearbyShop, and showData turns it into markers and rows; tapping
 * a row opens NearbyShopActivity with the user's and the shop's details. Resume, pause and destroy
 * are forwarded to the MapView.
 */
package com.ralravik.nearbyshop;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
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
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.main.BaseFragment;
import com.ralravik.model.NearbyInfo;
import com.ralravik.model.NearbyShop;
import com.ralravik.utils.AppUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

public class NearbyShopFragment extends BaseFragment {

    private MapView mMapView = null;
    private BaiduMap mBaiduMap;
    private LocationClient mLocationClient = null;
    /**
     * Created with the fragment, so the same instance is registered in initLocation and
     * unregistered in onDestroy.
     */
    private BDLocationListener myListener = new MyLocationListener();
    private static final int BAIDU_READ_PHONE_STATE = 100;
    private BitmapDescriptor mIconMaker;
    /**
     * Last successfully parsed search response; row click listeners read from it when clicked, not
     * when the row was built.
     */
    private NearbyShop nearbyShop;
    private LinearLayout ll_root;
    /**
     * Zero until the first location callback sets both coordinates; search reads them, so it only
     * runs after that callback.
     */
    private double mLatitude;
    private double mLongitude;
    private TextView title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearby_shop, null, false);
        initView(view);
        // Runs after initView because the location callback uses mMapView and mBaiduMap, which
        // initView assigns.
        initLocation();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initView(View view) {

        // Hides four header controls this screen does not use, leaving only the title.
        view.findViewById(R.id.message).setVisibility(View.GONE);
        view.findViewById(R.id.scan).setVisibility(View.GONE);
        view.findViewById(R.id.cart).setVisibility(View.GONE);
        view.findViewById(R.id.search).setVisibility(View.GONE);

        title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.nearbyshop);

        mMapView = (MapView) view.findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        mMapView.showScaleControl(false);
        mMapView.showZoomControls(false);

        ll_root = (LinearLayout) view.findViewById(R.id.ll_root);
        mIconMaker = BitmapDescriptorFactory
                .fromResource(R.mipmap.ic_baidu_map_3);

        // Each marker carries its NearbyInfo in an extra Bundle under "info", set in initOverlay.
        // Returning true marks the click as handled.
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                Bundle extraInfo = marker.getExtraInfo();
                NearbyInfo info = (NearbyInfo) extraInfo.get("info");
                final TextView textView = new TextView(getContext());
                textView.setBackgroundResource(R.drawable.popup);
                textView.setText(info.name);
                textView.setTextSize(12);
                textView.setTextColor(getResources().getColor(R.color.black));
                textView.setGravity(Gravity.CENTER);
                textView.setWidth(300);
                textView.setHeight(30);

                InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
                    public void onInfoWindowClick() {
                        LatLng ll = marker.getPosition();
                        // Tapping the popup moves the marker by 0.005 degrees on both axes, e.g.
                        // 31.22,121.48 becomes 31.225,121.485, then closes the popup.
                        LatLng llNew = new LatLng(ll.latitude + 0.005,
                                ll.longitude + 0.005);
                        marker.setPosition(llNew);
                        mBaiduMap.hideInfoWindow();
                    }
                };
                LatLng ll = marker.getPosition();
                // The popup bitmap is rendered from the TextView built above and anchored at the
                // marker's current position.
                InfoWindow mInfoWindow = new InfoWindow(
                        BitmapDescriptorFactory.fromView(textView), ll, -47,
                        listener);

                mBaiduMap.showInfoWindow(mInfoWindow);
                return true;
            }
        });
    }

    private void initLocation() {
        // Uses the application context so the client does not hold on to the fragment's activity.
        mLocationClient = new LocationClient(getContext().getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // bd09ll coordinates match the Baidu map and the Baidu search, so the fix is used with no
        // conversion.
        option.setCoorType("bd09ll");
        // Requests repeated fixes every 1000 ms, but the listener stops the client on its first
        // callback, so one fix is used per start.
        option.setScanSpan(1000);
        option.setIsNeedAddress(false);
        option.setOpenGps(false);
        option.setLocationNotify(false);
        option.setIsNeedLocationDescribe(false);
        option.setIsNeedLocationPoiList(false);
        option.setIgnoreKillProcess(true);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        mLocationClient.setLocOption(option);

        mLocationClient.registerLocationListener(myListener);// 注册定位监听接口
        mLocationClient.start();
    }

    /**
     * 切换地图定位地址
     */
    protected void changeCity(double latitude, double longitude) {
        LatLng p = new LatLng(latitude, longitude);
        // Recenters on the given point at a fixed zoom level of 11.
        MapStatus mMapStatus = new MapStatus.Builder().target(p).zoom(11).build();
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        mBaiduMap.setMapStatus(mMapStatusUpdate);
    }

    private void search() {
        // TreeMap sends the query parameters in key-sorted order.
        Map<String, String> map = new TreeMap<String, String>();
        String ak = "YOUR_BAIDU_AK";//百度地图密钥
        String geotable_id = "YOUR_GEOTABLE_ID";
        map.put("ak", ak);
        map.put("geotable_id", geotable_id);
        // The search expects "longitude,latitude", e.g. "121.48,31.22"; swapping them would query
        // a different point.
        map.put("location", mLongitude + "," + mLatitude);
        map.put("radius", "100000");
        // Results come sorted by distance, so the row numbers follow that order.
        map.put("sortby", "distance:1");
        map.put("mcode", "YOUR_MCODE");
        // The request is tagged with this fragment, grouping it under this screen.
        OkHttpUtils.get().url("http://api.map.baidu.com/geosearch/v3/nearby").params(map).tag(this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        AppUtils.showToast(getActivity(), R.string.error);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // A response that fails to parse is caught here and shows neither rows nor
                        // a toast.
                        try {
                            Gson gson = new Gson();
                            nearbyShop = gson.fromJson(response, NearbyShop.class);
                            // Only status 0 is treated as success; any other status or a null
                            // parse shows a toast instead.
                            if (nearbyShop != null && nearbyShop.status == 0) {
                                showData();
                            } else {
                                AppUtils.showToast(getActivity(), "获取地址信息失败");
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    private void showData() {
        // With no contents, nothing is drawn and rows from an earlier response stay on screen.
        if (nearbyShop.contents != null) {
            List<NearbyInfo> nearbyInfos = new ArrayList<>();
            for (int i = 0; i < nearbyShop.contents.size(); i++) {
                NearbyInfo info = new NearbyInfo();
                // Each location list holds longitude at index 0 and latitude at index 1.
                info.longitude = nearbyShop.contents.get(i).location.get(0);
                info.latitude = nearbyShop.contents.get(i).location.get(1);
                info.name = nearbyShop.contents.get(i).title;
                nearbyInfos.add(info);
            }
            initOverlay(nearbyInfos);
            // Clears rows from an earlier response before adding the new ones.
            ll_root.removeAllViews();
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < nearbyShop.contents.size(); i++) {
                View view = layoutInflater.inflate(R.layout.nearby_shop_item, null);
                TextView tv_number = (TextView) view.findViewById(R.id.tv_number);
                TextView tv_address = (TextView) view.findViewById(R.id.tv_address);
                TextView tv_distance = (TextView) view.findViewById(R.id.tv_distance);
                // Row numbers are one-based: the first result shows "1".
                tv_number.setText(i + 1 + "");
                tv_address.setText(nearbyShop.contents.get(i).title);
                // The cast forces floating division, e.g. 2350 / 1000 gives 2.35 rather than the
                // integer 2, before formatting and appending "km".
                tv_distance.setText(AppUtils.numberFormatOne((double) nearbyShop.contents.get(i).distance / 1000) + "km");
                // A final copy of the index lets the click listener pick the matching result
                // later.
                final int finalI = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes both the user's position and the selected shop's position, title,
                        // address and telephone to the detail screen.
                        Intent intent = new Intent(getContext(), NearbyShopActivity.class);
                        intent.putExtra("mLatitude", mLatitude);
                        intent.putExtra("mLongitude", mLongitude);
                        intent.putExtra("shopLatitude", nearbyShop.contents.get(finalI).location.get(1));
                        intent.putExtra("shopLongitude", nearbyShop.contents.get(finalI).location.get(0));
                        intent.putExtra("title", nearbyShop.contents.get(finalI).title);
                        intent.putExtra("address",nearbyShop.contents.get(finalI).address);
                        intent.putExtra("telephone",nearbyShop.contents.get(finalI).telephone);
                        startActivity(intent);
                    }
                });
                ll_root.addView(view);
            }
        }
    }

    private void initOverlay(List<NearbyInfo> nearbyInfos) {
        for (NearbyInfo info : nearbyInfos) {
            LatLng latLng = new LatLng(info.latitude, info.longitude);
            // Markers share the same icon, sit at z-index 9, can be dragged and drop in with an
            // animation.
            OverlayOptions overlayOptions = new MarkerOptions().position(latLng)
                    .icon(mIconMaker).zIndex(9).draggable(true);
            ((MarkerOptions) overlayOptions).animateType(MarkerOptions.MarkerAnimateType.drop);
            Marker marker = (Marker) mBaiduMap.addOverlay(overlayOptions);
            Bundle bundle = new Bundle();
            // The info is stored as Serializable so the marker click listener can read it back by
            // the same key.
            bundle.putSerializable("info", info);
            marker.setExtraInfo(bundle);
        }
    }

    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Stopped on the first callback so one fix leads to one search; a later start would be
            // needed for a fresh query.
            mLocationClient.stop();
            // If there is no location or the map is gone, no search is made.
            if (location == null || mMapView == null) {
                return;
            }
            // The code treats type 167 as a permission failure: it shows a toast and falls back to
            // fixed coordinates so the search and map still have a position.
            if (location.getLocType() == 167) {
                AppUtils.showToast(getContext().getApplicationContext(), "获取位置权限失败，请手动开启");
                mLatitude = 31.22;
                mLongitude = 121.48;
            } else {
                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
            }
            // Both calls use the coordinates just stored above.
            search();
            changeCity(mLatitude, mLongitude);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Locating ends with the screen, also when no fix has come yet.
        mLocationClient.unRegisterLocationListener(myListener);
        mLocationClient.stop();
        // Overlays are cleared before the shared icon they use is recycled.
        mBaiduMap.clear();
        mMapView.onDestroy();
        mIconMaker.recycle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Baidu's MapView needs the host's resume and pause calls forwarded to it.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }
}
