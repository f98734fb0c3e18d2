/*
 * Opens one of six app screens from any Context. Each function builds an explicit Intent for its
 * target activity class and calls startActivity. No extras, flags or request codes are set, so the
 * new screen gets no data from the caller and returns no result. The functions sit in a companion
 * object, so callers use them without creating an instance.
 */
package com.beltevio.skypoker.activities

import android.content.Context
import android.content.Intent

import com.beltevio.skypoker.activities.Help.FeedsActivity
import com.beltevio.skypoker.activities.Help.SettingsActivity
import com.beltevio.skypoker.activities.Leaders.LeadersActivity
import com.beltevio.skypoker.activities.Rooms.RoomsActivity
import com.beltevio.skypoker.activities.User.AccountActivity
import com.beltevio.skypoker.activities.User.ProfileActivity

class SharedPerforms {

    /**
     * Every function follows the same two steps. To add a screen, copy one of them with the new
     * activity class and add its import.
     */
    companion object {
        fun callAccountActivity(context: Context) {
            val intent = Intent(context, AccountActivity::class.java)
            context.startActivity(intent)
        }

        fun callRoomsActivity(context: Context) {
            val intent = Intent(context, RoomsActivity::class.java)
            context.startActivity(intent)
        }

        fun callLeadersActivity(context: Context) {
            val intent = Intent(context, LeadersActivity::class.java)
            context.startActivity(intent)
        }

        fun callFeedsActivity(context: Context) {
            val intent = Intent(context, FeedsActivity::class.java)
            context.startActivity(intent)
        }

        fun callSettingsActivity(context: Context) {
            val intent = Intent(context, SettingsActivity::class.java)
            context.startActivity(intent)
        }

        fun callProfileActivity(context: Context) {
            val intent = Intent(context, ProfileActivity::class.java)
            context.startActivity(intent)
        }
    }

}
