/*
 * Draws a horizontal line along the bottom of the view that rises into a filled triangular muzzle
 * whose tip touches the top edge, or a plain full-width line when the muzzle is hidden. The tip x
 * is either a fixed start x or a percentage of the current width. Both are read from XML
 * attributes in the constructor and can be changed through the setters, each of which triggers a
 * redraw. onDraw derives all geometry from the view's size at draw time, so the shape follows the
 * layout.
 */
package com.beltevio.skypoker.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import com.beltevio.skypoker.R

class MyMuzzleTopView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    internal var paint: Paint = Paint()
    /**
     * Start x of the muzzle tip. When mPercentX is between 0 and 100 (exclusive),
     * the tip is placed at width / (100 / mPercentX) instead.
     */
    private var mStartX: Float = 0.toFloat()
    private var mPercentX: Int = 0
    private val mStrokeColor: Int
    private val mStrokeWidth: Float
    private var muzzleShow: Boolean = false
    private val muzzleRadius: Float
    private val muzzleFillColor: Int

    init {
        // Attributes are fetched by positional index into the styleable arrays, so these indices
        // must match the attribute order in their declarations. Each TypedArray is recycled once
        // read.
        val muzzleAttrs = context.obtainStyledAttributes(attrs, R.styleable.MuzzleStyleable, 0, 0)
        this.mStartX = muzzleAttrs.getDimension(4, 10f)
        this.muzzleRadius = muzzleAttrs.getDimension(2, 0f)
        this.muzzleShow = muzzleAttrs.getBoolean(3, true)
        this.muzzleFillColor = muzzleAttrs.getColor(0, Color.YELLOW)
        this.mPercentX = muzzleAttrs.getInt(1, 0)
        muzzleAttrs.recycle()

        val strokeAttrs = context.theme.obtainStyledAttributes(attrs, R.styleable.StrokeTextStyleable, 0, 0)
        this.mStrokeWidth = strokeAttrs.getDimension(2, 1f)
        this.mStrokeColor = strokeAttrs.getColor(0, Color.WHITE)
        strokeAttrs.recycle()
    }

    /**
     * A null argument throws from the !! assertion. The new value only shows when the percentage
     * is outside 1..99, because onDraw prefers the percentage.
     */
    fun setStartX(startX: Float?) {
        this.mStartX = startX!!
        this.invalidate()
    }

    /**
     * Sets the muzzle tip position as a percentage of the total width.
     * Values outside 1..99 make the tip use the start x instead.
     * @param percentX
     */
    fun setPercentX(percentX: Int?) {
        this.mPercentX = percentX!!
        this.invalidate()
    }

    fun setMuzzleShow(muzzleShow: Boolean) {
        this.muzzleShow = muzzleShow
        this.invalidate()
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        var startX = this.mStartX
        // Example: width 300 and mPercentX 25 give 300 / (100 / 25) = 75, a quarter of the width.
        if (mPercentX > 0 && mPercentX < 100) {
            startX = this.width / ((100f / mPercentX))
        }

        // Half the triangle's base is five sixths of the view height, e.g. 50 for height 60, so
        // with the tip at 75 the base spans 25 to 125.
        val halfBase = this.height.toFloat() / 2 + (this.height.toFloat() / 3)
        // With gap fixed at zero, every base y equals height minus stroke width, which keeps the
        // stroke inside the bottom edge. The start and end y are equal, so the side lines are
        // horizontal.
        val gap = 0
        val startLineY = height - gap - this.mStrokeWidth
        val baseLeftX = startX - halfBase
        val baseRightX = startX + halfBase

        val endLineY = height - gap - this.mStrokeWidth


        if (this.muzzleShow) {
            paint.flags = Paint.ANTI_ALIAS_FLAG
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.color = this.muzzleFillColor
            paint.strokeWidth = this.mStrokeWidth

            // fill mid line
            val path = Path()
            // The triangle is filled first so the outline stroked afterwards lies on top of it.
            path.moveTo(startX - halfBase, height.toFloat() - gap.toFloat() - this.mStrokeWidth)
            path.lineTo(startX, 0f)
            path.lineTo(startX + halfBase, height.toFloat() - gap.toFloat() - this.mStrokeWidth)
            path.lineTo(startX - halfBase, height.toFloat() - gap.toFloat() - this.mStrokeWidth)
            path.close()
            canvas.drawPath(path, paint)


            paint.flags = Paint.ANTI_ALIAS_FLAG
            paint.style = Paint.Style.STROKE
            paint.color = mStrokeColor
            paint.strokeWidth = this.mStrokeWidth
            // left line
            canvas.drawLine(0 + this.muzzleRadius, startLineY, baseLeftX, endLineY, paint)
            // right line
            canvas.drawLine(baseRightX, startLineY, width - this.muzzleRadius, endLineY, paint)
            // mid line
            canvas.drawLine(baseLeftX, endLineY, startX, 0f, paint)
            canvas.drawLine(startX, 0f, baseRightX, endLineY, paint)

        } else {
            // Draws with the paint's current settings, since this branch sets no style, color or
            // width.
            canvas.drawLine(0f, height - gap - this.mStrokeWidth, width.toFloat(), height - gap - this.mStrokeWidth, paint)
        }

    }
}
