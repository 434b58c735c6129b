package so.dian.framework.map.util

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast
import so.dian.common.utils.AppUtils

object MapNavigationUtil {
    /**
     * These package names serve three purposes: the install checks, setPackage() on the launch
     * intents, and filtering the installed-app lists.
     */
    val PKG_AMAP = "com.autonavi.minimap"//高德地图
    val PKG_BD = "com.baidu.BaiduMap"//百度地图
    val PKG_TX = "com.tencent.map"//腾讯地图

    /**
     * 高德路径规划
     *
     * @param context           应用上下文
     * @param sourceApplication 第三方调用应用名称
     * @param slat              起点纬度
     * @param slon              起点经度
     * @param sname             起点名称 可选
     * @param dlat              终点纬度
     * @param dlon              终点经度
     * @param dname             终点名称 必填
     * @param dev               起终点是否偏移(0:lat 和 lon 是已经加密后的,不需要国测加密; 1:需要国测加密)
     * @param t                 t = 0（驾车）= 1（公交）= 2（步行）= 3（导航）极速版
     */
    fun routeByAMap(context: Context, sourceApplication: String, slat: Double, slon: Double, sname: String, dlat: Double, dlon: Double, dname: String, dev: String, t: String) {
        // If the app is missing, a toast is shown and nothing is launched.
        if (!isInstallByRead(context, PKG_AMAP)) {
            Toast.makeText(context, "未安装高德地图", Toast.LENGTH_LONG).show()
            return
        }
        // Values are appended as given, with no URL encoding, so names go into the URI exactly as
        // the caller passes them.
        val stringBuffer = StringBuffer("androidamap://route?sourceApplication=").append(sourceApplication)

        stringBuffer.append("&slat=").append(slat)
                .append("&slon=").append(slon)
                .append("&sname=").append(sname)
                .append("&dlat=").append(dlat)
                .append("&dlon=").append(dlon)
                .append("&dname=").append(dname)
                .append("&dev=").append(dev)
                .append("&t=").append(t)

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(stringBuffer.toString()))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // setPackage() limits the intent to this one app, so no chooser is shown.
        intent.setPackage(PKG_AMAP)
        context.startActivity(intent)
    }

    /**
     * 高德导航
     *
     * @param sourceApplication 第三方调用应用名称
     * @param poiname           POI 终点名称
     * @param lat               终点纬度
     * @param lon               终点经度
     * @param dev               起终点是否偏移(0:lat 和 lon 是已经加密后的,不需要国测加密; 1:需要国测加密）
     * @param style             导航方式(0 速度快;1 费用少;2 路程短;3 不走高速;4 躲避拥堵;5 不走高速且避免收费;6 不走高速且躲避拥堵;7 躲避收费和拥堵;8 不走高速躲避收费和拥堵)
     */
    fun naviByAMap(context: Context, sourceApplication: String, poiname: String, lat: Double, lon: Double, dev: String, style: String) {
        // If the app is missing, a toast is shown and nothing is launched.
        if (!isInstallByRead(context, PKG_AMAP)) {
            Toast.makeText(context, "未安装高德地图", Toast.LENGTH_LONG).show()
            return
        }
        val stringBuffer = StringBuffer("androidamap://navi?sourceApplication=").append(sourceApplication)

        // poiname is optional and is left out of the URI when empty.
        if (!TextUtils.isEmpty(poiname)) {
            stringBuffer.append("&poiname=").append(poiname)
        }
        stringBuffer.append("&lat=").append(lat)
                .append("&lon=").append(lon)
                .append("&dev=").append(dev)
                .append("&style=").append(style)

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(stringBuffer.toString()))
        intent.setPackage(PKG_AMAP)
        context.startActivity(intent)
    }

    /**
     * 百度地图客户端路径规划
     *
     * @param context  application应用
     * @param region   检索区域
     * @param slat     起点纬度
     * @param slon     起点经度
     * @param sname    起点名称
     * @param dlat     终点纬度
     * @param dlon     终点经度
     * @param dname    终点名称
     * @param mode     交通方式 (driving 驾车,transit 公交,walking 步行,riding 骑行,llocation)
     */
    fun routeByBaiduMap(context: Context, region: String, slat: Double, slon: Double, sname: String, dlat: Double, dlon: Double, dname: String, mode: String) {
        if (!isInstallByRead(context, PKG_BD)) {
            Toast.makeText(context, "未安装百度地图", Toast.LENGTH_LONG).show()
            return
        }

        val stringBuffer = StringBuffer("baidumap://map/direction?")
        // With an empty region, the query begins "?&origin=", because the next append always
        // starts with '&'.
        if (!TextUtils.isEmpty(region)) {
            stringBuffer.append("region=").append(region)
        }

        stringBuffer.append("&origin=latlng:").append(slat).append(",").append(slon)
                .append("|name:").append(sname)
                .append("&destination=latlng:").append(dlat).append(",").append(dlon)
                .append("|name:").append(dname)
                .append("&mode=").append(mode)

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(stringBuffer.toString()))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.setPackage(PKG_BD)
        intent.data = Uri.parse(stringBuffer.toString())

        context.startActivity(intent) // 启动调用
    }

    /**
     * 百度地图网页版路径规划
     *
     * @param context  application应用
     * @param appName  回调接口调用应用名称
     * @param region   检索区域
     * @param slat     起点纬度
     * @param slon     起点经度
     * @param sname    起点名称
     * @param dlat     终点纬度
     * @param dlon     终点经度
     * @param dname    终点名称
     * @param mode     交通方式 (driving 驾车,transit 公交,walking 步行,riding 骑行,llocation)
     */
    fun routeByBaiduWebMap(context: Context, appName: String, region: String, slat: Double, slon: Double, sname: String, dlat: Double, dlon: Double, dname: String, mode: String): String {

        // Only builds and returns the web URL; nothing is launched here.
        val stringBuffer = StringBuffer("http://api.map.baidu.com/direction?")
        stringBuffer.append("origin=latlng:").append(slat).append(",").append(slon)
                .append("|name:").append(sname)
                .append("&destination=latlng:").append(dlat).append(",").append(dlon)
                .append("|name:").append(dname)
                .append("&mode=").append(mode).append("&output=html")
                .append("&src=").append(appName)

        // region is optional and is appended last, only when non-empty.
        if (!TextUtils.isEmpty(region)) {
            stringBuffer.append("&region=").append(region)
        }

        return stringBuffer.toString()
    }

    /**
     * 腾讯地图网页版路径规划
     *
     * @param context  application应用
     * @param appname  应用名称
     * @param slat     起点纬度
     * @param slon     起点经度
     * @param from     起点名称
     * @param dlat     终点纬度
     * @param dlon     终点经度
     * @param to       终点名称
     * @param type     交通方式 (driving 驾车,transit 公交,walking 步行,riding 骑行)
     */
    fun routeByQQWebMap(context: Context, appname: String, slat: Double, slon: Double, from: String, dlat: Double, dlon: Double, to: String, type: String): String {
        // Returns the URL string; the caller decides how to open it.
        val stringBuffer = StringBuffer("http://apis.map.qq.com/uri/v1/routeplan?")

        stringBuffer.append("from=").append(from)
                .append("&fromcoord=").append(slat).append(",").append(slon)
                .append("&to=").append(to)
                .append("&tocoord=").append(dlat).append(",").append(dlon)
                .append("&type=").append(type)
                .append("&coord_type=").append("1")
                .append("&referer=").append(appname)

        return stringBuffer.toString()
    }

    /**
     * 判断是否安装了相应的应用
     */
    private fun isInstallByRead(context: Context, packageName: String): Boolean {
        return AppUtils.isPackageExist(context, packageName)
    }

    /**
     * 获取地图应用列表
     */
    fun getMapAppList(context: Context): List<Map<String, Any?>> {

        val packageManager = context.packageManager
        // Flag 0 requests basic package info only, which is enough for the name, icon and label
        // used below.
        val packageList = packageManager.getInstalledPackages(0)
        // 应用程序的所有信息存储在一个List上

        val list = ArrayList<Map<String, Any?>>()

        var hasMap = false
        for (i in packageList.indices) {
            val pak = packageList[i]
            // Entries follow the order of the installed-package list, not a fixed
            // AMap/Baidu/Tencent order.
            if (PKG_AMAP == pak.packageName || PKG_BD == pak.packageName || PKG_TX == pak.packageName) {
                val map = HashMap<String, Any?>()
                val drawable = pak.applicationInfo!!.loadIcon(packageManager)
                val appName = pak.applicationInfo!!.loadLabel(packageManager).toString()

                map["drawable"] = drawable
                map["name"] = appName
                map["package"] = pak.packageName
                list.add(map)

                hasMap = true
            }
        }

        // When none of the three apps is installed, the list holds exactly one web-map entry. Its
        // drawable and package are null, and a null package marks this fallback.
        if (!hasMap) {
            val map = HashMap<String, Any?>()

            val drawable: Drawable? = null
            val appName = "腾讯网页版地图"

            map["drawable"] = drawable
            map["name"] = appName
            map["package"] = null
            list.add(map)
        }

        return list
    }

    /**
     * 获取地图应用名称列表
     */
    fun getNameList(context: Context): List<String> {

        val packageManager = context.packageManager
        val packageList = packageManager.getInstalledPackages(0)
        // 应用程序的所有信息存储在一个List上

        val list = ArrayList<String>()

        var hasMap = false
        // Uses the same filter and fallback as getMapAppList, so for the same installed set both
        // lists have matching indexes.
        for (i in packageList.indices) {
            val pak = packageList[i]
            if (PKG_AMAP == pak.packageName || PKG_BD == pak.packageName || PKG_TX == pak.packageName) {
                val appName = pak.applicationInfo!!.loadLabel(packageManager).toString()

                list.add(appName)

                hasMap = true
            }
        }

        if (!hasMap) {
            val appName = "腾讯网页版地图"

            list.add(appName)
        }

        return list
    }

    /**
     * 腾讯地图客户端路径规划
     *
     * @param context  application应用
     * @param toLatitude     终点纬度
     * @param toLongitude     终点经度
     */
    fun routeByTencentMap(context: Context, toLatitude: Double, toLongitude: Double,
                          shopName:String) {
        // If the app is missing, a toast is shown and nothing is launched.
        if (!isInstallByRead(context, PKG_TX)) {
            Toast.makeText(context, "未安装腾讯地图", Toast.LENGTH_LONG).show()
            return
        }

        val stringBuffer = StringBuffer("qqmap://map/routeplan?")

        // No start point is passed, only the destination coordinates and shopName; shopName is
        // appended without encoding.
        stringBuffer.append("type=").append("walkin")
                .append("&tocoord=").append(toLatitude).append(",").append(toLongitude)
                .append("&to=").append(shopName)
                .append("&coor_type=").append("1")
                .append("&policy=").append("0")

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(stringBuffer.toString()))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.setPackage(PKG_TX)
        intent.data = Uri.parse(stringBuffer.toString())
        context.startActivity(intent) // 启动调用
    }
}
