/*
 * Entry screen that requests location, storage, phone-state and camera permissions, opens the web
 * project at the base URL chosen by AppConfig.ENV_TYPE, then finishes itself straight away. Its
 * start button repeats the same URL choice, and its test button opens a bridge test page bundled
 * in the assets. Permission results are passed on to PermissionManager.
 */
package so.dian.operator.activity;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import so.dian.framework.PermissionManager;
import so.dian.framework.activity.BaseActivity;
import so.dian.framework.config.AppConfig;
import so.dian.operator.MainModule;
import so.dian.operator.R;

public class MainActivity extends BaseActivity {

    public static final String ROUTER_PATH = "home";

    private Context mContext;

    private Button mStartBtn;
    private Button mTestBtn;
    PermissionManager mPermissionManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;

        mStartBtn = (Button) findViewById(R.id.btn_start);
        mTestBtn = (Button)findViewById(R.id.btn_test);
        mStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ENV_TYPE picks the base URL: 1 uses PRODUCT_URL, 2 DEBUG_URL, 3 YF_URL and 4
                // ENV_CUSTOM_IP. Any other value opens nothing. WEB_PROJECT is appended to
                // whichever base is chosen.
                if(AppConfig.ENV_TYPE==2){
                    String url = AppConfig.DEBUG_URL + AppConfig.WEB_PROJECT;
                    MainModule.getInstance().openWeb(url);
                }else if(AppConfig.ENV_TYPE==1){
                    String url = AppConfig.PRODUCT_URL + AppConfig.WEB_PROJECT;
                    MainModule.getInstance().openWeb(url);
                }else if(AppConfig.ENV_TYPE==3){
                    String url = AppConfig.YF_URL + AppConfig.WEB_PROJECT;
                    MainModule.getInstance().openWeb(url);
                }else if(AppConfig.ENV_TYPE==4){
                    String url = AppConfig.ENV_CUSTOM_IP + AppConfig.WEB_PROJECT;
                    MainModule.getInstance().openWeb(url);
                }
            }
        });

        mTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loaded from the app's assets folder rather than from a server.
                String url = "file:///android_asset/testbridge.html";
                MainModule.getInstance().openWeb(url);
            }
        });

        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA};
        mPermissionManager = new PermissionManager(this);
        // The request starts before the web page is opened, and the answers come back through
        // onRequestPermissionsResult below.
        mPermissionManager.checkAndRequestPermission(permissions);

        // Same choice as the start button, made once at creation so the web page opens without a
        // tap.
        if(AppConfig.ENV_TYPE==2){
            String url = AppConfig.DEBUG_URL + AppConfig.WEB_PROJECT;
            MainModule.getInstance().openWeb(url);
        }else if(AppConfig.ENV_TYPE==1){
            String url = AppConfig.PRODUCT_URL + AppConfig.WEB_PROJECT;
            MainModule.getInstance().openWeb(url);
        }else if(AppConfig.ENV_TYPE==3){
            String url = AppConfig.YF_URL + AppConfig.WEB_PROJECT;
            MainModule.getInstance().openWeb(url);
        }else if(AppConfig.ENV_TYPE==4){
            String url = AppConfig.ENV_CUSTOM_IP + AppConfig.WEB_PROJECT;
            MainModule.getInstance().openWeb(url);
        }
        // Closes this activity right after the page is requested, whichever ENV_TYPE branch ran,
        // including when none matched.
        finish();

    }

    @Override
    public void onRequestPermissionsResult(int requestcode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestcode, permissions, grantResults);
        // Hands the grant results to the same PermissionManager that made the request.
        mPermissionManager.onRequestPermissionsResult(requestcode, permissions, grantResults);
    }
}
