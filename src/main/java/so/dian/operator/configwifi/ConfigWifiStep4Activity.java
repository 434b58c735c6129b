/*
 * After a device has been set up, this screen polls every 2 s for the device it should now find
 * online and counts down a timeout until that device appears. The startConfigType extra picks one
 * of two polls: a Tuya SDK query or a ServerApi call. The first usable result stops both loops
 * through isWhile and shows the success view. One second later it writes cloudId and mac into
 * WebActivity's intent, sets RESULT_OK, copies a colon-formatted id to the clipboard and finishes
 * WebActivity. Separately, a 1 s timer drives the countdown text and progress bar and opens a
 * dialog when time runs out.
 */
package so.dian.operator.configwifi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.javalong.rr.api.RetrofitHelper;
import com.tuya.smart.sdk.TuyaSmartRequest;
import com.tuya.smart.sdk.api.IRequestCallback;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import so.dian.framework.AppManager;
import so.dian.framework.utils.LogUtils;
import so.dian.operator.R;
import so.dian.operator.api.ServerApi;
import so.dian.operator.configwifi.bean.ConfigDevice;

/**
 * 联网成功
 */
public class ConfigWifiStep4Activity extends ConfigWifiStepActivity {
    public static final String ROUTE_PATH = "config_wifi_step4";
    private static final String TAG = "ConfigWifiStep4Activity";
    private LampTwinkleView lampTwinkleView;
    private LinearLayout ll_conn_result;
    private LinearLayout ll_connecting;
    private RelativeLayout rl_shop;
    private TextView tv_time;
    private ProgressBar pb_conn;
    private TextView tv_name;
    private TextView tv_phone;
    private Handler handler = new Handler();
    private Timer timer;
    /**
     * Seconds shown in tv_time. The value drops by one on each timer tick, the dialog opens once
     * it falls below zero, and "continue waiting" sets it back to 150.
     */
    private int timeoutSecond = 150;//默认超时时间150秒
    /**
     * Lets both polling loops reschedule themselves. It is cleared by showSuccessResult and by
     * onDestroy.
     */
    private boolean isWhile = true;
    /**
     * Progress bar value. It rises by 2 per tick from 10 and stops changing once it passes 90.
     */
    private int currentProgress = 10;//进度条初始进度
    /**
     * Set once a device is accepted, so that overlapping poll responses cannot trigger the success
     * hand-off twice.
     */
    private boolean wifiResultReceived = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_wifi_step4);
        setToolbar(R.id.tool_bar);
        pb_conn = (ProgressBar) findViewById(R.id.pb_conn);
        rl_shop = (RelativeLayout) findViewById(R.id.rl_shop);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        lampTwinkleView = (LampTwinkleView) findViewById(R.id.lampTwink);
        ll_conn_result = (LinearLayout) findViewById(R.id.ll_conn_result);
        ll_connecting = (LinearLayout) findViewById(R.id.ll_connecting);
        tv_time = (TextView) findViewById(R.id.tv_time);
        lampTwinkleView.setMillisDelay(200);
        startTimer();
        // Type 1 uses the Tuya query and type 2 uses ServerApi. Any other value starts no polling,
        // so only the countdown runs.
        int startConfigType = getIntent().getIntExtra("startConfigType", 1);
        String token = getIntent().getStringExtra("token");
        if (startConfigType == 1) {//一期
            // A 14-character token keeps only its 8 characters at index 2 through 9, dropping 2 in
            // front and 4 at the end. Any other length, or null, shows a toast and then polls with
            // the token unchanged.
            if (token != null && token.length() == 14) {
                token = token.substring(2, token.length() - 4);
            } else {
                toast("token错误");
            }
            LogUtils.log(TAG, "使用通用接口查询涂鸦设备列表，APItoken为" + token);
            whileStartTuyaRequest(token);
        } else if (startConfigType == 2) {//2期
            LogUtils.log(TAG, "使用云接口查询2期设备列表，APItoken为" + token);
            whileStartNewConfigRequest(token);
        }
        initShop();
    }

    private void initShop() {
        // Shop details come in as either a HashMap or a fastjson JSONObject, both keyed by
        // shopName and phone. Any other Serializable type leaves the row visible with its texts
        // untouched.
        Serializable shopInfo = getIntent().getSerializableExtra("shopInfo");
        if (shopInfo == null) {
            rl_shop.setVisibility(View.GONE);
        } else {
            rl_shop.setVisibility(View.VISIBLE);
            if (shopInfo instanceof HashMap) {
                Map map = (Map<String, String>) shopInfo;
                tv_name.setText(map.get("shopName").toString());
                tv_phone.setText(map.get("phone").toString());
            } else if (shopInfo instanceof JSONObject) {
                JSONObject json = (JSONObject) shopInfo;
                tv_name.setText(json.getString("shopName"));
                tv_phone.setText(json.getString("phone"));
            }
        }
    }

    /**
     * 2期
     */
    private void whileStartNewConfigRequest(final String token) {
        // Each call sends one request and, while isWhile holds, queues the next call 2 s later
        // without waiting for the answer. Requests can therefore overlap.
        ServerApi api = RetrofitHelper.getInstance().getApi(ServerApi.class);
        api.getDeviceList(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<ConfigDevice>>() {
                    @Override
                    public void accept(List<ConfigDevice> configDevices) {
                        // Only a non-empty list is accepted, and its first device is shown. Empty
                        // lists and errors, which the second consumer ignores, leave the loop
                        // running.
                        if (configDevices != null && configDevices.size() > 0 && !wifiResultReceived) {
                            LogUtils.log(TAG, "2期配网，联网成功 " + configDevices.toString());
                            showSuccessResult(configDevices.get(0));
                            wifiResultReceived = true;
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                    }
        });
        // This check runs after the request is sent. The call already queued when success clears
        // isWhile still sends one last request, and the flag above discards its answer.
        if (isWhile) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    whileStartNewConfigRequest(token);
                }
            }, 2000);
        }
    }

    /**
     * 1期
     */
    private void whileStartTuyaRequest(final String token) {
        // Polls the Tuya API "tuya.m.device.list.token" with the token, on the same 2 s
        // self-rescheduling loop as the ServerApi path.
        Map<String, Object> map = new HashMap<>();
        map.put("token", token);
        TuyaSmartRequest.getInstance().requestWithApiName("tuya.m.device.list.token", "2.0",
                map, new IRequestCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // Success needs the first element of successDevices to carry both id and
                        // uuid. A missing array or an empty array throws inside the try, the
                        // exception is only printed, and polling goes on.
                        if (result != null && ((JSONObject) result).size() > 0 && !wifiResultReceived) {
                            LogUtils.log(TAG, "1期配网, 联网成功 " + result);
                            try {
                                JSONObject res = ((JSONObject) result).getJSONArray("successDevices").getJSONObject(0);
                                if (res.containsKey("id") && res.containsKey("uuid")) {
                                    // The flag is set only for a complete entry, so a partial
                                    // entry lets later polls try again.
                                    wifiResultReceived = true;
                                    showSuccessResult(res);
                                } else {
                                    LogUtils.log(TAG, "not contains id or uuid");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg) {

                    }
                }
        );
        if (isWhile) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    whileStartTuyaRequest(token);
                }
            }, 2000);
        }
    }

    private void showSuccessResult(final Object result) {
        // Clearing isWhile ends rescheduling in both loops, whichever one called this method.
        isWhile = false;
        ll_connecting.setVisibility(View.GONE);
        ll_conn_result.setVisibility(View.VISIBLE);
        LogUtils.upload(this, true);
        // The hand-off waits 1 s on the handler. Because onDestroy clears the handler, leaving the
        // screen within that second drops the hand-off entirely.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The result goes into WebActivity's own intent through setResult. By Android's
                // result mechanism, those extras reach whatever started WebActivity for a result.
                Activity activity = AppManager.getInstance().getActivityUtil("WebActivity");
                if (activity == null) {
                    toast("系统异常，请重启app～");
                } else {
                    Log.e(TAG, "activity :" + activity);
                    // A ConfigDevice supplies cloud_id and mac, while a JSONObject supplies id and
                    // uuid. Both are written as the same cloudId and mac extras.
                    if (result instanceof ConfigDevice) {
                        ConfigDevice mqttDevice = (ConfigDevice) result;
                        toast("配置成功");
                        String cloudId = mqttDevice.getCloud_id();
                        Intent intent = activity.getIntent();
                        intent.putExtra("cloudId", cloudId);
                        intent.putExtra("mac", mqttDevice.getMac());
                        activity.setResult(Activity.RESULT_OK, intent);
                        copyMacId(cloudId);
                    } else if (result instanceof JSONObject) {
                        JSONObject config = (JSONObject) result;
                        toast("配置成功");
                        String cloudId = config.getString("id");
                        String macId = config.getString("uuid");
                        Intent intent = activity.getIntent();
                        intent.putExtra("cloudId", cloudId);
                        intent.putExtra("mac", macId);
                        activity.setResult(Activity.RESULT_OK, intent);
                        copyMacId(cloudId);
                    }
                    // WebActivity is finished even when the result matches neither type.
                    AppManager.getInstance().finishActivityUtil("WebActivity");
                }
            }
        }, 1000);
    }

    /**
     * Takes the last 12 characters of cloudId and joins them in pairs with colons. For example,
     * "xx0a1b2c3d4e5f" yields "0a:1b:2c:3d:4e:5f".
     */
    private void copyMacId(String cloudId) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(cloudId) && cloudId.length() >= 12) {
            //截取后十二位
            String macId = cloudId.substring(cloudId.length() - 12);
            //每隔两个添加一个冒号(:)
            for (int i = 0; i < 6; i++) {
                sb.append(macId.substring(i * 2, i * 2 + 2)).append(":");
            }
        }
        // Removes the trailing colon. If cloudId is empty or shorter than 12 characters, the
        // builder stays empty and an empty string is copied.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        // 得到剪贴板管理器
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(sb);
    }

    /**
     * Ticks immediately and then every 1000 ms. "Continue waiting" calls this again, building a
     * fresh Timer after the old one was cancelled.
     */
    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread. Posting to handler moves the
                // view updates onto the main thread, where handler was created.
                handler.post(new Runnable() {//解决多线程问题
                    @Override
                    public void run() {
                        // The first tick shows "150s". Ticks 1 through 151 show 150 down to 0, and
                        // tick 152 sees -1 and opens the dialog.
                        if (timeoutSecond >= 0) {
                            tv_time.setText((timeoutSecond--) + "s");
                            // Progress is set to 10, 12, …, 90 over 41 ticks. After that
                            // currentProgress is 92 and the bar stays at 90.
                            if (currentProgress <= 90) {
                                pb_conn.setProgress(currentProgress);
                                currentProgress += 2;
                            }
                        } else {
                            // Cancelling the timer here stops further ticks, so each countdown
                            // opens at most one dialog.
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            new AlertDialog.Builder(ConfigWifiStep4Activity.this)
                                    .setCancelable(false).setTitle("提示")
                                    .setPositiveButton("继续等待", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //重置超时时间
                                            timeoutSecond = 150;
                                            currentProgress = 10;
                                            startTimer();
                                        }
                                    })
                                    .setNegativeButton("重新配网", new DialogInterface.OnClickListener()

                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // "Reconfigure network" finishes the Wi-Fi picking
                                            // screen through AppManager.
                                            AppManager.getInstance().finishActivityUtil(PickTestWifiActivity.class);
                                        }
                                    })
                                    .setMessage("蓝灯快闪表示设备联网过程中遇到如：WiFi密码错误、网络信号差及设备与商家网络不兼容等原因，建议重新配网\r\n\r\n灯光熄灭，建议继续等待")
                                    .create()
                                    .

                                    show();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling loops. Clearing the handler also drops queued polls, pending ticks and
        // any pending success hand-off.
        isWhile = false;
        if (timer != null) {
            timer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        LogUtils.upload(this, true);
    }

    @Override
    public void onBackPressed() {
        // Back does not close this screen directly. Confirming finishes WebActivity, and declining
        // just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setMessage("是否退出配网流程")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppManager.getInstance().finishActivityUtil("WebActivity");
                    }
                })
                .setNegativeButton("否", null)
                .create()
                .show();
    }
}
