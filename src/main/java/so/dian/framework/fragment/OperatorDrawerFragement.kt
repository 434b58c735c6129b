/*
 * Builds a side-drawer menu whose rows are plain label strings, plus a line showing the app name
 * and version. The inner adapter picks a layout per row, and the two account-binding rows switch
 * between a bound and an unbound layout depending on whether wxUserInfo or aliUserInfo is set.
 * Those fields are filled by getBindUser and bindAccount and cleared by logout, and each change
 * calls notifyDataSetChanged so the rows are rebound. Clicks go through dealClickByString, which
 * matches the label text and forwards to the hosting WebActivity. The label strings act as keys
 * when the list is built, when view types are chosen and when clicks are dispatched, so renaming
 * one means changing every place that compares it.
 */
package so.dian.framework.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.facebook.drawee.view.SimpleDraweeView
import com.javalong.rr.api.RetrofitHelper
import com.zhy.adapter.recyclerview.base.ViewHolder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import so.dian.common.utils.AppUtils
import so.dian.framework.R
import so.dian.framework.activity.WebActivity
import so.dian.framework.api.CommonApi
import so.dian.framework.config.AppConfig
import so.dian.framework.recyclerview.DividerItemDecoration
import so.dian.framework.user.UserInfo
import so.dian.framework.user.UserManager
import so.dian.framework.view.IconTextView

class OperatorDrawerFragement : DrawerFragment() {

    private var rv: RecyclerView? = null
    /**
     * Row order follows insertion order, and the adapter reads rows only by position into this
     * list.
     */
    private var dataList: MutableList<String>? = null
    private var tvVersion: TextView?=null

