/*
 * Builds three untitled, cancelable dialogs from layout resources, clears each window's
 * background, wires the buttons and shows the dialog at once. The balance dialog lets a seek bar
 * pick an amount in steps of 100, from the required balance up to a cap. On confirm it hands the
 * clicked view and a JSONObject holding "user_balance" to the caller's OnFireEventListener. The
 * exit dialog reports {"confirm": true} the same way, and the alert dialog only dismisses.
 * Cancelling, or pressing No or OK, fires nothing.
 */
package com.beltevio.skypoker.activities.Gialogs

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView

import com.beltevio.skypoker.R
import com.beltevio.system.core.OnFireEventListener
import com.beltevio.system.helpers.AppHelper

import org.json.JSONObject

object ViewDialog {
    val REQUEST_TYPE_NOTHING = 0
    val REQUEST_TYPE_DEPOSIT = 1
    val REQUEST_TYPE_WITHDRAW = 2

    fun showSelUserBalanceDialog(
        activity: Activity,
        required_balance: Double,
        user_amount: Double,
        resultEvent: OnFireEventListener
    ) {

        val result = JSONObject()
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_sel_user_balance)

        dialog.window?.setBackgroundDrawable(null)

        val tValue = dialog.findViewById<View>(R.id.txt_value) as TextView
        tValue.text = AppHelper.formatMoney(required_balance)

        // The selectable amount is capped at five times the required balance
        var limitAmount = user_amount
        if (user_amount > 5 * required_balance) {
            limitAmount = 5 * required_balance
        }

        // Starts at the minimum, so pressing Yes without moving the bar returns the required
        // balance itself.
        var userBalance = required_balance
        val balanceStep = 100
        // The number of whole 100-unit steps between the minimum and the cap. For example,
        // required 1000 and user amount 1750 give a limit of 1750 and floor(750 / 100) = 7 steps.
        // If the user has less than the required balance, this comes out negative.
        val max = Math.floor((limitAmount - required_balance) / balanceStep)
        val sb = dialog.findViewById<View>(R.id.sbUserBalance) as SeekBar
        sb.max = max.toInt()

        sb.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                userBalance = required_balance + balanceStep * progress
                // At the last step, the remainder smaller than one step is added so the top of the
                // bar reaches the cap exactly. With the numbers above, progress 7 gives 1000 + 700
                // = 1700, and the extra 50 brings it to 1750.
                if (progress == seekBar?.max) {
                    if (limitAmount - userBalance > 0) {
                        userBalance += limitAmount - userBalance
                    }
                }
                tValue.text = AppHelper.formatMoney(userBalance)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        val btnYes = dialog.findViewById<View>(R.id.btn_yes) as Button
        val btnNo = dialog.findViewById<View>(R.id.btn_no) as Button
        // The dialog closes before the listener runs, and the listener receives the Yes button as
        // its view along with the last amount shown.
        btnYes.setOnClickListener {
            dialog.dismiss()
            result.put("user_balance", userBalance)
            resultEvent.onFire(it, result)
        }

        btnNo.setOnClickListener { dialog.dismiss() }

        dialog.show()

    }

    fun showExitFromRoomDialog(
        activity: Activity, title: String, msg: String,
        resultEvent: OnFireEventListener
    ) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_exit_room_confirm)

        dialog.window?.setBackgroundDrawable(null)

        val txtTitle = dialog.findViewById<View>(R.id.tvDialogTitle) as TextView
        txtTitle.text = title

        val txtMsg = dialog.findViewById<View>(R.id.txt_message) as TextView
        // When AppHelper.isEmpty reports the message empty, the text view is removed from the
        // layout instead of showing blank space.
        if (AppHelper.isEmpty(msg))
            txtMsg.visibility = View.GONE
        else {
            txtMsg.visibility = View.VISIBLE
            txtMsg.text = msg
        }

        val btnYes = dialog.findViewById<View>(R.id.btn_yes) as Button
        val btnNo = dialog.findViewById<View>(R.id.btn_no) as Button

        // One result object is made per dialog and is filled only when Yes is pressed.
        val result = JSONObject()

        btnYes.setOnClickListener {
            dialog.dismiss()
            result.put("confirm", true)
            resultEvent.onFire(it, result)
        }

        btnNo.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    fun showAlertMessageDialog(activity: Activity, title: String, msg: String) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_warning_message)

        dialog.window?.setBackgroundDrawable(null)

        val txtTitle = dialog.findViewById<View>(R.id.tvDialogTitle) as TextView
        txtTitle.text = title

        val txtMsg = dialog.findViewById<View>(R.id.txt_message) as TextView
        if (AppHelper.isEmpty(msg))
            txtMsg.visibility = View.GONE
        else {
            txtMsg.visibility = View.VISIBLE
            txtMsg.text = msg
        }

        val btnOk = dialog.findViewById<View>(R.id.btn_ok) as Button
        btnOk.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

}
