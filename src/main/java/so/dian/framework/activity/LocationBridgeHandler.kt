/*
 * Answers a JavaScript bridge call by requesting a location from LocationUtils and replying
 * through the callback with either a success or a failure result built by the activity's
 * genCallBack.
 */
package so.dian.framework.activity

import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import so.dian.framework.map.location.AMapLocationManager
import so.dian.framework.map.location.LocationInfo
import so.dian.framework.utils.LocationUtils

internal class LocationBridgeHandler(private val activity: WebActivity) : BridgeHandler {
    override fun handler(data: String?, function: CallBackFunction) {
        LocationUtils.updateLocation(activity, object : AMapLocationManager.LocationChangedListener {
            override fun onLocationChanged(location: LocationInfo) {
                // The reply is latitude and longitude joined by a comma, e.g. "30.1,120.2".
                function.onCallBack(activity.genCallBack(location.latitude.toString() + "," + location.longitude))
            }

            override fun onLocationUpdateFailed() {
                function.onCallBack(activity.genCallBack("定位失败", false))
            }
        })
    }
}
