/*
 * Adapter for a grid of avatar images, one per asset file name in the given array. getView
 * inflates a row only when no recycled view is passed, and it keeps a ListviewItemHolder in the
 * view's tag. Recycled views therefore skip the view lookups and are just rebound. A row's click
 * listener is attached once, when its holder is created, and reports the holder's current data
 * field to the listener set through setOnItemClicked. A recycled row therefore reports the name it
 * was last bound to.
 */
package com.beltevio.skypoker.activities.User

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.beltevio.skypoker.R
import com.beltevio.system.core.OnFireEventListener

class AvatarGridAdapter(mContext: Context, mItemResId: Int, avatarList: Array<String>) : BaseAdapter() {
    private val itemList = avatarList
    private val itemResId = mItemResId
    private var onItemClicked: OnFireEventListener? = null
    private var onInfoClicked: OnFireEventListener? = null
    internal var inflater: LayoutInflater = LayoutInflater.from(mContext)

    fun setOnItemClicked(onItemClicked: OnFireEventListener) {
        this.onItemClicked = onItemClicked
    }

    fun setOnInfoClicked(onInfoClicked: OnFireEventListener) {
        this.onInfoClicked = onInfoClicked
    }

    override fun getCount(): Int {
        return itemList.size
    }

    override fun getItem(position: Int): String {
        return itemList[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is the position itself, so ids follow array order.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var vi = convertView
        val holder: ListviewItemHolder

        if (vi == null) {
            vi = inflater.inflate(itemResId, null)
            // we'll set up the ViewHolder
            holder = ListviewItemHolder(vi)

            // store the holder with the view.
            vi.tag = holder
        } else {
            // reuse the stored holder instead of looking up the views again
            holder = vi.tag as ListviewItemHolder
        }

        holder.updateItem(getItem(position), position)
        return vi
    }

    /*---- VIEW HOLDER*/
    inner class ListviewItemHolder(view: View) {
        internal var ivAvatarItem: ImageView? = null
        /**
         * -1 and an empty name remain until the first updateItem call.
         */
        internal var index: Int = -1
        internal var data: String = ""

        init {
            ivAvatarItem = view.findViewById(R.id.ivAvatarItem)

            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // With no listener set, clicks do nothing.
                    if (onItemClicked != null) {
                        onItemClicked?.onFire(ivAvatarItem, data)
                    }
                }
            })
        }

        /*---- Shows the avatar image with the given asset file name.*/
        internal fun updateItem(item: String, position: Int) {

            val ivItem: ImageView? = ivAvatarItem
            data = item
            index = position
            // Set avatar image
            if (ivItem != null) {
                val itemCntx = ivItem.getContext()
                val item_Drawable: Drawable =
                    itemCntx.getAssets().open("images/avatars/" + item).use { Drawable.createFromStream(it, null) }
                ivItem.setImageDrawable(item_Drawable)
                // The image view's tag holds the file name, while the row view's own tag holds the
                // holder.
                ivItem.setTag(item) // Save avatar file name
            }
        }
    }
}
