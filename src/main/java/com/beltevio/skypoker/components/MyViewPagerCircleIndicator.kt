/*
 * Draws one dot per page of a ViewPager2 adapter in a row or column and highlights the dot at the
 * current index. The pager supplies only the page count, which is read at measure and draw time.
 * The highlighted index changes only through setCurrentItem or restored instance state, followed
 * by a redraw or a relayout. Measurement sizes the view along its orientation from the dot count
 * and across it from one dot's diameter, unless the parent fixes the size. The current index
 * survives instance-state saves through the nested saved-state class.
 */
package com.beltevio.skypoker.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.viewpager2.widget.ViewPager2

import com.beltevio.skypoker.R

class MyViewPagerCircleIndicator(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val activeColor: Int
    private val defaultColor: Int
    private val circleRadius: Float
    private val circleGap: Float
    private var mOrientation: Int = 0
    internal var paint: Paint = Paint()
    private var mViewPager: ViewPager2? = null
    private var mCurrentIndex: Int = 0



    init {

        // Values are read by positional index into the styleable array. Orientation defaults to 0,
        // which the measure and draw code compare with LinearLayout.HORIZONTAL.
        val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.CircleIndicatorStyleable, 0, 0)

        this.activeColor = ta.getColor(0, Color.GREEN)
        this.defaultColor = ta.getColor(1, Color.RED)
        this.circleGap = ta.getDimension(2, 3f)
        this.circleRadius = ta.getDimension(4, 5f)
        this.mOrientation = ta.getInt(3, 0)
        ta.recycle()

    }

    fun setViewPager(view: ViewPager2) {
        // Setting the same pager again returns early without redrawing.
        if (mViewPager == view) {
            return
        }
        mViewPager = view
        this.invalidate()
    }

    /**
     * Any index is accepted here. onDraw clamps an index past the last page, while a negative one
     * leaves every dot in the default color.
     */
    fun setCurrentItem(item: Int) {
        this.mCurrentIndex = item

        this.invalidate()
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Orientation decides which spec gets the count-based length and which gets the single-dot
        // thickness.
        if (this.mOrientation == LinearLayout.HORIZONTAL) {
            setMeasuredDimension(measureLong(widthMeasureSpec), measureShort(heightMeasureSpec))
        } else {
            setMeasuredDimension(measureShort(widthMeasureSpec), measureLong(heightMeasureSpec))
        }
    }

    /**
     * Determines the size of this view along its orientation
     * @param measureSpec A measureSpec packed into an int
     * @return The size of the view, honoring constraints from measureSpec
     */
    private fun measureLong(measureSpec: Int): Int {
        var result: Int
        val specMode = View.MeasureSpec.getMode(measureSpec)
        val specSize = View.MeasureSpec.getSize(measureSpec)

        if (specMode == View.MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize
        } else {
            //Calculate the length according to the item count
            val adapter = mViewPager?.adapter
            // Example: 4 pages, radius 5, gap 3 and no padding give 40 + 9 + 1 = 50 pixels. The
            // extra pixel is added before truncation to Int.
            if (adapter != null) {
                val count = adapter.itemCount
                result = (paddingLeft.toFloat() + paddingRight.toFloat() + count * 2 * circleRadius
                        + (count - 1) * circleGap + 1).toInt()
                //Respect AT_MOST value if that was what is called for by measureSpec
                if (specMode == View.MeasureSpec.AT_MOST) {
                    result = Math.min(result, specSize)
                }
            } else {
                // Without a pager or adapter, the spec size is used unchanged in any mode.
                result = specSize
            }
        }
        return result
    }

    /**
     * Determines the size of this view across its orientation
     * @param measureSpec A measureSpec packed into an int
     * @return The size of the view, honoring constraints from measureSpec
     */
    private fun measureShort(measureSpec: Int): Int {
        // Example: radius 5 with no padding gives 2 * 5 + 1 = 11 pixels, capped by the spec size
        // under AT_MOST.
        var result: Int
        val specMode = View.MeasureSpec.getMode(measureSpec)
        val specSize = View.MeasureSpec.getSize(measureSpec)

        if (specMode == View.MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize
        } else {
            //Measure the height
            result = (2 * circleRadius + paddingTop + paddingBottom + 1).toInt()
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize)
            }
        }
        return result
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn without a pager, an adapter or at least one page.
        if (mViewPager == null) {
            return
        }
        val adapter = mViewPager!!.adapter ?: return
        val count = adapter.itemCount
        if (count <= 0) {
            return
        }

        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.style = Paint.Style.FILL
        paint.color = activeColor

        // The clamped value is stored back into the field, so the index stays at the last page
        // even if the count later grows.
        if (mCurrentIndex >= count) {
            mCurrentIndex = count - 1
        }

        var longOffset: Float
        var shortOffset: Float
        val diameter: Float
        // The first dot's center is padding plus one radius in from the corner, e.g. (paddingLeft
        // + 5, paddingTop + 5) for radius 5, so the dot touches the padding edges.
        longOffset = paddingLeft.toFloat()
        shortOffset = paddingTop.toFloat()
        diameter = circleRadius * 2
        shortOffset += diameter / 2
        longOffset += diameter / 2

        // A zero or negative radius draws nothing.
        if (0 < diameter) {
            if (mOrientation == LinearLayout.HORIZONTAL) {
                for (i in 0 until count) {
                    // The step between centers is diameter plus gap truncated to an Int before
                    // multiplying. For example, 10.5 + 3 gives 13, so dot i sits 13 * i pixels
                    // past the first.
                    val drawLong = longOffset + i * (circleGap + diameter).toInt()
                    if (i == mCurrentIndex) {
                        paint.color = activeColor
                    } else {
                        paint.color = defaultColor
                    }
                    canvas.drawCircle(drawLong, shortOffset, circleRadius, paint)
                }
            } else {
                // In the vertical layout, the dots share the first center's x and step down in y.
                for (i in 0 until count) {
                    val drawShort = shortOffset + i * (circleGap + diameter).toInt()
                    if (i == mCurrentIndex) {
                        paint.color = activeColor
                    } else {
                        paint.color = defaultColor
                    }
                    canvas.drawCircle(longOffset, drawShort, circleRadius, paint)
                }
            }
        }
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // Only state saved by this class carries an index. Any other state goes straight to the
        // base class, and the index resets to 0.
        if (state is CurrentSavedState) {
            super.onRestoreInstanceState(state.superState)
            this.mCurrentIndex = state.getCurrentIndex()

        } else {
            super.onRestoreInstanceState(state)
            state.toString()
            this.mCurrentIndex = 0
        }
        requestLayout()
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        // The base state is wrapped so the framework's own view state is saved together with the
        // index.
        val state = CurrentSavedState(superState!!)
        state.setCurrentIndex(mCurrentIndex)
        return state
    }

    /**
     * Carries the current index across instance-state saves. The int is written after the base
     * class's data and read back in the same order, and the private Parcel constructor depends on
     * that order.
     */
    class CurrentSavedState : View.BaseSavedState {
        private var currentIndex: Int = 0

        constructor(superState: Parcelable) : super(superState) {}

        private constructor(inp: Parcel) : super(inp) {
            this.currentIndex = inp.readInt()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeInt(this.currentIndex)
        }

        fun getCurrentIndex(): Int {
            return this.currentIndex
        }

        fun setCurrentIndex(index: Int) {
            this.currentIndex = index
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Rebuilding a Parcelable uses the static CREATOR, which this companion provides, and it
         * calls the private Parcel constructor.
         */
        companion object CREATOR : Parcelable.Creator<CurrentSavedState> {
            override fun createFromParcel(inp: Parcel): CurrentSavedState {
                return CurrentSavedState(inp)
            }

            override fun newArray(size: Int): Array<CurrentSavedState?> {
                return arrayOfNulls(size)
            }
        }
    }


}
