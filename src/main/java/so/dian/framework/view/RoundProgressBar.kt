/*
 * Draws a circular progress view: a full ring, then either an arc (STROKE) or a filled sector
 * (FILL) for the progress, plus a centred percentage in STROKE style. Progress can be set
 * directly, or queued through setProgressDelayed. A background thread started in init drains that
 * queue and applies one value every 30ms through the progress setter. The setter clamps the value,
 * posts a redraw and notifies the listener. It also clears the shared volatile isRunning flag when
 * max is reached, which ends the thread, as detaching the view does.
 */
package so.dian.framework.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.View

import java.util.Collections

import so.dian.framework.R

class RoundProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {

    private val paint = Paint()
    private val rectF = RectF()
    //圆环的颜色
    var cricleColor: Int
    //圆环进度的颜色
    var cricleProgressColor: Int
    //中间进度百分比的字符串的颜色
    var textColor: Int
    var textSize: Float
    var roundWidth: Float
    /**
     * Upper bound for progress, 100 unless set by attribute; the setter rejects negative values.
     */
    var max: Int = 0
        @Synchronized get() = field
        @Synchronized set(max) {
            if (max < 0) {
                throw IllegalArgumentException("max not less than 0")
            }
            field = max
        }
    private val textIsDisplayable: Boolean
    private val style: Int
    /**
     * Loop condition for the background thread; once cleared, the loop exits and queued values are
     * no longer applied.
     */
    @Volatile
    var isRunning = true

    /**
     * Filled by setProgressDelayed and drained oldest-first by the background loop, on different
     * threads, hence synchronized.
     */
    private val listProgress: MutableList<Int?> = Collections.synchronizedList(ArrayList<Int?>())

    /**
     * Written from the background thread and read by onDraw on the UI thread, hence both accessors
     * are synchronized.
     */
    @get:Synchronized
    @set:Synchronized
    var progress: Int = 0
        set(progress) {
            var progress = progress
            if (progress < 0) {
                throw IllegalArgumentException("progress not less than 0")
            }
            // Values above max are clamped: with max 100, setting 150 stores 100, stops the thread
            // and reports (100, 100) to the listener.
            if (progress > max) {
                progress = max
            }
            if (progress <= max) {
                field = progress
                // postInvalidate rather than invalidate, since this setter may run on the
                // background thread.
                postInvalidate()
            }
            // 进度到达最大值时停止后台线程
            if (progress == max) {
                isRunning = false
            }
            if (progressUpdatedListener != null) {
                progressUpdatedListener!!.onUpdate(progress, max)
            }
        }

    /**
     * Last value queued by setProgressDelayed, used to skip consecutive duplicates.
     */
    var lastAddProgress: Int = 0

    interface OnProgressUpadtedListener {
        fun onUpdate(progress: Int, max: Int)
    }

    var progressUpdatedListener: OnProgressUpadtedListener? = null
        set(progressUpdatedListener) {
            field = progressUpdatedListener
        }

