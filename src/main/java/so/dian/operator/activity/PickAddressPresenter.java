/*
 * Map presenter that registers itself as the marker click listener during setup. On a marker click
 * it centres the camera on that marker and zooms to five levels below the map's maximum.
 */
package so.dian.operator.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.IdRes;

import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;

import so.dian.framework.map.AMapPresenter;

public class PickAddressPresenter extends AMapPresenter implements TencentMap.OnMarkerClickListener {

    public PickAddressPresenter(Activity context, AMapView mapView) {
        super(context, mapView);
    }

    @Override
    public void setup(Activity context, @IdRes int mapViewId, Bundle savedInstanceState) {
        super.setup(context, mapViewId, savedInstanceState);
        // The listener is attached only after super.setup has run.
        getAMap().setOnMarkerClickListener(this);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        try {
            // Only markers with non-negative latitude and longitude move the camera; a marker at
            // (31.2, 121.5) is handled, one with a negative longitude is ignored.
            if (marker.getPosition().latitude >= 0 && marker.getPosition().longitude >= 0) {
                LatLng currentLln = new LatLng(marker.getPosition().latitude,
                        marker.getPosition().longitude);
                getAMap().moveCamera(CameraUpdateFactory.newLatLng(currentLln));
                // Zoom is derived from the map's maximum, e.g. a maximum of 20 gives 15; the
                // camera is centred first and then zoomed.
                getAMap().moveCamera(CameraUpdateFactory.zoomTo(getAMap().getMaxZoomLevel() - 5));
            }
        } catch (Exception e) {
        }
        // Returns true for every click, including ignored markers and ones whose handling threw.
        return true;
    }

}
