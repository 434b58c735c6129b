/*
 * Fills the side drawer with a vertical list of text menu labels and a line showing the app name
 * and version. onCreateView builds the label list, adding an extra entry when AppConfig.DEBUG is
 * set, and gives it to CustomAdapter. Each row displays its label, and tapping the row sends that
 * label to dealClickByString. That method compares the label with fixed strings and invokes the
 * matching action on the hosting activity. A tap only has an effect if the labels here match those
 * strings exactly, and the hosting activity must be a WebActivity.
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

class DepotDrawerFragement : DrawerFragment() {

    private var rv: RecyclerView? = null
    private var tvVersion: TextView? = null
    private var dataList: MutableList<String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // No parent is passed to inflate, so the layout root's params are not resolved against
        // container and the fragment host attaches the returned view.
        val view = inflater.inflate(R.layout.fragment_right_drawer, null)
        rv = view.findViewById<View>(R.id.rv) as RecyclerView
        tvVersion = view.findViewById<View>(R.id.tv_version) as TextView
        rv?.layoutManager = LinearLayoutManager(activity)
        rv!!.addItemDecoration(DividerItemDecoration(activity,
                DividerItemDecoration.VERTICAL_LIST, R.drawable.bg_divider))
        dataList = mutableListOf()
        // Rows appear in insertion order: debug builds show four, with the environment entry
        // third, and other builds show three.
        if (AppConfig.DEBUG) {
            dataList?.add("扫码")
            dataList?.add("切换")
            dataList?.add("环境变量设置")
            dataList?.add("退出")
        } else {
            dataList?.add("扫码")
            dataList?.add("切换")
            dataList?.add("退出")
        }
        rv?.adapter = CustomAdapter(activity, dataList!!)
        rv?.setBackgroundResource(android.R.color.white)
        // Combines name and version. For example, name "App", version name "2.0" and code 7
        // produce "App(2.0 build 7)".
        tvVersion?.text = "${AppUtils.getAppName(activity)}(${AppUtils.getVersionName(activity)} build ${AppUtils.getVersionCode(activity)})"
        return view
    }

    inner class CustomAdapter(private val mContext: Context, private val dataList: List<String>) : android.support.v7.widget.RecyclerView.Adapter<ViewHolder>() {

        var NORMAL_ITEM = 0
            private set
        val UNBIND_ITEM = 1
        val BIND_ITEM = 2

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            when (viewType) {
                NORMAL_ITEM -> return ViewHolder(mContext, LayoutInflater.from(mContext).inflate(R.layout.item_menu, parent, false))
                UNBIND_ITEM -> return ViewHolder(mContext, LayoutInflater.from(mContext).inflate(R.layout.item_unbind_account, parent, false))
                BIND_ITEM -> return ViewHolder(mContext, LayoutInflater.from(mContext).inflate(R.layout.item_bind_account, parent, false))
                else -> return ViewHolder(mContext, View(mContext))
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when (getItemViewType(position)) {
                NORMAL_ITEM -> {
                    val tvTitle = holder.getView<TextView>(R.id.tv_title)
                    tvTitle.text = dataList[position]
                }
            }
            // The click handler uses the position captured at bind time to look up the label and
            // passes the label, not the index, on.
            holder.itemView.setOnClickListener {
                dealClickByString(dataList[position])
            }
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun getItemViewType(position: Int): Int {
            // All rows report NORMAL_ITEM, so each is inflated from item_menu and has its title
            // bound in onBindViewHolder.
            return NORMAL_ITEM
        }
    }

    /**
     * 根据名字判断要执行的操作
     */
    private fun dealClickByString(name: String) {
        // Labels are compared as exact text, and unmatched strings reach the empty else branch and
        // do nothing. Every branch casts the activity to WebActivity, which throws if the host is
        // of a different type.
        when (name) {
            "扫码" -> {
                (activity as WebActivity).scanCode()
            }
            "切换" -> {
                (activity as WebActivity).switchRole()
            }
            "环境变量设置" -> {
                (activity as WebActivity).setEnv()
            }
            "退出" -> {
                (activity as WebActivity).logout()
            }
            else -> {
            }
        }
    }
}
