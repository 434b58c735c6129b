package so.dian.framework.utils

import android.Manifest
import android.app.Activity

import com.tbruyelle.rxpermissions2.RxPermissions

import so.dian.framework.map.location.AMapLocationManager

object LocationUtils {

    /**
     * Asks for the location permissions, then for one position fix. The listener hears the fix,
     * or onLocationUpdateFailed when the permissions are refused or no fix comes.
     */
    fun updateLocation(activity: Activity, listener: AMapLocationManager.LocationChangedListener) {
        RxPermissions(activity)
                .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(LocationUpdateConsumer(listener))
    }
}
