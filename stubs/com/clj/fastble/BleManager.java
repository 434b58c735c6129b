// Stand-in for FastBle's BleManager: the phone's Bluetooth adapter and one GATT connection
// (bleBluetooth) over Android's Bluetooth API.
package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import com.clj.fastble.bluetooth.BleBluetooth;
import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.conn.BleGattCallback;

public class BleManager {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BleBluetooth bleBluetooth;

    public BleManager(Context context) {
        bleBluetooth = new BleBluetooth(context);
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        if (adapter != null) adapter.enable();
    }

    public void disableBluetooth() {
        if (adapter != null) adapter.disable();
    }

    /** Scans up to timeoutMillis for the device with this MAC, then connects and discovers its services. */
    public boolean scanMacAndConnect(String mac, long timeoutMillis, boolean autoConnect, BleGattCallback callback) {
        return bleBluetooth.scanMacAndConnect(mac, timeoutMillis, autoConnect, callback);
    }

    public boolean writeDevice(String serviceUuid, String charUuid, byte[] data, BleCharacterCallback callback) {
        return bleBluetooth.writeDevice(serviceUuid, charUuid, data, callback);
    }

    public boolean notify(String serviceUuid, String charUuid, BleCharacterCallback callback) {
        return bleBluetooth.notify(serviceUuid, charUuid, callback);
    }

    public boolean stopNotify(String serviceUuid, String charUuid) {
        return bleBluetooth.stopNotify(serviceUuid, charUuid);
    }

    public void closeBluetoothGatt() {
        bleBluetooth.closeBluetoothGatt();
    }

    public void stopListenConnectCallback() {
        bleBluetooth.removeConnectCallback();
    }

    public void stopListenCharacterCallback(String uuid) {
        bleBluetooth.removeCharacterCallback(uuid);
    }
}
