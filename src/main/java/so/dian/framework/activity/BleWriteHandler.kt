/*
 * Writes a page-supplied command to a BLE device by MAC and relays the device's notification or
 * error back through the same bridge callback. Replies are posted to webActivity.handler before
 * the callback is called.
 */
package so.dian.framework.activity

import com.alibaba.fastjson.JSONObject
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import so.dian.framework.ble.BluetoothManager
import so.dian.framework.ble.OnBluetoothNotifyListener

internal class BleWriteHandler(private val webActivity: WebActivity): BridgeHandler {
    override fun handler(data: String, function: CallBackFunction) {
        val jsonObj = JSONObject.parseObject(data)
        val cmd = jsonObj.getString("msg")
        // getIntValue gives 0 when msgType is absent.
        val cmdType = jsonObj.getIntValue("msgType")
        val mac = jsonObj.getString("mac")
        // Without msg or mac nothing is written and the page gets no reply.
        if (cmd != null && mac != null) {
            BluetoothManager.getInstance().writeDeivice(mac, cmd, cmdType, object: OnBluetoothNotifyListener {
                override fun onNotify(notifyData: String) {
                    val reply = JSONObject()
                    // The trim drops leading and trailing characters at or below a space, such as
                    // padding, newlines and other control characters.
                    reply.put("msg", notifyData.trim { it <= ' ' })
                    webActivity.handler.post(object:Runnable {
                        override fun run() {
                            function.onCallBack(webActivity.genCallBack(reply))
                        }
                    })
                }

                override fun onError(erroMsg: String) {
                    webActivity.handler.post(object:Runnable {
                        override fun run() {
                            function.onCallBack(webActivity.genErrorCallBack(erroMsg))
                        }
                    })
                }
            })
        }
    }
}
