/*
 * Runs a firmware upgrade of a Bluetooth device from a web view. updateFireware fetches the
 * device's MAC and three encrypted commands. Each later step starts from the previous step's
 * callback: sync and read the version, ask the server for an upgrade package, download it, then
 * stream it in timed 20-byte packets. After that it waits for the device to restart, reconnects
 * and sends the new version back to the server. Progress and failures go to the page through
 * callJsBridge. The instance holds mutable state between steps, and subs owns every pending timer
 * and request until clear() replaces it.
 */
package so.dian.framework.utils

import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.Build
import android.util.Log

import com.alibaba.fastjson.JSONObject
import com.clj.fastble.conn.BleGattCallback
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.javalong.rr.api.RetrofitHelper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.Arrays
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32

import okhttp3.ResponseBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

import so.dian.common.utils.HexUtils
import so.dian.framework.ble.BluetoothManager
import so.dian.framework.ble.OnBluetoothNotifyListener
import so.dian.framework.web.VideoEnabledWebView

class BluetoothUpdateFirewareHelper {

    /**
     * Values sent as "state" to the page; FAILED and CHECKED are terminal and trigger clear()
     * inside callJsBridge.
     */
    val STATE_PREPARE = 1 //蓝牙升级预备
    val STATE_SENDING = 2 //蓝牙传输升级包
    val STATE_UPGRADING = 3 //蓝牙升级中
    val STATE_UPGRADED = 4 //蓝牙升级完成待校验
    val STATE_CHECKED = 5 //蓝牙升级状态校验完成
    val STATE_FAILED = 6 //蓝牙升级失败
    init {
        // Registers the API interface so the getApi calls below can resolve it.
        RetrofitHelper.getInstance().registerApi(BluetoothUpdateApi::class.java)
    }

