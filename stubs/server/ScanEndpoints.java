// Part of the server stand-in (StandInServer): the stock scan (ServerApi.scanStockCode). The server
// knows devices by number, each with its product, or with a type and the products of that type;
// a device's code is any text ending in "/" + its number.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class ScanEndpoints {
    private static final Map<StandInServer, Map<String, JSONObject>> DEVICES = new WeakHashMap<>();

    private ScanEndpoints() {
    }

    static void register(StandInServer server) {
        Map<String, JSONObject> devices = new ConcurrentHashMap<>();
        synchronized (DEVICES) {
            DEVICES.put(server, devices);
        }
        // {type, scanUrl} -> the device's ProductStock; an unknown device is not found.
        server.on("1.0/deviceManager/scanCode", call -> {
            String code = call.params.getString("scanUrl");
            return code == null ? null : devices.get(code.substring(code.lastIndexOf('/') + 1));
        });
    }

    /** Adds a device of one product. */
    public static void addDevice(StandInServer server, String deviceNo, String productId, String productName) {
        JSONObject stock = new JSONObject();
        stock.put("deviceNo", deviceNo);
        stock.put("productInfo", product(productId, productName));
        devices(server).put(deviceNo, stock);
    }

    /** Adds a device of a type whose products are given as id, name pairs (none: a type without products). */
    public static void addTypedDevice(StandInServer server, String deviceNo, String... idsAndNames) {
        JSONArray products = new JSONArray();
        for (int i = 0; i + 1 < idsAndNames.length; i += 2) products.add(product(idsAndNames[i], idsAndNames[i + 1]));
        JSONObject type = new JSONObject();
        type.put("subProductInfo", products);
        JSONObject stock = new JSONObject();
        stock.put("deviceNo", deviceNo);
        stock.put("productTypeInfo", type);
        devices(server).put(deviceNo, stock);
    }

    private static JSONObject product(String productId, String productName) {
        JSONObject product = new JSONObject();
        product.put("productId", productId);
        product.put("productName", productName);
        return product;
    }

    private static Map<String, JSONObject> devices(StandInServer server) {
        synchronized (DEVICES) {
            return DEVICES.get(server);
        }
    }
}