    /**
     * A null value means the account is shown as unbound; getItemViewType reads it on every bind.
     */
    private var wxUserInfo: UserInfo? = null
    private var aliUserInfo: UserInfo? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_right_drawer, null)
        rv = view.findViewById<View>(R.id.rv) as RecyclerView
        tvVersion=view.findViewById<View>(R.id.tv_version) as TextView
        rv!!.layoutManager = LinearLayoutManager(activity)
        rv!!.addItemDecoration(
            DividerItemDecoration(activity, DividerItemDecoration.VERTICAL_LIST, R.drawable.bg_divider))
        dataList = ArrayList<String>()
        // Debug builds add the environment-settings row between network test and log upload,
        // giving 8 rows instead of 7.
        if (AppConfig.DEBUG) {
            dataList!!.add("扫码")
            dataList!!.add("切换")
            dataList!!.add("网络测试")
            dataList!!.add("环境变量设置")
            dataList!!.add("日志上报")
            dataList!!.add("绑定微信")
            dataList!!.add("绑定支付宝")
            dataList!!.add("退出")
        } else {
            dataList!!.add("扫码")
            dataList!!.add("切换")
            dataList!!.add("网络测试")
            dataList!!.add("日志上报")
            dataList!!.add("绑定微信")
            dataList!!.add("绑定支付宝")
            dataList!!.add("退出")
        }
        rv!!.adapter = CustomAdapter(activity, dataList!!)
        rv!!.setBackgroundResource(android.R.color.white)

        // Without a user token no lookup runs, so both fields stay null and both binding rows use
        // the unbound layout.
        if (UserManager.instance.userInfo.hasUserToken()) {
            getBindUser()
        }

        var appName = AppUtils.getAppName(activity)
        var versionName = AppUtils.getVersionName(activity)
        // For example, name "App", version "1.2.0" and code 12 give "App(1.2.0 build 12)".
        tvVersion!!.text = appName + "(" + versionName + " build " + AppUtils.getVersionCode(activity) + ")"
        return view
    }

    /**
     * Maps each label to one of three view types (0 normal, 1 unbound account, 2 bound account)
     * and binds that row's content.
     */
    inner class CustomAdapter(private val mContext: Context, private val dataList: List<String>) : RecyclerView.Adapter<ViewHolder>() {
        var NORMAL_ITEM = 0
            private set
        val UNBIND_ITEM = 1
        val BIND_ITEM = 2

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            when {
                viewType == NORMAL_ITEM -> {
                    return ViewHolder(mContext, LayoutInflater.from(mContext)
                        .inflate(R.layout.item_menu, parent, false))
                }
                viewType == UNBIND_ITEM -> {
                    return ViewHolder(mContext, LayoutInflater.from(mContext)
                        .inflate(R.layout.item_unbind_account, parent, false))
                }
                viewType == BIND_ITEM -> {
                    return ViewHolder(mContext, LayoutInflater.from(mContext)
                        .inflate(R.layout.item_bind_account, parent, false))
                }
                else -> {
                    // getItemViewType only returns the three types above, so this bare view is not
                    // reached through this adapter.
                    return ViewHolder(mContext, View(mContext))
                }
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The type is recomputed here from the current user info, so it matches the layout
            // chosen in onCreateViewHolder.
            if (NORMAL_ITEM == getItemViewType(position)) {
                var tvTitle = holder.getView<TextView>(R.id.tv_title)
                tvTitle.text = dataList[position]
            } else if (BIND_ITEM == getItemViewType(position)) {
                var userInfo: UserInfo? = null
                if ("绑定微信" == dataList[position]) {
                    userInfo = wxUserInfo
                } else if ("绑定支付宝" == dataList[position]) {
                    userInfo = aliUserInfo
                }
                // Returning here also skips attaching the click listener below.
                if (userInfo == null) {
                    return
                }
                val iv_user = holder.getView<SimpleDraweeView>(R.id.iv_user)
                val tv_name = holder.getView<TextView>(R.id.tv_name)
                val tv_userid = holder.getView<TextView>(R.id.tv_userid)
                // The bound row shows the avatar, nickname and id taken from the stored account
                // info.
                iv_user.setImageURI(userInfo.getAvatar())
                tv_name.text = userInfo.getNick()
                tv_userid.text = "userID: " + userInfo.getId()
            } else if (UNBIND_ITEM == getItemViewType(position)) {
                var tv_type = holder.getView<TextView>(R.id.tv_type)
                var iv_type = holder.getView<IconTextView>(R.id.iv_type)
                // Only the two binding labels get an icon and brand colour; the row text is the
                // label itself.
                if ("绑定微信" == dataList[position]) {
                    iv_type.setText(R.string.ic_wechat_solid)
                    iv_type.setTextColor(Color.parseColor("#62B900"))
                } else if ("绑定支付宝" == dataList[position]) {
                    iv_type.setText(R.string.ic_alipay_solid)
                    iv_type.setTextColor(Color.parseColor("#19A0E5"))
                }
                tv_type.text = dataList[position]
            }
            // The listener resolves the label from the position captured at bind time, which stays
            // valid because the list is not changed after creation.
            holder.itemView.setOnClickListener {
                dealClickByString(dataList[position])
            }
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * For example, with wxUserInfo set and aliUserInfo null, the WeChat row gets type 2, the
         * Alipay row gets type 1, and every other row gets type 0.
         */
        override fun getItemViewType(position: Int): Int {
            return if ("绑定微信" == dataList[position]) {
                if (wxUserInfo != null) {
                    BIND_ITEM
                } else {
                    UNBIND_ITEM
                }
            } else if ("绑定支付宝" == dataList[position]) {
                if (aliUserInfo != null) {
                    BIND_ITEM
                } else {
                    UNBIND_ITEM
                }
            } else {
                NORMAL_ITEM
            }
        }
    }

    /**
     * A type of 0 binds WeChat and 1 binds Alipay. Any other type sends empty params, stores
     * nothing, but still refreshes the list. A failed bind changes nothing.
     */
    fun bindAccount(type: Int, userId: String) {
        val params = HashMap<String, String>()
        if (type == 0) {
            params["wxUnionid"] = userId
        } else if (type == 1) {
            params["alipayUserId"] = userId
        }
        RetrofitHelper.getInstance()
            .getApi(CommonApi::class.java)
            .bind(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ userInfo ->
                if (type == 0) {
                    wxUserInfo = userInfo
                } else if (type == 1) {
                    aliUserInfo = userInfo

                }
                // Rebinding re-evaluates the view types, so the matching row moves from the
                // unbound to the bound layout.
                rv!!.adapter!!.notifyDataSetChanged()

            }, { throwable ->
            })
    }

    fun getBindUser() {
        RetrofitHelper.getInstance()
            .getApi(CommonApi::class.java)
            .getBindDetail()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ userInfos ->
                if (userInfos == null || userInfos.size == 0) {
                    return@subscribe
                }
                for (userInfo in userInfos) {
                    // An entry with an empty wxUnionid counts as Alipay, and any other entry
                    // counts as WeChat. If several entries share a kind, the last one wins. For
                    // example, [{wxUnionid=""}, {wxUnionid="u1"}] sets aliUserInfo to the first
                    // entry and wxUserInfo to the second.
                    if (TextUtils.isEmpty(userInfo.wxUnionid)) {
                        aliUserInfo = userInfo
                    } else {
                        wxUserInfo = userInfo
                    }
                }
                rv!!.adapter!!.notifyDataSetChanged()

            }, { throwable ->
            })
    }

    /**
     * Clears only the locally held bindings and refreshes the rows; no request is made here.
     */
    fun logout() {
        aliUserInfo = null
        wxUserInfo = null
        rv!!.adapter!!.notifyDataSetChanged()
    }

    /**
     * Matches the exact label text, and a label with no branch does nothing. Every branch casts
     * the host to WebActivity, so this fragment must be hosted by one.
     */
    private fun dealClickByString(string: String) {
        if (string == "扫码") {
            (activity as WebActivity).scanCode()
        } else if (string == "切换") {
            (activity as WebActivity).switchRole()
        } else if (string == "网络测试") {
            (activity as WebActivity).testNetwork()
        } else if (string == "日志上报") {
            (activity as WebActivity).uploadLog()
        } else if (string == "绑定微信") {
            // Binding requires a user token; without one a toast asks the user to log in. When the
            // account is already bound, a click does nothing.
            if (!UserManager.instance.userInfo.hasUserToken()) {
                Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show()
            } else {
                if (wxUserInfo == null) {
                    (activity as WebActivity).loginWechat()
                }
            }

        } else if (string == "绑定支付宝") {
            if (!UserManager.instance.userInfo.hasUserToken()) {
                Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show()
            } else {
                if (aliUserInfo == null) {
                    (activity as WebActivity).loginAlipay()
                }
            }
        } else if (string == "环境变量设置") {
            (activity as WebActivity).setEnv()
        } else if (string == "退出") {
            (activity as WebActivity).logout()
        }
    }
}
