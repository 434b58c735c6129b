/*
 * Robolectric tests that drive the app's Wi-Fi screens the way the web page does: Shell opens
 * WebActivity and calls a bridge handler, then each screen the app asks for is started through
 * start or next, which check that the intent targets the expected screen. Scan results and the
 * joined network are faked on the ShadowWifiManager and announced by broadcast. The page's answer
 * is read once a finishing screen's result is handed back to WebActivity. Every controller started
 * goes into opened, so @After closes it. Time moves only when the main looper is idled, and until
 * mixes real sleeps with looper time so work on other threads can finish.
 */
package so.dian.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.tuya.smart.config.TuyaConfig;
import com.tuya.smart.sdk.TuyaActivator;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.sdk.builder.ActivatorBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import server.StandInServer;
import so.dian.framework.AppManager;
import so.dian.framework.activity.WebActivity;
import so.dian.framework.config.AppConfig;
import so.dian.framework.module.ModuleManager;
import so.dian.operator.activity.ScanActivity;
import so.dian.operator.activity.WifiListActivity;
import so.dian.operator.configwifi.ConfigWifiStep1Activity;
import so.dian.operator.configwifi.ConfigWifiStep2Activity;
import so.dian.operator.configwifi.ConfigWifiStep3Activity;
import so.dian.operator.configwifi.ConfigWifiStep4Activity;
import so.dian.operator.configwifi.PickTestWifiActivity;
import so.dian.operator.configwifi.ReconnWifiActivity;
import so.dian.operator.configwifi.WifiTestActivity;

