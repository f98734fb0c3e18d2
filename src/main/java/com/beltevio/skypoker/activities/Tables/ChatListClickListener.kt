/*
 * Opens the chat panel when its view is clicked and fills the chat list from the activity's
 * _chat_list entries. The adapter is created only on the first click and stays bound to that same
 * list. Later clicks reuse it, so they only show the panel and redraw the list.
 */
package com.beltevio.skypoker.activities.Tables

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.TextView

import com.beltevio.skypoker.R
import com.beltevio.skypoker.components.MyListView

internal class ChatListClickListener(private val activity: NineTableActivity) : View.OnClickListener {


    override fun onClick(view: View?) {
        activity.findViewById<FrameLayout>(R.id.loChatList).visibility = View.VISIBLE
        val chatListView: MyListView = activity.findViewById(R.id.chatListView)

        // A null adapter means the list has never been opened, which is the only time a new
        // adapter is built.
        if (chatListView.getAdapter() == null) {
            val adapter = object : ArrayAdapter<String>(activity, 0, activity._chat_list) {
                override fun getView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup
                ): View {

                    val row: View = convertView ?: LayoutInflater.from(context)
                        .inflate(R.layout.item_chat_list_row, parent, false)
                    // Each entry is stored as "<sender><:::><message>"
                    val item_str = getItem(position)
                    if (item_str != null) {
                        // For example, "player1<:::>hi" splits into "player1" and "hi", shown as
                        // "player1 : " and "hi".
                        val items = item_str.split("<:::>")
                        row.findViewById<TextView>(R.id.tvTitle).text = items[0] + " : "
                        row.findViewById<TextView>(R.id.tvMessage).text = items[1]
                    }
                    return row
                }

            }
            chatListView.setAdapter(adapter)
        }
        chatListView.invalidate()
    }

}
