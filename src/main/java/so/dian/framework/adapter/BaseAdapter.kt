/*
 * Generic list adapter that leaves creating and binding rows to subclasses. On the first pass,
 * getView creates a holder and stores it in the row's tag. When the list recycles that row,
 * getView reads the holder back from the tag. In both cases it calls onBindViewHolder before
 * returning the holder's itemView.
 */
package so.dian.framework.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * 通用的适配器类
 */
abstract class BaseAdapter<T>(protected var mContext: Context, protected var mDataList: List<T>?)
    : android.widget.BaseAdapter() {
    protected var mInflater: LayoutInflater

    init {
        this.mInflater = LayoutInflater.from(mContext)
    }

    override fun getCount(): Int {
        // A null list counts as empty, and getItem returns null for it.
        return if (mDataList == null) 0 else mDataList!!.size
    }

    override fun getItem(position: Int): Any? {
        return if (mDataList == null) null else mDataList!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val viewHolder: BaseViewHolder
        if (convertView == null) {
            viewHolder = onCreateViewHolder(position, parent)
            viewHolder.itemView!!.tag = viewHolder
        } else {
            viewHolder = convertView.tag as BaseViewHolder
        }

        onBindViewHolder(viewHolder, position)

        return viewHolder.itemView
    }

    protected abstract fun onCreateViewHolder(pos: Int, parent: ViewGroup): BaseViewHolder

    protected abstract fun onBindViewHolder(baseViewHolder: BaseViewHolder, pos: Int)

    /**
     * Replaces the list reference and notifies observers so the list redraws with the new data.
     */
    fun setData(data: List<T>) {
        mDataList = data
        notifyDataSetChanged()
    }

    abstract class BaseViewHolder protected constructor(itemView: View?) {
        var itemView: View? = null

        init {
            // Rejects a null row view at construction, so getView can tag itemView.
            if (itemView == null) {
                throw IllegalArgumentException("itemView may not be null")
            }
            this.itemView = itemView
        }
    }
}
