/*
 * Checks a chosen Wi-Fi network before setup and shows pass or fail marks for signal level, band
 * and stability. onCreate evaluates level and band, records the result in both fit and preIsFit,
 * and starts pingNetwork. pingNetwork hides the buttons, waits five seconds, runs a blocking ping
 * on a worker thread and posts the result back to the main thread; the pingRun counter drops
 * results from runs that a retest or onDestroy has replaced. The result then sets button labels by
 * openType, and onClick, next and cancel use the same openType and fit to start setup, close the
 * tracked WebActivity or send it a cancel flag.
 */
package so.dian.operator.configwifi;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;

import so.dian.framework.AppManager;
import so.dian.framework.activity.ToolbarActivity;
import so.dian.framework.module.ModuleManager;
import so.dian.framework.utils.PingUtils;
import so.dian.operator.R;
import so.dian.operator.utils.NetUtils;

/**
 * 描述:WiFi检测
 */
public class WifiTestActivity extends ToolbarActivity implements View.OnClickListener
{
    //路由路径
    public static final String ROUTE_PATH = "wifi_test";
    private ScanResult selectWifi;
    private TextView tv_next;
    private TextView tv_cancel;
    private TextView tv_wifi_name;
    private TextView tv_wifi_type;
    private TextView tv_wifi_level;
    private TextView tv_wifi_stable;
    private TextView tv_2G;
    private ProgressBar pb_wifi_level;
    private ImageView iv_wifi_type;
    private ImageView iv_wifi_level;
    private ImageView iv_wifi_stable;
    private LinearLayout ll_error;
    private TextView tv_error;
    /**
     * Main-thread handler shared by the delayed test start and the result posting, so clearing it
     * cancels both kinds of pending work.
     */
    private Handler handler = new Handler();
    //错误提示语
    private String errorMsg;
    //WiFi是否合格
    private boolean fit = true;
    //原始标识，用来保存默认状态
    private boolean preIsFit = true;
    //打开哪个Wifi页面
    private int openType = 1;
    /**
     * Cast from the serializable extra; it is null when the extra is absent, and
     * checkParamAndSetButtonText tests for that.
     */
    private Map<String,String> param;
    //第几次稳定性测试，只显示最近一次的结果
    private int pingRun = 0;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_wifitest );
        setToolbar( R.id.tool_bar );
        //得到选中的WiFi对象
        selectWifi = getIntent().getParcelableExtra( "selectWifi" );
        tv_next = (TextView) findViewById( R.id.tv_next );
        tv_cancel = (TextView) findViewById( R.id.tv_cancel );
        tv_2G = (TextView) findViewById( R.id.tv_2g );
        tv_wifi_name = (TextView) findViewById( R.id.tv_wifi_name );
        tv_wifi_type = (TextView) findViewById( R.id.tv_wifi_type );
        tv_wifi_level = (TextView) findViewById( R.id.tv_wifi_level );
        tv_wifi_stable = (TextView) findViewById( R.id.tv_wifi_stable );
        pb_wifi_level = (ProgressBar) findViewById( R.id.pb_wifi_level );
        iv_wifi_type = (ImageView) findViewById( R.id.iv_wifi_type );
        iv_wifi_level = (ImageView) findViewById( R.id.iv_wifi_level );
        iv_wifi_stable = (ImageView) findViewById( R.id.iv_wifi_stable );
        ll_error = (LinearLayout) findViewById( R.id.ll_error );
        tv_error = (TextView) findViewById( R.id.tv_error );
        tv_wifi_name.setText( "" + selectWifi.SSID );
        //信号强度
        tv_wifi_level.setText( "" + selectWifi.level );
        //检测WiFi信号强度
        if ( selectWifi.level > -70 )
        {
            iv_wifi_level.setImageResource( R.mipmap.green_check_ok );
        }
        else
        {
            // A level of -70 or lower fails, so -65 passes and -72 fails. preIsFit is cleared as
            // well, so a later retest keeps this failure.
            iv_wifi_level.setImageResource( R.mipmap.red_check_error );
            fit = false;
            preIsFit = false;
            errorMsg = "WiFi强度平均值低于-70";
        }
        //WiFi频率
        int minFrequency = getIntent().getIntExtra( "minFrequency", 0 );
        //判断是否是5GWiFi信号
        boolean is5g = NetUtils.is5GHz( minFrequency );
        // The label reads band then frequency, such as 2.4G 2412MHz when is5GHz returns false for
        // 2412; a missing extra gives 0MHz.
        String typeWifiFre;
        if ( is5g )
        {
            typeWifiFre = "5G";
        }
        else
        {
            typeWifiFre = "2.4G";
        }
        //WiFi类型
        tv_wifi_type.setText( typeWifiFre + " " + minFrequency + "MHz" );
        //检测WiFi类型
        if ( is5g )
        {
            iv_wifi_type.setImageResource( R.mipmap.red_check_error );
            fit = false;
            preIsFit = false;
            // This overwrites the signal message, so when both checks fail the 5G message is the
            // one shown.
            errorMsg = "WiFi信号为5G";
        }
        else
        {
            iv_wifi_type.setImageResource( R.mipmap.green_check_ok );
        }
        //开始WiFi稳定性检测
        pingNetwork();
        // The listeners are set after pingNetwork has hidden the buttons, and they only become
        // usable once the result shows them again.
        tv_next.setOnClickListener( this );
        tv_cancel.setOnClickListener( this );
        tv_2G.setOnClickListener( this );
        //判断是否是从webActivity点击进来的
        openType = getIntent().getIntExtra( "openType", 1 );
        // Read after pingNetwork starts, which is fine because the result that uses openType and
        // param arrives at least five seconds later.
        param = (Map<String, String>) getIntent().getSerializableExtra( "param" );
    }

    @Override
    public void onClick( View v )
    {
        // In flow 2 the buttons change roles with fit: when the network fails, tv_next cancels and
        // tv_cancel proceeds, matching the labels set after the ping.
        int id = v.getId();
        //从H5页面进入的流程
        if ( openType == 2 )
        {
            //下一步按钮
            if ( id == R.id.tv_next )
            {
                //判断是否正在测试
                if ( tv_wifi_stable.getText().toString().equals( "正在测试中～" ) )
                {
                    // The running state is detected only by matching the label to the exact text
                    // that pingNetwork sets, so both strings must stay the same.
                    toast( "正在测试网络，请稍后～" );
                }
                else if ( !fit )
                {
                    //取消安装
                    cancel();
                }
                else
                {
                    //赋值之后退出本页面，回到app的H5页面
                    next();
                }
            }
            else if ( id == R.id.tv_cancel )
            {
                //留下安装
                if ( !fit )
                {
                    //赋值之后退出本页面，回到app的H5页面
                    next();
                }
                else
                {
                    // With a passing network in flow 2, the cancel button declines installation.
                    cancel();
                }
            }
        }
        //正常开始配网流程
        else
        {
            //下一步按钮
            if ( id == R.id.tv_next )
            {
                //判断是否正在测试
                if ( tv_wifi_stable.getText().toString().equals( "正在测试中～" ) )
                {
                    // Flow 1 proceeds even when checks failed; the user decides after seeing the
                    // marks.
                    toast( "正在测试网络，请稍后～" );
                }
                else
                {
                    //启动配网逻辑
                    next();
                }
            }
            else if ( id == R.id.tv_cancel )
            {
                //取消逻辑
                cancel();
            }
            else if ( id == R.id.tv_2g )
            {
                //2g按钮点击，关闭WebActivity，重新扫码
                Activity activity = AppManager.getInstance().finishActivityUtil( "WebActivity" );
                //到webActivity重新启动二维码扫描
                ModuleManager.getInstance().getOperatorModule().scanCode( 105, activity, getIntent().getSerializableExtra( "shopInfo" ) );
            }
        }
    }

    /*
    * 不安装按钮逻辑，两种情况(1)普通配网应用,则关闭WebActivity(2)从H5的import的配网应用，则通知H5关闭页面,关闭WiFiTestActivity
    * */
    private void cancel()
    {
        //不安装按钮逻辑
        switch ( openType )
        {
            // Flow 1 only closes the WebActivity tracked by AppManager, and no result is sent to
            // it.
            case 1:
                //(1)普通配网应用,则关闭WebActivity
                AppManager.getInstance().finishActivityUtil( "WebActivity" );
                break;
            case 2:
                //(2)从H5的import的配网应用，则通知H5关闭页面,关闭WiFiTestActivity
                Activity activity = AppManager.getInstance().getActivityUtil( "WebActivity" );
                if ( null != activity )
                {
                    //将页面选择传回到web页面,告诉web页面取消安装
                    Intent intent = new Intent();
                    // true tells the web page that installation was declined; next sends false on
                    // the same key.
                    intent.putExtra( "cancel", true );
                    activity.setResult( Activity.RESULT_OK, intent );
                    //finish掉webviewActivity
                    AppManager.getInstance().finishActivityUtil( "WebActivity" );
                }
                break;
        }
    }

    /*
    * 下一步逻辑，两种情况(1)普通配网应用,则直接启动配网流程(2)从H5的import的配网应用，则通知H5关闭页面，回到app原生配网流程
    * */
    private void next()
    {
        // An openType other than 1 or 2 makes this a no-op, as it does in cancel.
        switch ( openType )
        {
            case 1:
                //启动配网流程
                ModuleManager.getInstance().getConfigWifiModule().configWifiStep1( selectWifi.SSID, getIntent().getStringExtra( "pwd" ), getIntent().getSerializableExtra( "shopInfo" ) );
                break;
            case 2:
                //赋值给webviewActivity
                Activity activity = AppManager.getInstance().getActivityUtil( "WebActivity" );
                if ( null != activity )
                {
                    //将页面选择传回到web页面
                    Intent intent = new Intent();
                    intent.putExtra( "cancel", false );
                    activity.setResult( Activity.RESULT_OK, intent );
                    //finish掉webviewActivity
                    AppManager.getInstance().finishActivityUtil( "WebActivity" );
                }
                break;
        }
    }

    //稳定性测试
    private void pingNetwork()
    {
        //移除消息队列
        handler.removeCallbacksAndMessages( null );
        // Each run takes a new number, and its result is applied only if pingRun still equals it
        // when the result arrives.
        final int run = ++pingRun;
        //进度条动画显示WiFi强度
        handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                // The bar animates to level plus 100, so a level of -60 ends at 40.
                ObjectAnimator animator = ObjectAnimator.ofInt( pb_wifi_level, "progress", 0, selectWifi.level + 100 );
                animator.setDuration( 1000 ).start();
            }
        } );
        //隐藏按钮
        ll_error.setVisibility( View.GONE );
        tv_cancel.setVisibility( View.GONE );
        tv_next.setVisibility( View.GONE );
        tv_2G.setVisibility( View.GONE );
        // Restores the level and band result, so a failed ping from an earlier run does not carry
        // into a retest.
        fit = preIsFit;
        //正在测试文字提示
        tv_wifi_stable.setText( "正在测试中～" );
        iv_wifi_stable.setImageResource( R.mipmap.green_progress );
        //旋转图片，显示正在测试
        RotateAnimation rAnim = new RotateAnimation( 0f,
                360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f );
        LinearInterpolator lir = new LinearInterpolator();
        rAnim.setInterpolator( lir );
        rAnim.setRepeatMode( Animation.RESTART );
        rAnim.setDuration( 1500 );
        // Repeats forever, so the icon spins until clearAnimation runs with the ping result.
        rAnim.setRepeatCount( Animation.INFINITE );
        iv_wifi_stable.startAnimation( rAnim );
        //延时5s执行稳定性测试
        handler.postDelayed( new Runnable()
        {
            @Override
            public void run()
            {
                //子线程执行稳定性测试，避免阻塞主线程
                new Thread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //稳定性测试
                        final String pingResult = PingUtils.pingTest();
                        //结果反馈到主线程
                        handler.post( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A retest or leaving the page has started over; this result is stale.
                                if ( run != pingRun )
                                {
                                    return;
                                }
                                //显示文字提示
                                tv_wifi_stable.setText( pingResult );
                                //停止动画
                                iv_wifi_stable.clearAnimation();
                                // Only the exact text 网络良好 counts as stable; any other returned
                                // text marks the network unfit.
                                if ( pingResult.equals( "网络良好" ) )
                                {
                                    iv_wifi_stable.setImageResource( R.mipmap.green_check_ok );
                                }
                                else
                                {
                                    iv_wifi_stable.setImageResource( R.mipmap.red_check_error );
                                    fit = false;
                                    // The ping message is used only when neither the level check
                                    // nor the band check set a message.
                                    if ( TextUtils.isEmpty( errorMsg ) )
                                    {
                                        errorMsg = "网络不稳定";
                                    }
                                }
                                //如果是从webActivity点击进来的，显示不同的按钮 与错误信息
                                if ( openType == 2 )
                                {
                                    // When the network fails, tv_next is labelled as declining and
                                    // tv_cancel as installing anyway, which matches how onClick
                                    // treats them in flow 2.
                                    if ( !fit )
                                    {
                                        tv_next.setText( "取消，不再安装" );
                                        tv_cancel.setText( "一定要安装" );
                                        ll_error.setVisibility( View.VISIBLE );
                                        tv_error.setText( errorMsg );
                                        tv_cancel.setBackground( getResources().getDrawable( R.drawable.bg_26c541_r7 ) );
                                        tv_next.setBackgroundColor( Color.WHITE );
                                        tv_cancel.setTextColor( Color.WHITE );
                                        tv_next.setTextColor( Color.parseColor( "#767676" ) );
                                    }
                                    else
                                    {
                                        tv_next.setText( "确定" );
                                        tv_cancel.setText( "取消" );
                                        tv_next.setBackground( getResources().getDrawable( R.drawable.bg_26c541_r7 ) );
                                        tv_cancel.setBackgroundColor( Color.WHITE );
                                        tv_cancel.setTextColor( Color.parseColor( "#767676" ) );
                                        tv_next.setTextColor( Color.WHITE );
                                    }
                                    //判断param里是否存在动态传过来的下一步取消文字
                                    checkParamAndSetButtonText();
                                    tv_cancel.setVisibility( View.VISIBLE );
                                    tv_next.setVisibility( View.VISIBLE );
                                }
                                else if ( openType == 1 )
                                {
                                    //普通正常流程
                                    tv_cancel.setVisibility( View.VISIBLE );
                                    tv_next.setVisibility( View.VISIBLE );
                                    // The rescan-for-2.4G button appears only in flow 1 and only
                                    // when a check failed.
                                    if ( !fit )
                                    {
                                        tv_2G.setVisibility( View.VISIBLE );
                                    }
                                    else
                                    {
                                        tv_next.setTextColor( Color.WHITE );
                                        tv_next.setBackground( getResources().getDrawable( R.drawable.bg_26c541_r7 ) );
                                    }
                                }
                            }
                        } );
                    }
                } ).start();
            }
        }, 5000 );
    }

    /*
    * 判断params中是否存有自定义的按钮显示文字
    * */
    private void checkParamAndSetButtonText()
    {
        // Both custom texts must be non-empty. When the network fails they swap, so cancelText
        // goes on tv_next, the button that declines in that state.
        if ( null != param )
        {
            //取消按钮自定义显示文字
            String cancelText = param.get( "cancelText" );
            //提交按钮自定义显示文字
            String submitText = param.get( "submitText" );
            //如果cancelText和submitText存在
            if ( !TextUtils.isEmpty( cancelText ) && !TextUtils.isEmpty( submitText ) )
            {
                //如果是good
                if ( fit )
                {
                    tv_cancel.setText( cancelText );
                    tv_next.setText( submitText );
                }
                else
                {
                    tv_cancel.setText( submitText );
                    tv_next.setText( cancelText );
                }
            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.menu_wifi_test, menu );
        // Returning true makes the menu with the retest item show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();
        // Retest runs pingNetwork again, which clears the pending work and takes a new run number.
        if ( id == R.id.action_retest )
        {
            //重新检测
            pingNetwork();
        }
        // Every selected item is reported as handled, including ones other than retest.
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes the pending delayed test and queued UI updates, and makes a running test's later
        // result stale, so they do not run after the page is destroyed.
        handler.removeCallbacksAndMessages( null );
        // Raising the counter makes a test that is still running drop its result when it posts
        // back.
        pingRun++;
    }
}
