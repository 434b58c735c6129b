/*
 * Connects to a BLE device whose MAC the page sends, and reports the result back to the page
 * through the JS bridge. The callback is stored on webActivity.connBle, and then BluetoothManager
 * scans for the device and connects. GATT events are posted to webActivity.handler before any
 * bridge call is made. Success is sent only once services are discovered and notifications are
 * enabled, and errors go to the same stored callback. A later disconnect is pushed to the page's
 * onBLEConnectionStateChange handler instead.
 */
package so.dian.framework.activity

import android.bluetooth.BluetoothGatt
import android.os.Build
import com.alibaba.fastjson.JSONObject
import com.clj.fastble.conn.BleGattCallback
import com.clj.fastble.exception.BleException
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import so.dian.framework.R
import so.dian.framework.ble.BluetoothManager
import so.dian.framework.web.VideoEnabledWebView

internal class BleConnectHandler(private val webActivity: WebActivity): BridgeHandler {
    override fun handler(data: String, function: CallBackFunction) {
        // Below API 18 the request ends at once with an error reply, and no scan starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            function.onCallBack(webActivity.genErrorCallBack("android 系统版本低，不支持ble"))
            return
        }

        val json = JSONObject.parseObject(data)
        val mac = json.getString("mac")
        // The GATT callbacks read this field rather than the local parameter, so a newer connect
        // request takes over the replies.
        webActivity.connBle = function
        BluetoothManager.getInstance().scanMacAndConnect(mac, object: BleGattCallback(){
            // No reply is sent here; the page is answered only after service discovery.
            override fun onConnectSuccess(gatt: BluetoothGatt, status: Int) {
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                super.onServicesDiscovered(gatt, status)
                // Notifications are enabled before the success reply, so the page can write right
                // after it is told it is connected.
                BluetoothManager.getInstance().enableNotfiy()
                webActivity.handler.post(object : Runnable {
                    public override fun run() {
                        webActivity.connBle!!.onCallBack(webActivity.genCallBack(null))
                    }
                })
            }

            override fun onConnectError(exception: BleException) {
                webActivity.handler.post(object : Runnable {
                    public override fun run() {
                        webActivity.connBle!!.onCallBack(webActivity.genErrorCallBack(exception.description))
                    }
                })
            }

            override fun onDisConnected(
                gatt: BluetoothGatt,
                status: Int,
                exception: BleException
            ) {
                val state = JSONObject()
                state["connected"] = false

                webActivity.handler.post(object : Runnable {
                    public override fun run() {
                        webActivity.findViewById<VideoEnabledWebView>(R.id.webView).callHandler("onBLEConnectionStateChange", webActivity.genCallBack(state), null)
                    }
                })
            }
        })
    }
}
