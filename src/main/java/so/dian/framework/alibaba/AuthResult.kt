package so.dian.framework.alibaba

/**
 * The map AuthTask.authV2 returns. Its result is "k=v&k=v..." text holding result_code,
 * alipay_open_id (or user_id) and auth_code; removeBrackets strips the quotes around the values.
 */
class AuthResult(rawResult: Map<String, String>, removeBrackets: Boolean) {
    private val resultStatus: String? = rawResult["resultStatus"]
    private val fields = HashMap<String, String>()

    init {
        for (pair in rawResult["result"].orEmpty().split("&")) {
            val i = pair.indexOf('=')
            if (i < 0) continue
            var value = pair.substring(i + 1)
            if (removeBrackets) value = value.removePrefix("\"").removeSuffix("\"")
            fields[pair.substring(0, i)] = value
        }
    }

    fun getResultStatus(): String? = resultStatus

    fun getResultCode(): String? = fields["result_code"]

    fun getAlipayOpenId(): String? = fields["alipay_open_id"] ?: fields["user_id"]

    fun getAuthCode(): String? = fields["auth_code"]
}
