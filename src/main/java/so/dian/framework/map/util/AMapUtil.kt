/*
 * Helpers over the Tencent map SDK for placing, moving and framing markers and for formatting
 * distances. The two createMarker overloads build identical MarkerOptions, taking the icon from a
 * drawable resource or from a View. Each addMark overload wraps the matching createMarker and
 * turns any exception into a null result. Camera and marker updates do nothing when given a null
 * map or marker.
 */
package so.dian.framework.map.util

import android.support.annotation.DrawableRes
import android.view.View
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions

object AMapUtil {
    /**
     * @param lat  Latitude
     * @param lng  Longitude
     */
    fun createMarker(lat: Double, lng: Double, name: String, snippet: String, @DrawableRes resId: Int, draggable: Boolean): MarkerOptions {
        val marker = MarkerOptions()
        // Anchor (0.5, 1) puts the bottom-centre of the icon on the coordinate, so a pin's tip
        // marks the spot.
        marker.title(name).anchor(0.5f, 1f).snippet(snippet).position(LatLng(lat, lng)).draggable(draggable).icon(BitmapDescriptorFactory.fromResource(resId))
        return marker
    }

    /**
     * @param lat  Latitude
     * @param lng  Longitude
     */
    fun createMarker(lat: Double, lng: Double, name: String, snippet: String, view: View, draggable: Boolean): MarkerOptions {
        val marker = MarkerOptions()
        marker.title(name).anchor(0.5f, 1f).snippet(snippet).position(LatLng(lat, lng)).draggable(draggable).icon(BitmapDescriptorFactory.fromView(view))
        return marker
    }

    fun addMark(aMap: TencentMap, lat: Double, lng: Double, name: String, snippet: String, @DrawableRes resId: Int, draggable: Boolean): Marker? {
        try {
            val options = createMarker(lat, lng, name, snippet, resId, draggable)
            // Callers must null-check, since building the icon or adding the marker may fail.
            return aMap.addMarker(options)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    fun addMark(aMap: TencentMap, lat: Double, lng: Double, name: String, snippet: String, view: View, draggable: Boolean): Marker? {
        try {
            val options = createMarker(lat, lng, name, snippet, view, draggable)
            return aMap.addMarker(options)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    fun moveCamera(aMap: TencentMap?, latitude: Double, longitude: Double, isZoom: Boolean) {
        if (aMap != null) {
            val latLng = LatLng(latitude, longitude)
            aMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
            if (isZoom) {
                // Zooms to five levels below the map's maximum, e.g. a maximum of 20 gives level
                // 15; the pan runs first.
                aMap.moveCamera(CameraUpdateFactory.zoomTo(aMap.getMaxZoomLevel() - 5))
            }
        }
    }

    fun updateMarker(marker: Marker?, lat: Double, lng: Double) {
        try {
            val latLng = LatLng(lat, lng)
            if (marker != null)
                marker.setPosition(latLng)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun getDistance(distance: Double): String {
        // distance is in kilometres: 0.005 becomes "5.00米 ", while 1.234 becomes "1.23千米 "; both
        // results end with a space.
        if (distance < 0.01) {//小于10米
            val dis = distance * 1000
            return String.format("%.2f米 ", dis)
        }
        return String.format("%.2f千米 ", distance)
    }
}
