/*
 * Shows a paged list fetched as JSON from requestUrl, parsed into requestClass items, and drawn by
 * the subclass adapter inside a RefreshLoadMoreLayout. A refresh, from the pull gesture or from
 * beginRefreshing, sets mPage to 0 so that the next answer replaces dataList. A load-more answer
 * is appended instead. mPage counts up after each successful answer, and isRequesting lets only
 * one request run at a time.
 */
package so.dian.framework.recyclerview

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.alibaba.fastjson.JSONObject
import com.javalong.rr.api.RetrofitHelper
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter
import com.zhy.adapter.recyclerview.wrapper.LoadMoreWrapper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import so.dian.common.utils.ListUtils
import so.dian.framework.R
import so.dian.framework.api.CommonApi

/**
 * 使用recyclerview的列表，自带下拉刷新、加载更多
 * 接口已经封装好
 */

abstract class RecyclerListView<T> : FrameLayout, MultiItemTypeAdapter.OnItemClickListener {

    /**
     * 刷新控件
     */
    private var refreshList: RefreshLoadMoreLayout? = null

    /**
     * 当前是第几页
     */
    var mPage = 0

    /**
     * 每页请求多少条
     */
    val pageSize = 20

    /**
     * 数据源
     */
    val dataList: ArrayList<T> = ArrayList()

    /**
     * 是否正在请求
     */
    private var isRequesting = false

    /**
     * Holds the running request so that onDetachedFromWindow can cancel it; each new request
     * overwrites it.
     */
    private var disposable: Disposable? = null

    /**
     * This runs after the fields above are set but before any subclass property initializer, so
     * the subclass overrides called from init() run on a subclass that is not fully built.
     */
    init {
        init()
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    val currentPage: Int
        get() = mPage

    /*
     * 是否使用get方式
     */
    open fun isGetMethod(): Boolean {
        return true
    }

    /**
     * 空页面View

     * @return
     */
    open val emptyView: View?
        get() = null

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_recycler_list, this)

        refreshList = findViewById<View>(R.id.refreshList) as RefreshLoadMoreLayout
        refreshList!!.setLayoutManager(LinearLayoutManager(context))
        // The adapter gets the same dataList that later answers fill, and every change to that
        // list is followed by notifyDataSetChanged.
        val adapter = getAdapter(dataList)
        adapter.setOnItemClickListener(this)
        // This must come before setAdapter, because the footer layout is first chosen there.
        if (!needRequest()) {
            refreshList!!.setLoadMoreResId(R.layout.rv_empty_loadmore)
        }
        refreshList!!.setAdapter(adapter, emptyView)

        if (needShowDivider()) {
            refreshList!!.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL_LIST, R.drawable.bg_divider, needLastDivider()))
        }

        if (needRequest()) {
            refreshList!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // A refresh dropped while a request is running keeps the page that request is for
                    if (!isRequesting) mPage = 0
                    requestListData()
                }
            })
            refreshList!!.setOnLoadMoreListener(object : LoadMoreWrapper.OnLoadMoreListener {
                override fun onLoadMoreRequested() {
                    // Asks for the next page only when every page so far came back full. After 2
                    // pages of 20, mPage is 2 and 40 <= 40, so page 3 is requested; if the second
                    // page had 15 items, 40 <= 35 fails. mPage > 0 keeps load-more from firing
                    // before the first page has arrived.
                    if (mPage > 0 && mPage * pageSize <= dataList.size) {
                        requestListData()
                    }
                }
            })
        } else {
            refreshList!!.setEnableRefresh(false)
        }
    }

    private fun requestListData() {
        // A second trigger while a request is in flight is dropped. Only the spinner is stopped,
        // and mPage is left unchanged (the refresh listener leaves it too).
        if (isRequesting) {
            refreshList!!.endRefreshing()
            return
        }
        isRequesting = true
        var result: Observable<String>
        // Both branches call the same url with the same params on the io scheduler and deliver on
        // the main thread, so the callbacks may touch views.
        if (!isGetMethod()) {
            result = RetrofitHelper.getInstance().getApi(CommonApi::class.java)
                    .post(requestUrl, requestParams)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        } else {
            result = RetrofitHelper.getInstance().getApi(CommonApi::class.java)
                    .get(requestUrl, requestParams)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }

        disposable = result.subscribe(Consumer<String> { listStr ->
            val list = JSONObject.parseArray(listStr, requestClass)
            // beforeSuccess sees the parsed page before dataList changes.
            beforeSuccess(list)
            // Page 0 answers a refresh, so the old rows are dropped even when the new page is
            // empty.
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
            // A short page, such as 12 items for a page size of 20, marks the end, so load-more is
            // ignored until the next refresh.
            if (pageSize > list.size) {
                refreshList!!.endData()
            }
            refreshList!!.notifyDataSetChanged()

            // afterSuccess still sees mPage as the index of the page just loaded. It and
            // afterFailed run while isRequesting is still true, so a refresh started inside them
            // is dropped.
            afterSuccess(list)
            // Counting up only on success means a failed request is retried at the same page.
            mPage++
            isRequesting = false
        }, Consumer<Throwable> { error ->
            refreshList!!.endRefreshing()
            afterFailed(error)
            isRequesting = false
        })
    }

    fun beginRefreshing() {
        // The refresh listener set in init() resets the page as well; without it nothing is
        // requested. While a request is running the refresh is dropped and the page kept.
        if (!isRequesting) mPage = 0
        refreshList!!.beginRefreshing()
    }

    /**
     * 请求传的参数
     * @return
     */
    abstract val requestParams: JSONObject

    /**
     * 请求地址
     * @return
     */
    abstract val requestUrl: String

    /**
     * response 转化为java对象的类型

     * @return
     */
    abstract val requestClass: Class<T>

    /**
     * 获取adapter

     * @param dataList
     * *
     * @return
     */
    abstract fun getAdapter(dataList: List<T>): CommonAdapter<T>

    open fun beforeSuccess(list: List<T>) {

    }

    open fun afterSuccess(list: List<T>) {

    }

    open fun afterFailed(error: Throwable) {

    }

    override fun onItemLongClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int): Boolean {
        return false
    }

    override fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int) {

    }

    fun attachToParent(parent: ViewGroup) {
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        parent.addView(this, params)
    }

    fun notifyDataSetChanged() {
        refreshList!!.notifyDataSetChanged()
    }

    open fun needShowDivider(): Boolean {
        return true
    }

    open fun needLastDivider(): Boolean {
        return true
    }

    /**
     * 是否需要下拉刷新
     */
    open fun needRequest(): Boolean {
        // Returning false leaves both listeners unset and the swipe disabled, so nothing is ever
        // requested. The subclass then fills dataList itself and calls notifyDataSetChanged.
        return true
    }

    /**
     * 销毁的时候，清理listener

     */
    override fun onDetachedFromWindow() {
        // Listeners are only installed during construction, so after detaching this view no longer
        // loads data, nor takes the answer of a running request.
        super.onDetachedFromWindow()
        if (refreshList != null) {
            refreshList!!.setOnRefreshListener(null)
            refreshList!!.setOnLoadMoreListener(null)
        }
        disposable?.dispose()
    }

}
