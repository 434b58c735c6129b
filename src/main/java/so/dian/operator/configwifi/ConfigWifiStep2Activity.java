/*
 * Second step of Wi-Fi setup. It sends the user to the system Wi-Fi settings and advances to step
 * three once the phone's current SSID starts with "xiaodian-" or "SmartLife-". The SSID is checked
 * in two places: a receiver for Wi-Fi and connectivity broadcasts registered in onCreate, and
 * onResume when the user returns from settings. The shared hasRecived flag keeps the receiver from
 * launching step three again once a launch has happened for the current visit. Router credentials,
 * both tokens and the shop info pass from this intent to step three unchanged.
 */
package so.dian.operator.configwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.device.utils.WiFiUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import so.dian.framework.AppManager;
import so.dian.framework.module.ModuleManager;
import so.dian.framework.utils.LogUtils;
import so.dian.operator.R;

/**
 * @describe 配网流程，第二步，连接设备热点
 */
public class ConfigWifiStep2Activity extends ConfigWifiStepActivity {

    private static final String TAG = "ConfigWifiStep2Activity";
    public static final String ROUTE_PATH = "config_wifi_step2";

    private RelativeLayout rl_shop;
    private TextView tv_name;
    private TextView tv_phone;

    private TextView tv_next;

    private NetStateReceiver netstateReceiver;
    /**
     * True once step three has been launched during the current resume; onResume resets it to
     * false.
     */
    private boolean hasRecived = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config_wifi_step2);
        setToolbar(R.id.tool_bar);

        rl_shop = (RelativeLayout) findViewById(R.id.rl_shop);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_phone = (TextView) findViewById(R.id.tv_phone);

        tv_next = (TextView) findViewById(R.id.tv_next);

        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_NEW_TASK opens Wi-Fi settings as a separate task; returning from
                // it triggers the onResume check.
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });

        // The receiver is registered only here. After unRegister nulls it, detection for the rest
        // of this activity's life relies on onResume alone.
        if (netstateReceiver == null) {
            netstateReceiver = new NetStateReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            //网络连通性有变化
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            //wifi状态有变化
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(netstateReceiver, filter);
        }

        initShop();
    }

    /**
     * Same handling as step one: HashMap values need both keys, a JSONObject tolerates missing
     * ones, and other types leave the texts unchanged.
     */
    private void initShop(){
        //接收序列化对象
        Serializable object = getIntent().getSerializableExtra("shopInfo");
        if (object == null){
            rl_shop.setVisibility(View.GONE);
        }
        else {
            rl_shop.setVisibility(View.VISIBLE);
            if (object instanceof HashMap){
                Map<String,Object> map = (Map<String, Object>) object;
                tv_name.setText(map.get("shopName").toString());
                tv_phone.setText(map.get("phone").toString());
            }
            else if (object instanceof JSONObject){
                JSONObject shopInfo = (JSONObject) object;
                tv_name.setText(shopInfo.getString("shopName"));
                tv_phone.setText(shopInfo.getString("phone"));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset on every resume so that a new visit can launch step three again.
        hasRecived = false;

        // The check runs only while AppManager reports this activity as the current one.
        if (AppManager.getInstance().getCurrentActivity().equals(this)){

            //判断当前WiFi是否为设备热点
            String ssid = WiFiUtil.getCurrentSSID(this);

            // A hotspot name such as "SmartLife-1234" matches the second prefix and counts as the
            // device hotspot.
            if (ssid.startsWith("xiaodian-") || ssid.startsWith("SmartLife-")){
                // Set before launching, so a broadcast that arrives later during this resume is
                // ignored by the receiver.
                hasRecived = true;

                //获取路由器信息
                String routerSsid = getIntent().getStringExtra("ssid");
                String routerPwd = getIntent().getStringExtra("pwd");

                String newToken = getIntent().getStringExtra("newToken");
                String tuyaToken = getIntent().getStringExtra("tuyaToken");
                ModuleManager.getInstance().getConfigWifiModule().configWifiStep3(routerSsid,routerPwd,newToken,tuyaToken,getIntent().getSerializableExtra("shopInfo"));
            }

        }
    }


    /**
     * Broadcasts are delivered on the main thread. The lock on the activity keeps the read and set
     * of hasRecived together.
     */
    class NetStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (ConfigWifiStep2Activity.this) {

                //获取WiFi连接
                String ssid = WiFiUtil.getCurrentSSID(context);

                // Only the first matching broadcast per resume advances; the flag blocks repeats
                // from the several actions one network change can fire.
                if (!hasRecived && (ssid.startsWith("xiaodian-") || ssid.startsWith("SmartLife-"))) {
                    hasRecived = true;
                    LogUtils.log(TAG, "手机连接热点发生变动，热点名称为"+ssid);

                    //获取路由器信息
                    String routerSsid = getIntent().getStringExtra("ssid");
                    String routerPwd = getIntent().getStringExtra("pwd");
                    String newToken = getIntent().getStringExtra("newToken");
                    String tuyaToken = getIntent().getStringExtra("tuyaToken");

                    //跳转到下一步
                    ModuleManager.getInstance().getConfigWifiModule().configWifiStep3(routerSsid,routerPwd,newToken,tuyaToken,getIntent().getSerializableExtra("shopInfo"));

                    //解除监听
                    unRegister();

                }
            }
        }

    }


    /**
     * Null-checked and then nulled, so the second call, from onDestroy after a detection, does not
     * unregister twice.
     */
    private void unRegister() {
        if (netstateReceiver != null) {
            unregisterReceiver(netstateReceiver);
            netstateReceiver = null;
        }


    }


    /**
     * Unregisters the receiver if no hotspot was detected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unRegister();
    }
}
