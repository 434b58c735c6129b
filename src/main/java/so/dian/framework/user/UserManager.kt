/*
 * Singleton that owns one UserInfo object. init loads its data from a context and clearUserInfo
 * clears it, both by delegating to UserInfo.
 */
package so.dian.framework.user

import android.content.Context

/**
 * [UserManager]用户信息管理类
 *
 */
class UserManager
/**
 * 防止外部实例化
 */
private constructor() {
    val userInfo: UserInfo = UserInfo()

    private var mContext: Context? = null

    fun init(context: Context) {
        userInfo.loadData(context)
    }

    fun clearUserInfo() {
        userInfo.clearData()
    }

    companion object {
        /**
         * 获取用户信息管理对象
         */
        @JvmStatic
        val instance = UserManager()
    }


}
