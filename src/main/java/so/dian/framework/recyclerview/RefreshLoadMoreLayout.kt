/*
 * Combines a SwipeRefreshLayout with a RecyclerView whose adapter is wrapped in a LoadMoreAdapter
 * that adds a footer row. This layout registers itself as the swipe and footer listener and
 * forwards both events to listeners set from outside. It drops load-more calls once endData has
 * marked the end. A refresh clears that mark and puts the loading footer back, while endData swaps
 * in the end footer.
 */
package so.dian.framework.recyclerview

import android.content.Context
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.zhy.adapter.recyclerview.base.ViewHolder
import com.zhy.adapter.recyclerview.wrapper.LoadMoreWrapper

import so.dian.common.utils.ConvertUtils
import so.dian.framework.R

/**
 * 框架默认的layout ，内部有loadmore
 */

class RefreshLoadMoreLayout : FrameLayout, SwipeRefreshLayout.OnRefreshListener, LoadMoreWrapper.OnLoadMoreListener {

    private var rvList: RecyclerView? = null
    private var loadMoreWrapper: LoadMoreAdapter<*>? = null
    private var swiperLayout: SwipeRefreshLayout? = null

    private var onLoadMoreListener: LoadMoreWrapper.OnLoadMoreListener? = null
    /**
     * A value of 0 or below means the default rv_view_loadmore. It is read when an adapter is set
     * and on each refresh, so it must be set before setAdapter to affect the first footer.
     */
    private var loadMoreResId:Int = 0
    private var onRefreshListener: SwipeRefreshLayout.OnRefreshListener? = null

    private var isEndData = false

    /**
     * Returns the load-more wrapper, not the adapter passed to setAdapter, and throws if no
     * adapter has been set.
     */
    val adapter: RecyclerView.Adapter<*>
        get() = rvList!!.adapter!!

    init {
        init()
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.rv_layout_refresh_loadmore, this)

        rvList = findViewById<View>(R.id.rv_list) as RecyclerView
        swiperLayout = findViewById<View>(R.id.swiper_layout) as SwipeRefreshLayout
        swiperLayout!!.setColorSchemeResources(R.color.rv_refresh_circle)
        swiperLayout!!.setOnRefreshListener(this)
        //footer 类型的 ViewHolder 暂不缓存
        rvList!!.recycledViewPool.setMaxRecycledViews(LoadMoreAdapter.ITEM_TYPE_LOAD_MORE, 0)
    }

    fun setOnRefreshListener(onRefreshListener: SwipeRefreshLayout.OnRefreshListener?) {
        this.onRefreshListener = onRefreshListener
    }

    fun setOnLoadMoreListener(onLoadMoreListener: LoadMoreWrapper.OnLoadMoreListener?) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    fun setLoadMoreResId(loadMoreResId: Int) {
        this.loadMoreResId = loadMoreResId
    }

    fun setEnableRefresh(enableRefresh: Boolean) {
        swiperLayout!!.isEnabled = enableRefresh
    }

    fun setLayoutManager(layoutManager: RecyclerView.LayoutManager) {
        if(rvList != null){
            rvList!!.layoutManager = layoutManager
        }
    }

    /**
     * 如果需要监听点击，那么需要自己给adapter 添加点击事件
     * @param adapter
     */
    fun setAdapter(adapter: RecyclerView.Adapter<ViewHolder>) {
        if(rvList != null){
            loadMoreWrapper = LoadMoreAdapter(adapter)
            setLoadMoreView()
            loadMoreWrapper!!.setOnLoadMoreListener(this)//设置加载更多的监听
            rvList!!.adapter = loadMoreWrapper
        }
    }
    /**
     * Works like the one-argument form but also hands emptyView, possibly null, to the wrapper
     * before the footer is chosen.
     */
    fun setAdapter(adapter: RecyclerView.Adapter<ViewHolder>, emptyView: View?) {
        if(rvList != null){
            loadMoreWrapper = LoadMoreAdapter(adapter)
            loadMoreWrapper!!.setEmptyView(emptyView)
            setLoadMoreView()
            loadMoreWrapper!!.setOnLoadMoreListener(this)//设置加载更多的监听
            rvList!!.adapter = loadMoreWrapper
        }
    }

    fun notifyDataSetChanged() {
        rvList!!.adapter!!.notifyDataSetChanged()
    }

    fun endRefreshing() {
        swiperLayout!!.isRefreshing = false
    }

    /**
     * 开始刷新
     */
    fun beginRefreshing() {
        // The end offset of 20 dp brings the spinner into view. Setting isRefreshing does not call
        // the swipe listener, so onRefresh is invoked directly to start loading.
        swiperLayout!!.setProgressViewOffset(false, 0, ConvertUtils.dip2px(context, 20))
        swiperLayout!!.isRefreshing = true
        onRefresh()
    }

    fun endData() {
        // Stays true until onRefresh, so every later load-more from the footer is swallowed.
        isEndData = true
        // With a cap of 0, a footer holder is discarded rather than pooled. After the footer
        // layout changes, the rebind then creates a new footer instead of reusing the old view.
        rvList!!.recycledViewPool.setMaxRecycledViews(LoadMoreAdapter.ITEM_TYPE_LOAD_MORE, 0)
        if (loadMoreWrapper != null) {
            //设置loadmoreview
            loadMoreWrapper!!.setLoadMoreView(R.layout.rv_view_enddata)
            //刷新item，更换为结束
            if (loadMoreWrapper!!.itemCount - 1 >= 0) {
                // Rebinds only when the wrapper has at least one row. 20 ms later the cap is set
                // back to 1 through a Handler on the calling thread.
                notifyDataSetChanged()
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        rvList!!.recycledViewPool.setMaxRecycledViews(LoadMoreAdapter.ITEM_TYPE_LOAD_MORE, 1)
                    }
                }, 20)
            }
        }
    }

    /**
     * Runs for both the pull gesture and beginRefreshing. The footer state is reset before the
     * outside listener starts the request.
     */
    override fun onRefresh() {
        isEndData = false
        rvList!!.recycledViewPool.setMaxRecycledViews(LoadMoreAdapter.ITEM_TYPE_LOAD_MORE, 0)
        if (loadMoreWrapper != null) {
            setLoadMoreView()
            if (loadMoreWrapper!!.itemCount - 1 >= 0) {
                notifyDataSetChanged()
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        rvList!!.recycledViewPool.setMaxRecycledViews(LoadMoreAdapter.ITEM_TYPE_LOAD_MORE, 1)
                    }
                },20)
            }
        }
        if(onRefreshListener != null){
            onRefreshListener!!.onRefresh()
        }
    }

    private fun setLoadMoreView() {
        if(loadMoreResId <= 0){
            loadMoreWrapper!!.setLoadMoreView(R.layout.rv_view_loadmore)
        }else{
            loadMoreWrapper!!.setLoadMoreView(loadMoreResId)
        }
    }

    override fun onLoadMoreRequested() {
        // Forwarded only when a listener is set and endData has not been called since the last
        // refresh.
        if (onLoadMoreListener != null && !isEndData) {
            onLoadMoreListener!!.onLoadMoreRequested()
        }
    }

    fun addItemDecoration(dividerItemDecoration: DividerItemDecoration) {
        rvList!!.addItemDecoration(dividerItemDecoration)
    }
}