    /**
     * Clearing the flag here lets the background loop end when the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        this.isRunning = false
    }

    init {
        val mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar)
        //获取自定义属性和默认值
        cricleColor = mTypedArray.getColor(R.styleable.RoundProgressBar_rpbRoundColor, Color.RED)
        cricleProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_rpbRoundProgressColor, Color.GREEN)
        textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_rpbTextColor, Color.GREEN)
        textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_rpbTextSize, 15f)
        roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_rpbRoundWidth, 5f)
        max = mTypedArray.getInteger(R.styleable.RoundProgressBar_rpbMax, 100)
        textIsDisplayable = mTypedArray.getBoolean(R.styleable.RoundProgressBar_rpbTextIsDisplayable, true)
        style = mTypedArray.getInt(R.styleable.RoundProgressBar_rpbStyle, STROKE)

        mTypedArray.recycle()
        // 后台线程每 30ms 从队列中取出一个进度值并应用
        val mThread = Thread(object : Runnable {

            override fun run() {

                // Sleeps before each check and applies at most one value per tick, so ten queued
                // values take about 300ms to show.
                while (isRunning) {
                    try {
                        Thread.sleep(30)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                    if (listProgress.size > 0) {
                        val queued = listProgress.removeAt(0)
                        Log.e("PickPhoto", "bbbb:" + queued + " : ")
                        // A null entry is applied as 0.
                        if (queued == null) {
                            progress = 0
                        } else {
                            progress = queued.toInt()
                        }

                    }
                }

            }

        })
        mThread.start()

    }

    /**
     * Clamps like the progress setter, then queues only when the value differs from the last
     * queued one: calls with 20, 20, 30 queue 20 and 30. Because lastAddProgress starts at 0, an
     * initial call with 0 is not queued.
     */
    @Synchronized
    fun setProgressDelayed(progress: Int) {
        var progress = progress
        if (progress < 0) {
            throw IllegalArgumentException("progress not less than 0")
        }
        if (progress > max) {
            progress = max
        }
        if (lastAddProgress != progress && progress <= max) {
            listProgress.add(progress)
            lastAddProgress = progress
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        /**
         * 画最外层的大圆环
         */
        val centre = width / 2 //获取圆心的x坐标
        // Subtracting half the stroke keeps the ring inside the view: width 200 and roundWidth 10
        // give centre 100 and radius 95.
        val radius = (centre - roundWidth / 2).toInt() //圆环的半径

        paint.color = cricleColor //设置圆环的颜色
        paint.style = Paint.Style.STROKE //设置空心
        paint.strokeWidth = roundWidth //设置圆环的宽度
        paint.isAntiAlias = true  //消除锯齿
        canvas.drawCircle(centre.toFloat(), centre.toFloat(), radius.toFloat(), paint) //画出圆环

        /**
         * 画进度百分比
         */
        if (textIsDisplayable) {
            paint.strokeWidth = 0f
            paint.color = textColor
            paint.textSize = textSize
            paint.typeface = Typeface.DEFAULT //设置字体
            // Float division avoids truncating to 0: progress 30 with max 120 gives 25.
            val percent = (progress.toFloat() / max.toFloat() * 100).toInt()  //中间的进度百分比，先转换成float在进行除法运算，不然都为0
            val percentWidth = paint.measureText(percent.toString() + "%")  //测量字体宽度，我们需要根据字体的宽度设置在圆环中间

            // Text is shown only in STROKE style and only once the percentage is above 0.
            if (percent != 0 && style == STROKE) {
                // The baseline is pushed down by half the text size so the digits sit roughly on
                // the centre.
                canvas.drawText(percent.toString() + "%", centre.toFloat() - percentWidth / 2, centre + textSize / 2, paint) //画出进度百分比
            }
        }

        /**
         * 画圆弧 ，画圆环的进度
         */

        //设置进度是实心还是空心
        paint.strokeWidth = roundWidth //设置圆环的宽度
        paint.color = cricleProgressColor  //设置进度的颜色
        // Bounds of the same circle as the ring: with centre 100 and radius 95, the rect spans 5
        // to 195.
        val rectValueOne = centre - radius
        val rectValueTwo = centre + radius
        rectF.set(rectValueOne.toFloat(), rectValueOne.toFloat(), rectValueTwo.toFloat(), rectValueTwo.toFloat())  //用于定义的圆弧的形状和大小的界限

        when (style) {
            STROKE -> {
                paint.style = Paint.Style.STROKE
                // Integer sweep starting at 3 o'clock and going clockwise: progress 1 of max 7
                // gives 51 degrees.
                canvas.drawArc(rectF, 0f, (360 * progress / max).toFloat(), false, paint)  //根据进度画圆弧
            }
            FILL -> {
                paint.style = Paint.Style.FILL_AND_STROKE
                if (progress != 0)
                    // useCenter true draws a pie sector joined to the centre instead of an open
                    // arc.
                    canvas.drawArc(rectF, 0f, (360 * progress / max).toFloat(), true, paint)  //根据进度画圆弧
            }
        }


    }

    companion object {
        /**
         * Style values compared against the rpbStyle attribute, which defaults to STROKE.
         */
        val STROKE = 0
        val FILL = 1
    }
}
