/*
 * Hosts the app's main web page in a bridge-enabled WebView and exposes native features to its
 * JavaScript, including photo picking, QR scanning, address and network pickers, Bluetooth
 * control, clock values, image saving and firmware update. Several bridge handlers keep the page's
 * CallBackFunction in a field and then start a native screen with a request code. onActivityResult
 * matches that code and answers through the kept callback, using the JSON envelope from
 * genCallBack. onCreate requests permissions, checks for an app update, registers one receiver for
 * login broadcasts and Bluetooth state changes, and inflates a drawer fragment chosen by
 * AppConfig.APP_TYPE. onDestroy undoes the registrations and closes any Bluetooth connection.
 */
package so.dian.framework.activity

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebView
import android.widget.Toast

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.javalong.rr.api.RetrofitHelper
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import so.dian.common.utils.DateUtils
import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.PermissionManager
import so.dian.framework.R
import so.dian.framework.alibaba.AliConstant
import so.dian.framework.alibaba.AliPayUtil
import so.dian.framework.api.CommonApi
import so.dian.framework.bean.PositionOutDO
import so.dian.framework.bean.ProductInfo
import so.dian.framework.bean.ProductStock
import so.dian.framework.ble.BluetoothManager
import so.dian.framework.config.AppConfig
import so.dian.framework.fragment.AgentDrawerFragement
import so.dian.framework.fragment.BoxtestDrawerFragement
import so.dian.framework.fragment.DepotDrawerFragement
import so.dian.framework.fragment.DrawerFragment
import so.dian.framework.fragment.OperatorDrawerFragement
import so.dian.framework.module.ModuleManager
import so.dian.framework.module.Router
import so.dian.framework.photo.PickAddress
import so.dian.framework.photo.PickPhoto
import so.dian.framework.user.UserContant
import so.dian.framework.user.UserManager
import so.dian.framework.utils.BluetoothUpdateFirewareHelper
import so.dian.framework.utils.LogUtils
import so.dian.framework.web.VideoEnabledWebView
import so.dian.framework.wechat.WxConstants
import so.dian.framework.wechat.WxManager

class WebActivity : BaseWebActivity() {

    /**
     * Main-thread Handler, public so other code can post to it; onDestroy removes every pending
     * callback and message so none runs after the activity is gone.
     */
    val handler = Handler()
    /**
     * Set once by inflaterDrawerLayout from AppConfig.APP_TYPE; code needing operator-only account
     * actions casts it to OperatorDrawerFragement.
     */
    private var rightFragment: DrawerFragment? = null
    /**
     * Progress dialog for the WeChat and Alipay login flows: shown by loginWechat and loginAlipay,
     * hidden by mReceiver when the result broadcast arrives or by the Alipay error path.
     */
    private var mDlgUtil: ProgressDlgUtils? = null
    /**
     * Local broadcast manager that mReceiver is registered with for the login actions; cleared in
     * onDestroy after unregistering.
     */
    private var mBroadcastManager: LocalBroadcastManager? = null
    /**
     * Kept so onRequestPermissionsResult can hand the system's answer back to the manager that
     * made the request in onCreate.
     */
    internal var mPermissionManager: PermissionManager? = null

    /**
     * Looked up with findViewById on every access rather than cached, so it works only once the
     * content view containing R.id.webView is in place.
     */
    private val webView: VideoEnabledWebView
        get() = findViewById(R.id.webView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //申请相应的权限
        val perms = arrayOf<String>(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE)

        // Requests storage write and phone-state permissions up front; the outcome arrives later
        // in onRequestPermissionsResult.
        mPermissionManager = PermissionManager(this)
        mPermissionManager!!.checkAndRequestPermission(perms)

        // Fires the update check on a background thread; it does not block the rest of setup.
        checkUpdate()
        mDlgUtil = ProgressDlgUtils(this)
        mBroadcastManager = LocalBroadcastManager.getInstance(this.activity)
        val filter = IntentFilter()
        filter.addAction(WxConstants.ACTION_AUTH_FROM_WX)
        filter.addAction(AliConstant.ACTION_AUTH_FROM_ALI)
        filter.addAction(WxConstants.ACTION_USER_INFO_LOADED)
        filter.addAction(WxConstants.ACTION_USER_INFO_LOADED)
        // In-app broadcasts (WeChat auth, Alipay auth, WeChat user info) go through the local
        // manager, while the Bluetooth state change below is a system broadcast; the same receiver
        // is registered with both, so onDestroy must unregister it from both.
        mBroadcastManager!!.registerReceiver(mReceiver, filter)
        registerReceiver(mReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))

