/*
 * Singleton wrapper around the fastble BleManager that sends framed commands to one BLE device and
 * reassembles its notifications. Outgoing payloads are Base64-decoded and split into 20-byte
 * packets: a header with a zero byte, the command type, the payload length and up to 17 payload
 * bytes, then numbered packets of up to 19 more. writeDeivice connects, or reuses a matching
 * connection, through scanMacAndConnect and posts the packets on a Handler. Incoming packets
 * collect in bufNotifyList until checkNotifyComplete can rebuild the payload and pass it,
 * Base64-encoded, to currentListener.
 */
package so.dian.framework.ble

import android.annotation.TargetApi
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Build
import android.os.Handler
import android.support.annotation.RequiresApi
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.clj.fastble.BleManager
import com.clj.fastble.bluetooth.BleBluetooth
import com.clj.fastble.conn.BleCharacterCallback
import com.clj.fastble.conn.BleGattCallback
import com.clj.fastble.exception.BleException
import io.reactivex.disposables.CompositeDisposable
import java.io.IOException
import java.util.Arrays
import java.util.zip.CRC32
import so.dian.common.utils.HexUtils
import so.dian.common.utils.ListUtils

class BluetoothManager {
    private var handler: Handler? = null
    private var bleManager: BleManager? = null
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Listeners for notification failures; enableNotfiy's onFailure removes and reports to the
     * last one. Cleared on every teardown.
     */
    private var listeners: MutableList<OnBluetoothNotifyListener>? = null
    /**
     * Raw notification packets in arrival order; index 0 must be the header for
     * checkNotifyComplete to parse, and the list is cleared after each delivered or rejected
     * message.
     */
    private var bufNotifyList: MutableList<ByteArray>? = null
    private var mContext: Context? = null
    /**
     * Receiver of results for the latest request; reset to null whenever the connection is torn
     * down or the adapter closed.
     */
    private var currentListener: OnBluetoothNotifyListener? = null

    /**
     * Must run before the other methods: it stores the context used to build the BleManager and
     * creates the Handler on the calling thread's Looper, which later runs the delayed writes.
     */
    fun init(context: Context) {
        mContext = context
        compositeDisposable = CompositeDisposable()
        listeners = ArrayList()
        bufNotifyList = ArrayList()
        handler = Handler()
    }

    /**
     * Builds the BleManager on first use and reuses it until closeConnectAndRemoveListener sets
     * the field back to null.
     */
    fun getBleManager(): BleManager {
        if (bleManager != null) {
            return bleManager!!
        } else {
            bleManager = BleManager(mContext)
            return bleManager!!
        }
    }

