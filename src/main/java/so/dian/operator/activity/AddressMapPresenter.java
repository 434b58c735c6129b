/*
 * Drives the map on the add-address screen. Once the map is set up, it registers itself as the
 * map's camera, marker, info-window and map-click handler, places an anchor marker for the chosen
 * address, and tracks the device through a location listener that stores mCurPos and draws a
 * current-position marker. Tapping a marker opens an info window built from the marker's title and
 * snippet. Tapping that window opens a dialog of map apps from MapNavigationUtil, which routes
 * from mCurPos to the marker. Navigation needs a location fix, so updateLocation has to deliver
 * one before info-window taps do anything.
 */
package so.dian.operator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;

import java.util.Map;

import so.dian.framework.map.AMapPresenter;
import so.dian.framework.map.location.AMapLocationManager;
import so.dian.framework.map.location.LocationInfo;
import so.dian.framework.map.util.AMapUtil;
import so.dian.framework.map.util.MapNavigationUtil;
import so.dian.framework.module.ModuleManager;
import so.dian.framework.utils.LocationUtils;
import so.dian.operator.R;
import so.dian.operator.adapter.MapAppListAdapter;

/**
 * 添加地点部分地图处理
 */
public class AddressMapPresenter extends AMapPresenter implements TencentMap.OnCameraChangeListener,
        TencentMap.OnInfoWindowClickListener, TencentMap.OnMarkerClickListener, TencentMap.InfoWindowAdapter, TencentMap.OnMapClickListener {

    private static final String TAG = "AddressMapPresenter";

    /**
     * Last device position reported by the location listener. It is null until the first fix, and
     * while null, info-window taps start no navigation.
     */
    private LatLng mCurPos;
    /**
     * Anchor marker for the chosen address. updateSelection only adds one while this is null,
     * while addAddressMark repoints it at a new marker on every call.
     */
    private Marker mSelectedMarker;
    /**
     * Current-position marker, created on the first location fix and then moved rather than added
     * again.
     */
    private Marker mCurMark = null;
    private Activity mActivity;

    public AddressMapPresenter(Activity activity, AMapView mapView) {
        super(activity, mapView);
        mActivity = activity;
    }

    @Override
    protected void onSetupAMap() {
        super.onSetupAMap();
        /**
         * 设置相机改变时的回调监听
         */
        getAMap().setOnCameraChangeListener(this);
        /**
         * 设置标注点击监听
         */
        getAMap().setOnMarkerClickListener(this);
        /**
         * 自定义窗口必须设置
         */
        getAMap().setInfoWindowAdapter(this);
        /**
         * 地图点击监听
         */
        getAMap().setOnMapClickListener(this);
    }

    /**
     * Adds the anchor marker and centres the camera on it only the first time. Later calls while a
     * marker exists are ignored, so the first coordinates win.
     */
    public void updateSelection(double lat, double lon, String title, String snippet) {
        if (mSelectedMarker == null) {
            Log.i(TAG, "updateSelection: " + lat + ", " + lon);
            mSelectedMarker = AMapUtil.INSTANCE.addMark(getAMap(), lat, lon, title, snippet,
                    R.mipmap.map_anchor, false);
            AMapUtil.INSTANCE.moveCamera(getAMap(), lat, lon, true);
        }
    }

    /**
     * Unlike updateSelection, this always adds a new anchor marker and moves the camera, leaving
     * mSelectedMarker pointing at the newest one.
     */
    public void addAddressMark(double lat, double lon, String title, String snippet) {
        mSelectedMarker = AMapUtil.INSTANCE.addMark(getAMap(), lat, lon, title, snippet,
                R.mipmap.map_anchor, false);
        AMapUtil.INSTANCE.moveCamera(getAMap(), lat, lon, true);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Tapping empty map only closes the anchor's info window. A window opened on another
        // marker, such as the current-position one, is left alone.
        if(mSelectedMarker != null &&  mSelectedMarker.isInfoWindowShown()){ //选中后隐藏
            mSelectedMarker.hideInfoWindow();
        }
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true marks the click as handled after the window has been opened here by hand.
        marker.showInfoWindow();
        return true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    @Override
    public void onInfoWindowClickLocation(int x, int y, int width, int height) {

    }

    @Override
    public View getInfoContents(Marker marker) {
        // Both adapter callbacks inflate and fill the same layout, so the window looks alike
        // whichever one the map uses.
        View infoContents = mActivity.getLayoutInflater().inflate(R.layout.map_info_window, null);
        render(marker, infoContents);
        return infoContents;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        View infoContents = mActivity.getLayoutInflater().inflate(R.layout.map_info_window, null);
        render(marker, infoContents);
        return infoContents;
    }

    /**
     * Fills the title and detail rows from the marker and makes the whole view start navigation to
     * that marker when tapped.
     */
    public void render(final Marker marker, View view) {
        TextView addressTitle = (TextView)view.findViewById(R.id.tv_map_info_title);
        TextView addressDetail = (TextView)view.findViewById(R.id.tv_map_info_detail);
        addressTitle.setText(marker.getTitle());
        addressDetail.setText(marker.getSnippet());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAMapNavi(marker);
            }
        });
    }

    private void startAMapNavi(Marker marker) {
        // Without a location fix there is no start point for a route, so the tap does nothing.
        if (mCurPos != null) {
            createMapAppSelectDlg(marker);
        }
    }

    private Dialog createMapAppSelectDlg(final Marker marker) {

        final LatLng dest = marker.getPosition();
        final String tag = marker.getTitle();
        final String snippet = marker.getSnippet();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        ListView list = new ListView(mActivity);
        builder.setView(list);
        list.setAdapter(new MapAppListAdapter(mActivity, MapNavigationUtil.INSTANCE.getMapAppList(mActivity)));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Each adapter item is a map keyed by "package". Its value is compared with the
                // package names MapNavigationUtil gives for each supported map app.
                Map<String, Object> map = (Map<String, Object>) parent
                        .getAdapter().getItem(position);
                if (map != null) {
                    // The Amap and Baidu routes pass the current position as the start. The
                    // Tencent call only takes the destination and its title.
                    if (MapNavigationUtil.INSTANCE.getPKG_AMAP().equals(map.get("package"))) {
                        MapNavigationUtil.INSTANCE.routeByAMap(getMContext(), "示例应用", mCurPos.latitude, mCurPos.longitude, "我的", dest.latitude, dest.longitude, tag, "1", "4");
                    } else if (MapNavigationUtil.INSTANCE.getPKG_BD().equals(map.get("package"))) {
                        MapNavigationUtil.INSTANCE.routeByBaiduMap(getMContext(), "", mCurPos.latitude, mCurPos.longitude, "我的", dest.latitude, dest.longitude, tag, "walking");
                    } else if (MapNavigationUtil.INSTANCE.getPKG_TX().equals(map.get("package"))) {
                        MapNavigationUtil.INSTANCE.routeByTencentMap(getMContext(), dest.latitude, dest.longitude, tag);
                    } else {
                        // Any other entry falls back to a web route URL, which is opened through
                        // the main module's openWeb.
                        String url = MapNavigationUtil.INSTANCE.routeByQQWebMap(getMContext(), "示例应用", mCurPos.latitude, mCurPos.longitude, "我的", dest.latitude, dest.longitude, tag, "walking");
                        ModuleManager.getInstance().getMainModule().openWeb(url);
                    }

                }
            }
        });

        Dialog dlg = builder.create();
        dlg.show();
        return dlg;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinished(CameraPosition cameraPosition) {

    }

    private void renderCurMark(String title, String detail) {
        // mCurPos must already be set, and onLocationChanged assigns it before calling here. Later
        // fixes only move the marker, so its title and detail stay those of the first fix.
        if (mCurMark == null) {
            mCurMark = addMark(mCurPos.latitude, mCurPos.longitude, title, detail,
                    R.mipmap.icn_map_current);
        } else {
            mCurMark.setPosition(mCurPos);
        }
    }

    public void updateLocation() {
        // Results arrive in mLocationChangedListener. A failed update is ignored and leaves
        // mCurPos unchanged.
        LocationUtils.INSTANCE.updateLocation(mActivity, mLocationChangedListener);
    }

    private AMapLocationManager.LocationChangedListener mLocationChangedListener = new AMapLocationManager.LocationChangedListener() {
        @Override
        public void onLocationUpdateFailed() {

        }

        @Override
        public void onLocationChanged(LocationInfo locationInfo) {
            // Stored first because renderCurMark and the camera move both read mCurPos.
            mCurPos = new LatLng(locationInfo.getLatitude(), locationInfo.getLongitude());

            renderCurMark("我的位置", locationInfo.getAddress());
            AMapUtil.INSTANCE.moveCamera(getAMap(), mCurPos.latitude, mCurPos.longitude, true);
        }
    };
}
