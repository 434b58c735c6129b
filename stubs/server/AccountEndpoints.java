// Part of the server stand-in (StandInServer): the accounts a user binds to the app, kept per user
// (by token): WeChat's login code turned into the WeChat user's unionid, the Alipay auth string,
// the binds themselves and their list.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class AccountEndpoints {
    private AccountEndpoints() {
    }

    static void register(StandInServer server) {
        Map<String, String> unionids = new ConcurrentHashMap<>();
        Map<String, Map<String, JSONObject>> binds = new ConcurrentHashMap<>();
        // One WeChat user per login code.
        server.on("1.0/wechat/getUnionid", call -> call.params.getString("code") == null ? null
                : unionids.computeIfAbsent(call.params.getString("code"), code -> "wx" + UUID.randomUUID().toString().replace("-", "")));
        // The auth string the Alipay SDK is handed for this user.
        server.on("1.0/alipay/getLoginUrl", call -> call.token == null ? null
                : "apiname=com.alipay.account.auth&auth_type=AUTHACCOUNT&biz_type=openservice&product_id=APP_FAST_LOGIN"
                + "&scope=kuaijie&target_id=" + call.token);
        server.on("1.0/user/bind", call -> {
            String wx = call.params.getString("wxUnionid");
            String id = wx != null ? wx : call.params.getString("alipayUserId");
            if (call.token == null || id == null) return null;
            JSONObject account = new JSONObject();
            account.put("id", id);
            account.put("nick", wx != null ? "微信用户" : "支付宝用户");
            account.put(wx != null ? "wxUnionid" : "alipayUserId", id);
            binds.computeIfAbsent(call.token, token -> new ConcurrentHashMap<>()).put(wx != null ? "wx" : "alipay", account);
            return account;
        });
        server.on("1.0/user/getBindDetail", call -> call.token == null || !binds.containsKey(call.token) ? new JSONArray()
                : new JSONArray(new ArrayList<>(binds.get(call.token).values())));
    }
}