        inflaterDrawerLayout()
    }

    /**
     * Picks the drawer fragment class from AppConfig.APP_TYPE values 1 through 4 and places it in
     * the R.id.right container, which showMore opens as the right-hand drawer.
     */
    private fun inflaterDrawerLayout() {
        val ft = fragmentManager.beginTransaction()
        if (AppConfig.APP_TYPE == 1) {
            rightFragment = OperatorDrawerFragement()
        } else if (AppConfig.APP_TYPE == 2) {
            rightFragment = AgentDrawerFragement()
        } else if (AppConfig.APP_TYPE == 3) {
            rightFragment = DepotDrawerFragement()
        } else if (AppConfig.APP_TYPE == 4) {
            rightFragment = BoxtestDrawerFragement()
        }

        ft.replace(R.id.right, rightFragment)
        ft.commit()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The permission manager needs these results to complete the request it started in
        // onCreate.
        mPermissionManager!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Each name registered here is what the page's JavaScript calls; the CallBackFunction passed
     * in is the only way to reply to that call.
     */
    override fun registerHandler() {
        webView.registerHandler("uploadImage", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                Log.d("pickPhotoCallBack", data)
                // Defaults apply when data is null, not a JSON object, or lacks a key; for example
                // {"maxCount":3} gives maxLen 3 with no original option and no watermark.
                var maxLen = 1
                var supportOriginal = false
                var needWatermark = false
                if (data != null) {
                    val json = JSON.parseObject(data)
                    if (json != null) {
                        if (json.containsKey("maxCount")) {
                            maxLen = json.getIntValue("maxCount")
                        }
                        if (json.containsKey("supportOriginal")) {
                            supportOriginal = json.getBooleanValue("supportOriginal")
                        }
                        if (json.containsKey("needWatermark")) {
                            needWatermark = json.getBooleanValue("needWatermark")
                        }
                    }
                }
                // The PickPhoto object holds the page callback; the PICK_PHOTO result later hands
                // it the chosen image paths.
                pickPhoto = PickPhoto(this@WebActivity, function, needWatermark)
                ModuleManager.instance.commonModule!!.pickMultiPhoto(maxLen, supportOriginal, PICK_PHOTO_REQUEST_CODE, this@WebActivity)
            }

        })

        webView.registerHandler("wifiList", WifiListHandler)

        webView.registerHandler("setUser", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {

                if (AppConfig.DEBUG) {
                    Log.i(TAG, "handler: setUser")
                }

                // Expects a JSON object with token, userId and phone; a null or non-object payload
                // leaves json null and the !! below throws.
                val json = JSON.parseObject(data)
                val token = json!!.getString("token")
                val userId = json!!.getString("userId")
                val phone = json!!.getString("phone")
                val userInfo = UserManager.instance!!.userInfo
                userInfo.setUserToken(token)
                userInfo.setMobile(phone)
                userInfo.setId(userId)

                synCookies(webView.url)

                // Only the operator build refreshes the drawer's bound accounts after the user
                // changes.
                if (AppConfig.APP_TYPE == 1) {
                    val fragment = rightFragment as OperatorDrawerFragement
                    fragment.getBindUser()
                }

                // setPackage keeps this broadcast inside the app's own package.
                val intent = Intent("so.dian.android.intent.WEBLOGIN")
                intent.setPackage(packageName)
                sendBroadcast(intent)
            }
        })

        webView.registerHandler("login", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                toast("未实现, $data")
            }
        })

        webView.registerHandler("map", OpenAddressHandler)

        webView.registerHandler("close", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                this@WebActivity.finish()
            }
        })

        //在Native层提供扫码功能
        webView.registerHandler("scanCode", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                // The same stored callback is answered by either the plain or the detailed scan
                // result, whichever screen was opened.
                scanCode = function

                val json = JSON.parseObject(data)
                var needDetail: Boolean? = null
                if (json != null) {
                    needDetail = json.getBoolean("needDetail")
                }

                // needDetail true opens the multi-code scanner, whose reply includes code and
                // type; false, missing or unparsable data opens the plain QR scanner, which
                // replies with the raw string.
                if (needDetail != null && needDetail) {
                    ModuleManager.instance.operatorModule!!.multiScanCode(MULTI_SCAN_CODE_REQUEST_CODE, this@WebActivity)
                } else {
                    ModuleManager.instance.commonModule!!.scanQrCode(SCAN_QR_CODE_REQUEST_CODE, this@WebActivity)
                }
            }
        })

        webView.registerHandler("getLocation", LocationBridgeHandler(this))

        webView.registerHandler("getAddress", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                // The keyword defaults to empty; a failure while reading it is ignored so the
                // picker still opens.
                pickAddress = PickAddress(function)

                var keyword = ""
                val json = JSON.parseObject(data)
                try {
                    if (json != null && json.containsKey("keyword")) {
                        keyword = json.getString("keyword")
                    }
                } catch (e: Exception) {
                    //do nothing
                }
                ModuleManager.instance.operatorModule!!.pickAddress(keyword, PICK_ADDRESS_REQUEST_CODE, this@WebActivity)
            }
        })

        // 测速
        webView.registerHandler("testNetwork", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {
                // An empty payload gives an empty config; a non-empty one is parsed only if it
                // mentions both cancelText and submitText, otherwise json stays null and an empty
                // object is sent instead, e.g. {"cancelText":"x"} alone yields {}.
                var json: JSONObject? = null
                if (!TextUtils.isEmpty(data)) {
                    if (data!!.contains("cancelText") && data.contains("submitText")) {
                        json = JSONObject.parseObject(data)
                    }
                } else {
                    json = JSONObject()
                }
                testNetwork = function
                ModuleManager.instance.configWifiModule!!.pickTestWifi(TEST_NETWORK_REQUEST_CODE, this@WebActivity, null, 2, json ?: JSONObject(), AppConfig.APP_TYPE)
            }
        })

        webView.registerHandler("setNetwork", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {
                // An empty payload becomes an empty shop-info object, so the scanner always
                // receives non-null data.
                val shopInfo = if (!TextUtils.isEmpty(data)) JSONObject.parseObject(data) else JSONObject()
                configNetwork = function
                ModuleManager.instance.operatorModule!!.scanCode(CONFIG_NETWORK_REQUEST_CODE, this@WebActivity, shopInfo)
            }
        })

        webView.registerHandler("selectTime", PickTimeHandler(this))

        webView.registerHandler("getDate", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                // Replies with today's date as yyyy-MM-dd in the success envelope.
                val date = DateUtils.time2String("yyyy-MM-dd", System.currentTimeMillis())
                function.onCallBack(genCallBack(date))
            }
        })

        webView.registerHandler("getTimeStamp", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                // Replies with milliseconds since the epoch as the data value.
                function.onCallBack(genCallBack(System.currentTimeMillis()))
            }
        })

        webView.registerHandler("stockScanCode", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                stockScan = function

                try {
                    // Expects {"max":n,"items":[{"deviceNo","productId","productName"},...]}; any
                    // parsing error is caught and printed, the scanner is not opened and the
                    // stored callback gets no reply.
                    val data = JSONObject.parseObject(data)
                    val max = data.getIntValue("max")
                    val items = data.getJSONArray("items")
                    val list = ArrayList<ProductStock>()
                    val size = items.size
                    // With zero items the range 0..-1 is empty and the scanner gets an empty list.
                    for (i in 0..size - 1) {
                        val stock = ProductStock()
                        stock.deviceNo = items.getJSONObject(i).getString("deviceNo")
                        val productInfo = ProductInfo()
                        productInfo.productId = items.getJSONObject(i).getString("productId")
                        productInfo.productName = items.getJSONObject(i).getString("productName")
                        stock.productInfo = productInfo
                        list.add(stock)
                    }
                    ModuleManager.instance.operatorModule!!.scanStockCode(STOCK_SCAN_QR_CODE_REQUEST_CODE, this@WebActivity, list, max)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })

        webView.registerHandler("getBluetoothAdapterState", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {

                val param = JSONObject()
                // Reports whether the Bluetooth adapter is currently enabled as
                // {"available":true|false}.
                param.put("available", BluetoothManager.getInstance().getBleManager().isBlueEnable())
                function.onCallBack(genCallBack(param))
            }
        })

        webView.registerHandler("openBluetoothAdapter", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {

                BluetoothManager.getInstance().enableAdapter()
                // The reply is sent right after the call, with success true and empty data,
                // whatever the adapter does next.
                function.onCallBack(genCallBack(JSONObject()))
            }
        })

        webView.registerHandler("closeBluetoothAdapter", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {

                BluetoothManager.getInstance().closeAdapter()
                function.onCallBack(genCallBack(JSONObject()))
            }
        })

        webView.registerHandler("sendDataViaBLE", BleWriteHandler(this))

        webView.registerHandler("createBLEConnection", BleConnectHandler(this))

        webView.registerHandler("closeBLEConnection", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {

                // The BLE connection API needs API 18 (JELLY_BEAN_MR2); on older devices only the
                // empty success reply is sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    BluetoothManager.getInstance().closeConnectAndRemoveListener()
                }

                function.onCallBack(genCallBack(JSONObject()))
            }
        })

        webView.registerHandler("updateNavigation", CustomItemsHandler(this))

        webView.registerHandler("resetNavigation", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                // Hides the custom navigation items and shows the default more button again; no
                // reply is sent.
                llCustom!!.visibility = View.GONE
                webMore!!.visibility = View.VISIBLE
            }
        })

        webView.registerHandler("boxtest", BoxTestScanHandler)
        webView.registerHandler("saveImage", object : BridgeHandler {
            override fun handler(data: String?, func: CallBackFunction) {
                val json = JSONObject.parseObject(data)
                // The image field must hold Base64 data; the toast is shown before decoding and
                // inserting, and the page receives no reply.
                if (json.containsKey("image")) {
                    Toast.makeText(this@WebActivity, "保存成功", Toast.LENGTH_SHORT).show()
                    val img = Base64.decode(json.getString("image"), Base64.DEFAULT)
                    val bitmap = BitmapFactory.decodeByteArray(img, 0, img.size)
                    MediaStore.Images.Media.insertImage(contentResolver, bitmap, "qcode", "商家二维码")
                }
            }
        })
        webView.registerHandler("updateFireware", FirewareUpdateHandler(this))
        webView.registerHandler("stopUpdateFireware", object : BridgeHandler {
            override fun handler(data: String?, func: CallBackFunction) {
                // Stops the running firmware update and drops the helper so nothing keeps a
                // reference to it.
                bluetoothUpdateFirewareHelper?.clear()
                bluetoothUpdateFirewareHelper = null
            }
        })

    }

    /**
     * Builds the success envelope; genCallBack("abc") gives {"success":true,"data":"abc"}, and a
     * null argument omits data, giving {"success":true}.
     */
    fun genCallBack(data: Any?): String {
        val params = JSONObject()
        params.put("success", true)
        if (data != null) {
            params.put("data", data)
        }
        return JSON.toJSONString(params)
    }

    /**
     * Same envelope as above with the success flag chosen by the caller, e.g. (obj, false) gives
     * {"success":false,"data":obj}.
     */
    fun genCallBack(data: Any?, success: Boolean): String {
        val params = JSONObject()
        params.put("success", success)
        if (data != null) {
            params.put("data", data)
        }
        return JSON.toJSONString(params)
    }

    /**
     * Failure envelope carrying a message instead of data, e.g.
     * {"success":false,"errorMsg":"timeout"}.
     */
    fun genErrorCallBack(errorMsg: String): String {
        val params = JSONObject()
        params.put("success", false)
        params.put("errorMsg", errorMsg)
        return JSON.toJSONString(params)
    }

    /**
     * Each block below tests its own request code and RESULT_OK independently; an Intent-less
     * result returns before the base class or any stored callback sees it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data == null) {
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val bundle = data.extras
            // The picker returns file paths under the "images" extra; they are passed on only if a
            // PickPhoto is waiting.
            val imagesPathList = bundle!!.getStringArrayList("images")
            if (pickPhoto == null) {
                return
            }
            pickPhoto!!.showUploadingDialog(imagesPathList)
        }

        if (requestCode == SCAN_QR_CODE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val result = data.getStringExtra("result")

            if (scanCode != null) {
                scanCode!!.onCallBack(genCallBack(result))
            }
        }

        if (requestCode == MULTI_SCAN_CODE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The multi scanner returns a code plus an optional type; type -1 means absent, so
            // code "A1" with type 2 replies {"success":true,"data":{"code":"A1","type":2}}.
            val result = data.getStringExtra("code")
            val type = data.getIntExtra("type", -1)

            val reply = JSONObject()
            reply["code"] = result
            if (type != -1) {
                reply["type"] = type
            }

            if (scanCode != null) {
                scanCode!!.onCallBack(genCallBack(reply))
            }
        }

        if (requestCode == STOCK_SCAN_QR_CODE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            val jsonArr = JSONArray()
            // The scanner returns a serializable list; copying it into a JSONArray lets it be
            // serialized as the data value.
            val serializableExtra = data.getSerializableExtra("result") as List<*>
            jsonArr.addAll(serializableExtra)

            if (stockScan != null) {
                stockScan!!.onCallBack(genCallBack(jsonArr))
            }
        }

        if (requestCode == NATIVE_SCAN_QR_CODE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val result = data.getStringExtra("result")
            // Only http and https results are treated as addresses; any other scanned text is
            // shown as a toast.
            if (result.startsWith("http://") || result.startsWith("https://")) {
                // Only the app's own site gets the bridge's handlers; other addresses open outside the app
                val uri = Uri.parse(result)
                val own = Uri.parse(AppConfig.envUrl().orEmpty())
                // Authority covers host and port, so a different port counts as a different site.
                if (uri.scheme == own.scheme && uri.authority == own.authority) webView.loadUrl(result) else Router.sharedRouter().openExternal(result)
            } else {
                toast(result)
            }
        }

        if (requestCode == PICK_ADDRESS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The selected position is handed straight to the PickAddress created by the
            // getAddress handler.
            val pos = data.getSerializableExtra("INTENT_SELECTED_ADDRESS") as PositionOutDO
            pickAddress!!.callback(pos)
        }

        if (requestCode == CONFIG_NETWORK_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Builds data from whichever extras are present: mac and cloudId only when mac is
            // non-empty, code when non-empty, and productInfo fields merged in after a JSON round
            // trip; externCode -1 means none, and success defaults to true. For example mac "AA"
            // with externCode 3 gives {"success":true,"data":{"mac":"AA","cloudId":...},"code":3}.
            val mac = data.getStringExtra("mac")
            val cloudId = data.getStringExtra("cloudId")
            val code = data.getStringExtra("code")
            val externCode = data.getIntExtra("externCode", -1)
            val productInfo = data.getSerializableExtra("productInfo")
            val success = data.getBooleanExtra("success", true)
            val device = JSONObject()
            if (!TextUtils.isEmpty(mac)) {
                device["mac"] = mac
                device["cloudId"] = cloudId
            }
            if (!TextUtils.isEmpty(code)) {
                device["code"] = code
            }
            if (productInfo != null) {
                val jsonObj = JSONObject.parseObject(JSONObject.toJSONString(productInfo))
                device.putAll(jsonObj)
            }
            val params = JSONObject()
            params.put("success", success)
            params.put("data", device)
            if (externCode != -1) {
                params["code"] = externCode
            }
            val jsonStr = JSON.toJSONString(params)
            // Without a waiting callback the built reply is discarded.
            if (configNetwork == null) {
                return
            }

            configNetwork!!.onCallBack(jsonStr)
        }

        // Finishes this screen, re-initialises the Retrofit client with the selected environment's
        // base URL plus API path, and opens a new web screen at the same base URL plus web path.
        if (requestCode == RESET_ENV_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            this.finish()

            var url: String? = null
            if (AppConfig.ENV_TYPE == 1) {
                url = AppConfig.PRODUCT_URL
            } else if (AppConfig.ENV_TYPE == 2) {
                url = AppConfig.DEBUG_URL
            } else if (AppConfig.ENV_TYPE == 3) {
                url = AppConfig.YF_URL
            } else if (AppConfig.ENV_TYPE == 4) {
                url = AppConfig.ENV_CUSTOM_IP
            }
            RetrofitHelper.getInstance().init(this, url + AppConfig.API_PROJECT, false)
            ModuleManager.instance!!.mainModule!!.openWeb(url!! + AppConfig.WEB_PROJECT)
        }

        // Tells the page whether the network test screen was cancelled, e.g.
        // {"success":true,"data":{"cancel":true}}.
        if (requestCode == TEST_NETWORK_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val cancel = data.getBooleanExtra("cancel", false)
            val reply = JSONObject()
            reply.put("cancel", cancel)
            testNetwork!!.onCallBack(genCallBack(reply))
        }

    }

    override fun handleUrl(view: WebView, url: String, close: Boolean) {
        Log.i(TAG, "handleUrl: " + url)
        if (url.startsWith("file://") || url.startsWith("http") || url.startsWith("https://")) {
            view.loadUrl(url)
        } else {
            view.loadUrl("http://" + url)
        }
    }

    override fun synCookies(url: String) {
    }

    /**
     * Appends the app tag and role to the WebView's default agent: "Operator" for APP_TYPE 1,
     * "Retailer" otherwise, with ";4test" added in debug builds.
     */
    override fun setWebViewUserAgent(webView: WebView) {
        val settings = webView.settings
        val ua = settings.userAgentString
        if (AppConfig.DEBUG) {
            webView.settings.userAgentString = "XiaoDian;$ua;${if (AppConfig.APP_TYPE == 1) "Operator" else "Retailer"};4test"
        } else {
            webView.settings.userAgentString = "XiaoDian;$ua;${if (AppConfig.APP_TYPE == 1) "Operator" else "Retailer"}"
        }
    }

    //begin web 回调原生函数
    fun scanCode() {
        // Opens the plain QR scanner under its own request code, so the result is routed to the
        // address-opening branch rather than to a page callback.
        ModuleManager.instance.commonModule!!.scanQrCode(NATIVE_SCAN_QR_CODE_REQUEST_CODE, this@WebActivity)
    }

    fun switchRole() {
        // Runs a page JavaScript function and toasts whatever value the page returns.
        webView.loadUrl("javascript:window.WVJBToggleRole()") { data -> Toast.makeText(this@WebActivity, "data " + data, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Tells the page first, then clears the stored user and WebView cookies, and for operator
     * builds also resets the drawer's account state.
     */
    fun logout() {
        webView.loadUrl("javascript:window.WVJBLogout()") { data -> Toast.makeText(this@WebActivity, "data " + data, Toast.LENGTH_SHORT).show() }
        UserManager.instance!!.clearUserInfo()
        removeCookies()
        if (AppConfig.APP_TYPE == 1) {
            val fragment = rightFragment as OperatorDrawerFragement
            fragment.logout()
        }
    }


    override fun showMore(view: View) {
        // Opens the right-hand drawer that holds rightFragment.
        mDrawerLayout!!.openDrawer(Gravity.RIGHT)
    }

    fun uploadLog() {
        LogUtils.upload(this, false)
    }

    fun setEnv() {
        // Its result comes back as RESET_ENV_REQUEST_CODE, which switches the environment and
        // restarts the web screen.
        ModuleManager.instance.commonModule!!.openEnvSetting(RESET_ENV_REQUEST_CODE, this@WebActivity)
    }

    fun testNetwork() {
        // Shows a progress dialog and runs PingTask on a new background thread, keeping the
        // network test off the main thread.
        val progress = ProgressDlgUtils(activity)
        progress.showProgressDialog("正在测试")
        val testRunnable = PingTask(this, progress)
        Thread(testRunnable).start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears pending work before the receivers go away so nothing posted earlier runs against
        // a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        mBroadcastManager!!.unregisterReceiver(mReceiver)
        unregisterReceiver(mReceiver)
        mBroadcastManager = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager.getInstance().closeConnectAndRemoveListener()
        }
    }

    private fun removeCookies() {
        // Before Lollipop, CookieSyncManager has to exist before CookieManager is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this)
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookie()
        cookieManager.removeSessionCookie()

    }

    //begin for weixin login
    fun loginWechat() {
        // The outcome arrives as an ACTION_AUTH_FROM_WX broadcast, handled by mReceiver, which
        // hides this dialog.
        mDlgUtil!!.showProgressDialog("正在请求授权")
        WxManager.instance!!.login()
    }
    //end for weixin login

    //begin for Alipay login
    fun loginAlipay() {
        mDlgUtil!!.showProgressDialog("正在请求授权")
        // Fetches the Alipay auth URL on an IO thread and opens the authorization on the main
        // thread; the result returns as an ACTION_AUTH_FROM_ALI broadcast, and a request error
        // only hides the dialog.
        RetrofitHelper.getInstance().getApi(CommonApi::class.java)!!
                .getAlipayLoginUrl()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ authUrl -> AliPayUtil(this@WebActivity).authV2(this@WebActivity, authUrl) },
                        { throwable -> mDlgUtil!!.hideProgressDialog() })

    }
    //end for Alipay login

    private fun checkUpdate() {
        // APP_TYPE 2 reads android_rt.json; every other type reads android.json.
        var updateUrl = AppConfig.UPDATE_URL + "android.json"
        if (AppConfig.APP_TYPE == 1) {
            updateUrl = AppConfig.UPDATE_URL + "android.json"
        } else if (AppConfig.APP_TYPE == 2) {
            updateUrl = AppConfig.UPDATE_URL + "android_rt.json"
        }
        RetrofitHelper.getInstance().getApi(CommonApi::class.java)!!
                .checkUpdate(updateUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { updateInfo -> ModuleManager.instance.commonModule!!.updateVersion(this@WebActivity, false, true, updateInfo) },
                        { throwable ->
                            val intent = Intent(UserContant.ACTION_NEW_VERSION)
                            // A failed check is reported in-app as the no-new-version state, so
                            // listeners are not left waiting.
                            intent.putExtra(UserContant.KEY_VERSION_STATE, UserContant.STATE_NO_NEW_VERSION)
                            LocalBroadcastManager.getInstance(this@WebActivity).sendBroadcast(intent)
                        })
    }

    /**
     * One receiver serves all four actions, so the action string decides which branch runs.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (WxConstants.ACTION_AUTH_FROM_WX == action) {
                mDlgUtil!!.hideProgressDialog()

                val bundle = intent.extras

                // Rebuilds the WeChat SendAuth response from the broadcast extras; on ERR_OK the
                // dialog stays up with a new message while user info loads, and the user-info
                // broadcast then binds the account.
                val resp = SendAuth.Resp()
                resp.fromBundle(bundle!!)

                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    mDlgUtil!!.showProgressDialog("正在获取用户信息")
                    WxManager.instance!!.loadWXUserInfo()
                } else {
                    // 授权失败
                    mDlgUtil!!.hideProgressDialog()
                }
            } else if (AliConstant.ACTION_AUTH_FROM_ALI == action) {
                mDlgUtil!!.hideProgressDialog()
                //绑定支付宝
                if (AppConfig.APP_TYPE == 1 && intent.getIntExtra(AliConstant.KEY_AUTH_RESULT, AliConstant.RESULT_FAIL) == AliConstant.RESULT_SUCCESS) {
                    val fragement = rightFragment as OperatorDrawerFragement
                    fragement.bindAccount(1, AliPayUtil.sAlipayUserId!!)
                }

            } else if (WxConstants.ACTION_USER_INFO_LOADED == action) {
                mDlgUtil!!.hideProgressDialog()

                val fragement = rightFragment as OperatorDrawerFragement
                // Binds with 0 and the WeChat unionid, where the Alipay branch binds with 1 and
                // the Alipay user id.
                fragement.bindAccount(0, WxManager.instance!!.userInfo.unionid!!)
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                val blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                // Only the settled ON and OFF states are pushed to the page through
                // onBluetoothAdapterStateChange with available true or false; the transitional
                // states are only logged.
                when (blueState) {
                    BluetoothAdapter.STATE_TURNING_ON -> Log.e("TAG", "TURNING_ON")
                    BluetoothAdapter.STATE_ON -> {
                        val state = JSONObject()
                        state.put("available", true)
                        webView.callHandler("onBluetoothAdapterStateChange", genCallBack(state), null)
                        Log.e("TAG", "STATE_ON")
                    }
                    BluetoothAdapter.STATE_TURNING_OFF -> Log.e("TAG", "STATE_TURNING_OFF")
                    BluetoothAdapter.STATE_OFF -> {
                        val state = JSONObject()
                        state.put("available", false)
                        webView.callHandler("onBluetoothAdapterStateChange", genCallBack(state), null)
                        Log.e("TAG", "STATE_OFF")
                    }
                }
            }
        }
    }

    companion object {
        val ROUTE_PATH = "web"

        private val TAG = "WebActivity"

        /**
         * Request codes must stay distinct, since onActivityResult tells results apart by code
         * alone.
         */
        private val PICK_PHOTO_REQUEST_CODE = 101   // pick image
        private val PICK_ADDRESS_REQUEST_CODE = 102   // pick address

        private val SCAN_QR_CODE_REQUEST_CODE = 103  // scan QR code

        private val PICK_TIME_REQUEST_CODE = 104   // select time
        private val CONFIG_NETWORK_REQUEST_CODE = 105  // config network request
        private val TEST_NETWORK_REQUEST_CODE = 106  // test network request code
        private val STOCK_SCAN_QR_CODE_REQUEST_CODE = 107
        private val MULTI_SCAN_CODE_REQUEST_CODE = 108
        private val NATIVE_SCAN_QR_CODE_REQUEST_CODE = 203
        private val RESET_ENV_REQUEST_CODE = 204

    }

    /**
     * Set by the getAddress handler and used when the address picker returns.
     */
    internal var pickAddress: PickAddress? = null


    /**
     * Set by the uploadImage handler and used when the photo picker returns.
     */
    internal var pickPhoto: PickPhoto? = null


    /**
     * Each callback field keeps only the latest request; a second call before the result arrives
     * replaces the earlier callback, which then gets no reply.
     */
    internal var configNetwork: CallBackFunction? = null
    internal var testNetwork: CallBackFunction? = null

    internal var pickTime: CallBackFunction? = null

    internal var scanCode: CallBackFunction? = null

    internal var stockScan: CallBackFunction? = null

    internal var connBle: CallBackFunction? = null

    /**
     * Public so the firmware update handler can store its helper; stopUpdateFireware clears and
     * drops it.
     */
    var bluetoothUpdateFirewareHelper: BluetoothUpdateFirewareHelper? = null
}
