/*
 * Declares the navigation entry points of the pay module; ModuleManager.register stores an
 * implementation in payModule only when no earlier type check matches.
 */
package so.dian.framework.module

import java.io.Serializable

interface IPayModule :IModule {

    /**
     * cmd and cmdType are passed through as given; this interface attaches no meaning to them.
     */
    fun gotoBleConnect (needBluetooth: Boolean, deviceNo: String, mac: String, cmd: String,cmdType:Int)

    fun gotoRecharge()

    fun gotoDeposit(boxNo: String?,isBatteryLoan:Boolean)

    fun gotoLease(deviceInfo: Serializable, needDeposit: Boolean)

    fun gotoLeaseStatus(boxNo: String,slot:Int)

    fun gotoLeaseRturn(orderNo: String)

    fun gotoReturnDeposit()

    fun gotoReturnDepositSuccess(returnAmount:String)

    fun gotoDepositError()

    fun gotoArrear(deviceInfo:Serializable)

    fun gotoWallet()

    fun gotoBalanceList()

    fun gotoBleConnectBeforePay(deviceInfo:Serializable)

    fun gotoLeaseError(type:Int)

    fun gotoPayLease()

    fun gotoLeaseAndUnlock(deviceInfo:Serializable)

    fun gotoDesktopSku(deviceInfo:Serializable)

    fun gotoPayDesktop(deviceInfo:Serializable)

    fun gotoPayResult(deviceNo: String)
}
