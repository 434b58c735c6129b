/*
 * Shows a list of maps as rows, putting each map's "name" value into the tv_app_name text view of
 * a list_item_map row; the base adapter calls onCreateViewHolder to build each row and
 * onBindViewHolder to fill it.
 */
package so.dian.operator.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import so.dian.framework.adapter.BaseAdapter;
import so.dian.operator.R;

public class MapAppListAdapter extends BaseAdapter<Map<String, Object>> {

    public MapAppListAdapter(Context context, List data) {
        super(context, data);
    }

    @Override
    protected void onBindViewHolder(BaseViewHolder baseViewHolder, int position) {
        final ViewHolder viewHolder = (ViewHolder) baseViewHolder;
        // A null map leaves the row's previous text in place, but a non-null map must hold a
        // non-null "name" entry, or toString throws a NullPointerException.
        Map<String, Object> info = (Map<String, Object>) getItem(position);
        if (info != null) {
            viewHolder.appNameTv.setText(info.get("name").toString());
        }
    }

    @Override
    protected BaseViewHolder onCreateViewHolder(int viewType, ViewGroup parent) {
        return new ViewHolder(getMInflater().inflate(R.layout.list_item_map, parent, false));
    }

    /**
     * Looks up the text view once when the row is created, so binding only sets text.
     */
    private static class ViewHolder extends BaseViewHolder {
        TextView appNameTv;
        public ViewHolder(View itemView) {
            super(itemView);
            appNameTv = (TextView) itemView.findViewById(R.id.tv_app_name);
        }
    }
}
