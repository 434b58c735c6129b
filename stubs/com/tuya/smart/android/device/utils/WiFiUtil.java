// Stand-in for the Tuya SDK's WiFiUtil: the SSID of the Wi-Fi network the phone is on, from
// Android's WifiManager, without the quotes Android puts around it ("" when unknown).
package com.tuya.smart.android.device.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WiFiUtil {
    public static String getCurrentSSID(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifi.getConnectionInfo().getSSID();
        if (ssid == null) return "";
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) ssid = ssid.substring(1, ssid.length() - 1);
        return ssid;
    }
}
