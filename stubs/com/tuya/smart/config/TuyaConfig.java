// Stand-in for the Tuya SDK's TuyaConfig: AP configuration, which hands a device on its own
// hotspot the router's SSID, password and a token. The device is a stand-in too: what it was sent
// is kept in SENT for a test to read (a second-generation device then reports to the app's own
// server under that token).
package com.tuya.smart.config;

import com.tuya.smart.sdk.builder.ActivatorBuilder;
import java.util.ArrayList;
import java.util.List;

public class TuyaConfig {
    public static final List<ActivatorBuilder> SENT = new ArrayList<>();
    private static final TuyaConfig AP = new TuyaConfig();

    public static TuyaConfig getAPInstance() {
        return AP;
    }

    public void startConfig(String ssid, String password, String token) {
        SENT.add(new ActivatorBuilder().setSsid(ssid).setPassword(password).setToken(token));
    }
}
