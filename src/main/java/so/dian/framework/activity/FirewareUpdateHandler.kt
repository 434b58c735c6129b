/*
 * Starts a firmware update for the device number sent by the page once location permission is
 * granted. The update helper is created on first use and kept on the activity, so later calls
 * reuse it. RxPermissions asks for fine and coarse location together, and the combined result
 * decides whether updateFireware runs with the page's web view.
 */
package so.dian.framework.activity

import android.Manifest
import com.alibaba.fastjson.JSONObject
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.functions.Consumer
import so.dian.framework.R
import so.dian.framework.utils.BluetoothUpdateFirewareHelper
import so.dian.framework.web.VideoEnabledWebView

internal class FirewareUpdateHandler(private val webActivity: WebActivity): BridgeHandler {
    override fun handler(data: String, func: CallBackFunction) {
        if(webActivity.bluetoothUpdateFirewareHelper == null) {
            webActivity.bluetoothUpdateFirewareHelper = BluetoothUpdateFirewareHelper()
        }
        val json = JSONObject.parseObject(data)
        // The bridge callback is never called here; any progress has to reach the page through the
        // web view passed to the helper.
        RxPermissions(webActivity).request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .subscribe(object : Consumer<Boolean> {
                @Throws(Exception::class)
                override fun accept(granted: Boolean) {
                    // If permission is denied nothing runs and the page gets no reply.
                    if(granted) {
                        webActivity.bluetoothUpdateFirewareHelper!!.updateFireware(json.getString("deviceNo"), webActivity.findViewById<VideoEnabledWebView>(R.id.webView))
                    }
                }
            })
    }
}
