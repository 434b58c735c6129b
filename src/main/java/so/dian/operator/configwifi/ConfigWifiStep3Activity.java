/*
 * Writes the chosen Wi-Fi's credentials to a charging device and reports whether the write worked,
 * while showing the shop assistant's details and a progress bar. A UDP check first decides whether
 * the device is first or second generation. Five seconds after that choice, it sends the SSID,
 * password and the matching token, then listens for network changes and starts a two-minute
 * failure timeout. Success is the phone rejoining a Wi-Fi whose name lacks either device prefix,
 * after which it hands the generation and token to step 4. The hasRecived flag, shared by the
 * receiver and the error path, lets only one outcome count.
 */
package so.dian.operator.configwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.device.utils.WiFiUtil;
import com.tuya.smart.config.TuyaConfig;
import com.tuya.smart.sdk.TuyaActivator;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.builder.ActivatorBuilder;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import so.dian.framework.AppManager;
import so.dian.framework.module.ModuleManager;
import so.dian.framework.utils.LogUtils;
import so.dian.operator.R;

/**
 * 第三步：显示营业员信息，发送WiFi配置，并异步检测是哪个设备
 */
public class ConfigWifiStep3Activity extends ConfigWifiStepActivity {
    public static final String ROUTE_PATH = "config_wifi_step3";
    public static final String TAG = "ConfigWifiStep3Activity";
    private RelativeLayout rl_shop;
    private TextView tv_name;
    private TextView tv_phone;
    private ProgressBar pb_write;
    private LinearLayout ll_writing;
    private LinearLayout ll_write_result;
    private ImageView iv_write_result;
    private TextView tv_write_result;
    private NetStateReceiver netstateReceiver;
    /**
     * False while waiting for an outcome; set true by a success or by the failure screen, so later
     * network broadcasts are ignored.
     */
    private boolean hasRecived = false;
    private ITuyaActivator tuyaActivator;
    private Handler handler = new Handler();
    /**
     * Stays 0 until a UDP callback picks a generation; only 1 selects tuyaToken for step 4, any
     * other value selects newToken.
     */
    private int startConfigType = 0; //2代表2代设备，1代表1代设备
    private LampTwinkleView lampTwinkleView;
    private String newToken;
    private String tuyaToken;
    private TextView tv_rewrite;  //重试
    /**
     * Starts at 10 and rises by 3 each second, so the bar shows 10, 13, … 88; the next tick sees
     * 91 and stops the timer after about 27 seconds.
     */
    private int currentProgress = 10;  //当前进度
    private UdpHelper udpHelper;
    /**
     * A single Timer shared by the progress task and the result methods; once cancelled it cannot
     * be scheduled again.
     */
    private Timer timer = new Timer();

