/*
 * Backs a leaderboard list by holding one JSONObject per row and binding each to a recycled row
 * view through a holder kept in the view's tag. Rows are appended with addItems, which notifies
 * the list; clearItems empties storage without notifying, so a clear followed by addItems redraws
 * once. Each holder fills rank, username, wins, formatted coins and an avatar decoded from assets,
 * falling back to a shared default drawable. Row clicks go to the item listener together with the
 * JSONObject currently bound to that row.
 */
package com.beltevio.skypoker.activities.Leaders

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.beltevio.skypoker.R
import com.beltevio.system.core.OnFireEventListener
import com.beltevio.system.helpers.AppHelper
import com.beltevio.system.helpers.ResourceHelper

import org.json.JSONArray
import org.json.JSONObject

class LeaderListAdapter(mContext: Context, mItemResId: Int) : BaseAdapter() {
    /**
     * Rows in display order; a row's position indexes this list and also serves as its item id.
     */
    private val itemList = mutableListOf<JSONObject>()
    private val itemResId = mItemResId
    internal var inflater: LayoutInflater = LayoutInflater.from(mContext)
    private var onInfoClicked: OnFireEventListener? = null
    private var onItemClicked: OnFireEventListener? = null

    /**
     * Loaded once per adapter and reused by every row that has no avatar or whose avatar file is
     * absent.
     */
    private var gDefaultAvatar = ResourcesCompat.getDrawable(mContext.getResources(), R.mipmap.default_avatar, null)

    /**
     * Leaves notification to the following addItems, so a clear-then-add pair triggers a single
     * redraw.
     */
    fun clearItems() {
        itemList.clear()
    }

    /**
     * Appends every array element in order, so 3 entries added to 10 existing rows give a count of
     * 13; getJSONObject throws if an element is not an object.
     */
    fun addItems(list: JSONArray) {
        var len = list.length()

        for (i in 0..len-1){
            itemList.add(list.getJSONObject(i));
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
     * A fresh view is inflated and its holder stored in the tag; a recycled convertView already
     * carries its holder, so child lookups happen once per view.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: ListviewItemHolder
        if (convertView == null) {
            view = inflater.inflate(itemResId, null)!!
            holder = ListviewItemHolder(view)
            view.tag = holder
        } else {
            holder = convertView.tag as ListviewItemHolder
        }
        holder.updateItem(getItem(position), position)
        return view!!
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Child views are looked up once; a layout lacking one of these ids leaves that field null and
     * its safe-call updates are skipped.
     */
    internal inner class ListviewItemHolder(view: View) {
        internal var indexView: TextView? = view.findViewById(R.id.tvIndex)
        internal var avatarView: ImageView? = view.findViewById(R.id.ivAvatar)

        internal var usernameView: TextView? = view.findViewById(R.id.tvUsername)
        internal var winView: TextView? = view.findViewById(R.id.tvWin)
        internal var coinView: TextView? = view.findViewById(R.id.tvCoin)
        internal var index = -1
        internal var data: JSONObject? = null

        /**
         * The listener reads data at click time, so after recycling it reports the row currently
         * bound rather than the one bound when the view was inflated.
         */
        init {
            view.setOnClickListener(
                View.OnClickListener { view ->
                onItemClicked?.run {
                    this.onFire(view, data)
                }
            })
        }

        /**
         * Requires username, amount and wins keys; getString, getDouble and getInt throw
         * JSONException when a key is missing or has an unusable value.
         */
        fun updateItem(item: JSONObject, position: Int) {
            data = item
            // The stored position drives the displayed rank, which is one-based: position 0 shows
            // 1.
            index = position

            val username = data!!.getString("username")
            val coins = data!!.getDouble("amount")
            val wins = data!!.getInt("wins")

            //update item data
            indexView?.text = (index + 1).toString()
            usernameView?.text = username
            winView?.text = wins.toString()
            coinView?.text = AppHelper.formatMoney(coins)

            // customdata holds a nested JSON string; an empty value becomes an empty object, so
            // optString gives an empty avatar name and the default image is chosen.
            var customdata = AppHelper.toStr(item.getString("customdata"))
            val objData = if (AppHelper.isEmpty(customdata)) JSONObject() else JSONObject(customdata)
            val avatar = AppHelper.toStr(objData.optString("avatar"))

            // A named avatar is a file under assets images/avatars; with no name, or no such
            // file, the shared default is shown.
            if (!AppHelper.isEmpty(avatar)) {
            //set avatar
                val manager = avatarView!!.context.assets
                val source = ResourceHelper.getExistsAsset(manager, "images/avatars", avatar)
                // use closes the asset stream once decoded; a null source falls through to the
                // elvis branch and shows the default avatar.
                source?.use {
                    Drawable.createFromStream(source, null).let {
                        avatarView?.setImageDrawable(it)
                    }
                } ?: avatarView?.setImageDrawable(gDefaultAvatar)
            } else {
                avatarView?.setImageDrawable(gDefaultAvatar)
            }

        }
    }
}
