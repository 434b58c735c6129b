// Stand-in for the Tencent map SDK's CameraUpdate: a change of the map's centre and/or zoom.
package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

public class CameraUpdate {
    final LatLng target; // null: centre unchanged
    final float zoom; // NaN: zoom unchanged

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
