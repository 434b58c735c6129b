// Stand-in for FastBle's BleBluetooth: one GATT connection over Android's Bluetooth API. It scans
// for a MAC address, connects, discovers services, writes characteristics and routes
// notifications. Every callback reaches the app on the main looper.
package com.clj.fastble.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.conn.BleGattCallback;
import com.clj.fastble.exception.BleException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BleBluetooth {
    /** Client Characteristic Configuration descriptor, written to switch notifications on. */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<UUID, BleCharacterCallback> characterCallbacks = new HashMap<>();
    private BluetoothGatt bluetoothGatt;
    private BleGattCallback connectCallback;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private boolean connected;
    private final Runnable scanTimeout = () -> {
        stopScan();
        connectError("Timeout: device not found");
    };

    public BleBluetooth(Context context) {
        this.context = context.getApplicationContext();
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public boolean scanMacAndConnect(String deviceMac, long timeoutMillis, boolean autoConnect, BleGattCallback callback) {
        String mac = deviceMac == null ? null : deviceMac.toUpperCase(Locale.ROOT); // Android takes upper-case MACs only
        closeBluetoothGatt();
        connectCallback = callback;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            connectError(scanner == null ? "Bluetooth is not enabled" : "Invalid mac: " + mac);
            return false;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                stopScan();
                connect(result.getDevice(), autoConnect);
            }

            @Override
            public void onScanFailed(int errorCode) {
                stopScan();
                connectError("Scan failed: " + errorCode);
            }
        };
        main.postDelayed(scanTimeout, timeoutMillis);
        ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(mac).build();
        scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
        return true;
    }

    private void stopScan() {
        main.removeCallbacks(scanTimeout);
        if (scanCallback != null) {
            scanner.stopScan(scanCallback);
            scanCallback = null;
        }
    }

    private void connect(BluetoothDevice device, boolean autoConnect) {
        connected = false;
        bluetoothGatt = device.connectGatt(context, autoConnect, coreCallback);
    }

    private void connectError(String reason) {
        BleGattCallback cb = connectCallback;
        main.post(() -> {
            if (cb != null) cb.onConnectError(new BleException(reason));
        });
    }

    private BluetoothGattCharacteristic characteristic(String serviceUuid, String charUuid) {
        BluetoothGattService service = bluetoothGatt == null ? null : bluetoothGatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(charUuid));
    }

    public boolean writeDevice(String serviceUuid, String charUuid, byte[] data, BleCharacterCallback callback) {
        BluetoothGattCharacteristic c = characteristic(serviceUuid, charUuid);
        boolean ok = false;
        if (c != null) {
            c.setValue(data);
            if (callback != null) characterCallbacks.put(c.getUuid(), callback);
            ok = bluetoothGatt.writeCharacteristic(c);
        }
        if (callback != null) report(callback, ok, c == null ? "Characteristic not found: " + charUuid : "Write not started");
        return ok;
    }

    public boolean notify(String serviceUuid, String charUuid, BleCharacterCallback callback) {
        BluetoothGattCharacteristic c = characteristic(serviceUuid, charUuid);
        boolean ok = c != null && bluetoothGatt.setCharacteristicNotification(c, true);
        if (ok) {
            characterCallbacks.put(c.getUuid(), callback);
            BluetoothGattDescriptor d = c.getDescriptor(CCC);
            if (d != null) {
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                ok = bluetoothGatt.writeDescriptor(d);
            }
        }
        report(callback, ok, c == null ? "Characteristic not found: " + charUuid : "Notification not enabled");
        return ok;
    }

    private void report(BleCharacterCallback callback, boolean ok, String failure) {
        main.post(() -> {
            callback.onInitiatedResult(ok);
            if (!ok) callback.onFailure(new BleException(failure));
        });
    }

    public boolean stopNotify(String serviceUuid, String charUuid) {
        BluetoothGattCharacteristic c = characteristic(serviceUuid, charUuid);
        characterCallbacks.remove(UUID.fromString(charUuid));
        return c != null && bluetoothGatt.setCharacteristicNotification(c, false);
    }

    public void removeConnectCallback() {
        connectCallback = null;
    }

    public void removeCharacterCallback(String uuid) {
        characterCallbacks.remove(UUID.fromString(uuid));
    }

    /** Ends the scan or connection; the app hears nothing more of it. */
    public void closeBluetoothGatt() {
        stopScan();
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        connected = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private final BluetoothGattCallback coreCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != bluetoothGatt) return;
            BleGattCallback cb = connectCallback;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                main.post(() -> {
                    if (cb != null) cb.onConnectSuccess(gatt, status);
                });
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean wasConnected = connected;
                closeBluetoothGatt();
                if (!wasConnected) {
                    connectError("Connection failed, status " + status);
                } else main.post(() -> {
                    if (cb != null) cb.onDisConnected(gatt, status, new BleException("Disconnected, status " + status));
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BleGattCallback cb = connectCallback;
            if (gatt == bluetoothGatt) main.post(() -> {
                if (cb != null) cb.onServicesDiscovered(gatt, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            deliver(c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            deliver(c, value, BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            deliver(c, c.getValue(), BluetoothGatt.GATT_SUCCESS);
        }
    };

    /** Hands a characteristic's value to its callback; the value is copied now, as it changes with the next packet. */
    private void deliver(BluetoothGattCharacteristic c, byte[] value, int status) {
        BleCharacterCallback cb = characterCallbacks.get(c.getUuid());
        byte[] copy = value == null ? null : value.clone();
        if (cb != null) main.post(() -> {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                cb.onFailure(new BleException("GATT status " + status));
                return;
            }
            c.setValue(copy);
            cb.onSuccess(c);
        });
    }
}
