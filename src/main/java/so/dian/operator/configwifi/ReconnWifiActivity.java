/*
 * Shows a page that asks the user to join a chosen Wi-Fi network, then watches Wi-Fi and
 * connectivity broadcasts until the device reports being on that network. onCreate reads the
 * selected ScanResult and the flow extras, then registers a receiver for three network actions.
 * The connect button opens the system Wi-Fi picker, and the receiver stays registered while that
 * picker is in front. When a broadcast finds the current SSID equal to the selected one, the
 * receiver finishes the page once and passes the network and the flow extras to the config
 * module's Wi-Fi test. onDestroy unregisters the receiver.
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
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.tuya.smart.android.device.utils.WiFiUtil;

import java.io.Serializable;

import so.dian.framework.activity.ToolbarActivity;
import so.dian.framework.module.ModuleManager;
import so.dian.operator.R;

/**
 * 描述:连接指定WiFi的页面
 */
public class ReconnWifiActivity extends ToolbarActivity implements View.OnClickListener
{
    //路由路径
    public static final String ROUTE_PATH = "reconn_wifi";
    private static final String TAG = "ReconnWifiActivity";
    private TextView tv_return;
    private TextView tv_conn;
    //选中的WiFi
    private ScanResult selelctWifi;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it hears changes for the whole life
     * of the page, including while the system picker covers it.
     */
    private NetStateReceiver netstateReceiver;
    //是否已经收到了广播
    private boolean hasRecived = false;
    //打开哪个Wifi页面
    private int openType = 1;
    /**
     * Read once in onCreate and passed on unchanged to openWifiTest, together with openType.
     */
    private Serializable param;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_reconn_wifi );
        setToolbar( R.id.tool_bar );
        //拿到选中的WiFi对象
        selelctWifi = getIntent().getParcelableExtra( "selectWifi" );
        tv_return = (TextView) findViewById( R.id.tv_return );
        tv_conn = (TextView) findViewById( R.id.tv_conn );
        tv_conn.setOnClickListener( this );
        tv_return.setOnClickListener( this );
        IntentFilter filter = new IntentFilter();
        //监听WiFi状态改变的广播
        filter.addAction( WifiManager.NETWORK_STATE_CHANGED_ACTION );
        //监听WiFi打开或者关闭的广播
        filter.addAction( WifiManager.WIFI_STATE_CHANGED_ACTION );
        //监听网络连接状态改变的广播
        filter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
        netstateReceiver = new NetStateReceiver();
        //注册广播接收者
        registerReceiver( netstateReceiver, filter );
        //是哪个页面的流程
        openType = getIntent().getIntExtra( "openType", 1 );
        param = getIntent().getSerializableExtra( "param" );
    }

    @Override
    public void onClick( View v )
    {
        int id = v.getId();
        if ( id == R.id.tv_return )
        {
            finish();
        }
        else if ( id == R.id.tv_conn )
        {
            reConn();
        }
    }

    //连接指定的WiFi
    private void reConn()
    {
        //跳转到系统WiFi列表界面，让用户手动连接
        Intent intent = new Intent();
        // The picker is started in a new task; this page is not finished here, so its receiver can
        // still see the connection the user makes there.
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.setAction( WifiManager.ACTION_PICK_WIFI_NETWORK );
        startActivity( intent );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if ( null != netstateReceiver )
        {
            //注销广播
            unregisterReceiver( netstateReceiver );
        }
    }

    class NetStateReceiver extends BroadcastReceiver
    {
        /*
        * 接收广播：
        * 当wifi打开，关闭，wifi连接状态发生变化时，会相应的收到广播
        */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // The three registered actions can each fire for a single connection change, so
            // hasRecived is checked and set under the activity lock to make the hand-off happen
            // only once.
            synchronized (ReconnWifiActivity.this){
                String ssid = WiFiUtil.getCurrentSSID( context );
                Log.e( TAG,"receiverd ssid :"+ssid );
                //判断当前连接的WiFi是否是指定的WiFi
                if ( !hasRecived&&ssid.equals( selelctWifi.SSID ) )
                {
                    hasRecived = true;
                    // minFrequency falls back to 0 when the extra is absent, and pwd and shopInfo
                    // are forwarded as read from this page's intent.
                    finish();
                    ModuleManager.getInstance().getConfigWifiModule().openWifiTest( selelctWifi, getIntent().getIntExtra( "minFrequency", 0 ), getIntent().getStringExtra( "pwd" ), getIntent().getSerializableExtra( "shopInfo" ),openType,param );
                }
            }
        }
    }

}
