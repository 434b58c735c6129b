/*
 * Rebuilds the row of custom icon buttons on the web activity from a page-supplied items array.
 * Each entry that has both an icon and an action becomes a 40dp square SimpleDraweeView that loads
 * the icon URI. Icons are spaced 20dp apart, and a tap calls the page handler named by the entry's
 * action. After the loop the custom row is shown and the webMore view is hidden.
 */
package so.dian.framework.activity

import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import com.alibaba.fastjson.JSONObject
import com.facebook.drawee.view.SimpleDraweeView
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import so.dian.framework.R
import so.dian.framework.web.VideoEnabledWebView
import so.dian.common.utils.ConvertUtils

internal class CustomItemsHandler(private val webActivity: WebActivity): BridgeHandler {
    override fun handler(data: String, function: CallBackFunction) {
        val json = JSONObject.parseObject(data)
        val arr = json.getJSONArray("items")
        // A missing or empty array returns before removeAllViews, so the current icons and
        // visibility stay as they were.
        if (arr == null || arr.size == 0) {
            return
        }
        webActivity.llCustom!!.removeAllViews()
        val sid_width = ConvertUtils.dip2px(webActivity, 40)
        val padding = ConvertUtils.dip2px(webActivity, 20)
        for (i in 0 until arr.size) {
            // A null entry returns at once, keeping the icons already added but skipping the
            // visibility change below.
            val item = arr.getJSONObject(i) ?: return
            val icon = item.getString("icon")
            val action = item.getString("action")
            val parameters = item.getJSONObject("parameters")
            // Entries lacking icon or action are skipped silently, and the loop goes on to the
            // next one.
            if (!TextUtils.isEmpty(icon) && !TextUtils.isEmpty(action)) {
                val sid = SimpleDraweeView(webActivity)
                sid.setOnClickListener(object : View.OnClickListener {
                    public override fun onClick(v: View) {
                        // Sends the entry's "parameters" as a JSON string (none when the entry has
                        // none) to the page handler named by its action.
                        webActivity.findViewById<VideoEnabledWebView>(R.id.webView).callHandler(action, parameters?.toJSONString(), null)
                    }
                })
                sid.setImageURI(icon)
                val llParam = LinearLayout.LayoutParams(sid_width, sid_width)
                // The margin check uses the array index, so only the entry at the last index has
                // no right margin. If that entry is skipped, the last icon shown keeps its margin.
                if (i != arr.size - 1) {
                    llParam.rightMargin = padding
                }
                webActivity.llCustom!!.addView(sid, llParam)
            }
        }
        webActivity.llCustom!!.visibility = View.VISIBLE
        webActivity.webMore!!.visibility = View.GONE
    }
}
