/*
 * Lets the user pick a test Wi-Fi network through a picker started for a result, prefilling the
 * password stored for it. On "next", the password is saved. If the phone is already on that SSID,
 * the Wi-Fi test opens at once. Otherwise the app asks to connect and waits for either a broadcast
 * showing the chosen SSID or a 10 s timeout, which calls openWifiTest or reconnWifi respectively.
 * hasRecived, reset in onResume, limits the broadcast path to one hand-off. onPause unregisters
 * the receiver and drops the pending timeout.
 */
package so.dian.operator.configwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tuya.smart.android.device.utils.WiFiUtil;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import so.dian.common.utils.ProgressDlgUtils;
import so.dian.framework.activity.ToolbarActivity;
import so.dian.framework.module.ModuleManager;
import so.dian.framework.storage.PrefManager;
import so.dian.operator.R;
import so.dian.operator.configwifi.constant.ConfigWifiSP;

public class PickTestWifiActivity extends ToolbarActivity implements View.OnClickListener {
    public static final String ROUTE_PATH = "pick_test_wifi";
    /**
     * Request code matched in onActivityResult to accept the picker's result.
     */
    private static final int PICK_WIFI_REQUEST_CODE = 102;
    private LinearLayout ll_pick_wifi;
    private TextView tv_wifi_name;
    private EditText et_pwd;
    private TextView tv_next;
    private TextView tv_skip;
    private ScanResult selectWifiInfo;
    private int minFrequency;
    private PrefManager prefManager;
    private ProgressDlgUtils progressDlgUtil;
    private Serializable param;
    private Handler handler;
    private NetStateReceiver netstateReceiver;
    /**
     * Set on the first matching broadcast so later broadcasts do not open the test again. It is
     * reset in onResume.
     */
    private boolean hasRecived = false;
    /**
     * openType 2 shows the skip button and makes back return RESULT_OK with cancel=false.
     */
    private int openType = 1;
    private static final String TAG = "PickTestWifiActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_testwifi);
        setToolbar(R.id.tool_bar);
        handler = new Handler();
        prefManager = new PrefManager(this);
        ll_pick_wifi = (LinearLayout) findViewById(R.id.ll_pick_wifi);
        tv_wifi_name = (TextView) findViewById(R.id.tv_wifi_name);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        tv_next = (TextView) findViewById(R.id.tv_next);
        tv_skip = (TextView) findViewById(R.id.tv_skip);
        ll_pick_wifi.setOnClickListener(this);
        tv_next.setOnClickListener(this);
        tv_skip.setOnClickListener(this);
        progressDlgUtil = new ProgressDlgUtils(this);
        openType = getIntent().getIntExtra("openType", 1);
        param = getIntent().getSerializableExtra("param");
        initUIByType();
    }

    private void initUIByType() {
        if (openType == 2) {
            tv_skip.setVisibility(View.VISIBLE);
        }
    }

    private void initWifiPwd(String wifiName) {
        // Passwords are kept in one stored map keyed by SSID. An SSID with no entry sets the field
        // to null.
        Object saved = prefManager.getObject(ConfigWifiSP.WIFI_PWD_LIST);
        if (saved != null && saved instanceof Map) {
            Map<String, String> pwdMap = (Map<String, String>) saved;
            String pwd = pwdMap.get(wifiName);
            et_pwd.setText(pwd);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_pick_wifi) {
            ModuleManager.getInstance().getOperatorModule().pickWifi(this,PICK_WIFI_REQUEST_CODE,true);
        } else if (id == R.id.tv_next) {
            next();
        } else if (id == R.id.tv_skip) {
            onBackPressed();
        }
    }

    private void next() {
        // The password is recorded before any connection attempt, so it is kept even if connecting
        // fails.
        if (selectWifiInfo == null) {
            toast("请选择测试wifi");
            return;
        } else {
            recordWifiPwd();
        }
        String currentSSID = WiFiUtil.getCurrentSSID(this);
        // When the phone is already on the chosen network, no receiver or timeout is needed.
        if (selectWifiInfo.SSID.equals(currentSSID)) {
            ModuleManager.getInstance().getConfigWifiModule().openWifiTest(selectWifiInfo, minFrequency, et_pwd.getText().toString(), getIntent().getSerializableExtra("shopInfo"), openType, param);
        } else {
            // The receiver is registered only once per attempt. onPause unregisters it and nulls
            // the field, so the next attempt registers it again.
            if (netstateReceiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                netstateReceiver = new NetStateReceiver();
                registerReceiver(netstateReceiver, filter);
            }
            progressDlgUtil.showProgressDialog("请稍后，正在连网～");
            WifiManager wifimanager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiAutoConnectManager wifiAutoConnectManager = new WifiAutoConnectManager(wifimanager);
            wifiAutoConnectManager.connect(selectWifiInfo.SSID, et_pwd.getText().toString(), getCurrentCiperType(selectWifiInfo.capabilities));
            // Clears any earlier timeout so repeated taps leave just one 10 s fallback pending.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Fallback taken when no matching broadcast arrives within 10 s. It uses
                    // reconnWifi instead of openWifiTest.
                    progressDlgUtil.hideProgressDialog();
                    ModuleManager.getInstance().getConfigWifiModule().reconnWifi(selectWifiInfo, minFrequency, et_pwd.getText().toString(), getIntent().getSerializableExtra("shopInfo"), openType, param);
                }
            }, 10000);
        }
    }

    private void recordWifiPwd() {
        String pwd = et_pwd.getText().toString();
        String wifiName = selectWifiInfo.SSID;
        // Keeps at most 20 SSIDs. At 20 entries, the first entry in iteration order is removed
        // before the new one is put. For a LinkedHashMap that is the earliest inserted entry.
        Object saved = prefManager.getObject(ConfigWifiSP.WIFI_PWD_LIST);
        if (saved != null && saved instanceof Map) {
            LinkedHashMap<String, String> pwdMap = (LinkedHashMap<String, String>) saved;
            if (pwdMap.size() >= 20) {
                Map.Entry<String, String> eldestEntry = pwdMap.entrySet().iterator().next();
                if (eldestEntry == null) {
                    return;
                }
                pwdMap.remove(eldestEntry.getKey());
            }
            pwdMap.put(wifiName, pwd);
            prefManager.saveObject(ConfigWifiSP.WIFI_PWD_LIST, pwdMap);
        } else {
            Map<String, String> pwdMap = new LinkedHashMap<>();
            pwdMap.put(wifiName, pwd);
            prefManager.saveObject(ConfigWifiSP.WIFI_PWD_LIST, pwdMap);
        }
    }

    private WifiAutoConnectManager.WifiCipherType getCurrentCiperType(String capabilities) {
        // Matches Android's capabilities text. "[WPA2-PSK-CCMP][ESS]" gives WPA, "[WEP][ESS]"
        // gives WEP, and "[ESS]" or an empty string gives NOPASS. WPA is checked first, so text
        // containing both markers maps to WPA.
        if (!TextUtils.isEmpty(capabilities)) {
            if (capabilities.contains("WPA") || capabilities.contains("wpa")) {
                return WifiAutoConnectManager.WifiCipherType.WIFICIPHER_WPA;
            } else if (capabilities.contains("WEP") || capabilities.contains("wep")) {
                return WifiAutoConnectManager.WifiCipherType.WIFICIPHER_WEP;
            }
        }
        return WifiAutoConnectManager.WifiCipherType.WIFICIPHER_NOPASS;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_WIFI_REQUEST_CODE && resultCode == RESULT_OK) {
            // The picker returns the chosen ScanResult under "wifi" and an int under
            // "minFrequency". Both are passed on to the test module.
            this.selectWifiInfo = (ScanResult) data.getExtras().getParcelable("wifi");
            this.minFrequency = data.getExtras().getInt("minFrequency");
            tv_wifi_name.setText(selectWifiInfo.SSID);
            initWifiPwd(selectWifiInfo.SSID);
        }
    }

    @Override
    public void onBackPressed() {
        // With openType 2, back returns RESULT_OK with cancel=false to the caller instead of the
        // default back action.
        if (openType == 2) {
            Intent intent = new Intent();
            intent.putExtra("cancel", false);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Allows a new attempt after returning to this screen to hand off through the receiver
        // again.
        hasRecived = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (netstateReceiver != null) {
            unregisterReceiver(netstateReceiver);
            netstateReceiver = null;
        }
        // Also drops the pending 10 s fallback, so reconnWifi does not fire once the screen is
        // paused.
        handler.removeCallbacksAndMessages(null);
    }

    class NetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Locks on the activity so the hasRecived check-and-set happens as one step.
            synchronized (PickTestWifiActivity.this) {
                String currentSSID = WiFiUtil.getCurrentSSID(context);
                if (!hasRecived && selectWifiInfo != null && currentSSID.equals(selectWifiInfo.SSID)) {
                    Log.e(TAG, "receiverd ssid :" + currentSSID);
                    hasRecived = true;
                    progressDlgUtil.hideProgressDialog();
                    // Cancels the pending fallback so reconnWifi does not run after openWifiTest
                    // has been called.
                    handler.removeCallbacksAndMessages(null);
                    ModuleManager.getInstance().getConfigWifiModule().openWifiTest(selectWifiInfo, minFrequency, et_pwd.getText().toString(), getIntent().getSerializableExtra("shopInfo"), openType, param);
                }
            }
        }
    }
}
