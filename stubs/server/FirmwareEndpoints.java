// Part of the server stand-in (StandInServer): the boxes' Bluetooth information and firmware
// (BluetoothUpdateFirewareHelper.BluetoothUpdateApi). A run registers a box (what getBlueToothInfo
// answers for it: mac and the sync, time and upgrade commands) and the firmware file the server holds.
// The box's answer to the sync command (encryptData, Base64) is read as the version text it reports.
package server;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class FirmwareEndpoints {
    private static final Map<StandInServer, FirmwareEndpoints> OF = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<String, JSONObject> boxes = new ConcurrentHashMap<>();
    private volatile String version;

    private FirmwareEndpoints() {
    }

    static void register(StandInServer server) {
        FirmwareEndpoints f = new FirmwareEndpoints();
        OF.put(server, f);
        server.on("2.0/device/getBlueToothInfo", call -> f.boxes.get(call.params.getString("deviceNo")));
        server.on("2.0/device/getUpdateDeviceVersion", call -> {
            if (!f.boxes.containsKey(call.params.getString("deviceNo"))) return null;
            byte[] data = Base64.getMimeDecoder().decode(call.params.getString("encryptData").trim());
            String reported = new String(data, StandardCharsets.UTF_8).trim();
            JSONObject answer = new JSONObject();
            answer.put("version", reported);
            String held = f.version;
            if (held != null && newer(held, reported)) {
                JSONObject upGrade = new JSONObject();
                upGrade.put("version", held);
                upGrade.put("url", server.url() + "/firmware/" + held + ".bin");
                answer.put("upGrade", upGrade);
            }
            return answer;
        });
    }

    /** Registers a box under deviceNo; info is what getBlueToothInfo answers for it. */
    public static void addBox(StandInServer server, String deviceNo, JSONObject info) {
        OF.get(server).boxes.put(deviceNo, info);
    }

    /** The firmware the server holds from now on, downloaded from /firmware/<version>.bin. */
    public static void holdFirmware(StandInServer server, String version, byte[] file) {
        server.on("/firmware/" + version + ".bin", call -> file);
        OF.get(server).version = version;
    }

    /** Whether dotted version a is above b ("1.10" > "1.9"). */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d > 0;
        }
        return false;
    }
}
