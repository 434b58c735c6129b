/*
 * Opens one location or a list of locations in the operator module, depending on whether the page
 * sends a JSON object or a JSON array. For an object, the name, the address and the coordinates
 * parsed from strings are passed on. Data that starts with anything else is ignored, and the
 * callback is never called.
 */
package so.dian.framework.activity

import com.alibaba.fastjson.JSON
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import so.dian.framework.module.ModuleManager

internal object OpenAddressHandler: BridgeHandler {
    override fun handler(data: String, function: CallBackFunction) {
        if(data.startsWith("{")) {
            val json = JSON.parseObject(data)
            val name = json.getString("name")
            val address = json.getString("address")
            var latitude: Double
            var longitude = 120.0
            // If latitude is missing or fails to parse, it becomes 30.0 and longitude stays 120.0.
            // If only longitude does, latitude is still reset to 30.0.
            try {
                latitude = json.getString("latitude").toDouble()
                longitude = json.getString("longitude").toDouble()
            } catch (e: RuntimeException) {
                latitude = 30.0
            }
            ModuleManager.instance.operatorModule!!.openAddress(name, address, latitude, longitude)
        } else if(data.startsWith("[")){
            // The parsed array is handed to the operator module unchanged.
            val arr = JSON.parseArray(data)
            ModuleManager.instance.operatorModule!!.openAddressList(arr)
        }
    }
}
