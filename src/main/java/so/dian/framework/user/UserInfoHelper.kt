/*
 * Stores the current user's token, device id, profile fields and selected city as strings in the
 * private "user_info" SharedPreferences, one key each. Every property and setter goes through
 * getString and setString, which reach the preferences through the context given to setContext. So
 * setContext must run on the shared instance before any other call, or the !! on the null
 * preferences throws. One instance is kept in InstanceHolder and is reached through
 * sharedHelper().
 */
package so.dian.framework.user

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

/**
 * 用户信息本地帮助类
 */

class UserInfoHelper {

    /**
     * Null until setContext is called, and the preferences getter depends on it.
     */
    private var mContext: Context? = null
    /**
     * 用户信息SharedPreferences
     */
    private val userSharedPreferences: SharedPreferences?
        get() = mContext?.getSharedPreferences("user_info", Context.MODE_PRIVATE)

    var userToken: String
        get() = getString("TOKEN")
        set(token) = setString("TOKEN", token)

    var deviceId: String
        get() = getString("DEVICE_ID")
        set(deviceId) = setString("DEVICE_ID", deviceId)

    /**
     * 用户 id
     *
     * @return id
     */
    var id: String
        get() = getString("USER_ID")
        set(userId) = setString("USER_ID", userId)

    /**
     * 用户昵称
     *
     * @return 用户昵称
     */
    var nick: String
        get() = getString(USER_NICK)
        set(userNick) = setString(USER_NICK, userNick)

    /**
     * 用户手机号
     *
     * @return 用户手机号
     */
    var mobile: String
        get() = getString(USER_MOBILE)
        set(mobile) = setString(USER_MOBILE, mobile)

    /**
     * 用户头像
     *
     * @return 头像URI
     */
    var avatar: String
        get() = getString(USER_AVATAR)
        set(avatar) = setString(USER_AVATAR, avatar)


    /**
     * 用户性别
     */
    var gender: String
        get() = getString(USER_GENDER)
        set(gender) = setString(USER_GENDER, gender)

    /**
     * Created on the first call to sharedHelper(), when the JVM initialises this object.
     */
    private object InstanceHolder {
        val INSTANCE = UserInfoHelper()
    }

    fun setContext(context: Context) {
        this.mContext = context
    }

    private fun getString(key: String): String {
        // A key that was never written reads as an empty string, so the getters never return null.
        return userSharedPreferences!!.getString(key, "")!!
    }

    private fun setString(key: String, value: String) {
        val editor = userSharedPreferences!!.edit()
        editor.putString(key, value)
        // apply() writes to disk in the background, while commit() writes synchronously and is
        // used only below API 9.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply()
        } else {
            editor.commit()
        }
    }

    /**
     * 清除用户信息
     */
    fun clear() {
        // Removes every key in the file, including the token, the device id and the selected city.
        val editor = userSharedPreferences!!.edit()
        editor.clear()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply()
        } else {
            editor.commit()
        }
    }

    fun setSelectedCityCode(cityCode: String) {
        setString(SELECT_CITY_CODE, cityCode)
    }

    fun setSelectedCityName(cityName: String) {
        setString(SELECT_CITY_NAME, cityName)
    }

    fun setSelectedLatitudeAndLongitude(la: String, lo: String) {
        // These are two separate edits: longitude is saved before latitude, and each is applied on
        // its own.
        setString(SELECT_CITY_LONGITUDE, lo)
        setString(SELECT_CITY_LATITUDE, la)
    }

    companion object {
        private val USER_ID = "userid"
        private val USER_NICK = "nick"
        private val USER_MOBILE = "mobile"
        private val USER_AVATAR = "picUrl"
        private val USER_GENDER = "gender"
        private val SELECT_CITY_CODE = "select_city_code"
        private val SELECT_CITY_NAME = "select_city_name"
        private val SELECT_CITY_LONGITUDE = "select_city_lng"
        private val SELECT_CITY_LATITUDE = "select_city_lat"

        /**
         * 单例
         */
        fun sharedHelper(): UserInfoHelper {
            return UserInfoHelper.InstanceHolder.INSTANCE
        }
    }
}
