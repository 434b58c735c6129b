package so.dian.operator.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import so.dian.framework.wechat.WxManager;

/**
 * WeChat answers the app here: its SDK opens "<the app's package>.wxapi.WXEntryActivity". The
 * answer goes to WxManager, which sends it on as WxConstants.ACTION_AUTH_FROM_WX.
 */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxManager.getInstance().handleIntent(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WxManager.getInstance().handleIntent(intent);
        finish();
    }
}
