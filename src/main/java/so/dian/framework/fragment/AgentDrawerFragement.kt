/*
 * Builds the side drawer: a RecyclerView of text actions plus a label showing the app name,
 * version name and version code. The action list gains one extra environment-settings entry when
 * AppConfig.DEBUG is on. Tapping a row passes its label to dealClickByString, which calls the
 * matching method on the host activity, so the fragment must be hosted by a WebActivity.
 */
package so.dian.framework.fragment

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zhy.adapter.recyclerview.base.ViewHolder

import so.dian.common.utils.AppUtils
import so.dian.framework.R
import so.dian.framework.activity.WebActivity
import so.dian.framework.config.AppConfig
import so.dian.framework.recyclerview.DividerItemDecoration

class AgentDrawerFragement : DrawerFragment() {
    private var rv: RecyclerView? = null
    private var tvVersion: TextView? = null
    private var dataList: MutableList<String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so the layout parameters declared on the layout's root are
        // not applied.
        val view = inflater.inflate(R.layout.fragment_right_drawer, null)
        rv = view.findViewById<View>(R.id.rv) as RecyclerView
        tvVersion = view.findViewById<View>(R.id.tv_version) as TextView

        rv!!.layoutManager = LinearLayoutManager(activity)
        rv!!.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL_LIST, R.drawable.bg_divider))
        dataList = ArrayList<String>()
        // The labels double as action keys: dealClickByString matches these exact strings, so a
        // renamed label must be changed in both places.
        if (AppConfig.DEBUG) {
            dataList!!.add("扫码")
            dataList!!.add("切换")
            dataList!!.add("环境变量设置")
            dataList!!.add("退出")
        } else {
            dataList!!.add("扫码")
            dataList!!.add("切换")

            dataList!!.add("退出")
        }

        rv!!.adapter = CustomAdapter(activity, dataList!!)
        rv!!.setBackgroundResource(android.R.color.white)
        // Shows the app name followed by version name and code; for example, version name 2.1.0
        // with code 35 appends (2.1.0 build 35).
        tvVersion!!.text = AppUtils.getAppName(activity!!) + "(" + AppUtils.getVersionName(activity!!) + " build " + AppUtils.getVersionCode(activity!!) + ")"

        return view
    }

    /**
     * A null or unmatched label does nothing, and a host activity that is not a WebActivity makes
     * the cast throw.
     */
    fun dealClickByString(tag: String?) {
        if (tag == "扫码") {
            (activity as WebActivity).scanCode()
        } else if (tag == "切换") {
            (activity as WebActivity).switchRole()
        } else if (tag == "环境变量设置") {
            (activity as WebActivity).setEnv()
        } else if (tag == "退出") {
            (activity as WebActivity).logout()
        }
    }

    /**
     * Declared inner so that row clicks can reach the fragment's dealClickByString.
     */
    inner class CustomAdapter(private val mContext: Context, val dataList: List<String>) : RecyclerView.Adapter<ViewHolder>() {
        val NORMAL_ITEM = 0
        val UNBIND_ITEM = 1
        val BIND_ITEM = 2

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            if (viewType == NORMAL_ITEM) {
                return ViewHolder(mContext, LayoutInflater.from(mContext).inflate(R.layout.item_menu, parent, false))
            } else if (viewType == UNBIND_ITEM) {
                return ViewHolder(mContext, LayoutInflater.from(mContext).inflate(R.layout.item_unbind_account, parent, false))
            } else if (viewType == BIND_ITEM) {
                return ViewHolder(mContext, LayoutInflater.from(mContext).inflate(R.layout.item_bind_account, parent, false))
            } else {
                return ViewHolder(mContext, View(mContext))
            }
        }

        /**
         * Only normal rows get their title set. The click listener captures the position at bind
         * time and reads the label from dataList again when the row is tapped.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (NORMAL_ITEM == getItemViewType(position)) {
                val tvTitle = holder.getView<TextView>(R.id.tv_title)
                tvTitle.text = dataList[position]
            }
            holder.itemView.setOnClickListener {
                dealClickByString(dataList[position])
            }
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * Every position reports NORMAL_ITEM, so every row is inflated from item_menu.
         */
        override fun getItemViewType(position: Int): Int {
            return NORMAL_ITEM
        }
    }
}