    /**
     * Target device address and the three command objects, filled by updateFireware before any
     * Bluetooth step reads them.
     */
    var mac = "";
    var syncCMD: JSONObject? = null
    var timeCMD: JSONObject? = null
    var upgradeCMD: JSONObject? = null
    var mDeviceNo: String? = null
    /**
     * Set from the upgrade package in step 2 and included in every JS payload, so it is null in
     * payloads sent before then.
     */
    var newVersion: String? = null
    /**
     * While true, callJsBridge drops every message, which hides callbacks during the device's
     * restart window.
     */
    var isWaiting = false
    /**
     * Holds every subscription so clear() can cancel pending timers and requests at once; it is
     * replaced rather than reused.
     */
    var subs = CompositeDisposable()
    val CALL_HANDLE_NAME = "onUpdateFireware"
    /**
     * Entry point: the server reply supplies the MAC and commands, then step 1 runs with a
     * listener that forwards the device's notify data to getUpdateDeviceVersion.
     */
    fun updateFireware(deviceNo: String,webView: VideoEnabledWebView) {
        mDeviceNo = deviceNo;
        subs.add(RetrofitHelper.getInstance().getApi(BluetoothUpdateApi::class.java)
            .getBlueToothInfo(deviceNo)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<JSONObject> {
                mac = it.getString("mac")
                syncCMD = it.getJSONObject("syncCMD")
                timeCMD = it.getJSONObject("timeCMD")
                upgradeCMD = it.getJSONObject("upgradeCMD")
                writeDataAndGetVersion(webView,object:OnBluetoothNotifyListener{
                    override fun onNotify(notifyData: String) {
                        getUpdateDeviceVersion(mDeviceNo!!,notifyData,webView);
                    }

                    override fun onError(erroMsg: String) {
                        callJsBridge(webView,STATE_FAILED,"蓝牙写入失败:"+erroMsg)
                    }
                })
            },Consumer {
                callJsBridge(webView,STATE_FAILED,it.message)
            }))
    }

    //第1步
    internal fun writeDataAndGetVersion(webView: VideoEnabledWebView,listener: OnBluetoothNotifyListener) {
        // getIntValue returns a primitive, so the type is null only when syncCMD itself is null.
        var syncCmdEncrypt = syncCMD?.getString("bluetoothCmdEncrypt")
        var bluetoothCmdType = syncCMD?.getIntValue("bluetoothCmdType")
        if(syncCmdEncrypt==null || bluetoothCmdType == null){
            callJsBridge(webView,STATE_FAILED,"蓝牙写入参数错误")
            return
        }
        BluetoothManager.getInstance()
            .scanMacAndConnect(mac, object : BleGattCallback() {
                override fun onServicesDiscovered(
                    gatt: BluetoothGatt?,
                    status: Int
                ) {
                    // Notifications are enabled at 1 s and the sync command written at 2 s, so the
                    // device's reply can reach listener.onNotify.
                    subs.add(Observable.timer(1, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer {
                            BluetoothManager.getInstance().enableNotfiy()
                        }))
                    subs.add(Observable.timer(2, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer {
                            BluetoothManager.getInstance().writeDeivice(
                                mac,
                                syncCmdEncrypt!!,
                                bluetoothCmdType!!,
                                listener
                            )
                        }))
                }

                override fun onConnectSuccess(gatt: BluetoothGatt?, status: Int) {

                }

                override fun onDisConnected(
                    gatt: BluetoothGatt?,
                    status: Int,
                    exception: BleException?
                ) {
                    // A disconnect at any point after this connection reports FAILED, unless
                    // isWaiting suppresses it.
                    callJsBridge(webView,STATE_FAILED,"蓝牙断开"+exception?.description)
                }

                override fun onConnectError(exception: BleException?) {
                    callJsBridge(webView,STATE_FAILED,"蓝牙连接错误:"+exception?.description)
                }
            })
    }



    /**
     * Sends the device's encrypted reply to the server; on success it reports PREPARE and passes
     * the "upGrade" object into step 2.
     */
    internal fun getUpdateDeviceVersion(deviceNo:String,encryptData: String?,webView: VideoEnabledWebView) {
        subs.add(RetrofitHelper.getInstance().getApi(BluetoothUpdateApi::class.java)
            .getUpdateDeviceVersion(deviceNo,encryptData)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<JSONObject> {
                callJsBridge(webView,STATE_PREPARE,null)
                downloadFireware(it.getJSONObject("upGrade"),webView)
            },Consumer {
                callJsBridge(webView,STATE_FAILED,it.message)
            }))
    }

    //第2步
    fun downloadFireware(jsonObj: JSONObject, webView: VideoEnabledWebView) {
        // "url" is the package location and "version" becomes newVersion for all later payloads.
        var url = jsonObj.getString("url")
        newVersion = jsonObj.getString("version")
        subs.add(RetrofitHelper.getInstance().getApi(BluetoothUpdateApi::class.java)
            .download(url)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResponseBody> {
                // As in step 1, these are null only if timeCMD is null.
                var timeCmdEncrypt = timeCMD?.getString("bluetoothCmdEncrypt")
                var timeCmdType = timeCMD?.getIntValue("bluetoothCmdType")

                if(timeCmdEncrypt == null || timeCmdType == null){
                    callJsBridge(webView,STATE_FAILED,"蓝牙写入参数错误")
                    return@Consumer
                }
                // The time command is queued first; if upgradeCMD is missing below, this write has
                // already been scheduled when FAILED is reported.
                subs.add(Observable.just(0)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<Int> {
                    BluetoothManager.getInstance()
                        .writeDeivice(mac,timeCmdEncrypt,timeCmdType,null)
                }))

                var updateCmdEncrypt = upgradeCMD?.getString("bluetoothCmdEncrypt")
                var upgradeCmdType = upgradeCMD?.getIntValue("bluetoothCmdType")
                if(updateCmdEncrypt == null || upgradeCmdType == null){
                    callJsBridge(webView,STATE_FAILED,"蓝牙写入参数错误")
                    return@Consumer
                }
                // The upgrade command is written 2 s after the download completes, before any
                // packet is sent.
                subs.add(Observable.timer(2,TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<Long> {
                        BluetoothManager.getInstance()
                            .writeDeivice(mac,updateCmdEncrypt,upgradeCmdType,null)
                    }))

                // Splits the whole body into 20-byte packets; the !! assumes getUpdateBytes did
                // not return null.
                var packets = getUpdateBytes(webView.context,it.bytes())!!
                for (index in 0..packets.size - 1) {
                    // Packet index n is written at 3300 + 30·n ms, e.g. packet 0 at 3.3 s and
                    // packet 10 at 3.6 s, so all packets come after the upgrade command at 2 s.
                    subs.add(
                        Observable.timer(110L * 30 + index.toLong() * 30, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer<Long> {
                                BluetoothManager.getInstance().writeUpdateCmdToDeivice(packets.get(index))
                                // Progress is index / count × 100 to one decimal, e.g. index 2 of
                                // 5 gives "40.0"; the last packet of 5 reports "80.0".
                                callJsBridge(
                                    webView,
                                    STATE_SENDING,
                                    String.format("%.1f", index * 1f / packets.size * 100)
                                )
                                // Only the final packet's timer starts step 3.
                                if(index == packets.size - 1){
                                    waitDeviceOpenAndCheckVersion(webView)
                                }
                            },Consumer {
                                callJsBridge(webView,STATE_FAILED,"蓝牙传输升级包失败:"+it.message)
                            })
                    )
                }
            },Consumer {
                callJsBridge(webView,STATE_FAILED,it.message)
            }))
    }


    //第3步
    internal fun waitDeviceOpenAndCheckVersion(webView: VideoEnabledWebView) {
        // UPGRADING is queued on the main thread before the isWaiting flag is set, so it still
        // reaches the page.
        callJsBridge(webView,STATE_UPGRADING,null)

        subs.add(Observable.just(0)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Int> {
            isWaiting = true;
        }))

        // After 10 s the flag is cleared and the device is scanned and reconnected.
        subs.add(Observable.timer(10,TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Long> {
            isWaiting = false;
            BluetoothManager.getInstance()
                .scanMacAndConnect(mac, object : BleGattCallback() {
                    override fun onServicesDiscovered(
                        gatt: BluetoothGatt?,
                        status: Int
                    ) {
                        // On reconnection it reports UPGRADED and reruns step 1, which opens its
                        // own scan-and-connect, with a listener that routes the new version to
                        // step 4.
                        callJsBridge(webView,STATE_UPGRADED,null)
                        writeDataAndGetVersion(webView,object:OnBluetoothNotifyListener{
                            override fun onNotify(notifyData: String) {
                                checkUpdateVersion(notifyData,webView)
                            }
                            override fun onError(erroMsg: String) {
                                callJsBridge(webView,STATE_FAILED,"蓝牙写入失败:"+erroMsg)
                            }
                        })
                    }

                    override fun onConnectSuccess(gatt: BluetoothGatt?, status: Int) {

                    }

                    override fun onDisConnected(
                        gatt: BluetoothGatt?,
                        status: Int,
                        exception: BleException?
                    ) {
                        callJsBridge(webView,STATE_FAILED,"蓝牙升级失败:"+exception?.description)
                    }

                    override fun onConnectError(exception: BleException?) {
                        callJsBridge(webView,STATE_FAILED,"蓝牙升级失败:"+exception?.description)
                    }
                })
        }))

    }


    //第4步校验新版本
    internal fun checkUpdateVersion(encryptData: String?,webView: VideoEnabledWebView) {
        subs.add(RetrofitHelper.getInstance().getApi(BluetoothUpdateApi::class.java)
            .getUpdateDeviceVersion(mDeviceNo!!,encryptData)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<JSONObject> {
                callJsBridge(webView,STATE_CHECKED,null)
            },Consumer {
                callJsBridge(webView,STATE_FAILED,it.message)
            }))
    }

    /**
     * state: 1->预升级   2->蓝牙发送升级包   3->蓝牙升级中
     * info: 如果失败会返回失败原因
     */
    fun callJsBridge(
        webView: VideoEnabledWebView,
        state: Int,
        info: String?
    ) {
        Log.e("BluetoothManager","state:"+state+" info:"+info)
        subs.add(Observable.just(0)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Int> {
                if(isWaiting){
                    return@Consumer
                }
                val jsParamJson = JSONObject()
                jsParamJson.put("success", true)
                jsParamJson.put("state", state)
                jsParamJson.put("version", newVersion)
                if (!info.isNullOrEmpty()) {
                    jsParamJson.put("info", info)
                }
                if (state == STATE_FAILED || state == STATE_CHECKED) {
                    clear()
                }
                webView?.callHandler(CALL_HANDLE_NAME, jsParamJson.toJSONString(), null)
            }))
    }

    /**
     * 将升级包拆分为20字节的蓝牙数据包,首包包含CRC32校验值和总长度
     */
    internal fun getUpdateBytes(
        context: Context,
        buff: ByteArray
    ): Array<ByteArray>? {
        try {
            var packets: Array<ByteArray>? = null
            var length = buff.size
            val checksum = CRC32()
            checksum.update(buff)
            // CRC32.value is a Long in 0..2^32−1; toInt keeps the same 32 bits as a signed Int for
            // the hex formatting.
            val valueCRC32 = checksum.value.toInt()
            Log.e("TEST", Integer.toHexString(valueCRC32))
            Log.e("TEST", Integer.toHexString(valueCRC32.inv()))
            HexUtils.bytesToHexString(buff)
            var command =
                "0000" + HexUtils.int2HexStringWithZero(valueCRC32, 8) + HexUtils.int2HexStringWithZero(
                    length,
                    8
                )+"00000000000000000000"
            // One header plus the 16-byte chunks, rounded up: 35 bytes gives (35+15)/16+1 = 4
            // packets, and 32 bytes gives 3; empty input gives only the header.
            val packetCount = (length + 15) / 16 + 1
            Log.e("TEST", command.toString())
            packets = Array(packetCount, { ByteArray(20) })
            packets[0] = HexUtil.hexStringToBytes(command)
            for (i in 1 until packetCount) {
                // Only a short final chunk needs padding: for 35 bytes, packet 3 holds bytes 32–34
                // and pads with width (16−3)·2 = 26 zero hex characters to keep 20 bytes.
                if (i == packetCount - 1 && length % 16 != 0) {
                    val packet = StringBuilder(HexUtils.int2HexStringWithZero(i, 4))
                    packet.append(
                        HexUtil.encodeHex(
                            Arrays.copyOfRange(
                                buff,
                                (i - 1) * 16,
                                length
                            ), true
                        )
                    )
                        .append(HexUtils.int2HexStringWithZero(0, (16 - length % 16) * 2))
                        .append("0000")
                    Log.e("TEST", packet.toString())
                    packets[i] = HexUtil.hexStringToBytes(packet.toString())
                } else {
                    // Full chunk i covers bytes (i−1)·16 until i·16, e.g. packet 1 is bytes 0–15.
                    val packet = StringBuilder(HexUtils.int2HexStringWithZero(i, 4))
                    packet.append(
                        HexUtil.encodeHex(
                            Arrays.copyOfRange(
                                buff,
                                (i - 1) * 16,
                                i * 16
                            ), true
                        )
                    )
                        .append("0000")
                    Log.e("TEST", packet.toString())
                    packets[i] = HexUtil.hexStringToBytes(packet.toString())
                }
            }
            return packets
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

    }





    /**
     * Closes the Bluetooth connection and listener on API 18 and above, then cancels all pending
     * work. A fresh CompositeDisposable is needed because adding to a disposed one disposes the
     * new subscription immediately.
     */
    fun clear(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager.getInstance().closeConnectAndRemoveListener()
        }
        if (!subs.isDisposed) {
            subs.dispose()
        }
        subs = CompositeDisposable()
    }


    /**
     * Retrofit endpoints: download streams the package from an absolute URL, and the two form
     * posts send deviceNo and, for the version check, the device's encrypted reply.
     */
    interface BluetoothUpdateApi {
        @Streaming
        @GET
        fun download(@Url url: String): Observable<ResponseBody>

        @POST("2.0/device/getBlueToothInfo")
        @FormUrlEncoded
        fun getBlueToothInfo(@Field("deviceNo") deviceNo : String) : Observable<JSONObject>

        @POST("2.0/device/getUpdateDeviceVersion")
        @FormUrlEncoded
        fun getUpdateDeviceVersion(
            @Field("deviceNo") deviceNo : String,
            @Field("encryptData") encryptData : String?
        ) : Observable<JSONObject>
    }
}