/** The Wi-Fi list, the network test and a device's Wi-Fi setup, from the page's handlers. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private static final String PAGE = "http://127.0.0.1/web/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * The shadow lets a test set the scan results and the current connection, and read back the
     * network the app asked Android to enable.
     */
    private final ShadowWifiManager wifi = shadowOf(wifiManager);
    /**
     * Controllers are kept in the order they were started, and closeScreens closes them newest
     * first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private WebActivity web;
    /**
     * web and answer are set when a test calls a handler, and answerOf parses answer only after
     * the result has reached WebActivity.
     */
    private AtomicReference<String> answer;

    @Before
    public void phone() {
        // The permissions are granted before any screen opens, so the app's checks find them
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The network test's ping goes to the local machine instead of the host TestApp sets at
        // start.
        AppConfig.PING_HOST = "127.0.0.1";
    }

    @After
    public void closeScreens() {
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).close();
        if (server != null) server.stop();
        // refuseLogins is static, so a value set by one test would carry over into the tests after
        // it without this reset.
        TuyaUser.refuseLogins = false;
    }

    /**
     * Each result is a WPA2-PSK network, with level in dBm (negative, higher is stronger) and
     * frequency in MHz.
     */
    private static ScanResult network(String ssid, int level, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = level;
        result.frequency = frequency;
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        return result;
    }

    /** Android reports these networks around and the phone on the network named current. */
    private void around(String current, ScanResult... networks) {
        wifi.setScanResults(new ArrayList<>(Arrays.asList(networks)));
        joined(current);
    }

    /**
     * An SSID of "" stands for a phone that is not on any named network.
     */
    private void joined(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        wifi.setConnectionInfo(info);
        // The broadcast tells the app's receivers that the connection changed, and idling the
        // looper runs them before returning.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** Starts the screen the app last started, as Android would. */
    private <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // The assertion message prints the whole intent, and an intent with no component gives
        // null here, so it fails against any screen class.
        assertEquals(String.valueOf(intent), screen.getName(), intent.getComponent() == null ? null : intent.getComponent().getClassName());
        // setup takes the activity through create, start, post-create and resume, and makes it
        // visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller;
    }

    private <T extends Activity> T next(Class<T> screen) {
        return start(screen, nextStarted()).get();
    }

    /** The next screen the app started; the system's permission dialogs are passed over. */
    private Intent nextStarted() {
        // Intents without a component, such as the permission dialogs, are skipped, and null is
        // returned once nothing started is left.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling right after the click runs whatever the click posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** Lets time pass on the main looper, step by step (each 0.1 s real), until done (200 steps at most). */
    private static void until(BooleanSupplier done, Duration step) throws InterruptedException {
        // The check comes before the first sleep, so a condition that is already true costs
        // nothing. Otherwise each round sleeps 100 ms of real time, which lets other threads
        // progress, then advances the looper by step. Duration.ZERO only runs tasks that are
        // already due, and 200 rounds are about 20 s of real time.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 200) throw new AssertionError("timed out");
            Thread.sleep(100);
            shadowMainLooper().idleFor(step);
        }
    }

    /** The Wi-Fi test's signal and band checks are shown at once, the ping verdict after 5 s. */
    private static void awaitVerdict(WifiTestActivity test) throws InterruptedException {
        shadowMainLooper().idleFor(Duration.ofSeconds(5));
        // Only real time passes while waiting, because the verdict comes from the ping running on
        // another thread.
        until(() -> test.findViewById(R.id.tv_next).getVisibility() == View.VISIBLE, Duration.ZERO);
    }

    private static List<String> rows(WifiListActivity list) {
        ListView view = list.findViewById(R.id.lv_wifi);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            // Each row is built through the adapter, since the ListView never lays out rows here.
            // A row becomes "name strength icon", for example "Shop 52 signal_wifi_3_bar".
            View row = view.getAdapter().getView(i, null, view);
            int icon = shadowOf(((ImageView) row.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId();
            rows.add(((TextView) row.findViewById(R.id.textView)).getText() + " " + ((TextView) row.findViewById(R.id.signal_strenth)).getText()
                    + " " + row.getResources().getResourceEntryName(icon));
        }
        return rows;
    }

    /** On the picker the user taps the network row and picks ssid from the Wi-Fi list. */
    private void pickNetwork(ActivityController<PickTestWifiActivity> picker, String ssid, String password) {
        // The tap starts WifiListActivity for a result, and that request intent is later used to
        // route the list's result back to the picker.
        tap(picker.get(), R.id.ll_pick_wifi);
        Intent request = shadowOf(app).getNextStartedActivity();
        // The picker is paused while the list is on top, as it would be on a device.
        picker.pause();
        ActivityController<WifiListActivity> list = start(WifiListActivity.class, request);
        ShadowLooper.idleMainLooper();
        ListView view = list.get().findViewById(R.id.lv_wifi);
        for (int i = 0; i < view.getCount(); i++) {
            // Every row whose SSID matches is clicked, and the list sets its result from the
            // click.
            if (ssid.equals(((ScanResult) view.getItemAtPosition(i)).SSID)) view.performItemClick(null, i, i);
        }
        shadowOf(picker.get()).receiveResult(request, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
        list.close();
        picker.resume();
        // A null password leaves the field as the picker filled it, which lets a test check which
        // password was remembered.
        if (password != null) ((EditText) picker.get().findViewById(R.id.et_pwd)).setText(password);
    }

    private ActivityController<PickTestWifiActivity> testNetwork(String data) throws Exception {
        web = Shell.openWeb(PAGE);
        answer = Shell.call(web, "testNetwork", data);
        // The handler starts the picker directly, so the next started intent is the picker's own.
        return start(PickTestWifiActivity.class, shadowOf(app).getNextStartedActivity());
    }

    /** The picker (started for the page) gives its result back to WebActivity, which answers the page. */
    private JSONObject answerOf(Activity picker) {
        assertTrue(picker.isFinishing());
        // The picker's own intent serves as the request, and WebActivity turns the result code and
        // data into the page's answer.
        shadowOf(web).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return JSON.parseObject(answer.get());
    }

    /**
     * With Wi-Fi off, opening the list turns it on. Shop is scanned at -80 and -52 but shown once,
     * with the stronger level as 52. An RSSI change broadcast reloads the rows from the new scan
     * results.
     */
    @Test
    public void wifiListShowsEachNetworkOnceWithItsStrongestLevel() throws Exception {
        wifiManager.setWifiEnabled(false);
        around("", network("Shop", -80, 2412), network("Shop", -52, 5180), network("Cafe", -85, 2437));
        Shell.call(Shell.openWeb(PAGE), "wifiList", null);
        WifiListActivity list = next(WifiListActivity.class);
        ShadowLooper.idleMainLooper();
        assertTrue(wifiManager.isWifiEnabled());
        assertEquals(Arrays.asList("Shop 52 signal_wifi_3_bar", "Cafe 85 signal_wifi_1_bar"), rows(list));

        // Shop is missing from the new scan results, so its row must go away after the refresh.
        wifi.setScanResults(new ArrayList<>(Arrays.asList(network("Cafe", -61, 2437))));
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Cafe 61 signal_wifi_2_bar"), rows(list));
    }

    @Test
    public void testNetworkJoinsThePickedNetworkAndAcceptsIt() throws Exception {
        // The phone starts on Cafe, so picking Shop makes the app join a different network. Shop
        // is scanned twice, and the 5180 MHz entry is the stronger one.
        around("Cafe", network("Shop", -55, 5180), network("Shop", -58, 2412), network("Cafe", -40, 2437));
        // The texts given here become the labels of the test screen's two buttons, checked below.
        ActivityController<PickTestWifiActivity> picker = testNetwork("{\"cancelText\":\"不装\",\"submitText\":\"装好了\"}");
        pickNetwork(picker, "Shop", "secret");
        tap(picker.get(), R.id.tv_next);

        // WifiAutoConnectManager asks Android to join Shop with the password; Android does.
        WifiConfiguration asked = Shell.await(() -> wifi.getLastEnabledNetwork() == null ? null
                : wifi.getWifiConfiguration(wifi.getLastEnabledNetwork().first));
        // WifiConfiguration keeps the SSID and pre-shared key wrapped in double quotes.
        assertEquals("\"Shop\"", asked.SSID);
        assertEquals("\"secret\"", asked.preSharedKey);
        // Announcing the join to Shop is what moves the app on to the test screen.
        joined("Shop");
        WifiTestActivity test = next(WifiTestActivity.class);
        // The band and frequency shown are 2.4G at 2412 MHz, even though the 5180 MHz Shop entry
        // has the stronger level.
        assertEquals("2.4G 2412MHz", text(test, R.id.tv_wifi_type));
        awaitVerdict(test);
        assertEquals("网络良好", text(test, R.id.tv_wifi_stable));
        assertEquals("装好了", text(test, R.id.tv_next));
        assertEquals("不装", text(test, R.id.tv_cancel));

        // tv_next carries the page's submit text, and tapping it answers the page with cancel
        // false.
        tap(test, R.id.tv_next);
        assertEquals(JSON.parseObject("{\"success\":true,\"data\":{\"cancel\":false}}"), answerOf(picker.get()));
    }

    /**
     * A 5745 MHz network at -75 fails the test with the 5G message. Without texts in the data, the
     * buttons get default labels, and here tv_next is the one that cancels the install.
     */
    @Test
    public void testNetworkFailsAWeak5GHzNetworkAndTheUserRejectsIt() throws Exception {
        around("Fast", network("Fast", -75, 5745), network("Shop", -58, 2412));
        // Data without button texts (it threw before) gets the default buttons.
        ActivityController<PickTestWifiActivity> picker = testNetwork("{\"from\":\"shop\"}");
        // Going on before any network has been picked only shows a toast.
        tap(picker.get(), R.id.tv_next);
        assertEquals("请选择测试wifi", ShadowToast.getTextOfLatestToast());

        pickNetwork(picker, "Fast", "secret");
        tap(picker.get(), R.id.tv_next);
        WifiTestActivity test = next(WifiTestActivity.class);
        awaitVerdict(test);
        assertEquals("WiFi信号为5G", text(test, R.id.tv_error));
        assertEquals("取消，不再安装", text(test, R.id.tv_next));
        assertEquals("一定要安装", text(test, R.id.tv_cancel));

        tap(test, R.id.tv_next);
        assertEquals(JSON.parseObject("{\"success\":true,\"data\":{\"cancel\":true}}"), answerOf(picker.get()));
    }

    /**
     * The first ping is still running on another thread when the retest starts. Its late result
     * must not show as a verdict, so the screen keeps its in-progress text and tv_next stays
     * hidden.
     */
    @Test
    public void aRetestShowsNoResultOfThePingItCutShort() throws Exception {
        around("Shop", network("Shop", -50, 2412));
        // Empty handler data is accepted here.
        ActivityController<PickTestWifiActivity> picker = testNetwork("");
        pickNetwork(picker, "Shop", "secret");
        tap(picker.get(), R.id.tv_next);
        WifiTestActivity test = next(WifiTestActivity.class);
        shadowMainLooper().idleFor(Duration.ofSeconds(5)); // the first ping starts; it takes about 9 s
        shadowOf(test).clickMenuItem(R.id.action_retest);
        ShadowLooper.idleMainLooper();
        while (shadowMainLooper().isIdle()) Thread.sleep(100); // until the first ping posts its result
        ShadowLooper.idleMainLooper();
        assertEquals("正在测试中～", text(test, R.id.tv_wifi_stable));
        assertEquals(View.GONE, test.findViewById(R.id.tv_next).getVisibility());
    }

    /**
     * A wrong password is simulated by never announcing the join. After 10 s of looper time
     * ReconnWifiActivity opens, and tv_return goes back to the picker. Picking Shop again refills
     * the password field with "wrong". The second time, tv_conn opens the system network picker,
     * and joining by hand starts the test with the new password.
     */
    @Test
    public void aWrongPasswordIsReplacedAndTheNetworkJoinedByHandAfter10Seconds() throws Exception {
        around("Cafe", network("Shop", -58, 2412), network("Cafe", -40, 2437));
        ActivityController<PickTestWifiActivity> picker = testNetwork("");
        pickNetwork(picker, "Shop", "wrong");
        tap(picker.get(), R.id.tv_next);
        // No joined call is made, so this wait ends without the phone ever reaching Shop.
        shadowMainLooper().idleFor(Duration.ofSeconds(10));
        picker.pause();
        tap(next(ReconnWifiActivity.class), R.id.tv_return);
        picker.resume();

        pickNetwork(picker, "Shop", null);
        EditText password = picker.get().findViewById(R.id.et_pwd);
        assertEquals("wrong", password.getText().toString());
        password.setText("right");
        tap(picker.get(), R.id.tv_next);
        shadowMainLooper().idleFor(Duration.ofSeconds(10));
        picker.pause();
        ReconnWifiActivity reconnect = next(ReconnWifiActivity.class);
        tap(reconnect, R.id.tv_conn);
        // The system picker is started by action alone, with no component, which is why
        // nextStarted (which skips such intents) isn't used here.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(app).getNextStartedActivity().getAction());
        joined("Shop");
        // The join announced above starts WifiTestActivity directly from the waiting screen.
        Intent test = shadowOf(app).getNextStartedActivity();
        assertEquals(WifiTestActivity.class.getName(), test.getComponent().getClassName());
        assertEquals("right", test.getStringExtra("pwd"));

        // Back on the picker, skipping answers the page not to cancel.
        picker.resume();
        // tv_skip finishes the picker without running a test.
        tap(picker.get(), R.id.tv_skip);
        assertEquals(JSON.parseObject("{\"success\":true,\"data\":{\"cancel\":false}}"), answerOf(picker.get()));
    }

    // setNetwork: the device's code is scanned, the phone's network tested, the device set up.

    private static final String SHOP = "{\"shopId\":\"S1\",\"shopName\":\"一号店\",\"phone\":\"13800000000\"}";
    /**
     * The productId the page gets is the code's last path segment, BOX0042, as answerAfterStep4
     * checks.
     */
    private static final String CODE = "https://qr.example/box/BOX0042";
    private StandInServer server;
    /**
     * The scan screen is kept because it is the screen the page's answer finally comes from.
     */
    private ScanActivity scan;

    private WifiTestActivity setNetworkUpToTheTest(String ssid) throws Exception {
        server = Shell.startServer();
        web = Shell.openWeb(PAGE);
        answer = Shell.call(web, "setNetwork", SHOP);
        scan = next(ScanActivity.class);
        // The decoded QR result is fed straight to the scan screen, as if the camera had read it.
        scan.handleResult(new Result(CODE, null, null, BarcodeFormat.QR_CODE));
        // The picker, once the server knows the code (the scanner's permission requests aside).
        Intent pick = Shell.await(() -> {
            // The intent is only peeked, so nothing is used up until a screen intent with a
            // component is at the front. Meanwhile await keeps idling the looper while the server
            // request completes.
            Intent last = shadowOf(app).peekNextStartedActivity();
            return last != null && last.getComponent() != null ? shadowOf(app).getNextStartedActivity() : null;
        });
        ActivityController<PickTestWifiActivity> picker = start(PickTestWifiActivity.class, pick);
        // Every setNetwork test joins the picked network with the password "secret", which the
        // later checks of the sent config expect.
        pickNetwork(picker, ssid, "secret");
        tap(picker.get(), R.id.tv_next);
        WifiTestActivity test = next(WifiTestActivity.class);
        awaitVerdict(test);
        return test;
    }

    /** Step 1 gets the tokens, step 2 sees the phone join the device's hotspot. */
    private ConfigWifiStep3Activity upToStep3(WifiTestActivity test) throws Exception {
        tap(test, R.id.tv_next);
        ConfigWifiStep1Activity step1 = next(ConfigWifiStep1Activity.class);
        assertEquals("一号店", text(step1, R.id.tv_name));
        tap(step1, R.id.tv_next);
        // Step 1 starts step 2 only after its token request returns, so the looper is idled until
        // an intent shows up.
        start(ConfigWifiStep2Activity.class, Shell.await(this::nextStarted));
        // Joining the device's hotspot is what step 2 waits for before step 3 starts.
        joined("xiaodian-0042");
        return next(ConfigWifiStep3Activity.class);
    }

    /** The phone falls back to its own network; step 4 waits until the device is online, then the page is answered. */
    private JSONObject answerAfterStep4() throws Exception {
        joined("Shop");
        // One second of looper time lets step 3 react to the phone being back on Shop and start
        // step 4.
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        next(ConfigWifiStep4Activity.class);
        // The step is 500 ms of looper time, so step 4's online checks come due while the real
        // sleeps let the server answer.
        until(() -> scan.isFinishing(), Duration.ofMillis(500));
        // The scan screen was the one started for the page, so its result is what WebActivity
        // turns into the answer.
        shadowOf(web).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        JSONObject answer = JSON.parseObject(this.answer.get());
        assertEquals(true, answer.get("success"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals(CODE, data.get("code"));
        assertEquals("BOX0042", data.get("productId"));
        return data;
    }

    /**
     * The first item of the primary clip is read, where the app puts the MAC address it copied.
     */
    private static String clipboard() {
        return ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * The datagram marks a second-generation device, so TuyaConfig is the one that sends the
     * network. The MAC comes back in the answer, and the cloud id is built from it.
     */
    @Test
    public void setNetworkSetsUpASecondGenerationDevice() throws Exception {
        around("Shop", network("Shop", -50, 2412), network("Fast", -45, 5745));
        WifiTestActivity test = setNetworkUpToTheTest("Shop");
        assertEquals("网络良好", text(test, R.id.tv_wifi_stable));
        upToStep3(test);

        // The device tells its generation by a datagram to port 8899; 5 s later it is sent the network.
        int sent = TuyaConfig.SENT.size();
        // The datagram is sent again on every round, so it arrives whenever the app's listener is
        // up. Each round also moves the looper by 1 s toward the 5 s send.
        try (DatagramSocket device = new DatagramSocket()) {
            byte[] hello = "xd2".getBytes();
            until(() -> {
                try {
                    device.send(new DatagramPacket(hello, hello.length, InetAddress.getByName("127.0.0.1"), 8899));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return TuyaConfig.SENT.size() > sent;
            }, Duration.ofSeconds(1));
        }
        // The first entry added after the recorded count is the config this test caused.
        ActivatorBuilder config = TuyaConfig.SENT.get(sent);
        assertEquals("Shop", config.ssid);
        assertEquals("secret", config.password);
        JSONObject data = answerAfterStep4();
        String mac = data.getString("mac");
        // The MAC has the form AA:BB:CC:DD:EE:FF, six uppercase hex pairs.
        assertTrue(mac, mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        // For example, AA:BB:CC:DD:EE:FF gives the cloud id XDAABBCCDDEEFF.
        assertEquals("XD" + mac.replace(":", ""), data.get("cloudId"));
        assertEquals(mac, clipboard());
        // The server must have been asked for the device list with the same token the device was
        // sent.
        assertTrue(server.calls.stream().anyMatch(c -> c.path.equals("1.0/shop/getDeviceList") && config.token.equals(c.params.get("token"))));
    }

    /**
     * No datagram is sent, so once the 40 s wait runs out the setup falls back to TuyaActivator.
     * The answer then carries the device the activator reports.
     */
    @Test
    public void setNetworkSetsUpAFirstGenerationDevice() throws Exception {
        around("Shop", network("Shop", -50, 2412));
        upToStep3(setNetworkUpToTheTest("Shop"));

        // No datagram within 40 s: the Tuya activator sends the network 5 s later.
        int sent = TuyaActivator.SENT.size();
        // Steps of 1 s cover the 40 s wait and the 5 s delay in about 45 rounds.
        until(() -> TuyaActivator.SENT.size() > sent, Duration.ofSeconds(1));
        ActivatorBuilder config = TuyaActivator.SENT.get(sent);
        assertEquals("Shop", config.ssid);
        assertEquals("secret", config.password);
        JSONObject device = TuyaActivator.DEVICES.get(config.token.substring(2, 10)).getJSONObject(0);

        JSONObject data = answerAfterStep4();
        assertEquals(device.get("uuid"), data.get("mac"));
        assertEquals(device.get("id"), data.get("cloudId"));
    }

    /**
     * The socket is opened before step 3, so the app can't bind the port and must go on to the
     * first-generation setup.
     */
    @Test
    public void aTakenUdpPortGoesOnToTheFirstGenerationSetup() throws Exception {
        around("Shop", network("Shop", -50, 2412));
        WifiTestActivity test = setNetworkUpToTheTest("Shop");
        // A listener left from before holds port 8899: the Tuya activator is still sent the network.
        try (DatagramSocket taken = new DatagramSocket(8899)) {
            // Step 3 runs while the port is held, and the socket closes only after the activator
            // has been sent the network.
            upToStep3(test);
            int sent = TuyaActivator.SENT.size();
            until(() -> TuyaActivator.SENT.size() > sent, Duration.ofSeconds(1));
        }
    }

    /**
     * Step 1 is opened through the config module with no page involved. A refused Tuya login must
     * close the progress dialog and show the token error toast.
     */
    @Test
    public void aTuyaLoginErrorAtStep1ClosesTheDialogAndSaysSo() throws Exception {
        server = Shell.startServer();
        TuyaUser.refuseLogins = true;
        ModuleManager.getInstance().getConfigWifiModule().configWifiStep1("Shop", "secret", null);
        tap(next(ConfigWifiStep1Activity.class), R.id.tv_next);
        // The dialog is taken right after the tap, and that is the progress dialog step 1 shows
        // while it waits.
        Dialog progress = ShadowDialog.getLatestDialog();
        until(() -> !progress.isShowing(), Duration.ZERO); // no looper time passes: not the 10 s timeout
        assertEquals("获取token失败，请确认网络正常后重试", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The device is sent the network but the phone never rejoins Shop, so step 3 reports a
     * failure. A join that comes later starts no success screen. tv_rewrite closes both step 3 and
     * the test screen and leaves the picker on top.
     */
    @Test
    public void aDeviceThatNeverLetsThePhoneBackFailsAndIsRetriedFromThePicker() throws Exception {
        around("Shop", network("Shop", -50, 2412));
        WifiTestActivity test = setNetworkUpToTheTest("Shop");
        ConfigWifiStep3Activity step3 = upToStep3(test);
        int sent = TuyaActivator.SENT.size();
        until(() -> TuyaActivator.SENT.size() > sent, Duration.ofSeconds(1));
        // Steps of 5 s advance through step 3's wait until it shows its failure text.
        until(() -> text(step3, R.id.tv_write_result).equals("写入失败"), Duration.ofSeconds(5));
        // The phone gets back to its network after the failure is shown: no success follows.
        joined("Shop");
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        // nextStarted gives null when no screen was started after the failure.
        assertNull(nextStarted());
        tap(step3, R.id.tv_rewrite);
        assertTrue(step3.isFinishing());
        assertTrue(test.isFinishing());
        assertTrue(AppManager.getInstance().getCurrentActivity() instanceof PickTestWifiActivity);
    }

    /**
     * Step 4 is opened directly with a made-up token. The circle recorded third must be white: the
     * two draws before the 200 ms mark count as one period, and the draw after it shows the
     * flipped colour.
     */
    @Test
    public void theLampFlipsOncePerPeriodHoweverOftenItIsDrawn() {
        ModuleManager.getInstance().getConfigWifiModule().configWifiStep4(1, "00T0K3N0000000", null);
        View lamp = next(ConfigWifiStep4Activity.class).findViewById(R.id.lampTwink);
        Canvas canvas = new Canvas();
        lamp.draw(canvas);
        lamp.draw(canvas); // a layout pass draws it again before its 200 ms flip
        shadowMainLooper().idleFor(Duration.ofMillis(200));
        lamp.draw(canvas);
        // getDrawnCircle(2) is the third circle the shadow canvas recorded.
        assertEquals(Color.WHITE, shadowOf(canvas).getDrawnCircle(2).paint.getColor());
    }

    @Test
    public void quittingAtStep3StartsNothingLater() throws Exception {
        around("Shop", network("Shop", -50, 2412));
        ConfigWifiStep3Activity step3 = upToStep3(setNetworkUpToTheTest("Shop"));
        // Step 3's controller is taken out of opened because this test destroys that screen
        // itself, and closeScreens must not close it again.
        ActivityController<?> screen = opened.remove(opened.size() - 1);
        // The user quits while the device check waits out its 40 s.
        until(() -> shadowMainLooper().getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 30000, Duration.ZERO);
        // The wait above has made sure a task more than 30 s ahead is scheduled, so the quit
        // happens while the device check is pending.
        step3.onBackPressed();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button confirms quitting, and idling runs the finish it posts.
        ShadowLooper.idleMainLooper();
        assertTrue(step3.isFinishing());
        // The screen is taken down by hand so that any task it left pending would run against a
        // destroyed screen.
        screen.pause().stop().destroy();
        while (shadowOf(app).getNextStartedActivity() != null) ;

        // After the intents already started are drained, 50 s is more than the 40 s wait, yet
        // neither a send nor a new screen may follow, even once the phone rejoins Shop.
        int sent = TuyaActivator.SENT.size();
        shadowMainLooper().idleFor(Duration.ofSeconds(50));
        joined("Shop");
        assertEquals(sent, TuyaActivator.SENT.size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * On a 5 GHz network the test screen offers tv_2g. Tapping it finishes the current scan screen
     * and starts a new ScanActivity that carries the same shop, with shopId S1, as a map in
     * shopInfo.
     */
    @Test
    public void aFailed5GHzTestRescansFromThePageForTheSameShop() throws Exception {
        around("Fast", network("Fast", -45, 5745));
        WifiTestActivity test = setNetworkUpToTheTest("Fast");
        assertEquals(View.VISIBLE, test.findViewById(R.id.tv_2g).getVisibility());
        tap(test, R.id.tv_2g);
        assertTrue(scan.isFinishing());
        Intent rescan = shadowOf(app).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), rescan.getComponent().getClassName());
        assertEquals("S1", ((Map<?, ?>) rescan.getSerializableExtra("shopInfo")).get("shopId"));
    }
}
