/*
 * Draws up to VISIBLE_ITEMS rows of adapter text around mSelection, with the middle row larger and
 * darker; the Holo skin adds two lines that bracket it. Row height is twice the selected text
 * size, and that height also fixes the measured height at five rows. Touch events share mDownY and
 * mDownSelection: a down records them, each move recomputes mSelection from the drag distance, and
 * the lift tells the listener only if the row changed. setWheelAdapter has to come before
 * setWheelData or getSelectionItem, which use the adapter without a null check.
 */
package so.dian.operator.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import so.dian.operator.wheel.adapter.ArrayWheelAdapter;

/**
 * A wheel picker: shows VISIBLE_ITEMS rows of its adapter's text with the selected row in the
 * middle. Dragging moves the selection a row at a time; with loop on, the wheel wraps around.
 */
public class WheelView extends View {

    public enum Skin {
        /** Lines above and below the selected row. */
        Holo
    }

    /** Text sizes in sp. */
    public static class WheelViewStyle {
        public int selectedTextSize = 16;
        public int textSize = 14;
    }

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T item);
    }

    /**
     * An odd count, so integer division gives offsets -2 to 2 in onDraw with the selected row
     * exactly in the middle.
     */
    private static final int VISIBLE_ITEMS = 5;

    private ArrayWheelAdapter mAdapter;
    private Skin mSkin;
    private WheelViewStyle mStyle = new WheelViewStyle();
    private boolean mLoop;
    private int mSelection;
    private OnWheelItemSelectedListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Finger Y and selection at ACTION_DOWN; each move is measured from these, not from the
     * previous move, so rounding never piles up.
     */
    private float mDownY;
    private int mDownSelection;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWheelAdapter(ArrayWheelAdapter adapter) {
        mAdapter = adapter;
        invalidate();
    }

    public void setSkin(Skin skin) {
        mSkin = skin;
        invalidate();
    }

    public void setStyle(WheelViewStyle style) {
        mStyle = style;
        requestLayout();
        invalidate();
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
        invalidate();
    }

    /**
     * Replaces the rows; a selection past the new end moves to the last row.
     */
    public void setWheelData(List<?> data) {
        mAdapter.setData(data);
        if (mSelection >= data.size()) {
            // Example: a selection of 7 with three new rows becomes 2; an empty list gives 0.
            mSelection = Math.max(0, data.size() - 1);
        }
        invalidate();
    }

    /**
     * Selects a row and tells the listener.
     */
    public void setSelection(int position) {
        // The position is not checked against the row count, and the listener is told even when
        // the row stays the same.
        mSelection = position;
        invalidate();
        notifySelected();
    }

    public Object getSelectionItem() {
        return mAdapter.getItem(mSelection);
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener listener) {
        mListener = listener;
    }

    private void notifySelected() {
        if (mListener != null) {
            mListener.onItemSelected(mSelection, getSelectionItem());
        }
    }

    private float sp(int size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
    }

    private float rowHeight() {
        // With the default 16 sp this gives 32 sp rows, so the default wheel is 160 sp tall.
        return sp(mStyle.selectedTextSize) * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (rowHeight() * VISIBLE_ITEMS), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float row = rowHeight();
        float centerY = getHeight() / 2f;
        if (mSkin == Skin.Holo) {
            mPaint.setColor(Color.parseColor("#83CDE6"));
            canvas.drawLine(0, centerY - row / 2, getWidth(), centerY - row / 2, mPaint);
            canvas.drawLine(0, centerY + row / 2, getWidth(), centerY + row / 2, mPaint);
        }
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int offset = -VISIBLE_ITEMS / 2; offset <= VISIBLE_ITEMS / 2 && count > 0; offset++) {
            int index = mSelection + offset;
            if (mLoop) {
                // The double modulo keeps negative indexes in range: selection 0, offset -2 and
                // four rows give (-2 % 4 + 4) % 4 = 2.
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                // Without loop, rows past either end stay blank instead of wrapping.
                continue;
            }
            boolean selected = offset == 0;
            mPaint.setColor(selected ? Color.BLACK : Color.GRAY);
            mPaint.setTextSize(sp(selected ? mStyle.selectedTextSize : mStyle.textSize));
            // ascent is negative and descent positive, so subtracting half their sum puts the
            // text's middle, not its baseline, on the row's center.
            float baseline = centerY + offset * row - (mPaint.descent() + mPaint.ascent()) / 2;
            canvas.drawText(mAdapter.getText(index), getWidth() / 2f, baseline, mPaint);
        }
    }

    /**
     * Dragging up by a row's height moves to the next row, down to the previous one; the listener
     * hears of the new selection when the finger lifts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        if (count == 0) {
            // Returning false when there are no rows leaves the gesture to other views.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDownSelection = mSelection;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging up gives a positive distance; for example, a 64 px row and a 100 px
                // upward drag round 1.56 to 2 rows forward.
                int position = mDownSelection + Math.round((mDownY - event.getY()) / rowHeight());
                mSelection = mLoop ? ((position % count) + count) % count : Math.max(0, Math.min(count - 1, position));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drag that ends on its starting row sends nothing.
                if (mSelection != mDownSelection) {
                    notifySelected();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
