/*
 * Keeps one process-wide LocationInfo and persists it as JSON in the "location_info" shared
 * preferences under the key "location". Callers reach it through instance and must call init
 * before saveLocation; init creates a fresh LocationInfo and restores any saved values into it.
 */
package so.dian.framework.map.location

import android.content.Context
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import so.dian.framework.map.MapModule
import so.dian.framework.storage.PrefManager

class LocationManager private constructor() {

    private lateinit var mContext: Context
    var locationInfo: LocationInfo? = null
        private set
    private var mLocationStorage: LocationStorage? = null

    fun init(context: Context) {
        mContext = context
        locationInfo = LocationInfo()
        mLocationStorage = LocationStorage()
        // Runs after locationInfo is assigned, because loading writes into it through !!.
        loadLocation()
    }

    fun saveLocation() {
        // Throws NullPointerException if init has not run, since mLocationStorage is still null.
        mLocationStorage!!.saveLocation()
    }

    private fun loadLocation() {
        mLocationStorage!!.loadLocation()
    }

    private inner class LocationStorage {
        private val mPrefManager: PrefManager

        init {
            // Uses MapModule's context rather than the one passed to init, so MapModule must
            // already hold a non-null context.
            val pref = MapModule.instance.getContext()!!.getSharedPreferences("location_info", Context.MODE_PRIVATE)
            mPrefManager = PrefManager(MapModule.instance.getContext()!!, pref)
        }

        /**
         * 保存定位信息
         */
        fun saveLocation() {
            val location = LocationManager.instance.locationInfo
            mPrefManager.setString(LOCATION_INFO, JSON.toJSONString(location))
        }

        /**
         * 获取定位信息
         */
        internal fun loadLocation() {
            // A malformed entry makes parseObject throw before any field is copied, and the empty
            // catch leaves locationInfo at its defaults.
            try {
                val loc = mPrefManager.getString(LOCATION_INFO)
                if (!TextUtils.isEmpty(loc)) {
                    val saved = JSON.parseObject(loc, LocationInfo::class.java)
                    val location = LocationManager.instance.locationInfo
                    // Fields are copied into the existing object instead of replacing it, so any
                    // reference to locationInfo taken after init stays current.
                    location!!.longitude = saved.longitude
                    location.latitude = saved.latitude
                    location.cityCode = saved.cityCode
                    location.cityName = saved.cityName
                    location.address = saved.address
                    location.timeStamp = saved.timeStamp
                    location.isSupportDD = saved.isSupportDD
                    location.pinyin = saved.pinyin
                }
            } catch (e: Exception) {
            }

        }
    }

    companion object {
        private var sInstance: LocationManager? = null
        private var LOCATION_INFO = "location"

        @JvmStatic
        val instance: LocationManager
            get() {
                if (sInstance == null) {
                    // Created on first access; init is not called here.
                    sInstance = LocationManager()
                }
                return sInstance as LocationManager
            }
    }

}
