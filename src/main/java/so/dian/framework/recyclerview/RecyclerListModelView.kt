/*
 * Fetches pages of items by POST, parses each answer into a model of type E, and shows its items
 * of type T in a list that supports pull-to-refresh and load-more. Subclasses supply the adapter,
 * URL, parameters and model class, and the constructor's fieldName picks which model field holds a
 * page's items. Refresh and load-more both call requestListData, which fills the shared dataList
 * the adapter was built on and advances mPage. The isRequesting flag lets only one request run at
 * a time, and detaching from the window disposes the running one.
 */
package so.dian.framework.recyclerview

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.alibaba.fastjson.JSONObject
import com.javalong.rr.api.RetrofitHelper
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter
import com.zhy.adapter.recyclerview.wrapper.LoadMoreWrapper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import so.dian.common.utils.ListUtils
import so.dian.framework.R
import so.dian.framework.api.CommonApi

abstract class RecyclerListModelView<T, E>(context: Context, private val fieldName: String) : FrameLayout(context), MultiItemTypeAdapter.OnItemClickListener {

    /**
     * Set before a request starts and cleared in both the success and the error callback; while
     * true, requestListData refuses new requests.
     */
    private var isRequesting = false

    private var disposable: Disposable? = null

    var model: E? = null

    /**
     * Pages loaded since the last reset; while 0, the next answer replaces dataList instead of
     * appending to it.
     */
    var mPage = 0

    val pageSize = 50

    /**
     * The adapter holds this same list, so it is only changed in place.
     */
    val dataList = ArrayList<T>()

    private var refreshList: RefreshLoadMoreLayout? = null


    val currentPage: Int
        get() = mPage

    /**
     * Read once, during construction, and handed to the layout as the view for an empty list.
     */
    open val emptyView: View?
        get() = null


    init {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_recycler_list, this)
        refreshList = findViewById<View>(R.id.refreshList) as RefreshLoadMoreLayout

        refreshList!!.setLayoutManager(LinearLayoutManager(context))
        // getAdapter, emptyView, needShowDivider and needRequest run from this superclass
        // constructor, so subclass overrides run before the subclass's own properties are
        // initialised.
        val adapter = getAdapter(dataList)
        adapter.setOnItemClickListener(this)
        refreshList!!.setAdapter(adapter, emptyView)

        if (needShowDivider()) {
            refreshList!!.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL_LIST, R.drawable.bg_divider))
        }
        if (needRequest()) {
            // Pull-to-refresh restarts from the first page, unless a request is still running and
            // the refresh is dropped.
            refreshList!!.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener { if (!isRequesting) mPage = 0; requestListData() })
            refreshList!!.setOnLoadMoreListener(LoadMoreWrapper.OnLoadMoreListener {
                // Only load the next page once the previous pages have been filled completely
                if (mPage > 0 && mPage * pageSize <= dataList.size) {
                    requestListData()
                }
            })
        } else {
            refreshList!!.setEnableRefresh(false)
        }
    }

    abstract fun getAdapter(dataList: List<T>): CommonAdapter<T>

    abstract fun getRequestUrl(): String

    abstract fun getRequestParams(): JSONObject

    abstract fun getRequestClass(): Class<E>

    private fun requestListData() {
        // A second call while one is running only stops the refresh indicator.
        if (isRequesting) {
            refreshList!!.endRefreshing()
            return
        }
        isRequesting = true
        disposable = RetrofitHelper.getInstance().getApi(CommonApi::class.java)
                .post(getRequestUrl(), getRequestParams())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    model = JSONObject.parseObject(response, getRequestClass())
                    // A missing or unreadable field yields null, which is handled as an empty
                    // page.
                    var list: List<T>? = getList(model!!)
                    if (list == null) {
                        list = ArrayList()
                    }
                    // beforeSuccess sees the new model before dataList changes; afterSuccess runs
                    // after the adapter is notified.
                    beforeSuccess(model!!)
                    // Page 0 replaces the whole list, so a refresh drops earlier pages.
                    if (mPage == 0) {
                        dataList.clear()
                        if (ListUtils.isNotEmpty(list)) {
                            dataList.addAll(list)
                        }
                    } else {
                        if (ListUtils.isNotEmpty(list)) {
                            dataList.addAll(list)
                        }
                    }
                    refreshList!!.visibility = View.VISIBLE
                    refreshList!!.endRefreshing()
                    // A page shorter than pageSize is taken as the last one: 30 items ends paging,
                    // while exactly 50 keeps it open until a later, shorter page arrives.
                    if (pageSize > list.size) {
                        refreshList!!.endData()
                    }
                    refreshList!!.notifyDataSetChanged()
                    afterSuccess(model!!)
                    // mPage advances only on success, so after an error it keeps its value.
                    mPage++
                    isRequesting = false
                }
                ) { error ->
                    refreshList!!.endRefreshing()
                    afterFailed(error)
                    isRequesting = false
                }
    }

    // Reads the list stored in the response model's field named fieldName
    private fun getList(model: Any): List<T>? {
        var list: List<T>? = null
        try {
            // getDeclaredField finds only fields declared on the model's own class, not inherited
            // ones.
            val declaredField = model.javaClass.getDeclaredField(fieldName)
            declaredField.isAccessible = true
            // The cast is unchecked, so the element type is not verified here.
            list = declaredField.get(model) as List<T>
        } catch (e: Exception) {
            // Any failure, such as a wrong field name, is printed and null is returned.
            e.printStackTrace()
        }

        return list

    }

    open fun beginRefreshing() {
        // Resets to page 0 only when no request is running.
        if (!isRequesting) mPage = 0
        refreshList!!.beginRefreshing()
    }

    open fun beforeSuccess(data: E) {

    }

    open fun afterSuccess(data: E) {

    }

    open fun afterFailed(error: Throwable) {

    }

    override fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int) {

    }

    override fun onItemLongClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int): Boolean {
        return false
    }

    fun attachToParent(parent: ViewGroup) {
        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        parent.addView(this, layoutParams)
    }

    fun notifyDataSetChanged() {
        refreshList!!.notifyDataSetChanged()
    }

    open fun needShowDivider(): Boolean {
        return true
    }

    open fun needRequest(): Boolean {
        return true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (refreshList != null) {
            // Clears both listeners so that no new request starts once the view has left the
            // window, and drops the answer of a running one.
            refreshList!!.setOnRefreshListener(null)
            refreshList!!.setOnLoadMoreListener(null)
        }
        // Disposing stops the callbacks of a request still in flight.
        disposable?.dispose()
    }
}
