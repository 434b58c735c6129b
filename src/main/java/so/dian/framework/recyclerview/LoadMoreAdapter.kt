package so.dian.framework.recyclerview

import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zhy.adapter.recyclerview.wrapper.LoadMoreWrapper

/**
 * Wraps a list's adapter: while the list is empty it shows only the empty view (when one is set);
 * otherwise the rows are followed by a footer row (the load-more view), and binding that footer,
 * i.e. scrolling to the end, asks the listener for more.
 */
class LoadMoreAdapter<T : RecyclerView.ViewHolder>(private val inner: RecyclerView.Adapter<T>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var emptyView: View? = null
    private var loadMoreLayoutId = 0
    private var onLoadMoreListener: LoadMoreWrapper.OnLoadMoreListener? = null

    fun setEmptyView(emptyView: View?) {
        this.emptyView = emptyView
    }

    fun setLoadMoreView(@LayoutRes layoutId: Int) {
        loadMoreLayoutId = layoutId
    }

    fun setOnLoadMoreListener(listener: LoadMoreWrapper.OnLoadMoreListener) {
        onLoadMoreListener = listener
    }

    private fun isEmpty() = emptyView != null && inner.itemCount == 0

    private fun hasFooter() = loadMoreLayoutId != 0

    override fun getItemCount(): Int {
        if (isEmpty()) return 1
        return inner.itemCount + if (hasFooter()) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        if (isEmpty()) return ITEM_TYPE_EMPTY
        if (position == inner.itemCount) return ITEM_TYPE_LOAD_MORE
        return inner.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_TYPE_EMPTY -> object : RecyclerView.ViewHolder(emptyView!!) {}
            ITEM_TYPE_LOAD_MORE -> object : RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context).inflate(loadMoreLayoutId, parent, false)) {}
            else -> inner.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ITEM_TYPE_EMPTY -> {
            }
            ITEM_TYPE_LOAD_MORE -> onLoadMoreListener?.onLoadMoreRequested()
            else -> {
                @Suppress("UNCHECKED_CAST")
                inner.onBindViewHolder(holder as T, position)
            }
        }
    }

    companion object {
        /**
         * The same values as the zhy wrappers; RefreshLoadMoreLayout turns off recycling of the
         * footer type by this number.
         */
        const val ITEM_TYPE_LOAD_MORE = Int.MAX_VALUE - 2
        const val ITEM_TYPE_EMPTY = Int.MAX_VALUE - 1
    }
}
