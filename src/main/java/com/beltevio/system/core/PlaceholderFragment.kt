/*
 * Shows one screen per integer key. newInstance stores the key in the fragment arguments, and
 * onCreateView inflates the layout id held as the value of the MapEntity registered under that key
 * in LayoutsMap. onViewCreated and onDestroy then hand control to the PerformInterface registered
 * under the same key in PerformsMap. Both maps are shared companion state and must be filled
 * before any fragment creates its view, since a null map throws when it is dereferenced.
 */
package com.beltevio.system.core

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.beltevio.system.data.MapEntity
import java.util.LinkedHashMap

/**
 * A placeholder fragment containing a simple view.
 */
class PlaceholderFragment : Fragment() {

    companion object {

        /**
         * delegates and layouts, keyed by fragments key
         */
        var PerformsMap: LinkedHashMap<Int, PerformInterface>? = null
        /**
         * Each MapEntity's value is the layout resource id to inflate.
         */
        var LayoutsMap: LinkedHashMap<Int, MapEntity<String, Int>>? = null

        /**
         * Returns a new instance of this fragment for the given
         * fragments key.
         */
        fun newInstance(fragmentsKey: Int): PlaceholderFragment {
            val fragment = PlaceholderFragment()
            val args = Bundle()
            args.putInt(ArgumentPassKeys.ARG_FRAGMENTS_KEY, fragmentsKey)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val key = arguments?.getInt(ArgumentPassKeys.ARG_FRAGMENTS_KEY)
        // A missing key or a null value throws at the !! on the next line.
        val mapEntity = LayoutsMap!![key]
        return inflater.inflate(mapEntity!!.value!!, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val key = arguments?.getInt(ArgumentPassKeys.ARG_FRAGMENTS_KEY)
        // A key with no delegate is allowed, and the view is then shown without a doStart call.
        val perform: PerformInterface? = PerformsMap!![key]
        if (perform != null) {
            // The delegate gets the fragment arguments.
            perform.doStart(context, view, arguments)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val key = arguments?.getInt(ArgumentPassKeys.ARG_FRAGMENTS_KEY)
        val perform: PerformInterface? = PerformsMap!![key]
        if (perform != null) {
            perform.doStop(null)
        }
    }
}
