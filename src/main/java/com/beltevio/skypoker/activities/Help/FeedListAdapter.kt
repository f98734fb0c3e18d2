/*
 * Binds a ListView to JSON objects that each hold "title" and "content" strings, and passes row
 * taps and info-button taps to two optional listeners. Callers fill it with addItems, after
 * clearItems when replacing rows. getView reuses recycled rows through a ListviewItemHolder kept
 * in the view's tag, and updateItem rebinds that holder to the row's current object. The listeners
 * get the holder's bound object at tap time, so a tap on a recycled row reports the item it shows
 * now.
 */
package com.beltevio.skypoker.activities.Help

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.beltevio.skypoker.R
import com.beltevio.system.core.OnFireEventListener
import com.beltevio.system.helpers.AppHelper
import org.json.JSONArray
import org.json.JSONObject

class FeedListAdapter(mContext: Context, private val itemResId: Int) : BaseAdapter() {
    internal var inflater: LayoutInflater = LayoutInflater.from(mContext)
    private val itemList: MutableList<JSONObject> = ArrayList()
    private var onItemClicked: OnFireEventListener? = null
    private var onInfoClicked: OnFireEventListener? = null

    /**
     * Does not notify the list; callers follow it with addItems, whose notifyDataSetChanged covers
     * both steps.
     */
    fun clearItems() {
        itemList.clear()
    }

    fun addItems(list: JSONArray) {
        // getJSONObject throws if any element is not an object, which leaves the earlier elements
        // added and the list not yet notified.
        for (i in 0 until list.length()) {
            itemList.add(list.getJSONObject(i))
        }
        notifyDataSetChanged()
    }

    fun setOnInfoClicked(onInfoClicked: OnFireEventListener) {
        this.onInfoClicked = onInfoClicked
    }

    fun setOnItemClicked(onItemClicked: OnFireEventListener) {
        this.onItemClicked = onItemClicked
    }

    override fun getCount(): Int {
        return itemList.size
    }

    override fun getItem(position: Int): JSONObject {
        return itemList[position]
    }

    /**
     * The id is only the position, so a row's id changes when the list is cleared and refilled in
     * another order.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {
        val itemHolder: ListviewItemHolder
        var convertView = _convertView
        // A row is inflated and its holder put in the tag only when there is no view to recycle; a
        // recycled view must already carry a holder in its tag, as rows built here do.
        if (convertView == null) {
            convertView = inflater.inflate(itemResId, null)
            itemHolder = ListviewItemHolder(convertView)
            convertView.tag = itemHolder
        } else {
            itemHolder = convertView.tag as ListviewItemHolder
        }

        itemHolder.updateItem(getItem(position), position)
        return convertView!!
    }

    internal inner class ListviewItemHolder(view: View) {
        internal var indexView: TextView? = null
        internal var titleView: TextView? = null
        internal var contentView: TextView? = null
        internal var moreButton: ImageView? = null
        internal var data: JSONObject? = null
        internal var index = -1

        init {
            indexView = view.findViewById<View>(R.id.tvIndex) as TextView?
            titleView = view.findViewById<View>(R.id.tvTitle) as TextView?
            contentView = view.findViewById<View>(R.id.tvContent) as TextView?

            moreButton = view.findViewById<View>(R.id.ivMoreButton) as ImageView?
            moreButton?.setOnClickListener {
                if (this@FeedListAdapter.onInfoClicked != null)
                    this@FeedListAdapter.onInfoClicked!!.onFire(it, data)
            }

            view.setOnClickListener {
                if (this@FeedListAdapter.onItemClicked != null)
                    this@FeedListAdapter.onItemClicked!!.onFire(it, data)
            }
        }

        /**
         * getString throws JSONException when "title" or "content" is missing. The index view
         * shows the position plus one, so position 0 reads "1".
         */
        fun updateItem(item: JSONObject, position: Int) {
            data = item
            index = position

            val title = data!!.getString("title")
            val content = data!!.getString("content")

            indexView?.let {
                it.text = (index + 1).toString()
            }
            titleView?.let {
                it.text = title
            }
            contentView?.let {
                it.text = AppHelper.fromHtml(content)
            }
        }
    }
}
