/*
 * Shows and saves the player's bank payout account. onCreate reads the stored amount record and
 * the bank list from App.bag, then fills the bank spinner and the two text fields. Once an account
 * number above zero is stored, it locks all three fields and hides the save button. save_account
 * checks the entered values against the minimum from the stored options and posts them through
 * DataService; a success reply replaces the stored amount record and closes the screen. bankItems
 * is shared by both: the spinner's adapter is built on it, so a spinner position indexes it
 * directly.
 */
package com.beltevio.skypoker.activities.User

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity

import com.beltevio.skypoker.App
import com.beltevio.skypoker.AppKeys
import com.beltevio.skypoker.R
import com.beltevio.skypoker.libraries.views.SystemUiVisibilityHider
import com.beltevio.skypoker.services.DataService
import com.beltevio.system.data.MapEntity
import com.beltevio.system.net.AsyncTaskInterface
import com.beltevio.system.net.HttpPassKeys
import com.beltevio.system.net.OnHttpTaskListener

import org.json.JSONArray
import org.json.JSONObject

class AccountActivity : AppCompatActivity() {
    private var sysNavHider: SystemUiVisibilityHider? = null
    /**
     * Bank id and name pairs in server order; the spinner shows them, and save_account reads the
     * key at the selected position.
     */
    private val bankItems: ArrayList<MapEntity<Int, String>> = ArrayList<MapEntity<Int, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Window features must be requested before setContentView, so this call stays ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_account)
        val mLayout = findViewById<RelativeLayout>(R.id.activity_layout)
        mLayout.background =
            assets.open("images/bg_settings.jpg").use { Drawable.createFromStream(it, null) }

        val ibBack = findViewById<ImageView>(R.id.ivBackButton)
        ibBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })

        val btn_save = findViewById<Button>(R.id.btn_save)
        btn_save.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                save_account()
            }
        })

        sysNavHider = SystemUiVisibilityHider(window)
        if (sysNavHider != null) {
            sysNavHider!!.run()
        }

        // The amount record must already be in App.bag as a JSONObject with bank_id, acc_number
        // and acc_name, or the cast or the getters throw.
        val game_amount_obj: JSONObject = App.bag.getData(AppKeys.k_game_amount) as JSONObject
        val game_bank_id: Int = game_amount_obj.getInt("bank_id")
        // An already saved account can no longer be edited
        if (game_amount_obj.getLong("acc_number") > 0) {
            val spn_bank = findViewById<Spinner>(R.id.spn_request_bank_id)
            spn_bank.isEnabled = false
            spn_bank.isFocusable = false
            val et_bank_acc_number = findViewById<EditText>(R.id.et_bank_account_number)
            et_bank_acc_number.isEnabled = false
            et_bank_acc_number.isFocusable = false
            val et_bank_acc_name = findViewById<EditText>(R.id.et_bank_account_name)
            et_bank_acc_name.isEnabled = false
            et_bank_acc_name.isFocusable = false
            // With the button gone, save_account cannot be reached from this screen.
            btn_save.setVisibility(View.GONE)
        }
        // Banks items
        val banks: JSONArray = App.bag.getData(AppKeys.k_game_bank) as JSONArray
        // An empty bank array gives the empty range 0..-1, so no items are added.
        for (i in 0..banks.length() - 1) {
            val item: JSONObject = banks.getJSONObject(i)
            val id_item: Int = item.getInt("id")
            val title_item: String = item.getString("name")
            this.bankItems.add(MapEntity<Int, String>(id_item, title_item))
        }
        val spn_banks = findViewById<Spinner>(R.id.spn_request_bank_id)
        // ArrayAdapter shows each MapEntity through its toString().
        val adp_banks: ArrayAdapter<MapEntity<Int, String>> =
            ArrayAdapter<MapEntity<Int, String>>(
                this,
                R.layout.spinner_item
                , this.bankItems
            )
        adp_banks.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spn_banks.setAdapter(adp_banks)
        // The position is taken as the bank id minus one, so a stored id of 3 selects the third
        // row; an id of zero or less selects the first row.
        if (game_bank_id > 0) {
            spn_banks.setSelection(game_bank_id - 1)
        } else {
            spn_banks.setSelection(0)
        }
        // A stored number of 0 is shown as the text 0.
        findViewById<EditText>(R.id.et_bank_account_number).setText(game_amount_obj.getLong("acc_number").toString())
        findViewById<EditText>(R.id.et_bank_account_name).setText(game_amount_obj.getString("acc_name"))
    }

    /**
     * Runs the hider again on touches that no child view consumed.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (sysNavHider != null) {
            sysNavHider!!.run()
        }
        return super.onTouchEvent(event)
    }

    fun save_account() {
        val game_option_obj: JSONObject = App.bag.getData(AppKeys.k_game_option) as JSONObject
        // The minimum arrives as a string and must parse as a Long, else toLong throws.
        val client_account_number_min: Long =
            game_option_obj.getString("gp_client_account_number_min").toLong()
        val bank_selected_position = findViewById<Spinner>(R.id.spn_request_bank_id)
            .getSelectedItemPosition()
        val bank_map_entity = bankItems.get(bank_selected_position)
        val bank_id: Int = bank_map_entity.key
        // Empty or non-numeric input becomes 0, which then fails the minimum check whenever the
        // minimum is zero or more.
        val acc_number: Long = findViewById<EditText>(R.id.et_bank_account_number)
            .getText().toString().toLongOrNull() ?: 0L
        val acc_name: String = findViewById<EditText>(R.id.et_bank_account_name)
            .getText().toString()
        // Checks run in this order, and only the first failing one is toasted. The name needs at
        // least two non-blank characters. The number must be strictly above the minimum: with a
        // minimum of 1000, 1000 is refused and 1001 passes. Last, the bank id must be above zero.
        if (acc_name.trim().length < 2) {
            App.showToast(
                resources.getString(R.string.msg_enter_correct_request_value)
            )
        } else if (acc_number <= client_account_number_min) {
            App.showToast(
                resources.getString(R.string.msg_enter_correct_request_accnumber)
            )
        } else if (bank_id <= 0) {
            App.showToast(
                resources.getString(R.string.msg_select_required_field_bank)
            )
        } else {
            run {
                val dataService = DataService()
                dataService.postMyBankAccount(
                    bank_id,
                    acc_number,
                    acc_name,
                    object : OnHttpTaskListener {
                        override fun OnTaskProgress(progress: Int?) {
                        }

                        override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {
                        }

                        override fun OnTaskCompleted(
                            result: JSONObject?,
                            asyncTask: AsyncTaskInterface,
                            isCancelled: Boolean
                        ) {
                            // A null result gives a generic retry message; a reply without the
                            // success flag shows the server's own message.
                            if (result != null) {
                                if (result.optBoolean(HttpPassKeys.isSUCCESS)) {
                                    val data_obj: JSONObject =
                                        result.getJSONObject(HttpPassKeys.DATA)
                                    // Storing the returned DATA before leaving means the next
                                    // opening of this screen reads the saved account and shows it
                                    // locked.
                                    App.bag.setData(AppKeys.k_game_amount, data_obj)
                                    App.showToast(R.string.sysmsg_save_success)
                                    onBackPressed()
                                } else {
                                    val message: String = result.optString(HttpPassKeys.MESSAGE)
                                    App.showToast(message)
                                }
                            } else {
                                App.showToast(R.string.sysmsg_save_error_try_again)
                            }
                        }
                    })
            }
        }
    }
}
