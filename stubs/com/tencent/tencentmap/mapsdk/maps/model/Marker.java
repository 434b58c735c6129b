// Stand-in for the Tencent map SDK's Marker: a point on the map with a title and snippet. Its info
// window is the view the map's InfoWindowAdapter makes, shown as a child of the MapView (one at a
// time, as on the map).
package com.tencent.tencentmap.mapsdk.maps.model;

import android.view.View;
import android.view.ViewGroup;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;

public class Marker {
    private final TencentMap map;
    private final ViewGroup container;
    private volatile LatLng position;
    private final String title;
    private final String snippet;
    private View infoWindow;
    private boolean infoWindowShown;

    public Marker(TencentMap map, ViewGroup container, MarkerOptions options) {
        this.map = map;
        this.container = container;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
        for (Marker m : map.markers) m.hideInfoWindow();
        TencentMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        infoWindow = adapter == null ? null : adapter.getInfoWindow(this);
        if (infoWindow == null && adapter != null) infoWindow = adapter.getInfoContents(this);
        if (infoWindow != null) container.addView(infoWindow);
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        if (infoWindow != null) container.removeView(infoWindow);
        infoWindow = null;
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
