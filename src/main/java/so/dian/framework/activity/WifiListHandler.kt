/*
 * Asks the operator module for its wifi list on each page call, without reading data or answering
 * the callback.
 */
package so.dian.framework.activity

import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import so.dian.framework.module.ModuleManager

internal object WifiListHandler: BridgeHandler {
    override fun handler(data: String?, function: CallBackFunction) {
        ModuleManager.instance.operatorModule!!.wifiList()
    }
}
