package so.dian.framework.utils

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.util.regex.Matcher
import java.util.regex.Pattern
import so.dian.framework.config.AppConfig

object PingUtils {
    @Throws(Exception::class)
    fun ping(ipAddress: String): Boolean {
        val timeOut = 3000 // ping 3 秒
        // getByName throws for a name that can't be resolved; the timeout is in milliseconds.
        return InetAddress.getByName(ipAddress).isReachable(timeOut)
    }
    interface ICallback {
        fun callback(msg: String?)
    }
    @Throws(Exception::class)
    fun pingWithCallback(ipAddress: String, callback: ICallback): String {
        var out: String? = null
        val builder = StringBuilder()
        try {
            // The array form passes ipAddress as one argument, with no shell splitting.
            val pro = Runtime.getRuntime().exec(arrayOf("ping", "-c", "10", ipAddress))
            val inputStream = pro.inputStream
            val isr = InputStreamReader(inputStream)
            val br = BufferedReader(isr)
            Thread.sleep(2000)
            while (br.readLine().also { out = it } != null) {
                builder.append(out).append("\n")
                callback.callback(out)
            }
            br.close()
            pro.destroy()
        } catch (ex: Exception) {
            builder.append(ex.message)
            // The callback receives the last line read, or null if none was read.
            callback.callback(out)
        }
        return builder.toString()
    }
    @JvmStatic
    fun pingTest(): String {
        // More than 15 output lines (a full "-c 10" run has 15) stops reading and returns an empty
        // string instead of an analysis.
        val num = 15
        var count = 0
        var rsList: MutableList<String>? = ArrayList()
        var line: String?
        try {
            val pro = Runtime.getRuntime().exec("ping -c 10 " + AppConfig.PING_HOST)
            val buf = BufferedReader(InputStreamReader(pro.inputStream))
            line = buf.readLine()
            while (line != null) {
                rsList!!.add(line)
                count++
                if (count > num) {
                    break
                }
                line = buf.readLine()
            }
            if (count > num) {
                return ""
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // After an exception the lines read so far are still analysed.
        return analyseNetwork(rsList)
    }

    fun analyseNetwork(rsList: List<String>?): String {
        var result = "网络良好"
        // Fewer than 14 lines reports a poor network.
        if (rsList != null && rsList.size >= 14) { // 处理结果
            var avgTime: Double
            var avgTimeRs = ""
            var lossRate = ""
            try { // 获得平均时间，及超时率
                // The output ends with the packet summary and the rtt line (indices 13 and 14 when
                // all ten replies came, one less per lost reply).
                var summaryLine = rsList[rsList.size - 2]
                var rttLine = rsList[rsList.size - 1]
                val summaryParts = summaryLine.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val rttParts = rttLine.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // E.g. "10 packets transmitted, 9 received, 10% packet loss, time 9012ms" gives
                // summaryParts[2] " 10% packet loss" and lossRate "10".
                val lossParts = summaryParts[2].split("%".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                lossRate = lossParts[0].trim { it <= ' ' }
                val lossPercent = lossRate.toInt()
                // One lost reply in ten already reaches 10 and returns before latency is checked.
                if (lossPercent >= 10) {
                    return "网络丢包严重"
                }
                avgTimeRs = rttParts[1]
                // E.g. "rtt min/avg/max/mdev = 1.1/2.2/3.3/0.4 ms" gives rttParts[1] " 1.1/2.2/3.3/0.4
                // ms", so rttValues[1] is the average, 2.2.
                val rttValues = avgTimeRs.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                avgTime = rttValues[1].toDouble()
                if (avgTime > 100) {
                    result = "网络延迟"
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            result = "网络状况差"
        }
        return result
    }

    fun ping(ipAddress: String, pingTimes: Int,
             timeOut: Int): Boolean {
        // ping -c pingTimes -W timeOut ipAddress
        // ping的命令，-c 设置ping的次数，-W 设置每次等待回复的超时,单位：秒（timeOut 为毫秒，向上取整）
        val pingCommand = "ping -c $pingTimes -W ${(timeOut + 999) / 1000} $ipAddress"
        // 执行命令并获取输出
        val process: Process // 获取执行Cmd命令进程
        var bufferedReader: BufferedReader? = null
        try {
            val runtime = Runtime.getRuntime()
            println(pingCommand)
            process = runtime.exec(arrayOf("ping", "-c", pingTimes.toString(), "-W", ((timeOut + 999) / 1000).toString(), ipAddress))
                    ?: return false // 执行Cmd命令
            bufferedReader = BufferedReader(InputStreamReader(process.inputStream))
            var connectedCount = 0
            var line: String?
            line = bufferedReader.readLine()
            while (line != null) {
                connectedCount += getCheckResult(line)
                line = bufferedReader.readLine()
            }
            // True only when every request produced a matching reply line.
            return connectedCount == pingTimes
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            try {
                // Runs on every exit, including the early return.
                bufferedReader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }

    // [反馈]：判断结果
    private fun getCheckResult(line: String): Int {
        // 如果通 "64 bytes from ...",不通 "From ... Destination Host Unreachable" 或无输出
        // 只统计带有TTL和耗时的回复行，避免把“无法访问目标主机”之类的回复算作连通
        val checkFound = "(ttl=\\d+)(\\s+)(time=[\\d.]+ ms)" // 反馈条件:显示TTL=多少且time=多少 ms，不分大小写
        // Matches e.g. "64 bytes from 10.1.1.1: icmp_seq=1 ttl=64 time=12.3 ms"; case-insensitive.
        val pattern = Pattern.compile(checkFound, Pattern.CASE_INSENSITIVE) // 设置模式对象
        val matcher: Matcher
        matcher = pattern.matcher(line)
        return if (matcher.find()) { // 在传入的String类型中查找符合
// "(ttl=\\d+)(\\s+)(time=[\\d.]+ ms)" 的内容
            1
        } else {
            0
        }
    }
}
