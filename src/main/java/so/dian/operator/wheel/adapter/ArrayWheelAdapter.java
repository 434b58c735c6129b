package so.dian.operator.wheel.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Text source of a WheelView: one row per list item, shown as the item's text.
 */
public class ArrayWheelAdapter<T> {

    private List<T> mList = new ArrayList<>();

    public ArrayWheelAdapter(Context context) {
    }

    public void setData(List<T> list) {
        mList = list;
    }

    public int getCount() {
        return mList.size();
    }

    public T getItem(int position) {
        return mList.get(position);
    }

    public String getText(int position) {
        return String.valueOf(mList.get(position));
    }
}
