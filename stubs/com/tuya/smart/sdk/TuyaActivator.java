// Stand-in for the Tuya SDK's TuyaActivator: the Tuya cloud's device activation, kept in memory.
// A logged-in user gets a fresh 14-character activation token (region 2 + token 8 + secret 4).
// A started activator hands the device SSID, password and token; a first-generation device given
// a token the cloud issued comes online under it with an id and a uuid, listed through
// TuyaSmartRequest's "tuya.m.device.list.token". Test hooks: SENT (what each device was sent) and
// DEVICES (the devices online per token; clear a list to play a device that never comes online).
package com.tuya.smart.sdk;

import android.os.Handler;
import android.os.Looper;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.builder.ActivatorBuilder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TuyaActivator {
    public static final List<ActivatorBuilder> SENT = new ArrayList<>();
    /** Keyed by the token's 8 middle characters, as the device list is asked for. */
    public static final Map<String, JSONArray> DEVICES = new HashMap<>();
    private static final TuyaActivator INSTANCE = new TuyaActivator();
    private final SecureRandom random = new SecureRandom();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static TuyaActivator getInstance() {
        return INSTANCE;
    }

    private String random(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    public void getActivatorToken(ITuyaActivatorGetToken callback) {
        if (TuyaUser.getUserInstance().getUser() == null) {
            main.post(() -> callback.onFailure("USER_SESSION_LOSS", "not logged in"));
            return;
        }
        String token = "AY" + random("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 12);
        DEVICES.put(token.substring(2, 10), new JSONArray());
        main.post(() -> callback.onSuccess(token));
    }

    public ITuyaActivator newActivator(ActivatorBuilder builder) {
        return new ITuyaActivator() {
            @Override
            public void start() {
                SENT.add(builder);
                String token = builder.token;
                JSONArray online = token == null || token.length() != 14 ? null : DEVICES.get(token.substring(2, 10));
                if (online != null) {
                    JSONObject device = new JSONObject();
                    device.put("id", random("0123456789abcdef", 20));
                    device.put("uuid", random("0123456789abcdef", 16));
                    online.add(device);
                }
            }

            @Override
            public void stop() {
            }

            @Override
            public void onDestroy() {
            }
        };
    }
}
