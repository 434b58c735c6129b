/*
 * Builds random strings by picking each character independently from 62 letters and digits.
 */
package so.dian.framework.utils

import java.util.Random

object StrUtils {
    private const val CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

    /**
     * length random letters and digits, e.g. for file names.
     */
    fun getRandomStr(length: Int): String {
        val random = Random()
        // A negative length throws here; zero gives an empty string.
        val sb = StringBuilder(length)
        for (i in 0 until length) {
            // nextInt(62) returns an index from 0 to 61, so any character of CHARS can come up.
            sb.append(CHARS[random.nextInt(CHARS.length)])
        }
        return sb.toString()
    }
}
