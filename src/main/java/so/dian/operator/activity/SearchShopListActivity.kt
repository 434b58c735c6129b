package so.dian.operator.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.alibaba.fastjson.JSONObject
import com.zhy.adapter.recyclerview.CommonAdapter

import kotlin.jvm.JvmField

import so.dian.framework.activity.BaseActivity
import so.dian.framework.bean.PositionOutDO
import so.dian.framework.constant.BaseConstant
import so.dian.framework.module.IOperatorModule
import so.dian.framework.module.ModuleManager
import so.dian.framework.recyclerview.RecyclerListView
import so.dian.operator.R

/**
 * 搜索界面
 */

class SearchShopListActivity : BaseActivity(), View.OnClickListener {
    /**
     * Uptime in ms of the latest edit event; afterTextChanged subtracts it from the current uptime
     * to choose between refreshing now and posting a delayed refresh.
     */
    private var lastEditTime: Long = 0
    private var mOkTv: TextView? = null
    private var mSearchEt: EditText? = null
    private var listView: RecyclerListView<PositionOutDO>? = null
    private var mAdapter: PickAddressAdapter? = null
    /**
     * Coordinates read from the launching intent; they go into every list request and into the
     * empty view's add-shop call, and are copied onto the returned item as its bd coordinates.
     */
    private var mCurLatitude: Double = 0.0
    private var mCurLongitude: Double = 0.0

    /**
     * The item the confirm button acts on. A tapped row, the first row of a loaded page, or an
     * add-shop result replaces it, and it is null after a load with no rows.
     */
    private var currentPosition: PositionOutDO? = null

    companion object {
        @JvmField
        val ROUTE_PATH = "search_shop"
        private var PAGE_SIZE = 20
        /**
         * Debounce window in ms; afterTextChanged posts with SEARCH_INTERVAL minus the idle time,
         * so a posted delay lies between 1 and 1000 ms.
         */
        private var SEARCH_INTERVAL = 1000
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_shop)

        // The extras must be present, or the !! throws; a missing key gives 0.0 from getDouble.
        val bundle = intent.extras
        mCurLatitude = bundle!!.getDouble("latitude")
        mCurLongitude = bundle.getDouble("longitude")

        mOkTv = findViewById(R.id.tv_ok)
        mOkTv!!.setOnClickListener(this)

        findViewById<View>(R.id.tv_action_bar_back).setOnClickListener { onBackPressed() }

