/*
 * Drives the map for AddShopActivity. A selection marker follows the camera center, a separate
 * marker shows the device position on each location fix, and every settled camera move starts a
 * city lookup for the center. Location fixes also move the selection while canMove is true;
 * setLocation clears it and disables gestures to pin the map. autoMoveAndZoom makes only the first
 * fix after it is set recenter the camera.
 */
package so.dian.operator.activity;

import android.app.Activity;
import android.util.Log;

import com.javalong.rr.api.RetrofitHelper;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import so.dian.framework.map.AMapPresenter;
import so.dian.framework.map.location.AMapLocationManager;
import so.dian.framework.map.location.LocationInfo;
import so.dian.framework.map.util.AMapUtil;
import so.dian.framework.utils.LocationUtils;
import so.dian.operator.R;
import so.dian.operator.api.ServerApi;
import so.dian.operator.bean.CityInfo;

public class AddShopPresenter extends AMapPresenter implements TencentMap.OnCameraChangeListener {

    private static final String TAG = "AddressMapPresenter";
    LatLng mCurPos;
    /**
     * Set by the latest location fix (unless the map is pinned) or settled camera move, whichever
     * came last, and read by AddShopActivity on save.
     */
    LatLng mMovedPos;
    private Marker mCurMark = null;
    private Marker mSelectedMarker;

    /**
     * One-shot flag, cleared by the first fix that recenters the camera and set again by
     * updateLocationAndMove.
     */
    private boolean autoMoveAndZoom = true;
    /**
     * False once setLocation pins the map; after that, fixes only move the current-position
     * marker.
     */
    private boolean canMove = true;
    private Activity mActivity;
    private CityInfo cityInfo;

    public AddShopPresenter(Activity activity, AMapPresenter.AMapView mvpView) {
        super(activity, mvpView);
        this.mActivity = activity;
    }

    public CityInfo getCityInfo() {
        return cityInfo;
    }

    @Override
    protected void onSetupAMap() {
        super.onSetupAMap();
        // Without this listener the selection marker, mMovedPos and the city lookups would not
        // follow the camera.
        getAMap().setOnCameraChangeListener(this);
    }

    public void updateSelectMarker(final double latitude, final double longitude, String name, String addr) {
        // The marker is created once with name and addr; later calls only move it and ignore those
        // labels.
        if (mSelectedMarker == null) {
            Log.i(TAG, "updateSelection: " + latitude + ", " + longitude);
            mSelectedMarker = AMapUtil.INSTANCE.addMark(getAMap(), latitude, longitude, name, addr, R.mipmap.map_anchor, false);
        } else {
            mSelectedMarker.setPosition(new LatLng(latitude, longitude));
        }

    }

    private void requestCityInfo(double latitude, double longitude) {
        ServerApi api= RetrofitHelper.getInstance().getApi(ServerApi.class);
        // Runs on an io thread and delivers on the main thread. Requests are not cancelled, so
        // after several settled moves the results are applied in the order they arrive.
        api.getCityByPOI(latitude, longitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CityInfo>() {
                    @Override
                    public void accept(@NonNull CityInfo cityInfo) throws Exception {
                        // mActivity must be an AddShopActivity for the cast below to succeed.
                        AddShopPresenter.this.cityInfo = cityInfo;
                        ((AddShopActivity)mActivity).updateCityInfo(cityInfo);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // A failed lookup keeps the city already shown.
                    }
                });
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Skips setPosition when the marker already sits at the camera target.
        if (mSelectedMarker == null || !mSelectedMarker.getPosition().equals(cameraPosition.target)) {
            updateSelectMarker(cameraPosition.target.latitude, cameraPosition.target.longitude,"add shop", "add shop");
        }
    }

    @Override
    public void onCameraChangeFinished(CameraPosition cameraPosition) {
        // Only a settled move updates mMovedPos and starts a lookup, rather than each
        // onCameraChange during a drag.
        if (cameraPosition != null && cameraPosition.target != null) {
            mMovedPos = cameraPosition.target;
            requestCityInfo(cameraPosition.target.latitude, cameraPosition.target.longitude);
        }
    }

    private void renderCurMark(String name, String addr) {
        if (mCurMark == null) {
            mCurMark = addMark(mCurPos.latitude, mCurPos.longitude, name, addr, R.mipmap.icn_map_current);
        } else {
            mCurMark.setPosition(mCurPos);
        }
    }

    public void updateLocation() {
        LocationUtils.INSTANCE.updateLocation(mActivity, mLocationChangedListener);
    }

    public void updateLocationAndMove() {
        // Re-arms the one-shot recenter. On a pinned map the next fix still skips the camera move
        // because canMove is false.
        autoMoveAndZoom = true;
        updateLocation();
    }


    private AMapLocationManager.LocationChangedListener mLocationChangedListener = new AMapLocationManager.LocationChangedListener() {
        // A failed fix leaves both markers and mMovedPos as they were.
        @Override
        public void onLocationUpdateFailed() {
        }

        @Override
        public void onLocationChanged(LocationInfo location) {
            mCurPos = new LatLng(location.getLatitude(), location.getLongitude());
            renderCurMark("我的位置", location.getAddress());
            if (canMove) {
                mMovedPos = mCurPos;
                updateSelectMarker(mCurPos.latitude, mCurPos.longitude, "add shop", "add shop");
                if (autoMoveAndZoom) {
                    autoMoveAndZoom = false;
                    AMapUtil.INSTANCE.moveCamera(getAMap(), mCurPos.latitude, mCurPos.longitude, true);
                }
            }
        }
    };

    public void setLocation(double latitude, double longitude) {
        // canMove is cleared before updateLocation so that its fix cannot overwrite mMovedPos or
        // move the camera. Gestures are disabled so the user cannot drag the map off the given
        // point.
        canMove = false;
        updateLocation();
        AMapUtil.INSTANCE.moveCamera(getAMap(), latitude, longitude, true);
        getAMap().getUiSettings().setAllGesturesEnabled(false);
    }
}
