/*
 * Draws outlined text by rendering the text twice per frame with the TextView's own paint. The
 * first pass is a stroke in the configured outline color, and the second is a normal fill in the
 * view's original text colors, so the fill covers the inner half of the outline.
 */
package com.beltevio.skypoker.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.beltevio.skypoker.R

class MyStrokeTextView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {

    internal var paint: TextPaint = TextPaint()
    private val strokeColor: Int
    private val strokeWidth: Float
    private val strokeMiter: Float

    init {
        val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.StrokeTextStyleable, 0, 0)
        this.strokeMiter = ta.getDimension(1, 10f)
        this.strokeWidth = ta.getDimension(2, 10f)
        this.strokeColor = ta.getColor(0, Color.BLACK)
        ta.recycle()
    }

    override fun onDraw(canvas: Canvas) {

        // The original color list is kept because setTextColor replaces it for the stroke pass,
        // and it must be restored for the fill pass.
        val textColor = this.textColors
        // getPaint returns the paint that super.onDraw uses, so changing its style here switches
        // the base class between stroke and fill.
        paint = this.getPaint()
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeMiter = this.strokeMiter
        paint.strokeWidth = this.strokeWidth

        setTextColor(this.strokeColor)
        super.onDraw(canvas)

        paint.style = Paint.Style.FILL
        this.setTextColor(textColor)
        super.onDraw(canvas)
    }

}
