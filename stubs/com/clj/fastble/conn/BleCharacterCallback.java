// Stand-in for FastBle's BleCharacterCallback: results of a characteristic write or notification,
// delivered on the main looper.
package com.clj.fastble.conn;

import android.bluetooth.BluetoothGattCharacteristic;
import com.clj.fastble.exception.BleException;

public abstract class BleCharacterCallback {
    public abstract void onSuccess(BluetoothGattCharacteristic characteristic);

    public abstract void onFailure(BleException exception);

    /** Whether the operation could be started on the radio. */
    public abstract void onInitiatedResult(boolean result);
}
