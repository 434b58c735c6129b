// Stand-in for the Tuya SDK's TuyaSmartRequest: calls to the Tuya cloud's API, answered from the
// in-memory cloud on the main looper. Only "tuya.m.device.list.token" ({token}) is known: it
// answers {"successDevices":[{id, uuid}...]} for the devices online under an issued token.
package com.tuya.smart.sdk;

import android.os.Handler;
import android.os.Looper;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.sdk.api.IRequestCallback;
import java.util.ArrayList;
import java.util.Map;

public class TuyaSmartRequest {
    private static final TuyaSmartRequest INSTANCE = new TuyaSmartRequest();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static TuyaSmartRequest getInstance() {
        return INSTANCE;
    }

    public void requestWithApiName(String apiName, String apiVersion, Map<String, Object> postData, IRequestCallback callback) {
        if (!"tuya.m.device.list.token".equals(apiName)) {
            main.post(() -> callback.onFailure("API_NOT_FOUND", apiName + " " + apiVersion));
            return;
        }
        JSONArray devices = TuyaActivator.DEVICES.get(String.valueOf(postData.get("token")));
        if (devices == null) {
            main.post(() -> callback.onFailure("TOKEN_INVALID", "unknown token"));
            return;
        }
        JSONObject result = new JSONObject();
        result.put("successDevices", new JSONArray(new ArrayList<>(devices)));
        main.post(() -> callback.onSuccess(result));
    }
}
