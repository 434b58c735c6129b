// Stand-in for the Tencent map SDK's BitmapDescriptor: a marker's icon, kept as what it was made
// from (a drawable resource or a view); the stand-in map draws nothing.
package com.tencent.tencentmap.mapsdk.maps.model;

import android.view.View;

public class BitmapDescriptor {
    public final int resourceId;
    public final View view;

    BitmapDescriptor(int resourceId, View view) {
        this.resourceId = resourceId;
        this.view = view;
    }
}
