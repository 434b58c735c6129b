/*
 * Binds a MapView inside an activity to a presenter that sets the map up once, forwards lifecycle
 * calls to the view, and offers helpers to add markers, listen for camera moves and centre on the
 * current location. setup looks the view up by id and fetches its map; when no map comes back, a
 * toast is shown and the activity is finished. Once the map exists, the onSetupAMap hook runs, and
 * by default it forwards to the AMapView callback. The helpers assert the map non-null, so they
 * only work between a successful setup and onDestroy.
 */
package so.dian.framework.map

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.IdRes
import android.view.View
import android.widget.Toast

import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.MapView
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.Marker

import so.dian.framework.map.location.LocationManager
import so.dian.framework.map.util.AMapUtil

/**
 * mvpView may be null, in which case the default setup hook does nothing.
 */
abstract class AMapPresenter(protected var mContext: Context, var mvpView: AMapView?) {
    var aMap: TencentMap? = null
        protected set

    protected var mMapView: MapView? = null

    protected open fun onSetupAMap() {
        if (mvpView != null) {
            mvpView!!.onSetUpAMap()
        }
    }


    /**
     * A null activity leaves the presenter unset; the cast throws if the id names a view that is
     * not a MapView.
     */
    open fun setup(activity: Activity?, @IdRes mapResId: Int, savedInstanceState: Bundle?) {
        if (activity != null) {
            mMapView = activity.findViewById<View>(mapResId) as MapView
            if (!setUpMapIfNeeded()) {
                activity.finish()
            }
        }
    }

    /**
     * Returns false only when the map view yields no map; if the map already exists or no view was
     * found it returns true and does nothing, so the hook runs once per map.
     */
    private fun setUpMapIfNeeded(): Boolean {
        if (aMap == null && mMapView != null) {
            aMap = mMapView!!.getMap()
            if (aMap == null) {
                Toast.makeText(mContext, "地图初始化失败", Toast.LENGTH_SHORT).show()
                return false
            }

            val uiSettings = aMap!!.getUiSettings()
            uiSettings.setZoomControlsEnabled(false) //隐藏缩放按钮

            onSetupAMap()
        }
        return true
    }


    fun onResume() {
        if (mMapView != null) {
            mMapView!!.onResume()
        }
    }

    fun onPause() {
        if (mMapView != null) {
            mMapView!!.onPause()
        }
    }


    fun onSaveInstanceState(outState: Bundle) {
        if (mMapView != null) {
        }
    }


    /**
     * Errors from the view's own teardown are swallowed; the map reference is cleared either way,
     * so the helpers below throw if called afterwards.
     */
    fun onDestroy() {
        if (mMapView != null) {
            try {
                mMapView!!.onDestroy()
                mMapView = null
            } catch (ignored: Throwable) {

            }

        }
        aMap = null
    }


    fun addMark(Latitude: Double?, Longitude: Double?, descripe: String,
                snippet: String, view: View): Marker {
        return AMapUtil.addMark(aMap!!, Latitude!!, Longitude!!, descripe, snippet, view, true)!!
    }


    fun addMark(Latitude: Double?, Longitude: Double?, descripe: String,
                snippet: String, @DrawableRes markDrawableId: Int): Marker {
        return AMapUtil.addMark(aMap!!, Latitude!!, Longitude!!, descripe, snippet, markDrawableId, true)!!
    }


    fun setOnCameraChangeListener(listener: TencentMap.OnCameraChangeListener) {
        aMap!!.setOnCameraChangeListener(listener)
    }

    /**
     * 设置到当前的定位点
     */
    fun notifyLocationChanged() {
        // Requires LocationManager to hold location info; the camera first centres on that point,
        // then zooms five levels below the map's maximum, e.g. a maximum of 20 gives zoom 15.
        val location = LocationManager.instance.locationInfo!!
        val longitude = location.longitude
        val latitude = location.latitude
        val currentLln = LatLng(latitude, longitude)
        aMap!!.moveCamera(CameraUpdateFactory.newLatLng(currentLln))
        aMap!!.moveCamera(CameraUpdateFactory.zoomTo(aMap!!.getMaxZoomLevel() - 5))
    }

    interface AMapView {
        fun onSetUpAMap()

        fun onTagPosChanged(tagPos: LatLng, curPos: LatLng)
    }
}
