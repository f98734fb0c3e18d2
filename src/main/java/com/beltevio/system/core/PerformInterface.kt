package com.beltevio.system.core

import android.content.Context
import android.os.Bundle
import android.view.View

/**
 * interface PerformInterface = for use on delegate method do
 */
interface PerformInterface {
    /**
     * called once the fragment's view has been created
     * @param context, Context of the hosting fragment
     * @param view, View is Layout View
     * @param args, Bundle is argument
     */
    fun doStart(context: Context?, view: View?, args: Bundle?)

    /**
     * called when the fragment is destroyed
     * @param any, Any? is optional data
     */
    fun doStop(any: Any?)

    /**
     * general purpose delegate call
     * @param requestCode, Int is request code
     * @param any, Any? is optional data
     * @return Any? is general return
     */
    fun doSomething(requestCode: Int, any: Any? = null): Any?
}
