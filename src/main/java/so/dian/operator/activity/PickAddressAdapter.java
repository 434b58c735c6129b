/*
 * Binds each PositionOutDO to a row showing its name and address, and shows a selected-mark icon
 * only on the row at currentPosition when showing is switched on. Both setters only change fields,
 * so rows already bound keep their old icon until they are bound again.
 */
package so.dian.operator.activity;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import so.dian.framework.bean.PositionOutDO;
import so.dian.operator.R;

public class PickAddressAdapter extends CommonAdapter<PositionOutDO> {
    private boolean mIsShowSelected = false;
    private int currentPosition = 0;

    public PickAddressAdapter(Context context, int layoutId, List<PositionOutDO> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, PositionOutDO bean, int position) {
        TextView addressTitle = holder.getView(R.id.addressTitle);
        TextView addressDesc = holder.getView(R.id.addressDesc);
        View view = holder.getView(R.id.icon_address_selected);
        // For a null item the two text views are left unchanged.
        if (null != bean) {
            addressTitle.setText(bean.getName());
            addressDesc.setText(bean.getAddress());
        }

        // With showing on and currentPosition 2, row 2 shows the icon and every other row hides
        // it; the explicit GONE is needed because holders are reused.
        if (mIsShowSelected && currentPosition == position) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public void setIsShowSelected(boolean isShow) {
        mIsShowSelected = isShow;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }
}
