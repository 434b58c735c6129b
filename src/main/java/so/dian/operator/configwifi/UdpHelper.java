/*
 * Chooses between two network-setup flows by listening once on UDP port 8899 for up to 40 seconds.
 * startUdpServer binds the socket on a new thread and blocks in receive, after posting a timeout
 * to a Handler. The datagram path, the timeout path and the bind-failure path race on hasDeal, and
 * only the winner calls back. The new flow is chosen only when the receive buffer holds a nonzero
 * byte; otherwise the Tuya flow is chosen. stopReciveUdp ends listening without any callback.
 */
package so.dian.operator.configwifi;

import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

import so.dian.framework.utils.LogUtils;

/**
 * 描述:监听UDP消息，决定使用哪种配网方式
 */
public class UdpHelper
{
    /**
     * Created with the thread that builds this helper, so the timeout runs on that thread's looper
     * and not on the worker thread.
     */
    private Handler mHandler = new Handler();
    private static final String TAG = "UdpHelper";
    private DatagramSocket server;
    /**
     * Never reset, so one instance makes a single decision: a second startUdpServer call could not
     * call back once the flag is true.
     */
    private final AtomicBoolean hasDeal = new AtomicBoolean( false );

    public void startUdpServer( final UdpCheckCallback udpCheckCallback )
    {
        //子线程中接收UDP消息
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // If the port is already bound this throws a SocketException, which is caught
                    // below, and the Tuya flow is used.
                    server = new DatagramSocket( 8899 ); //服务器接收数据的端口号
                    // Only the first 100 bytes of a datagram are kept, and they are only checked
                    // for a nonzero byte.
                    final byte[] buffer = new byte[100]; //缓存
                    final DatagramPacket packet = new DatagramPacket( buffer, buffer.length ); //用来接收数据的udp包
                    //超时处理，启动配网流程
                    mHandler.postDelayed( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            LogUtils.log( TAG, "receive UDP END" );
                            if ( hasDeal.compareAndSet( false, true ) )
                            {
                                // Closing the socket makes the blocked receive throw a
                                // SocketException; since server is set and the flag is already
                                // taken, that catch makes no second callback.
                                server.close();
                                // On this path the buffer is normally still all zeros, so the Tuya
                                // flow follows unless a datagram filled it just before the timeout
                                // took the flag.
                                if ( !checkPacketEmpty( packet.getData() ) )
                                {
                                    //使用新方式配网
                                    udpCheckCallback.startNewConfig();
                                }
                                else
                                {
                                    //到涂鸦配网页面
                                    udpCheckCallback.startTuyaConfig();
                                }

                            }
                        }
                    }, 40 * 1000 );
                    LogUtils.log( TAG, "receive UDP Start" );
                    server.receive( packet ); //接收消息
                    LogUtils.log( TAG, "receive UDP END " );
                    server.close();
                    // Fails when the timeout has already decided, so a late datagram is ignored.
                    if ( hasDeal.compareAndSet( false, true ) )
                    {
                        // A datagram of only zero bytes counts as nothing received: four bytes
                        // 0,0,0,0 lead to startTuyaConfig.
                        if ( !checkPacketEmpty( packet.getData() ) )
                        {
                            //使用新方式配网
                            udpCheckCallback.startNewConfig();
                        }
                        else
                        {
                            //到涂鸦配网页面
                            udpCheckCallback.startTuyaConfig();
                        }
                        if ( null != mHandler )
                        {
                            // A null token clears every callback on this Handler, which drops the
                            // pending 40-second timeout.
                            mHandler.removeCallbacksAndMessages( null );
                        }
                    }
                }
                catch ( SocketException e )
                {
                    e.printStackTrace();
                    // The port could not be bound, so no datagram can arrive: go on as after a
                    // timeout with nothing received.
                    if ( null == server && hasDeal.compareAndSet( false, true ) )
                    {
                        udpCheckCallback.startTuyaConfig();
                    }
                }
                catch ( IOException e )
                {
                    // Any other receive failure makes no callback here, but the timeout is already
                    // posted and will still decide.
                    e.printStackTrace();
                }
            }
        } ).start();
    }

    /*
    * 检测buffer是否为空
    * */
    public boolean checkPacketEmpty( byte[] socketBuff )
    {
        // Null counts as empty; otherwise any single nonzero byte decides, so 0,0,5 returns false.
        if ( socketBuff != null )
        {
            for ( byte tem : socketBuff )
            {
                if ( tem != 0 )
                {
                    return false;
                }
            }
        }
        return true;
    }

    //停止接收UDP消息
    public void stopReciveUdp()
    {
        // A blocked receive then throws and the worker thread ends; the pending timeout is dropped,
        // so neither callback is made.
        if ( null != server )
        {
            server.close();
        }
        mHandler.removeCallbacksAndMessages( null );
    }

    /**
     * The datagram path calls back on the worker thread and the timeout path on the Handler's
     * thread, so implementations cannot rely on one thread.
     */
    interface UdpCheckCallback
    {
        void startNewConfig();

        void startTuyaConfig();
    }


}
