/*
 * Draws a filled circle whose colour alternates between a preset colour and white. Each draw
 * queues one delayed flip that changes the paint and invalidates again, so the blinking keeps
 * itself going at millisDelay intervals.
 */
package so.dian.operator.configwifi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class LampTwinkleView extends View {
    private Paint paint;
    private int currBgColor;
    private Handler handler = new Handler();
    /**
     * Interval between colour flips. A new value set through setMillisDelay applies from the next
     * flip queued in onDraw.
     */
    private long millisDelay = 1000;
    private boolean flipPending = false;
    public LampTwinkleView(Context context) {
        super(context);
        paint = new Paint();
        init();
    }

    public LampTwinkleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        init();
    }

    public void setMillisDelay(long millisDelay) {
        this.millisDelay = millisDelay;
    }

    private void init() {
        currBgColor = Color.parseColor("#49B3F5");
        paint.setColor(Color.parseColor("#49B3F5"));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();//正方形
        // Width is used for both the centre and the radius, so the view must be square. Extra
        // height stays empty, and a smaller height clips the circle.
        canvas.drawCircle(width / 2, width / 2, width / 2, paint);
        // A draw schedules a colour flip that invalidates again, unless one is already pending, so
        // extra draws add no flip. At 200 ms the view flips 5 times a second.
        if (flipPending) {
            return;
        }
        flipPending = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flipPending = false;
                // Toggles by comparing against the parsed preset colour, so any colour other than
                // the preset becomes the preset.
                currBgColor = currBgColor == Color.parseColor("#49B3F5") ? Color.WHITE : Color.parseColor("#49B3F5");
                paint.setColor(currBgColor);
                invalidate();
            }
        }, millisDelay);
    }
}
