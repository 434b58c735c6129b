/*
 * Signs URLs with a lowercase MD5 hex digest and splits URLs into a path and query parameters.
 * urlSign hashes url + timestamp + key with one shared MessageDigest created at init, and
 * byteArrayToHex renders the digest. parseUrlParams takes the query text from parseUrlParam and
 * passes it to parseParams, which fills a Bundle with string values.
 */
package so.dian.common.utils

import android.os.Bundle
import android.util.Log
import java.security.MessageDigest

/**
 * 辅助类
 */
object UrlUtils {

    private val TAG = "UrlUtil"

    private val key = "YOUR_URL_SIGN_KEY"

    private val hexDigits = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')
    /**
     * Created once and reused by every urlSign call; digest() resets it after each hash.
     */
    private var md5: MessageDigest? = null

    init {
        try {
            md5 = MessageDigest.getInstance("MD5")
        } catch (e: Exception) {

        }

    }

    fun urlSign(url: String, timestamp: String): String {
        val str = url + timestamp + key
        val bytes = str.toByteArray()
        val bs = md5!!.digest(bytes)
        return byteArrayToHex(bs)
    }

    @JvmStatic
    fun byteArrayToHex(byteArray: ByteArray): String {


        // 首先初始化一个字符数组，用来存放每个16进制字符
        val resultCharArray = CharArray(byteArray.size * 2)

        // 遍历字节数组，通过位运算（位运算效率高），转换成字符放到字符数组中去

        var index = 0
        for (b in byteArray) {
            // The high nibble comes first, so byte 0x3A gives hexDigits[3] then hexDigits[10],
            // i.e. "3a". Masking with 0xf also drops the sign bits that toInt adds, so byte -1
            // becomes "ff".
            resultCharArray[index++] = UrlUtils.hexDigits[b.toInt() ushr 4 and 0xf]
            resultCharArray[index++] = UrlUtils.hexDigits[b.toInt() and 0xf]
        }

        // 字符数组组合成字符串返回
        return String(resultCharArray)

    }

    /**
     * 功能描述：根据strURL: http://image.baidu.com/i?tn=baiduimage&word=符号地址", 返回 ? 之后的
     * 参数部分， 如tn=baiduimage&word=符号地址。
     */
    private fun parseUrlParam(strURL: String): String? {
        var strAllParam: String? = null
        val arrSplit: Array<String>

        // Because the split is on every '?', only the text between the first and second '?' is
        // kept: "a?x=1" gives "x=1", and "a" gives null.
        arrSplit = strURL.split(("[?]").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (strURL.length > 1) {
            if (arrSplit.size > 1) {
                if (arrSplit[1] != null) {
                    strAllParam = arrSplit[1]
                }
            }
        }

        return strAllParam
    }

    fun parseUrlPath(strURL: String): String {
        var strAllParam: String? = strURL
        val arrSplit: Array<String>

        // A URL without '?' comes back whole, while "p?q" gives "p".
        arrSplit = strURL.split(("[?]").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (strURL.length > 0) {
            if (arrSplit.size > 0) {
                if (arrSplit[0] != null) {
                    strAllParam = arrSplit[0]
                }
            }
        }

        return strAllParam!!
    }

    /**
     * 功能描述：将 剩余参数的值 转化 成Bundle 其中，键值对以 “&” 分割，键 与值以 “=” 分割
     */
    fun parseParams(url: String?): Bundle {
        val bundleParams = Bundle()
        val arrSplitKeyValues: Array<String>
        if (null != url) {
            arrSplitKeyValues = url.split(("[&]").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (strSplit in arrSplitKeyValues) {
                // Limit 2 keeps any further '=' inside the value, so "t=a=b" maps t to "a=b". For
                // "k=", the empty value is dropped and the else branch stores k with "".
                val keyValue = strSplit.split(("[=]").toRegex(), 2).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (keyValue.size > 1) {
                    Log.i(TAG, String.format("%s, %s", keyValue[0], keyValue[1]))
                    // A repeated key overwrites the earlier entry, so the last occurrence wins.
                    bundleParams.putString(keyValue[0], keyValue[1])
                } else {
                    // 空片段（如 "a=1&&b=2" 中间部分）拆分后为空数组，直接跳过
                    if (keyValue.isNotEmpty() && keyValue[0] != "") {
                        bundleParams.putString(keyValue[0], "")
                    }
                }
            }
        }

        return bundleParams
    }

    /**
     * 功能描述：url参数解析封装
     */
    @JvmStatic
    fun parseUrlParams(URL: String): Bundle {

        val strUrlParam = this.parseUrlParam(URL)
        return this.parseParams(strUrlParam)
    }

    @JvmStatic
    fun main(args: Array<String>) {


    }
}
