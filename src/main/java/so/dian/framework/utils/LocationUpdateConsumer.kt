/*
 * Receives a granted flag. When it is true, the shared AMapLocationManager updates the location
 * for the listener; otherwise, the failure is reported to the listener.
 */
package so.dian.framework.utils

import io.reactivex.functions.Consumer

import so.dian.framework.map.location.AMapLocationManager

internal class LocationUpdateConsumer(private val listener: AMapLocationManager.LocationChangedListener) : Consumer<Boolean> {
    override fun accept(granted: Boolean?) {
        if (granted!!) {
            AMapLocationManager.getInstance().updateLocation(listener)
        } else {
            listener.onLocationUpdateFailed()
        }
    }
}
