package so.dian.operator.configwifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Joins a Wi-Fi network by SSID and password. It does not wait for the result: callers watch the
 * Wi-Fi broadcasts for the connection.
 */
public class WifiAutoConnectManager {

    public enum WifiCipherType {
        WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS
    }

    private final WifiManager wifiManager;

    public WifiAutoConnectManager(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /**
     * Runs on a worker thread: turns Wi-Fi on, drops any saved network of the same SSID (so a new
     * password counts), adds the network and connects to it.
     */
    public void connect(final String ssid, final String password, final WifiCipherType type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }
                try {
                    // Networks cannot be added while Wi-Fi is still turning on.
                    while (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                WifiConfiguration config = createConfig(ssid, password, type);
                List<WifiConfiguration> saved = wifiManager.getConfiguredNetworks();
                if (saved != null) {
                    for (WifiConfiguration c : saved) {
                        if (config.SSID.equals(c.SSID)) {
                            wifiManager.removeNetwork(c.networkId);
                        }
                    }
                }
                int netId = wifiManager.addNetwork(config);
                wifiManager.enableNetwork(netId, true);
            }
        }).start();
    }

    private WifiConfiguration createConfig(String ssid, String password, WifiCipherType type) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        switch (type) {
            case WIFICIPHER_WPA:
                config.preSharedKey = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            case WIFICIPHER_WEP:
                config.wepKeys[0] = "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        return config;
    }
}
