// Part of the server stand-in (StandInServer): a device's Wi-Fi setup. 1.0/device/scanCode takes
// a scanned device code for a shop and answers the product (its id: the code's last part);
// 1.0/shop/getToken issues the user a fresh configuration token with the user's Tuya account (uid,
// pw, the same for each call of that user); 1.0/shop/getDeviceList lists the second-generation
// devices that were given (TuyaConfig.SENT) a token the server issued to the calling user: each
// came online with a MAC and a cloud id ending in that MAC's digits.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.config.TuyaConfig;
import com.tuya.smart.sdk.builder.ActivatorBuilder;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class WifiEndpoints {
    private static final SecureRandom RANDOM = new SecureRandom();

    private WifiEndpoints() {
    }

    private static String hex(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append("0123456789ABCDEF".charAt(RANDOM.nextInt(16)));
        return sb.toString();
    }

    static void register(StandInServer server) {
        Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
        Map<String, String> issuedTo = new ConcurrentHashMap<>();
        Map<ActivatorBuilder, JSONObject> devices = new IdentityHashMap<>();

        server.on("1.0/device/scanCode", call -> {
            String code = call.params.getString("scanUrl");
            if (code == null || call.params.getString("shopId") == null) return null;
            JSONObject product = new JSONObject();
            product.put("productId", code.substring(Math.max(code.lastIndexOf('/'), code.lastIndexOf('=')) + 1));
            return product;
        });
        server.on("1.0/shop/getToken", call -> {
            String user = String.valueOf(call.token);
            JSONObject answer = new JSONObject(accounts.computeIfAbsent(user, u -> {
                JSONObject account = new JSONObject();
                account.put("uid", "u" + hex(10).toLowerCase());
                account.put("pw", hex(12).toLowerCase());
                return account;
            }));
            String token = hex(16).toLowerCase();
            issuedTo.put(token, user);
            answer.put("token", token);
            return answer;
        });
        server.on("1.0/shop/getDeviceList", call -> {
            String token = call.params.getString("token");
            JSONArray list = new JSONArray();
            if (token == null || !String.valueOf(call.token).equals(issuedTo.get(token))) return list;
            synchronized (devices) {
                for (ActivatorBuilder sent : new ArrayList<>(TuyaConfig.SENT)) {
                    if (!token.equals(sent.token)) continue;
                    list.add(devices.computeIfAbsent(sent, s -> {
                        String mac = hex(12);
                        JSONObject device = new JSONObject();
                        device.put("mac", mac.replaceAll("(..)(?!$)", "$1:"));
                        device.put("cloud_id", "XD" + mac);
                        return device;
                    }));
                }
            }
            return list;
        });
    }
}
