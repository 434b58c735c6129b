package so.dian.framework.alibaba

/**
 * The map PayTask.payV2 returns: resultStatus ("9000" paid, "8000" confirming, "6001" cancelled)
 * and result, the signed answer to verify.
 */
class PayResult(rawResult: Map<String, String>) {
    val resultStatus: String? = rawResult["resultStatus"]
    val result: String? = rawResult["result"]
}
