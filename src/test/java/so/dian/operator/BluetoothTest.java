package so.dian.operator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import server.FirmwareEndpoints;
import server.StandInServer;
import so.dian.framework.activity.WebActivity;
import so.dian.framework.ble.BluetoothManager;

/** The page's Bluetooth handlers against a box played through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * The box's address without colons, as the page passes it; Box uses the same address with
     * colons.
     */
    private static final String MAC = "AABBCCDDEEFF";
    private static final String UNKNOWN = "{\"mac\":\"112233445566\"}";

    private StandInServer server;
    private WebActivity web;
    private final TestScheduler clock = new TestScheduler();

    /** The box: found by a scan, connected through its GATT; it keeps what the app writes to it. */
    static class Box {
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        final List<byte[]> written = new ArrayList<>();
        /**
         * Firmware writes are kept apart from command writes, so packets and command frames are
         * checked separately.
         */
        final List<byte[]> firmware = new ArrayList<>();
        BluetoothGatt gatt;
        BluetoothGattCharacteristic notify;

        Box() {
            // Adding the scan result on construction is what lets the app's scan find this device.
            shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        }

        /** Answers the app's latest connectGatt: connected, with the service and notifications allowed. */
        void connect() {
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            // Each connectGatt adds a gatt to the device's shadow, so the newest one is the app's
            // latest attempt. This lets the same Box answer a reconnect.
            gatt = gatts.get(gatts.size() - 1);
            // The UUIDs differ in one digit: 0 is the service, 1 takes command writes, 2 notifies
            // and 3 takes firmware writes.
            BluetoothGattService service = new BluetoothGattService(uuid(0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(keeping(uuid(1), written));
            notify = new BluetoothGattCharacteristic(uuid(2), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            service.addCharacteristic(notify);
            service.addCharacteristic(keeping(uuid(3), firmware));
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
            shadowOf(gatt).notifyConnection(device.getAddress());
            ShadowLooper.idleMainLooper();
        }

        void send(byte[][] frames) {
            // Each frame reaches the app's gatt callback as a characteristic change, then the main
            // looper runs what the callback posted.
            for (byte[] f : frames) shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, f);
            ShadowLooper.idleMainLooper();
        }

        void drop() {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
            ShadowLooper.idleMainLooper();
        }

        private static UUID uuid(int n) {
            return UUID.fromString("D719CD0" + n + "-7000-1000-9000-000000000000");
        }

        private static BluetoothGattCharacteristic keeping(UUID uuid, List<byte[]> into) {
            return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
                @Override
                public boolean setValue(byte[] value) {
                    into.add(value.clone());
                    return super.setValue(value);
                }
            };
        }
    }

    /** A payload as the box protocol frames it: [0, type, length, 17 bytes], then [n, 19 bytes]. */
    static byte[][] frames(int type, byte[] payload) {
        // The frame count is 1 + (length + 1) / 19, because the first frame holds 17 payload bytes
        // and each later one holds 19. For 40 bytes that is 1 + 41 / 19 = 3 frames carrying 17, 19
        // and 4 bytes. For 36 bytes it is 2 frames of 17 and 19.
        byte[][] f = new byte[1 + (payload.length + 1) / 19][20];
        f[0][1] = (byte) type;
        f[0][2] = (byte) payload.length;
        System.arraycopy(payload, 0, f[0], 3, Math.min(17, payload.length));
        for (int i = 1; i < f.length; i++) {
            f[i][0] = (byte) i;
            // Frame i starts at payload offset 17 + 19 * (i - 1). The last frame copies only what
            // is left and keeps zeros after it.
            int from = 17 + 19 * (i - 1);
            System.arraycopy(payload, from, f[i], 1, Math.min(19, payload.length - from));
        }
        return f;
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // The values are distinct for up to 256 bytes, so a shifted byte shows up; bytes(3) is {1,
        // 8, 15}.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + 1);
        return b;
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    static void assertFrames(byte[][] expected, List<byte[]> actual) {
        // Frames are compared one by one, so the order and count of writes matter as well as their
        // content.
        assertArrayEquals(expected, actual.toArray(new byte[0][]));
    }

    static void assertJson(String expected, String actual) {
        assertEquals(JSON.parseObject(expected), JSON.parseObject(actual));
    }

    /** What the page's handler was last called with, or null when the last call was to another one. */
    JSONObject page(String handler) {
        // Only the latest evaluated script is examined, so an event followed by any other bridge
        // message is no longer visible here.
        String js = shadowOf(Shell.webView(web)).getLastEvaluatedJavascript();
        if (js == null || !js.startsWith("WebViewJavascriptBridge._handleMessageFromNative(")) return null;
        // The message is the JSON between the first '(' and the last ')'. Its data field is itself
        // a JSON string and is parsed a second time.
        JSONObject message = JSON.parseObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        return handler.equals(message.getString("handlerName")) ? JSON.parseObject(message.getString("data")) : null;
    }

    JSONObject awaitState(int state) throws InterruptedException {
        // Polls through Shell.await until the last upgrade event carries the wanted state, and
        // returns that event's data.
        return Shell.await(() -> {
            JSONObject d = page("onUpdateFireware");
            return d != null && d.getIntValue("state") == state ? d : null;
        });
    }

    Box connected(Box box) throws Exception {
        AtomicReference<String> answer = Shell.call(web, "createBLEConnection", "{\"mac\":\"" + MAC + "\"}");
        // The box answers the gatt this connect call created, since connect takes the newest one.
        box.connect();
        assertJson("{\"success\":true}", Shell.await(answer::get));
        return box;
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Every RxJava computation-scheduler timer now runs on clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        server = Shell.startServer();
        web = Shell.openWeb(server.url() + "/page");
    }

    @After
    public void tearDown() {
        // The shared BluetoothManager is closed and its listener removed so no connection carries
        // into the next test. The scheduler hook is reset and the server stopped.
        BluetoothManager.getInstance().closeConnectAndRemoveListener();
        RxJavaPlugins.setComputationSchedulerHandler(null);
        server.stop();
    }

    @Test
    public void adapterStateIsToldSwitchedAndItsChangesReachThePage() throws Exception {
        // No connection made (none left by closeBLEConnection): closing still turns the radio off.
        Shell.call(web, "closeBLEConnection", null);
        // Closing the adapter answers success with empty data and switches the radio off; opening
        // switches it back on.
        assertJson("{\"success\":true,\"data\":{}}", Shell.call(web, "closeBluetoothAdapter", null).get());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertJson("{\"success\":true,\"data\":{}}", Shell.call(web, "openBluetoothAdapter", null).get());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertJson("{\"success\":true,\"data\":{\"available\":true}}", Shell.call(web, "getBluetoothAdapterState", null).get());

        // The state broadcast reaches the page as an onBluetoothAdapterStateChange event with
        // available false.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        assertJson("{\"success\":true,\"data\":{\"available\":false}}", page("onBluetoothAdapterStateChange").toJSONString());
    }

    @Test
    public void connectsToTheBoxTellsOfItsDropAndCloses() throws Exception {
        Box box = connected(new Box());
        // A dropped connection reaches the page as a state change with connected false.
        box.drop();
        assertJson("{\"success\":true,\"data\":{\"connected\":false}}", page("onBLEConnectionStateChange").toJSONString());

        connected(box);
        assertJson("{\"success\":true,\"data\":{}}", Shell.call(web, "closeBLEConnection", null).get());
        assertTrue(shadowOf(box.gatt).isClosed());
    }

    @Test
    public void connectionFailsForAnUnknownMacAndAnswersAgainWhenConnected() throws Exception {
        // A write with no connection made yet is answered too.
        AtomicReference<String> written = Shell.call(web, "sendDataViaBLE", "{\"msg\":\"AQ==\",\"mac\":\"112233445566\"}");
        // Five seconds of main-looper time pass before the write is answered as failed.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(JSON.parseObject(Shell.await(written::get)).getBoolean("success"));

        AtomicReference<String> answer = Shell.call(web, "createBLEConnection", UNKNOWN);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        JSONObject failed = JSON.parseObject(Shell.await(answer::get));
        assertFalse(failed.getBoolean("success"));
        assertTrue(failed.containsKey("errorMsg"));

        connected(new Box());
        // Once the box is connected, another connect request for its address is answered with
        // success.
        answer = Shell.call(web, "createBLEConnection", "{\"mac\":\"" + MAC + "\"}");
        assertJson("{\"success\":true}", Shell.await(answer::get));
    }

    @Test
    public void commandsGoOutInFramesAndTheBoxsRepliesComeBackWhole() throws Exception {
        Box box = connected(new Box());
        box.send(frames(6, bytes(36))); // unasked, before any write: dropped
        AtomicReference<String> answer = Shell.call(web, "sendDataViaBLE",
                "{\"msg\":\"" + b64(bytes(3)) + "\",\"msgType\":5,\"mac\":\"" + MAC + "\"}");
        // One second is enough for a three-byte payload, which fits in one frame.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFrames(frames(5, bytes(3)), box.written);
        // The reply goes back to the page whole, base64 encoded, under data.msg.
        box.send(frames(5, bytes(4)));
        assertJson("{\"success\":true,\"data\":{\"msg\":\"" + b64(bytes(4)) + "\"}}", Shell.await(answer::get));

        box.written.clear();
        answer = Shell.call(web, "sendDataViaBLE", "{\"msg\":\"" + b64(bytes(40)) + "\",\"msgType\":6,\"mac\":\"" + MAC + "\"}");
        // The first of the three frames is written at once, and each next one follows after
        // another 500 ms of main-looper time.
        for (int n = 1; n <= 3; n++) {
            ShadowLooper.idleMainLooper(n == 1 ? 0 : 500, TimeUnit.MILLISECONDS);
            assertEquals(n, box.written.size());
        }
        assertFrames(frames(6, bytes(40)), box.written);
        // The two-frame reply of 36 bytes comes back joined into one message.
        box.send(frames(6, bytes(36)));
        assertJson("{\"success\":true,\"data\":{\"msg\":\"" + b64(bytes(36)) + "\"}}", Shell.await(answer::get));

        // A write to an unknown address fails after five seconds even while a box is connected.
        answer = Shell.call(web, "sendDataViaBLE", "{\"msg\":\"AQ==\",\"mac\":\"112233445566\"}");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(JSON.parseObject(Shell.await(answer::get)).getBoolean("success"));
    }

    private JSONObject cmd(int type, String text) {
        JSONObject cmd = new JSONObject();
        // The text is base64 encoded, and the type becomes the frame type written to the box.
        cmd.put("bluetoothCmdEncrypt", b64(text.getBytes()));
        cmd.put("bluetoothCmdType", type);
        return cmd;
    }

    private Box registeredBox() throws Exception {
        JSONObject info = new JSONObject();
        info.put("mac", MAC);
        info.put("syncCMD", cmd(1, "sync"));
        info.put("timeCMD", cmd(2, "time"));
        info.put("upgradeCMD", cmd(3, "upgrade"));
        // The box is registered under device number D1. updateFireware for D1 then makes the app
        // call connectGatt, which is awaited before the box connects.
        FirmwareEndpoints.addBox(server, "D1", info);
        Box box = new Box();
        Shell.call(web, "updateFireware", "{\"deviceNo\":\"D1\"}");
        Shell.await(() -> shadowOf(box.device).getBluetoothGatts().isEmpty() ? null : true);
        box.connect();
        return box;
    }

    private void advance(long millis) {
        // Rx timers fire on the clock first, then the main looper runs what they posted.
        clock.advanceTimeBy(millis, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firmwareUpgradeReachesTheNewVersion() throws Exception {
        FirmwareEndpoints.holdFirmware(server, "2.0", bytes(28));
        Box box = registeredBox();
        // After 2000 ms on the clock, the sync command's frame is the only write.
        advance(2000);
        assertFrames(frames(1, "sync".getBytes()), box.written);
        // The box reports version 1.0, then the time command follows and the page gets state 1.
        box.send(frames(1, "1.0".getBytes()));
        Shell.await(() -> box.written.size() == 2 ? true : null);
        assertEquals(1, page("onUpdateFireware").getIntValue("state"));

        // After 3300 ms more, the page is told of sending from 0.0 toward 2.0. After 90 ms more,
        // state 3 arrives.
        advance(3300);
        JSONObject sending = page("onUpdateFireware");
        assertEquals("0.0", sending.getString("info"));
        assertEquals("2.0", sending.getString("version"));
        advance(90);
        awaitState(3);
        // 28 bytes make a header plus two data packets of 16 and 12 bytes. Each packet carries its
        // index in its second byte.
        assertEquals(3, box.firmware.size());
        byte[] header = new byte[20]; // [0, 0], the file's CRC32 (0a7e1768: it starts with 0), its length, zeros
        ByteBuffer.wrap(header, 2, 8).putInt(0x0a7e1768).putInt(28);
        assertArrayEquals(header, box.firmware.get(0));
        byte[] last = new byte[20]; // [0, index 2], the file's last 12 bytes, zeros
        last[1] = 2;
        System.arraycopy(bytes(28), 16, last, 2, 12);
        assertArrayEquals(last, box.firmware.get(2));
        // Each command text fits in one frame, so only the first frame of each was written.
        byte[][] commands = {frames(1, "sync".getBytes())[0], frames(2, "time".getBytes())[0], frames(3, "upgrade".getBytes())[0]};
        assertFrames(commands, box.written);

        // After the drop and 10 s on the clock, a reconnect brings state 4. Answering the next
        // sync with version 2.0 brings state 5.
        box.drop();
        advance(10000);
        box.connect();
        awaitState(4);
        advance(2000);
        box.send(frames(1, "2.0".getBytes()));
        awaitState(5);
        // The last server request reports the new version. Its encryptData, trimmed and MIME
        // base64 decoded, is the text 2.0.
        assertEquals("2.0", new String(Base64.getMimeDecoder().decode(server.calls.get(server.calls.size() - 1).params.getString("encryptData").trim())));
    }

    @Test
    public void firmwareOfWholePacketsGetsNoPaddingPacket() throws Exception {
        FirmwareEndpoints.holdFirmware(server, "2.0", bytes(32));
        Box box = registeredBox();
        advance(2000);
        box.send(frames(1, "1.0".getBytes()));
        Shell.await(() -> box.written.size() == 2 ? true : null);
        // 3390 ms covers both waits of the previous test, 3300 plus 90.
        advance(3390);
        awaitState(3);
        assertEquals(3, box.firmware.size()); // header and two packets of 16 bytes, no packet of zeros
        byte[] last = new byte[20]; // [0, index 2], the file's last 16 bytes, zeros
        last[1] = 2;
        System.arraycopy(bytes(32), 16, last, 2, 16);
        assertArrayEquals(last, box.firmware.get(2));
    }

    @Test
    public void firmwareUpgradeFailsForAnUnknownBoxAndStopsOnRequest() throws Exception {
        Shell.call(web, "updateFireware", "{\"deviceNo\":\"X\"}");
        // An unknown device number ends in state 6, with info mentioning the server's 404.
        assertTrue(awaitState(6).getString("info").contains("404"));

        Box box = registeredBox();
        // Stopping closes the gatt, and nothing is written even after the 2000 ms that bring the
        // sync command.
        Shell.call(web, "stopUpdateFireware", null);
        assertTrue(shadowOf(box.gatt).isClosed());
        advance(2000);
        assertTrue(box.written.isEmpty());
    }
}