    /**
     * The MAC is expected as 12 hex characters without colons. Connection errors and disconnects
     * go to currentListener.onError; replies arrive through the notification path, not this
     * callback.
     */
    fun writeDeivice(mac: String, cmdStr: String, cmdType: Int, listener: OnBluetoothNotifyListener?) {
        scanMacAndConnect(mac, object : BleGattCallback() {
            override fun onConnectError(exception: BleException) {
                currentListener?.onError(exception.description)
                Log.e(TAG, "ConnectError " + exception.description)
            }

            override fun onConnectSuccess(gatt: BluetoothGatt?, status: Int) {

            }

            override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                super.onServicesDiscovered(gatt, status)
                // Splitting happens only once services are found, either on a fresh connection or
                // directly from scanMacAndConnect when the device is already connected. A cmdStr
                // that fails to decode makes getCmdByTypeArray return null, and this !! then
                // throws.
                val cmds = getCmdByTypeArray(cmdStr, cmdType)!!
                for (i in cmds.indices) {
                    // Packets go out 500 ms apart in index order, so three packets are sent at 0,
                    // 500 and 1000 ms. bleManager is read when each post runs, so packets due
                    // after the connection was closed are skipped.
                    handler!!.postDelayed({
                        Log.e(TAG, "包:$i:" + HexUtils.bytesToHexString(cmds[i]))
                        bleManager?.writeDevice(SERVICE_UUID, WRITE_UUID, cmds[i], null)
                    }, 500 * i.toLong())
                }

            }

            override fun onDisConnected(gatt: BluetoothGatt?, status: Int, exception: BleException) {
                currentListener?.onError(exception.description)
                Log.e(TAG, "ConnectError " + exception.description)
            }
        })
        // Set after scanMacAndConnect, whose teardown of a missing connection clears it. Only the
        // latest listener receives results; an earlier pending call loses its callbacks.
        currentListener = listener
    }

    /**
     * Writes one update packet, as built by getUpdateBytes, to the update characteristic. It never
     * creates a BleManager, so without an existing one the call does nothing.
     */
    @Synchronized
    fun writeUpdateCmdToDeivice(cmd: ByteArray?) {
        if (bleManager != null) {
            Log.e(TAG, "包a:" + HexUtils.bytesToHexString(cmd))
            bleManager?.writeDevice(SERVICE_UUID, UPDATE_UUID, cmd, null)
        }
    }

    fun enableAdapter() {
        getBleManager().enableBluetooth()

    }

    /**
     * Turns Bluetooth off and drops listeners and buffered packets, but keeps the BleManager
     * instance.
     */
    fun closeAdapter() {
        getBleManager().disableBluetooth()
        listeners?.clear()
        bufNotifyList?.clear()
        currentListener = null
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Synchronized
    fun scanMacAndConnect(mac: String?, callback: BleGattCallback) {
        // Example: "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF"; an empty value or any other length
        // gives null.
        val realMac = toRealMac(mac)

        if (bleManager == null)
            getBleManager()
        try {
            // BleManager does not expose its current connection, so read it reflectively
            val field = bleManager!!.javaClass.getDeclaredField("bleBluetooth")
            field.isAccessible = true
            val bleBluetooth = field.get(bleManager) as BleBluetooth
            val bluetoothGatt = bleBluetooth.bluetoothGatt
            val device = bluetoothGatt.device
            val address = device.address
            // A connection to the same address is reused: the callback is told at once that
            // services are discovered and no scan starts. No connection, a failed reflective read
            // or a null realMac all end in the catch below.
            if (address.equals(realMac!!, ignoreCase = true)) {
                callback.onServicesDiscovered(null, 0)
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // This also nulls bleManager, so the call below builds a fresh one.
            closeConnectAndRemoveListener()
        }
        // Scans for at most 5000 ms and connects. A connection to a different address reaches this
        // line without the teardown above.
        getBleManager().scanMacAndConnect(realMac, 5000, false, callback)

    }

    /**
     * Each packet received is appended to bufNotifyList and reassembly is attempted. It returns at
     * once while currentListener is set, and the subscription itself runs later on the Handler.
     */
    fun enableNotfiy() {
        if (currentListener != null)
            return
        if (bleManager == null)
            getBleManager()
        handler!!.post {
            bleManager?.notify(SERVICE_UUID, NOTIFY_UUID, object : BleCharacterCallback() {
                override fun onSuccess(characteristic: BluetoothGattCharacteristic) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        Log.e(TAG, "接收到包:" + HexUtils.bytesToHexString(characteristic.value)!!)
                        bufNotifyList!!.add(characteristic.value)
                        checkNotifyComplete()
                    } else {
                        currentListener!!.onNotify("android系统版本低，不支持ble")
                        currentListener = null
                    }

                }

                override fun onFailure(exception: BleException) {
                    // Failure goes to the most recently added entry of listeners, which is
                    // removed, not to currentListener.
                    val listener = ListUtils.removeLast(listeners)
                    listener?.onNotify(exception.description)

                }

                override fun onInitiatedResult(result: Boolean) {

                }
            })
        }
    }

    /**
     * Subscribes without reassembly: each packet is passed to currentListener as a trimmed hex
     * string.
     */
    private fun enableNotfication() {


        if (bleManager != null) {
            bleManager!!.notify(SERVICE_UUID, NOTIFY_UUID, object : BleCharacterCallback() {
                override fun onSuccess(characteristic: BluetoothGattCharacteristic) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                        Log.e(TAG, "包:" + HexUtils.bytesToHexString(characteristic.value)!!)
                        if (currentListener != null) {
                            currentListener?.onNotify(HexUtils.bytesToHexString(characteristic.value)!!.trim { it <= ' ' })
                        }
                    } else {
                        if (currentListener != null) {
                            currentListener?.onNotify("android系统版本低，不支持ble")
                            currentListener = null
                        }


                    }

                }

                override fun onFailure(exception: BleException) {
                    currentListener?.onError(exception.description)
                }

                override fun onInitiatedResult(result: Boolean) {

                }
            })
        }

    }

    /**
     * Runs after each appended packet. If the first packet is not 20 bytes long, or too few
     * packets have arrived, it returns and keeps the buffer for the next call; a header whose byte
     * 0 is not zero discards everything.
     */
    @Synchronized
    internal fun checkNotifyComplete() {
        if (bufNotifyList == null || bufNotifyList!!.size == 0)
            return
        val first = ListUtils.getFirst(bufNotifyList)
        if (first!!.size == 20) {
            if (first[0].toInt() != 0) {
                bufNotifyList!!.clear()
                return
            }
            val length = first[2]
            // Byte 2 is signed, so a length above 127 reads negative and the message is dropped.
            if (length < 0) {
                bufNotifyList!!.clear()
                return
            }
            if (length <= 17) {//判断第一包总长度,小于17就只有一个包
                val listener = currentListener
                // Single-packet message: length 5 takes header bytes 3..7.
                val data = Arrays.copyOfRange(first, 3, 3 + length)
                listener?.onNotify(Base64.encodeToString(data, Base64.DEFAULT))
                Log.e(TAG, Base64.encodeToString(data, Base64.DEFAULT))
                bufNotifyList!!.clear()
            } else if (length <= (bufNotifyList!!.size - 1) * 19 + 17) {//判断总包数,后面的包加起来大于第一包总长度,就说明包齐全了
                val completeData = ByteArray(length.toInt()) //申请存储后面包数据的内存,前面的包可以根据包总大小直接拷贝
                System.arraycopy(first, 3, completeData, 0, 17) //拷贝第一个包的17个字节
                for (i in 1 until bufNotifyList!!.size) {
                    val buf = ListUtils.getByIndex(bufNotifyList, i) ?: continue
                    if (buf.isEmpty()) continue

                    // Continuing the 40-byte example: packet 1 gives its bytes 1..19 at offset 17;
                    // packet 2, the last, gives bytes 1..4 (40 - 17 - 19 = 4) at offset 36.
                    val newByte =
                        if (i == bufNotifyList!!.size - 1) //如果是最后一个包就拷贝剩下的字节
                            Arrays.copyOfRange(buf, 1, length - 17 - (i - 1) * 19 + 1)
                        else
                            Arrays.copyOfRange(buf, 1, 20)//前面的包截取后19个字节,因为第一个包是序号
                    //前面少了一个,前面只拷贝了17个字节,加上1刚好一样了,如果出现问题就要考虑序号没有从1开始(有可能从0开始包就少了一个)
                    if (newByte.size > completeData.size - (17 + (i - 1) * 19)) {
                        System.arraycopy(newByte, 0, completeData, 17 + (i - 1) * 19, completeData.size - (17 + (i - 1) * 19))

                    } else {
                        System.arraycopy(newByte, 0, completeData, 17 + (i - 1) * 19, newByte.size)
                    }
                }
                Log.e(TAG, HexUtils.bytesToHexString(completeData))
                Log.e(TAG, Base64.encodeToString(completeData, Base64.DEFAULT))

                currentListener?.onNotify(Base64.encodeToString(completeData, Base64.DEFAULT))
                bufNotifyList!!.clear()
            }
        }

    }

    private fun toRealMac(mac: String?): String? {
        if (!TextUtils.isEmpty(mac) && mac!!.length == 12) {
            val sb = StringBuilder(mac)
            for (i in 0..4) {
                // Positions 2, 5, 8, 11 and 14 include the colons already inserted, so one lands
                // after every two characters.
                sb.insert((i + 1) * 2 + i, ":")
            }
            return sb.toString()
        } else
            return null

    }

    fun removeAllNotifyListener() {
        listeners!!.clear()
    }

    /**
     * Closes the GATT connection, stops notification and callback listening and discards the
     * BleManager so the next use builds a new one; listeners, buffered packets and currentListener
     * are cleared too.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun closeConnectAndRemoveListener() {
        if (bleManager != null) {
            bleManager!!.closeBluetoothGatt()
            bleManager!!.stopNotify(SERVICE_UUID, NOTIFY_UUID)
            bleManager!!.stopListenConnectCallback()
            bleManager!!.stopListenCharacterCallback(SERVICE_UUID)
            bleManager = null
        }
        listeners?.clear()
        bufNotifyList?.clear()
        currentListener = null

    }

    companion object {
        val TAG = "BluetoothManager"
        val SERVICE_UUID = "D719CD00-7000-1000-9000-000000000000"//Service UUID
        val WRITE_UUID = "D719CD01-7000-1000-9000-000000000000"//Write UUID
        val NOTIFY_UUID = "D719CD02-7000-1000-9000-000000000000"//Notify UUID	
        val UPDATE_UUID = "D719CD03-7000-1000-9000-000000000000"//Update UUID	

        private var mInstance: BluetoothManager? = null

        /**
         * Double-checked lazy creation; later calls return the same object.
         */
        @JvmStatic
        fun getInstance(): BluetoothManager {
            if (mInstance == null) {
                synchronized(BluetoothManager::class.java) {
                    if (mInstance == null) {
                        mInstance = BluetoothManager()
                    }
                }
            }
            return mInstance!!
        }

        /**
         * Splits the firmware asset xd_ble.bin into 20-byte packets for writeUpdateCmdToDeivice;
         * an IOException gives null. The size comes from available() on the asset stream.
         */
        fun getUpdateBytes(context: Context): Array<ByteArray>? {
            var bs: Array<ByteArray>?
            try {
                val input = context.assets.open("xd_ble.bin")
                val fileSize = input.available()
                val buff = ByteArray(fileSize)
                input.use { it.read(buff) }
                val crc32 = CRC32()
                crc32.update(buff)
                val crc = crc32.value.toInt()
                Log.e("TEST", Integer.toHexString(crc))
                Log.e("TEST", Integer.toHexString(crc.inv()))
                HexUtils.bytesToHexString(buff)
                // Header packet: 2 zero bytes, the bitwise-inverted CRC32 and the file length, each
                // as 8 hex digits, then 10 zero bytes, 20 bytes in total.
                val first = "0000" + HexUtils.int2HexStringWithZero(crc.inv(), 8) + HexUtils.int2HexStringWithZero(fileSize, 8) + "00000000000000000000"
                // One header plus one packet per 16 data bytes, with a short last one zero-padded.
                // Example: 40 bytes gives (40+15)/16 + 1 = 4 packets, the last carrying 8 data bytes
                // and 8 zero bytes; 32 bytes give 3 packets, the last one full.
                val packetCount = (fileSize + 15) / 16 + 1
                Log.e("TEST", first)
                bs = Array(packetCount) { ByteArray(20) }
                bs[0] = HexUtils.hexStringToBytes(first)!!
                // Each data packet is the index k as 4 hex digits, 16 data bytes from offset (k -
                // 1) * 16 and two trailing zero bytes, 20 bytes in all.
                for (k in 1 until packetCount) {
                    // Only a short final chunk is padded: with 40 bytes, packet 3 gets bytes
                    // 32..39 followed by 16 hex zeros.
                    if (k == bs.size - 1 && fileSize % 16 != 0) {
                        val sb = StringBuilder(HexUtils.int2HexStringWithZero(k, 4))
                        val bufData = Arrays.copyOfRange(buff, (k - 1) * 16, fileSize)
                        sb.append(HexUtils.encodeHex(bufData, true)).append(HexUtils.int2HexStringWithZero(0, (16 - fileSize % 16) * 2)).append("0000")
                        Log.e("TEST", sb.toString())
                        val hex = HexUtils.hexStringToBytes(sb.toString())
                        bs[k] = hex!!
                    } else {
                        val sb = StringBuilder(HexUtils.int2HexStringWithZero(k, 4))
                        val bufData = Arrays.copyOfRange(buff, (k - 1) * 16, k * 16)
                        sb.append(HexUtils.encodeHex(bufData, true)).append("0000")
                        Log.e("TEST", sb.toString())
                        val hex = HexUtils.hexStringToBytes(sb.toString())
                        bs[k] = hex!!
                    }
                }

            } catch (e: IOException) {
                e.printStackTrace()
                bs = null
            }

            return bs
        }

        /**
         * Builds one packet: zero, type, length and the decoded payload from byte 3, zero-filled
         * to 20 bytes. A payload over 17 bytes overruns the array; that exception, like a Base64
         * error, is caught and null returned.
         */
        fun getCmdByType(cmd: String, cmdType: Int): ByteArray? {
            var buf: ByteArray
            try {
                buf = Base64.decode(cmd, Base64.DEFAULT)

                val bs = ByteArray(20)
                bs[0] = 0
                bs[1] = cmdType.toByte()
                bs[2] = buf.size.toByte()
                for (i in buf.indices) {
                    bs[i + 3] = buf[i]
                }

                // Empty range for a 17-byte payload, which fills bytes 3..19 exactly.
                for (i in buf.size + 3..19) {
                    bs[i] = 0
                }

                return bs
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        /**
         * Same framing as getCmdByType for bytes already decoded; more than 17 bytes also yields
         * null.
         */
        fun getCmdByTypeWithByte(buf: ByteArray, cmdType: Int): ByteArray? {

            try {

                val bs = ByteArray(20)
                bs[0] = 0
                bs[1] = cmdType.toByte()

                bs[2] = buf.size.toByte()

                for (i in buf.indices) {
                    bs[i + 3] = buf[i]
                }

                for (i in buf.size + 3..19) {
                    bs[i] = 0
                }

                return bs
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        /**
         * Produces the layout checkNotifyComplete parses: a header with up to 17 payload bytes,
         * then numbered packets of up to 19.
         */
        fun getCmdByTypeArray(cmd: String, cmdType: Int): Array<ByteArray>? {
            val buf: ByteArray
            try {
                buf = Base64.decode(cmd, Base64.DEFAULT)
                val packetCount: Int
                // Example: 17 or fewer bytes give a zero or negative remainder and one packet; 36
                // bytes give (36 - 17) / 19 + 1 = 2; 40 bytes leave remainder 4 and give 23 / 19 +
                // 2 = 3.
                packetCount = if ((buf.size - 17) % 19 <= 0) {
                    (buf.size - 17) / 19 + 1
                } else {
                    (buf.size - 17) / 19 + 2
                }
                val bs = arrayOfNulls<ByteArray>(packetCount)
                for (i in 0 until packetCount) {
                    val byteCmd = ByteArray(20)
                    if (i == 0) {
                        byteCmd[0] = 0
                        byteCmd[1] = cmdType.toByte()
                        byteCmd[2] = buf.size.toByte()

                        // Only 17 bytes fit in the header; a shorter payload is copied whole, and
                        // for a longer one the zero-fill range below is empty.
                        if (buf.size > 17) {
                            for (j in 0..16)
                                byteCmd[j + 3] = buf[j]
                        } else {
                            for (j in 0 until buf.size)
                                byteCmd[j + 3] = buf[j]
                        }
                        for (j in buf.size + 3..19) {
                            byteCmd[j] = 0
                        }
                    } else {
                        // Byte 0 holds the index; payload starts at 17 + 19 * (i - 1). For 40
                        // bytes, packet 2 starts at 36, copies 4 bytes and zeroes bytes 5..19.
                        byteCmd[0] = i.toByte()
                        val lastStartIndex = 17 + 19 * (i - 1)//end = start + 19 - 1
                        var copied = 0
                        var j = 0
                        while (j < buf.size - lastStartIndex && j < 19) {
                            byteCmd[j + 1] = buf[lastStartIndex + j]
                            copied++
                            j++
                        }
                        for (k in copied + 1..19) {
                            byteCmd[k] = 0
                        }
                    }
                    bs[i] = byteCmd

                }

                // Every slot was filled in the loop, so the cast to non-null arrays holds.
                @Suppress("UNCHECKED_CAST")
                return bs as Array<ByteArray>


            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

    }


}
