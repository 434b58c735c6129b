// Stand-in for the Tencent map SDK's UiSettings: the map's on-screen controls.
package com.tencent.tencentmap.mapsdk.maps;

public class UiSettings {
    boolean zoomControlsEnabled = true;
    boolean allGesturesEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
