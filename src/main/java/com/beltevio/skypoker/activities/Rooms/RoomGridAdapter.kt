/*
 * Binds a list of room records, each a JSONObject, to grid item views inflated from the layout
 * resource passed in. Callers fill the list with addItems and empty it with clearItems. getView
 * either inflates a view or reuses one, keeps a ListviewItemHolder in the view's tag, and has that
 * holder write the room's name, seat count, required balance and blinds. A tap on an item passes
 * the holder's current record to the listener set with setOnItemClicked.
 */
package com.beltevio.skypoker.activities.Rooms

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.beltevio.skypoker.App
import com.beltevio.skypoker.R
import com.beltevio.system.core.OnFireEventListener

import org.json.JSONArray
import org.json.JSONObject

internal class RoomGridAdapter(mContext: Context, private val itemResId: Int) : BaseAdapter() {

    private val itemList = ArrayList<JSONObject>()
    internal var inflater: LayoutInflater = LayoutInflater.from(mContext)

    private var onItemClicked: OnFireEventListener? = null
    private var onInfoClicked: OnFireEventListener? = null

    /**
     * Tells attached views that the data is invalid and then changed. clearItems sends no
     * notification of its own, so call this after it.
     */
    fun refresh() {
        this.notifyDataSetInvalidated()
        this.notifyDataSetChanged()
    }

    fun clearItems() {
        this.itemList.clear()
    }

    fun addItems(list: JSONArray) {
        // The range 1..length with i - 1 visits indices 0 to length - 1. An empty array gives the
        // empty range 1..0 and adds nothing. New items are appended after the existing ones.
        for (i in 1..list.length()) {
            val jsonObject = list.getJSONObject(i - 1)
            this.itemList.add(jsonObject)
        }
        this.notifyDataSetChanged()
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
     * The id is only the position, so an item's id shifts when earlier items are removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val itemView: View
        val itemHolder: ListviewItemHolder
        // A fresh view gets a new holder stored in its tag. A recycled view reuses the holder from
        // its tag, so every view passed back here must have been created by this method.
        if (convertView == null) {
            itemView = inflater.inflate(itemResId, null)
            itemHolder = ListviewItemHolder(itemView)
            itemView.tag = itemHolder
        } else {
            itemView = convertView
            itemHolder = convertView.tag as ListviewItemHolder
        }
        itemHolder.updateItem(getItem(position), position)
        return itemView
    }

    inner class ListviewItemHolder internal constructor(view: View) {
        internal var nameView: TextView? = null
        internal var tvRoomRequired: TextView? = null
        internal var tvRoomFillup: TextView? = null
        internal var tvRoomBigSmall: TextView? = null


        internal var data: JSONObject? = null
        internal var index = -1

        init {
            nameView = view.findViewById(R.id.tvName)
            tvRoomFillup = view.findViewById(R.id.tvRoomFillup)
            tvRoomRequired = view.findViewById(R.id.tvRoomRequired)
            tvRoomBigSmall = view.findViewById(R.id.tvRoomBigSmall)

            // data is read when the tap happens, so a recycled view reports the record it was last
            // bound to.
            view.setOnClickListener { view ->
                if (this@RoomGridAdapter.onItemClicked != null) {
                    this@RoomGridAdapter.onItemClicked?.onFire(view, data)
                }
            }
        }

        /**
         * getString and getInt throw JSONException if a key is missing.
         */
        fun updateItem(item: JSONObject, position: Int) {
            data = item
            index = position

            val title = data!!.getString("name")
            val requiredBalance = data!!.getString("required_balance")
            // Converting to Int truncates the thousands: "25000" gives 25 and the label "25k",
            // while "2500" gives 2 and "2k".
            val requiredBalanceK = (requiredBalance.toDouble() / 1000).toInt()
            val requiredBalanceLabel = requiredBalanceK.toString() + "k"
            // For example, fillup "3" and capacity 9 give "3 / 9".
            val peoples = data!!.getString("fillup") + " / " + data!!.getInt("capacity")
            var bigBlind: String = data!!.getString("big_blind")
            // Big blinds of 1000 or more are shown in thousands, so "2000" becomes "2k". Smaller
            // values such as "500" stay as given. toInt throws NumberFormatException if the string
            // is not a whole number.
            if (bigBlind.toInt() >= 1000) bigBlind = ((bigBlind.toDouble() / 1000).toInt()).toString() + "k"
            val betSet = data!!.getString("small_blind") + " / " + bigBlind


            nameView?.setText(title)
            tvRoomFillup?.setText(peoples)
            // For example, "25000", small blind "1000" and big blind "2000" give "25k - 1000 /
            // 2k".
            tvRoomRequired?.setText("$requiredBalanceLabel - $betSet")

            // Colour the requirement label by the required balance in thousands; any other
            // balance gets the layout's black back, as a recycled row may carry another colour.
            tvRoomRequired?.setTextColor(ResourcesCompat.getColor(App.resource, R.color.colorBlack, null))
            if (requiredBalanceK == 5) {

                tvRoomRequired?.setTextColor(ResourcesCompat.getColor(App.resource, R.color.colorMyColor5, null))

            }

            if (requiredBalanceK == 10) {

                tvRoomRequired?.setTextColor(ResourcesCompat.getColor(App.resource, R.color.colorMyColor10, null))

            }

            if (requiredBalanceK == 20) {

                tvRoomRequired?.setTextColor(ResourcesCompat.getColor(App.resource, R.color.colorMyColor20, null))

            }

            if (requiredBalanceK == 50) {

                tvRoomRequired?.setTextColor(ResourcesCompat.getColor(App.resource, R.color.colorBlack, null))

            }

        }
    }
}
