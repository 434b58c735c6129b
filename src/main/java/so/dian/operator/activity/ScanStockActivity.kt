/*
 * Scans device barcodes, looks each one up on the server, and adds new stock entries to a list
 * that starts with the entries passed in through the intent. Each scan runs handleResult: it looks
 * up the code on an IO thread, then handles the reply on the main thread and restarts scanning. A
 * scan is refused if it is a repeat. It is added at once if it carries product info. If the device
 * type has sub products, the user picks one before it is added. Otherwise a reusable failure
 * dialog is shown. The right-hand button, clicked by the user or by checkMaxAndFinish, returns the
 * whole list as JSON and closes the screen.
 */
package so.dian.operator.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.widget.TextView

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.google.zxing.Result
import com.javalong.rr.api.RetrofitHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import so.dian.common.utils.ListUtils
import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.activity.BarcodeScannerActivity
import so.dian.framework.bean.ProductStock
import so.dian.operator.R
import so.dian.operator.api.ServerApi

class ScanStockActivity : BarcodeScannerActivity() {

    companion object {
        @JvmField
        val ROUTE_PATH: String = "stock_scan"
    }

    var mDlgUtil: ProgressDlgUtils? = null

    var productInfoList: MutableList<ProductStock>? = null

    /**
     * Defaults to Int.MAX_VALUE, so scanning only ends by itself when the caller passes "max".
     */
    private var max: Int = Int.MAX_VALUE
    /**
     * Counts only entries added on this screen, not the preloaded ones.
     */
    private var scanCount: Int = 0

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // The "data" extra must be present and hold a List of ProductStock, or this cast throws.
        var data = intent.getSerializableExtra("data") as List<ProductStock>
        max = intent.getIntExtra("max", Int.MAX_VALUE)
        // The list is a new ArrayList, so later adds do not touch the caller's list.
        productInfoList = ArrayList<ProductStock>()
        productInfoList!!.addAll(data)
        mDlgUtil = ProgressDlgUtils(this)
    }

    override fun initRightButton(tv_right: TextView?) {
        super.initRightButton(tv_right)
        tv_right!!.text = "完成扫码"
        tv_right!!.setOnClickListener {
            var intent = Intent()
            // The result holds every entry, preloaded and scanned, in the format built by
            // toJSONArray.
            intent.putExtra("result", toJSONArray())
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    private fun toJSONArray(): JSONArray {
        var arr = JSONArray()
        // Every entry must have a non-null productInfo, because it is dereferenced with !!.
        productInfoList!!.forEach {
            var item = JSONObject()
            item.put("productName", it.productInfo!!.productName)
            item.put("productId", it.productInfo!!.productId)
            item.put("deviceNo", it.deviceNo)
            arr.add(item)
        }
        return arr
    }

    fun startScan() {
        mScannerView!!.startCamera()
        // The handler is set again because the camera is restarted after each result.
        mScannerView!!.setResultHandler(this)
    }

    override fun handleResult(result: Result?) {
        // The scanned text is sent as the device number, with 0 as the first query argument.
        var devId = result!!.text
        mDlgUtil!!.showProgressDialog("请稍候...")
        RetrofitHelper.getInstance().getApi(ServerApi::class.java)
                .scanStockCode(0, devId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { stock ->
                    mDlgUtil!!.hideProgressDialog()
                    // The reply can arrive after the screen has begun finishing, so no dialog or
                    // list change is made then.
                    if (isFinish) return@Consumer
                    // The repeat check comes first and uses ProductStock equality, so a known
                    // device is refused even if it carries product info.
                    if (stock != null && productInfoList!!.contains(stock)) {
                        var alert = AlertDialog.Builder(this)
                                .setMessage("扫码重复，此设备已在列表")
                                .setPositiveButton("确定", null)
                                .create()
                        alert.show()
                        startScan()
                    } else if (stock != null && stock.productInfo != null) {
                        productInfoList!!.add(stock)
                        toast("已加入列表")
                        startScan()
                        // Example: with max 2, the second added device raises scanCount to 2, and
                        // the screen returns its result.
                        checkMaxAndFinish()
                    } else if (stock != null && stock.productTypeInfo != null && stock.productTypeInfo!!.subProductInfo != null && stock.productTypeInfo!!.subProductInfo!!.size != 0) {
                        // Device type has several sub products: let the user pick one before adding it
                        var subName = stock.getSubNameArray()
                        var dlg = AlertDialog.Builder(this)
                                .setTitle("选择类型")
                                .setCancelable(false)
                                .setSingleChoiceItems(subName, 0, { dialog, which ->
                                    stock.productInfo = ListUtils.getByIndex(stock.productTypeInfo!!.subProductInfo, which)
                                    toast("已加入列表")
                                    productInfoList!!.add(stock)
                                    dialog.dismiss()
                                    startScan()
                                    checkMaxAndFinish()
                                })
                                .create()
                        dlg!!.show()
                    } else {
                        showFailedDialog("subProductInfo 无数据")
                        // Only the camera is restarted here. The dialog's OK button calls
                        // startScan to set the handler again.
                        mScannerView!!.startCamera()
                    }

                }, Consumer { e ->
                    mDlgUtil!!.hideProgressDialog()
                    showFailedDialog("查询设备失败，请确认网络正常后重试")
                    mScannerView!!.startCamera()
                })

    }

    private var failedDialog: AlertDialog? = null

    // Finishes scanning automatically once the requested number of devices has been added
    fun checkMaxAndFinish() {
        scanCount++
        if (scanCount >= max) {
            // Clicking the button programmatically reuses the same result-and-finish path as a
            // manual tap.
            findViewById<TextView>(R.id.tv_right).performClick()
        }
    }

    fun showFailedDialog(errorInfo: String) {
        // The dialog and its listeners are set up only on the first call. Later calls show the
        // same instance again with the new text.
        if (failedDialog == null) {
            failedDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                    .setView(R.layout.layout_custom_failed_dialog)
                    .create()
            failedDialog!!.setCanceledOnTouchOutside(false)
            if (!isFinish) {
                // The dialog must be shown before findViewById, because its content view is only
                // built on show.
                failedDialog!!.show()
                val tv_tip = failedDialog!!.findViewById<TextView>(R.id.tv_tip)
                tv_tip!!.text = errorInfo
                val tv_cancel = failedDialog!!.findViewById<TextView>(R.id.tv_cancel)
                val tv_ok = failedDialog!!.findViewById<TextView>(R.id.tv_ok)
                tv_cancel!!.setOnClickListener {
                    failedDialog!!.dismiss()
                    // Cancel ends the screen without setting a result.
                    finish()
                }
                tv_ok!!.setOnClickListener {
                    startScan()
                    failedDialog!!.dismiss()
                }
            }
        } else {
            if (!isFinish) {
                failedDialog!!.show()
                // Only the message changes. The listeners attached on the first call stay in
                // place.
                failedDialog!!.findViewById<TextView>(R.id.tv_tip)!!.text = errorInfo
            }
        }
    }
}
