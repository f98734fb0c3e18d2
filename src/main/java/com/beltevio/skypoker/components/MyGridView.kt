/*
 * GridView subclass adding nothing; its constructor lets layouts inflate it.
 */
package com.beltevio.skypoker.components

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

class MyGridView(context: Context, attrs: AttributeSet?) : GridView(context, attrs)
