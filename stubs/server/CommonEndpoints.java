// Part of the server stand-in (StandInServer): the endpoints of the web shell (CommonApi, the
// version file, push registration).
package server;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CommonEndpoints {
    private CommonEndpoints() {
    }

    static void register(StandInServer server) {
        // The version files (AppConfig.UPDATE_URL = <server>/version/): a PUT publishes one, a GET
        // reads it back; none published answers 404.
        Map<String, byte[]> versions = new ConcurrentHashMap<>();
        for (String file : new String[]{"/version/android.json", "/version/android_rt.json"}) {
            server.on(file, call -> {
                if ("PUT".equals(call.method)) versions.put(call.path, call.body);
                return versions.get(call.path);
            });
        }
        // Uploaded logs, kept under the tracking code the upload answers.
        Map<String, String> logs = new ConcurrentHashMap<>();
        server.on("1.0/log/upload", call -> {
            synchronized (logs) {
                String code = "LOG" + (logs.size() + 1);
                logs.put(code, call.params.getString("content"));
                return code;
            }
        });
        // The push device of each user (known by the token), as last registered.
        Map<String, JSONObject> devices = new ConcurrentHashMap<>();
        server.on("1.0/message/device/register", call -> {
            devices.put(call.token, call.params);
            return call.params.getString("registrationId");
        });
    }
}