        mSearchEt = findViewById(R.id.et_search_shop)
        // Debounce typing: refresh the list only after the input has been idle for SEARCH_INTERVAL ms
        mSearchEt!!.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                lastEditTime = SystemClock.uptimeMillis()
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                lastEditTime = SystemClock.uptimeMillis()
            }

            override fun afterTextChanged(s: Editable) {
                val idleTime = SystemClock.uptimeMillis() - lastEditTime
                // Any refresh still pending from an earlier keystroke is cancelled first, so a
                // burst of typing ends in one request. For example, with idleTime at 300 the
                // refresh runs 700 ms later.
                if (idleTime >= SEARCH_INTERVAL) {
                    listView!!.beginRefreshing()
                } else {
                    // Clears every runnable still pending on this handler before posting the new
                    // one.
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            listView!!.beginRefreshing()
                        }
                    }, SEARCH_INTERVAL - idleTime)
                }
                // Restamping here makes the next edit measure its idle time from the end of this
                // one.
                lastEditTime = SystemClock.uptimeMillis()
            }
        })

        // The list builds each page request from the stored coordinates and the current search
        // text, and reuses one adapter across loads.
        listView = object : RecyclerListView<PositionOutDO>(this) {
            override val requestParams: JSONObject
                get() {
                val param = JSONObject()
                try {
                    param.put("longitude", mCurLongitude.toString())
                    param.put("latitude", mCurLatitude.toString())
                    // The predicate drops leading and trailing spaces and control characters, so
                    // an all-blank query is sent as an empty keyword.
                    var keyWord = mSearchEt!!.text.toString().trim { it <= ' ' }
                    if (TextUtils.isEmpty(keyWord)) {
                        keyWord = ""
                    }
                    param.put("keyword", keyWord)
                    param.put("pageNo", currentPage)
                    param.put("pageSize", pageSize)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return param
            }

            override val requestClass: Class<PositionOutDO>
                get() = PositionOutDO::class.java

            override val requestUrl: String
                get() = "1.0/address/position"

            override fun afterSuccess(list: List<PositionOutDO>) {

            }

            public override fun getAdapter(dataList: List<PositionOutDO>): CommonAdapter<PositionOutDO> {
                // The adapter is built on the first call only; later calls ignore their dataList
                // argument and return that instance.
                if (mAdapter == null) {
                    mAdapter = PickAddressAdapter(getContext(), R.layout.shz_location_hint_item, dataList)

                    mAdapter!!.setIsShowSelected(true)
                }
                return mAdapter!!

            }

            // A tap marks the row in the adapter and makes it the confirm target;
            // notifyDataSetChanged redraws the selection mark.
            override fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int) {
                mAdapter!!.setCurrentPosition(position)
                currentPosition = dataList[position]
                notifyDataSetChanged()
            }

            override val emptyView: View?
                get() {
                // Clicking this view starts the add-shop flow at the search coordinates; its
                // result comes back through onActivityResult under REQUEST_CODE_ADD_SHOP.
                val view = LayoutInflater.from(context).inflate(R.layout.view_new_address, null)
                view.setOnClickListener({
                    val operatorModule = ModuleManager.instance.operatorModule
                    operatorModule!!.addShop(mCurLatitude, mCurLongitude, BaseConstant.REQUEST_CODE_ADD_SHOP, activity)
                })
                return view
            }

            // The adapter highlight is reset to row 0 and currentPosition follows it; with no rows
            // it becomes null, so confirm shows the toast.
            override fun beforeSuccess(list: List<PositionOutDO>) {
                super.beforeSuccess(list)
                mAdapter!!.setCurrentPosition(0)
                if (list.size > 0) {
                    currentPosition = list[0]
                } else {
                    currentPosition = null
                }
            }
        }

        val fl_content = findViewById<View>(R.id.fl_content) as FrameLayout
        listView!!.attachToParent(fl_content)

        // Set to a blank PositionOutDO, so confirm passes the null check before the first load
        // completes.
        currentPosition = PositionOutDO()

        // Starts the first load at once, with whatever text the search box holds.
        listView!!.beginRefreshing()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // With no selection a toast is shown; otherwise the selected item and its own
            // coordinates go to the add-shop flow with the same request code.
            R.id.tv_ok -> if (currentPosition == null) {
                Toast.makeText(this, "请选择门店", Toast.LENGTH_SHORT).show()
            } else {
                val operatorModule: IOperatorModule = ModuleManager.instance.operatorModule!!

                operatorModule.addShop(currentPosition!!,currentPosition!!.latitude,currentPosition!!.longitude,BaseConstant.REQUEST_CODE_ADD_SHOP, activity)
            }
        }
    }


    /**
     * Stamps the search coordinates onto the current item as bdLongitude and bdLatitude, returns
     * it under INTENT_SELECTED_ADDRESS with RESULT_OK, and closes the activity.
     */
    private fun onAddressSelected() {
        if (currentPosition == null) {
            Toast.makeText(this, "请选择门店", Toast.LENGTH_SHORT).show()
        } else {
            val intent = Intent()
            currentPosition!!.bdLongitude = mCurLongitude
            currentPosition!!.bdLatitude = mCurLatitude
            intent.putExtra("INTENT_SELECTED_ADDRESS", currentPosition)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Only a successful add-shop result is handled. Its PositionOutDO replaces the selection and
     * is passed straight back to this activity's caller. A result without an intent or without
     * that extra throws at the !! or the cast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == BaseConstant.REQUEST_CODE_ADD_SHOP) {
            currentPosition = data!!.getSerializableExtra("INTENT_SELECTED_ADDRESS") as PositionOutDO
            onAddressSelected()
        }
    }
    /**
     * Created during construction, so the Handler is bound to the looper of the thread that builds
     * the activity, and the delayed refreshes run there.
     */
    val handler = Handler()

}
