/*
 * Draws the view's top edge with a downward-pointing triangular tab. onDraw places the tab's tip
 * either at a percentage of the width or at a fixed x, fills the triangle, and then strokes the
 * top border on both sides of the tab plus the tab's two slanted sides, leaving the tab's base
 * open. When the tab is hidden, only a straight top border is drawn. The setters change the tip
 * position or the visibility and then redraw.
 */
package com.beltevio.skypoker.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.beltevio.skypoker.R

class MyMuzzleBottomView : RelativeLayout {

    /**
     * Tip x in pixels, used only when mPercentX is outside 1 to 99.
     */
    private var mStartX: Float = 10F
    private val mStrokeWidth: Float
    private val mStrokeColor: Int

    private val muzzleRadius: Float
    private var muzzleShow: Boolean = true
    private val muzzleFillColor: Int
    private var mPercentX = 0

    internal var paint = Paint()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        var a = context.obtainStyledAttributes(attrs, R.styleable.MuzzleStyleable, 0, 0)

        // one time paints
        mStartX = a.getDimension(4, 10f)

        muzzleRadius = a.getDimension(2, 0f)
        muzzleShow = a.getBoolean(3, true)
        muzzleFillColor = a.getColor(0, Color.YELLOW)

        mPercentX = a.getInt(1, 0)
        a.recycle()

        a = context.theme.obtainStyledAttributes(attrs, R.styleable.StrokeTextStyleable, 0, 0)
        mStrokeWidth = a.getDimension(2, 1f)
        mStrokeColor = a.getColor(0, Color.WHITE)
        a.recycle()
        // A layout group skips onDraw unless told otherwise, and the muzzle is drawn there.
        setWillNotDraw(false)
    }

    fun setStartX(startX: Float?) {
        mStartX = startX!!
        invalidate()
    }

    fun setPercentX(percentX: Int?) {
        mPercentX = percentX!!
        invalidate()
    }

    fun setMuzzleShow(muzzleShow: Boolean) {
        this.muzzleShow = muzzleShow
        invalidate()
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        var tipX = mStartX
        // The tip x is mPercentX percent of the width; for width 400 and 25 percent, 400 / 4 gives
        // 100.
        if (mPercentX in 1..99) {
            tipX = width / (100f / mPercentX)
        }


        // Half the tab's base is five sixths of the height, so the base is wider than the view is
        // tall; a height of 60 gives a 100-pixel base.
        var halfBase = height.toFloat()/2 + height.toFloat()/3       // overflow on horizontal
        // The tip stops one stroke width above the bottom edge.
        var tipY = height - mStrokeWidth

        if (muzzleShow) {

            // fill muzzle
            paint.flags = Paint.ANTI_ALIAS_FLAG
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.color = muzzleFillColor
            paint.strokeWidth = mStrokeWidth


            val path = Path()
            path.moveTo((tipX - halfBase), 0F)
            path.lineTo(tipX, tipY)
            path.lineTo((tipX + halfBase), 0F)
            path.lineTo((tipX - halfBase), 0F)
            path.close()
            canvas.drawPath(path, paint)


            paint.flags = Paint.ANTI_ALIAS_FLAG
            paint.style = Paint.Style.STROKE
            paint.color = mStrokeColor
            paint.strokeWidth = mStrokeWidth


            // draw borders
            canvas.drawLine(muzzleRadius, 0f, (tipX - halfBase), 0f, paint)
            canvas.drawLine((tipX + halfBase), 0f, (width-muzzleRadius), 0f, paint)
            canvas.drawLine((tipX - halfBase), 0f, tipX, tipY, paint)
            canvas.drawLine(tipX, tipY, (tipX + halfBase), 0f, paint)

        }
        else {
            paint.style = Paint.Style.STROKE
            paint.color = mStrokeColor
            paint.strokeWidth = mStrokeWidth
            canvas.drawLine(0f, 0f, width.toFloat(), 0f, paint)
        }



    }
}
