package so.dian.framework.ble

/**
 * Receives the box's answer to a command written through BluetoothManager, or the error.
 */
interface OnBluetoothNotifyListener {
    fun onNotify(notifyData: String)

    fun onError(erroMsg: String)
}
