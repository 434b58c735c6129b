package so.dian.common.utils

/**
 * Bytes to and from hexadecimal text, for the BLE frames.
 */
object HexUtils {
    private val DIGITS_LOWER = "0123456789abcdef".toCharArray()
    private val DIGITS_UPPER = "0123456789ABCDEF".toCharArray()

    /**
     * Two hex digits per byte, no separators; "" for no bytes.
     */
    @JvmStatic
    fun bytesToHexString(src: ByteArray?): String {
        if (src == null) return ""
        return String(encodeHex(src, true))
    }

    @JvmStatic
    fun encodeHex(data: ByteArray, toLowerCase: Boolean): CharArray {
        val digits = if (toLowerCase) DIGITS_LOWER else DIGITS_UPPER
        val out = CharArray(data.size * 2)
        for (i in data.indices) {
            out[2 * i] = digits[(data[i].toInt() shr 4) and 0x0F]
            out[2 * i + 1] = digits[data[i].toInt() and 0x0F]
        }
        return out
    }

    /**
     * "0A1b" gives {0x0A, 0x1B}; null for empty text.
     */
    @JvmStatic
    fun hexStringToBytes(hexString: String?): ByteArray? {
        if (hexString == null || hexString.isEmpty()) return null
        val hex = hexString.uppercase()
        val bytes = ByteArray(hex.length / 2)
        for (i in bytes.indices) {
            bytes[i] = ((Character.digit(hex[2 * i], 16) shl 4) or Character.digit(hex[2 * i + 1], 16)).toByte()
        }
        return bytes
    }

    /**
     * The value in hex, left-padded with '0' to width digits: (26, 4) gives "001a", (0, 6) "000000".
     */
    @JvmStatic
    fun int2HexStringWithZero(value: Int, width: Int): String {
        val hex = Integer.toHexString(value)
        return if (hex.length >= width) hex else "0".repeat(width - hex.length) + hex
    }
}
