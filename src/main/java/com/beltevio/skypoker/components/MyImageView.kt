/*
 * Draws a timer ring over an ImageView's content. The ring is painted into an offscreen bitmap
 * that onSizeChanged sizes. The layers are a full circle in one color, then a growing wedge in
 * another color, then a cleared inner oval that leaves a band strokeWidth thick. start drives the
 * wedge with an animator running from 0 to 100 over the given seconds, and drawProgress turns each
 * value into a sweep angle and redraws. When not timing, a tag equal to "1" gives a plain ring in
 * the default color, and any other tag shows no ring.
 */
package com.beltevio.skypoker.components

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.ImageView

import com.beltevio.skypoker.R

import java.util.concurrent.TimeUnit

class MyImageView : ImageView {

    // attrs
    private var strokeWidth = 10f
    /**
     * The defaults of 1 are replaced in init before any paint is created.
     */
    private var strokeColor = 1
    private var strokeColorBefore = 1
    private var strokeColorAfter = 1
    private var strokeMiter = 10f

    // Saves Bitmap object.
    private var mSavedBitmap: Bitmap? = null
    // Temporary Canvas for the draw operation.
    private var mSavedCanvas: Canvas? = null
    /**
     * Uses CLEAR mode, so the oval it draws erases pixels in the offscreen bitmap instead of
     * painting over them.
     */
    private var mEraserPaint: TextPaint? = null


    private var mDefaultCirclePaint: TextPaint? = null
    private var mCircleBeforePaint: TextPaint? = null
    private var mCircleAfterPaint: TextPaint? = null
    /**
     * The outer bounds fill the whole view. The inner bounds are the outer ones inset by
     * strokeWidth on every side.
     */
    var mCircleInnerBounds: RectF? = null
    var mCircleOuterBounds: RectF? = null

    /**
     * Degrees of the wedge, from 0 to 360. While timing, no ring is drawn when this is 0.
     */
    var mCircleSweepAngle = 0f
    private var isTiming = false
    private var sweepAnimator: ValueAnimator? = null

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(attrs, defStyle)
    }

    /**
     * Reads the ImageStrokeStyleable values by index, falling back to 10 for both dimensions and
     * to black, white and green for the colors. It then builds one paint per color plus the
     * eraser.
     */
    private fun init(attrs: AttributeSet?, defStyle: Int = 0) {

        // Load attributes
        val a = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ImageStrokeStyleable,
            0, defStyle
        )

        // one time paints
        strokeMiter = a.getDimension(3, 10f)
        strokeWidth = a.getDimension(4, 10f)

        strokeColor = a.getColor(0, Color.BLACK)

        strokeColorBefore =
            a.getColor(2, Color.WHITE)
        strokeColorAfter =
            a.getColor(1, Color.GREEN)

        // creating mPaints
        mDefaultCirclePaint = TextPaint()
        mDefaultCirclePaint!!.flags = Paint.ANTI_ALIAS_FLAG
        mDefaultCirclePaint!!.color = strokeColor

        // gen paints
        mCircleBeforePaint = TextPaint()
        mCircleBeforePaint!!.flags = Paint.ANTI_ALIAS_FLAG
        mCircleBeforePaint!!.color = strokeColorBefore

        mCircleAfterPaint = TextPaint()
        mCircleAfterPaint!!.flags = Paint.ANTI_ALIAS_FLAG
        mCircleAfterPaint!!.color = strokeColorAfter

        mEraserPaint = TextPaint()
        mEraserPaint!!.flags = Paint.ANTI_ALIAS_FLAG
        mEraserPaint!!.color = Color.TRANSPARENT
        mEraserPaint!!.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        a.recycle()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (w != oldw || h != oldh) {
            // The offscreen bitmap is recreated only when the size actually changes, and the
            // canvas is rebound to the new bitmap.
            mSavedBitmap = Bitmap.createBitmap(
                w,
                h,
                Bitmap.Config.ARGB_8888
            )
            if (mSavedBitmap != null) {
                mSavedBitmap!!.eraseColor(Color.TRANSPARENT)
                mSavedCanvas = Canvas(mSavedBitmap!!) // create a temp Canvas by this Bitmap
            }
        }
        // re-set circle bounds
        updateBounds()
        super.onSizeChanged(w, h, oldw, oldh)
    }

    private fun updateBounds() {
        val inset = strokeWidth
        mCircleOuterBounds = RectF(
            0F, 0F,
            width.toFloat(),
            height.toFloat()
        )
        if (mCircleOuterBounds != null) {
            // For example, a 100 by 100 view with strokeWidth 10 gives inner bounds from 10,10 to
            // 90,90, which leaves a ring 10 pixels thick.
            mCircleInnerBounds = RectF(
                mCircleOuterBounds!!.left + inset,
                mCircleOuterBounds!!.top + inset,
                mCircleOuterBounds!!.right - inset,
                mCircleOuterBounds!!.bottom - inset
            )
        }
        invalidate()
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (isTiming) {
            // paint inner and outer circle
            if (mCircleSweepAngle > 0F) {

                if (mSavedCanvas != null) {
                    // The bitmap still holds the previous frame, so it is cleared before each
                    // redraw.
                    mSavedCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                    // draw ring
                    mSavedCanvas!!.drawArc(mCircleOuterBounds!!, 270f, 360f, true, mCircleAfterPaint!!)
                    // The wedge starts at 270 degrees, the top, and sweeps clockwise. With a sweep
                    // of 90, the top-right quarter takes the before color and the rest keeps the
                    // after color.
                    mSavedCanvas!!.drawArc(mCircleOuterBounds!!, 270f, mCircleSweepAngle, true, mCircleBeforePaint!!)

                    // cut inner circle
                    mSavedCanvas!!.drawOval(mCircleInnerBounds!!, mEraserPaint!!)
                }
                canvas.drawBitmap(
                    mSavedBitmap!!, 0F, 0F, null
                )
            }

        }
        else if (tag != null && tag.toString() == "1") {
            // paint inner and outer circle (Same as before draw)

            if (mSavedCanvas != null) {
                mSavedCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                // draw ring
                mSavedCanvas!!.drawArc(mCircleOuterBounds!!, 270f, 360f, true, mDefaultCirclePaint!!)

                // cut inner circle
                mSavedCanvas!!.drawOval(mCircleInnerBounds!!, mEraserPaint!!)
            }
            canvas.drawBitmap(
                mSavedBitmap!!, 0F, 0F, null
            )
        }
    }

    fun start(secs: Long) {
        isTiming = true

        sweepAnimator?.cancel()
        // For secs 30, the ring is half covered after 15 seconds. Calling start again cancels the
        // running animator and restarts from 0. Nothing clears isTiming when the animator ends, so
        // the full wedge stays until stop is called.
        val animator = ValueAnimator.ofFloat(0f, 100f)
        this.sweepAnimator = animator
        animator.duration = TimeUnit.SECONDS.toMillis(secs)
        animator.interpolator = LinearInterpolator()
        animator.addUpdateListener { animation ->
            drawProgress(animation.animatedValue as Float)
        }
        animator.start()
    }

    /**
     * Cancels the sweep and clears isTiming, so onDraw falls back to the tag ring or to no ring.
     */
    fun stop() {
        sweepAnimator?.cancel()
        isTiming = false
        invalidate()
    }

    private fun drawProgress(value: Float) {
        // Maps 0 to 100 onto 0 to 360 degrees; for example, 25 gives 90.
        mCircleSweepAngle = 360 * value / 100.0f
        invalidate()
    }

}
