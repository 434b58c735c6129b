package so.dian.framework.alibaba

/**
 * Local broadcasts AliPayUtil sends with the outcome of a payment or an authorisation.
 */
object AliConstant {
    const val ACTION_PAY_RESULT_WITH_ALI = "so.dian.framework.alibaba.ACTION_PAY_RESULT_WITH_ALI"
    const val ACTION_AUTH_FROM_ALI = "so.dian.framework.alibaba.ACTION_AUTH_FROM_ALI"

    /**
     * Int extras holding RESULT_SUCCESS or RESULT_FAIL.
     */
    const val KEY_PAY_RESULT = "pay_result"
    const val KEY_AUTH_RESULT = "auth_result"

    const val RESULT_FAIL = 0
    const val RESULT_SUCCESS = 1
}
