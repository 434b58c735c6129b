/*
 * Runs the first step of device Wi-Fi setup. Tapping next fetches a token from the app's own
 * server, then registers a Tuya account and logs it in with the uid and password from that
 * response, and then asks the Tuya activator for a pairing token. Each step starts the next from
 * its success callback, so the calls always run in that order. Every failure path shows the same
 * toast, hides the progress dialog and clears the handler. When the Tuya token arrives, both
 * tokens, the router ssid/pwd and the shop info from the launching intent go to step two.
 */
package so.dian.operator.configwifi;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.javalong.rr.api.RetrofitHelper;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.IRegisterCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.sdk.TuyaActivator;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import so.dian.common.utils.ProgressDlgUtils;
import so.dian.framework.module.ModuleManager;
import so.dian.framework.utils.LogUtils;
import so.dian.operator.R;
import so.dian.operator.api.ServerApi;
import so.dian.operator.configwifi.bean.WifiConfigToken;

/**
 * @describe 配网流程，第一步，获取token，注册登录涂鸦云
 */
public class ConfigWifiStep1Activity extends ConfigWifiStepActivity {

    private static final String TAG = "ConfigWifiStep1Activity";
    public static final String ROUTE_PATH = "config_wifi_step1";

    /**
     * Holds only the timeout runnable posted in requestToken. removeCallbacksAndMessages(null)
     * drops everything queued here, which is how each finishing path and onPause cancel the
     * timeout.
     */
    private Handler handler = new Handler();

    private RelativeLayout rl_shop;
    private TextView tv_name;
    private TextView tv_phone;
    private TextView tv_next;

    private ProgressDlgUtils dlgUtil;

    /**
     * Kept from the server response until the Tuya token arrives, so that both tokens can be
     * handed to step two together.
     */
    private String newToken;
    /**
     * Set only in the activator-token success callback, just before step two is launched.
     */
    private String tuyaToken;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config_wifi_step1);
        setToolbar(R.id.tool_bar);

        rl_shop = (RelativeLayout) findViewById(R.id.rl_shop);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_next = (TextView) findViewById(R.id.tv_next);

        dlgUtil = new ProgressDlgUtils(this);

        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up through the whole chain and is hidden by whichever success,
                // failure or timeout path runs.
                dlgUtil.showProgressDialog("正在获取token，请稍后～");

                requestToken();
            }
        });

        initShop();

        //获取路由器信息
        String ssid = getIntent().getStringExtra("ssid");
        String pwd = getIntent().getStringExtra("pwd");

        // The password is never written to the log: a non-null value is shown as "******" and a
        // missing one as null.
        LogUtils.log(TAG, "配网流程开始(ssid:"+"\""+ssid+"\""+",password:"+"\""+(pwd == null ? null : "******")+"\")");
    }

    /**
     * Shop info may arrive as a HashMap or a fastjson JSONObject. Any other non-null Serializable
     * makes the panel visible but leaves its texts unchanged. The HashMap branch calls toString on
     * both values, so both keys must be present; JSONObject.getString yields null for a missing
     * key.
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

    private void requestToken(){
        LogUtils.log(TAG, "开始获取Token");

        // Acts as a 10000 ms (10 s) timeout. If no callback in the chain has cleared the handler
        // by then, it shows the failure toast and hides the dialog.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                toast("获取token失败，请确认网络正常后重试");
                dlgUtil.hideProgressDialog();
            }
        },10000);


        // The request runs on the io scheduler, and results are observed on the main thread so
        // that the callbacks can touch the dialog and views.
        RetrofitHelper.getInstance().getApi(ServerApi.class)
                .getToken()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<WifiConfigToken>() {
                    @Override
                    public void accept(WifiConfigToken wifiConfigToken) {
                        LogUtils.log(TAG, "获取自有云Token成功");

                        // The same response supplies the Tuya credentials, uid and pw, which are
                        // passed straight into registration.
                        newToken = wifiConfigToken.getToken();

                        //请求token成功
                        registTuya(wifiConfigToken.getUid(),wifiConfigToken.getPw());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable)  {
                        toast("获取token失败，请确认网络正常后重试");
                        dlgUtil.hideProgressDialog();
                        handler.removeCallbacksAndMessages(null);

                        LogUtils.log(TAG, "获取自有云token " + throwable.getMessage());
                    }
                });
    }


    /**
     * Called only from the server-token success callback. It forwards the same uid and pw to
     * loginTuya once registration succeeds.
     */
    public void registTuya(final String uid,final String pw){

        LogUtils.log(TAG, "开始注册涂鸦云");

        // Login is attempted only after a successful register. A register or login error is
        // reported like the other failures and closes the dialog.
        TuyaUser.getUserInstance().registerAccountWithUid("86", uid, pw, new IRegisterCallback() {
            @Override
            public void onSuccess(User user) {
                LogUtils.log(TAG, "注册涂鸦云成功 " + user.getUsername());

                //注册成功立即登录
                loginTuya(uid, pw);
            }

            @Override
            public void onError(String code, String error) {
                toast("获取token失败，请确认网络正常后重试");
                dlgUtil.hideProgressDialog();
                handler.removeCallbacksAndMessages(null);
                LogUtils.log(TAG, "注册涂鸦云失败 "+code+", error "+error);

            }
        });
    }


    /**
     * Reached only after a successful registration. On success it moves on to getToken.
     */
    public void loginTuya(String uid,String pw){
        LogUtils.log(TAG, "开始登陆涂鸦云");

        TuyaUser.getUserInstance().loginWithUid("86", uid, pw, new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                LogUtils.log(TAG, "登陆涂鸦云成功 " + user.getUsername());

                //登录成功后获取token
                getToken();
            }

            @Override
            public void onError(String code, String error) {
                toast("获取token失败，请确认网络正常后重试");
                dlgUtil.hideProgressDialog();
                handler.removeCallbacksAndMessages(null);
                LogUtils.log(TAG, "登陆涂鸦云失败 "+code+", error "+error);

            }
        });
    }



    /**
     * Last link of the chain and the only path that leaves without a toast. It clears the dialog
     * and timeout, then re-reads ssid and pwd from the intent to launch step two.
     */
    public void getToken(){
        TuyaActivator.getInstance().getActivatorToken(new ITuyaActivatorGetToken() {
            @Override
            public void onSuccess(String token) {
                LogUtils.log(TAG, "获取涂鸦云Token成功");

                tuyaToken = token;
                dlgUtil.hideProgressDialog();
                handler.removeCallbacksAndMessages(null);

                //获取路由器信息
                String ssid = getIntent().getStringExtra("ssid");
                String pwd = getIntent().getStringExtra("pwd");

                //跳转到下一步
                ModuleManager.getInstance().getConfigWifiModule().configWifiStep2(ssid, pwd, newToken, tuyaToken,getIntent().getSerializableExtra("shopInfo"));
            }

            @Override
            public void onFailure(String code, String msg) {
                toast("获取token失败，请确认网络正常后重试");
                dlgUtil.hideProgressDialog();
                handler.removeCallbacksAndMessages(null);

                LogUtils.log(TAG, "获取涂鸦云Token失败  s "+code+", s1 "+msg);

            }
        });
    }

    /**
     * Clears a pending timeout so the failure toast cannot fire after this screen leaves the
     * foreground, for example once step two has opened.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }
}
