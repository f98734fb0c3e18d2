/*
 * From every constructor, replaces the layout's background with one generated by ViewHelper. It is
 * built from the white-translucent color, a black-translucent color, the gap3 dimension in both
 * size slots, and top gravity.
 */
package com.beltevio.skypoker.components

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout

import com.beltevio.skypoker.R
import com.beltevio.system.helpers.ViewHelper

class MyLinearLayoutWithShadow : LinearLayout {

    constructor(context: Context) : super(context) {
        initBackground()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initBackground()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initBackground()
    }

    private fun initBackground() {
        background = ViewHelper.generateBackgroundWithShadow(
            this, R.color.colorWhiteTrans,
            R.dimen.gap3, R.color.colorBlackTrans, R.dimen.gap3, Gravity.TOP
        )
    }

}