    private void startProgressing() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread, not the UI thread.
                if (currentProgress > 90) {
                    if (timer != null)
                        timer.cancel();

                } else {
                    pb_write.setProgress(currentProgress);
                    currentProgress += 3;
                }
            }
        }, 0, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_wifi_step3);
        setToolbar(R.id.tool_bar);
        //营业员信息
        rl_shop = (RelativeLayout) findViewById(R.id.rl_shop);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        //写入闪烁进度条
        pb_write = (ProgressBar) findViewById(R.id.pb_write);
        //写入过程
        ll_writing = (LinearLayout) findViewById(R.id.ll_writing);
        //写入结果
        ll_write_result = (LinearLayout) findViewById(R.id.ll_write_result);
        iv_write_result = (ImageView) findViewById(R.id.iv_write_result);
        tv_write_result = (TextView) findViewById(R.id.tv_write_result);

        lampTwinkleView = (LampTwinkleView) findViewById(R.id.lampTwink);

        tv_rewrite = (TextView) findViewById(R.id.tv_rewrite);
        lampTwinkleView.setMillisDelay(1000);
        // This retry button is made visible by showErrorResult.
        tv_rewrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.log(TAG, "重试配网");
                AppManager.getInstance().finishActivityUtil(PickTestWifiActivity.class);
            }
        });

        // Both tokens must be non-null for the receiver to report success, even though only one is
        // sent to the device.
        newToken = getIntent().getStringExtra("newToken");
        tuyaToken = getIntent().getStringExtra("tuyaToken");

        udpHelper = new UdpHelper();
        initShop();

        // Detection and the progress bar both run asynchronously, so onCreate returns at once.
        checkDeviceAndConfig();
        startProgressing();
    }

    /**
     * 初始化营业员信息
     */
    private void initShop() {
        //shopInfo 可能是map，也可能是json
        Serializable object = getIntent().getSerializableExtra("shopInfo");
        // With no shop info the panel is hidden; an object that is neither HashMap nor JSONObject
        // leaves it visible with its texts unchanged.
        if (object == null) {
            rl_shop.setVisibility(View.GONE);
        } else {
            rl_shop.setVisibility(View.VISIBLE);
            if (object instanceof HashMap) {
                Map<String, Object> shopInfo = (Map<String, Object>) object;
                tv_name.setText(shopInfo.get("shopName").toString());
                tv_phone.setText(shopInfo.get("phone").toString());
            } else if (object instanceof JSONObject) {
                JSONObject shopInfo = (JSONObject) object;
                tv_name.setText(shopInfo.getString("shopName"));
                tv_phone.setText(shopInfo.getString("phone"));
            }
        }
    }

    /**
     * 开启UDP监听，判断是哪个设备，然后开启配网
     */
    private void checkDeviceAndConfig() {

        final String wifiName = getIntent().getStringExtra("ssid");
        final String pwd = getIntent().getStringExtra("pwd");

        LogUtils.log(TAG, "开始监听UDP，检测设备类型");
        // Each callback records the generation, waits five seconds, then starts the write and the
        // network listener together.
        udpHelper.startUdpServer(new UdpHelper.UdpCheckCallback() {
            @Override
            public void startNewConfig() {
                LogUtils.log(TAG, "停止监听UDP,确认为2代设备");
                startConfigType = 2;
                LogUtils.log(TAG, "与涂鸦模块开始通讯(ssid:\"" + wifiName + "\",password:\"" + "******" + "\",token:\"" + newToken + "\"");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A null password goes to the second-generation call as an empty string;
                        // the first-generation path passes it unchanged.
                        TuyaConfig.getAPInstance().startConfig(wifiName, pwd == null ? "" : pwd, newToken);
                        registerWifiBroadcast();
                    }
                }, 5 * 1000);  //等待5秒再发送
            }

            @Override
            public void startTuyaConfig() {
                LogUtils.log(TAG, "停止监听UDP,确认为1代设备");
                startConfigType = 1;
                LogUtils.log(TAG, "与涂鸦模块开始通讯(ssid:" + wifiName + ",password:" + "******" + ",token:" + tuyaToken);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startTuyaWifiConfig(wifiName, pwd, tuyaToken);
                        registerWifiBroadcast();
                    }
                }, 5 * 1000);
            }
        });


    }


    /**
     * 开始配网
     */
    private void startTuyaWifiConfig(String ssid, String password, String token) {
        // With a null token no activator starts, but the caller still registers the listener, so
        // the two-minute timeout still ends in failure.
        if (token != null) {
            ActivatorBuilder builder = new ActivatorBuilder()
                    .setSsid(ssid)
                    .setContext(this)
                    .setPassword(password)
                    .setActivatorModel(ActivatorModelEnum.TY_AP)
                    .setTimeOut(120)
                    .setToken(token);
            tuyaActivator = TuyaActivator.getInstance().newActivator(builder);
            tuyaActivator.start();
        }
    }

    /**
     * 注册广播，监听系统wifi变化，以判断手机是否连上正常wifi
     */
    private void registerWifiBroadcast() {
        // Reset so that a fresh wait can yield a result.
        hasRecived = false;
        //手机网络状态变化广播
        if (netstateReceiver == null) {
            netstateReceiver = new NetStateReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);//监听wifi是否连接上
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);//监听wifi的打开与关闭
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity and Wi-Fi network state broadcasts are sticky, so onReceive may run at once
        // with the current network and report success right away.
        registerReceiver(netstateReceiver, filter);

        //发送配网信息两分钟内没响应，提示错误
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showErrorResult();
            }
        }, 2 * 60 * 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (netstateReceiver != null) {
            unregisterReceiver(netstateReceiver);
            netstateReceiver = null;
        }
        // Drops pending config, timeout and step-4 runnables so none run after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
        if (tuyaActivator != null) {
            try {
                // Stop comes before onDestroy; errors from the SDK are only printed so the rest of
                // the cleanup still runs.
                tuyaActivator.stop();
                tuyaActivator.onDestroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (timer != null) {
            timer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        if (udpHelper != null) {
            udpHelper.stopReciveUdp();
        }

    }

    /**
     * 显示错误结果
     */
    private void showErrorResult() {
        // Cancelling freezes the bar at its current value.
        if (timer != null) {
            timer.cancel();
        }

        ll_writing.setVisibility(View.GONE);
        ll_write_result.setVisibility(View.VISIBLE);
        iv_write_result.setImageResource(R.mipmap.big_red_check_error);
        tv_write_result.setText("写入失败");
        // Once failure is shown, a later return to a normal wifi no longer counts as success.
        hasRecived = true;
        // Clears the pending config and success runnables so a result already shown cannot be
        // followed by step 4.
        handler.removeCallbacksAndMessages(null);
        tv_rewrite.setVisibility(View.VISIBLE);
    }

    /**
     * 显示成功结果
     */
    private void showSuccessResult() {
        if (timer != null) {
            timer.cancel();
        }
        // Only the first-generation path creates an activator; the second-generation write through
        // TuyaConfig is not stopped here.
        if (tuyaActivator != null) {
            try {
                tuyaActivator.stop();
                tuyaActivator.onDestroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The one-second delay keeps this screen visible before moving on.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // This also removes the two-minute failure timeout, which is still pending until
                // now.
                handler.removeCallbacksAndMessages(null);  //清除message消息
                // Success only follows registerWifiBroadcast, which runs after the type is set, so
                // the type is 1 or 2 here; for example, type 2 sends newToken.
                ModuleManager.getInstance().getConfigWifiModule().configWifiStep4(startConfigType, startConfigType == 1 ? tuyaToken : newToken, getIntent().getSerializableExtra("shopInfo"));
            }
        }, 1000);
    }


    @Override
    public void onBackPressed() {
        // Answering no just closes the dialog, so the write continues.
        new AlertDialog.Builder(ConfigWifiStep3Activity.this)
                .setMessage("是否退出配网流程")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exit is delegated to AppManager with the name of the web activity.
                        AppManager.getInstance().finishActivityUtil("WebActivity");
                    }
                }).setNegativeButton("否", null).create().show();
    }

    /**
     * 检测手机连接WiFi变化
     */
    class NetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (ConfigWifiStep3Activity.this) {
                //检测连接的wifi是哪个，如果是正常wifi，那就看token获取没有，wifi广播是否已经响应，来判断开始查询设备
                String ssid = WiFiUtil.getCurrentSSID(context);
                // Success needs both tokens, no earlier result, and an SSID not starting with
                // either device-side prefix. Any other network counts as the normal wifi the phone
                // has returned to.
                if (newToken != null && tuyaToken != null && !hasRecived && !ssid.startsWith("xiaodian-") && !ssid.startsWith("SmartLife-")) {
                    // Set before showing success because one network change can send several of
                    // the filtered broadcasts, and only the first should act.
                    hasRecived = true;
                    LogUtils.log(TAG, "手机连接到正常wifi: " + ssid + " ，准备开始设备查询");
                    showSuccessResult();
                }
            }
        }
    }
}
