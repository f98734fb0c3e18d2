/*
 * Runs a screen where the logged-in user files a deposit or withdrawal request. onCreate reads the
 * request type from the intent and asks DataService whether an earlier request is still pending,
 * with its id kept in storage under IS_GAME_REQUEST_SENT. Only if none is pending does it call
 * callShowRequestForm, which fills in the form through showRequestForm. When the user confirms,
 * showRequestForm validates the input, builds the request JSON and fires it back to
 * callShowRequestForm, which posts it and updates the shared amount object in bag under
 * k_game_amount. okButton_Clicked_Lock is set while a post is in flight and blocks both
 * resubmission and leaving the screen.
 */
package com.beltevio.skypoker.activities.Main

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.beltevio.skypoker.App
import com.beltevio.skypoker.App.Companion.bag
import com.beltevio.skypoker.App.Companion.getLoggedUser
import com.beltevio.skypoker.App.Companion.storage
import com.beltevio.skypoker.AppKeys.k_game_amount
import com.beltevio.skypoker.AppKeys.k_game_option
import com.beltevio.skypoker.R
import com.beltevio.skypoker.activities.Gialogs.ViewDialog
import com.beltevio.skypoker.activities.SharedPerforms
import com.beltevio.skypoker.libraries.managers.StorageManager
import com.beltevio.skypoker.libraries.managers.StorageManager.Companion.IS_GAME_REQUEST_SENT
import com.beltevio.skypoker.libraries.views.SystemUiVisibilityHider
import com.beltevio.skypoker.services.DataService
import com.beltevio.system.core.ArgumentPassKeys
import com.beltevio.system.core.OnFireEventListener
import com.beltevio.system.helpers.AppHelper
import com.beltevio.system.net.AsyncTaskInterface
import com.beltevio.system.net.HttpPassKeys.Companion.DATA
import com.beltevio.system.net.HttpPassKeys.Companion.isSUCCESS
import com.beltevio.system.net.OnHttpTaskListener

import org.json.JSONObject

/**
 * Validation rules and seek-bar amounts come from the JSON options in bag under k_game_option. The
 * balance and account details come from the object under k_game_amount.
 */
class RequestsActivity : AppCompatActivity() {
    /**
     * True from the moment a valid request is handed to the post listener until its
     * OnTaskCompleted runs. While it is true, onBackPressed does nothing and the Yes button
     * ignores clicks.
     */
    private var okButton_Clicked_Lock = false

    /**
     * Stays null if onCreate leaves early for a missing request type, which is why onTouchEvent
     * calls it with ?.
     */
    private var sysNavHider: SystemUiVisibilityHider? = null
    private val service = DataService()

    /**
     * The request type picks between the deposit and withdrawal layouts. The form is only shown
     * after the server confirms that no earlier request is pending.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Android requires requestWindowFeature before setContentView, so these two calls must
        // stay in this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_requests)

        val layout = findViewById<FrameLayout>(R.id.activity_layout)
        // The stream from assets is closed by use once the drawable is decoded.
        layout.background = assets.open("images/bg_dialog.jpg").use { Drawable.createFromStream(it, null) }

        // This goes through onBackPressed, so the arrow does nothing while okButton_Clicked_Lock
        // is set.
        findViewById<ImageView>(R.id.ivBackButton).setOnClickListener {
            onBackPressed()
        }

        val extras = intent.extras
        var requestType = ViewDialog.REQUEST_TYPE_NOTHING
        if (extras != null) {
            requestType = extras.getInt(ArgumentPassKeys.ARG_NUMBER)
        }
        // No valid type means there is no form to build, so the screen closes at once.
        if (requestType == ViewDialog.REQUEST_TYPE_NOTHING) {
            onBackPressed()
            return
        }

        sysNavHider = SystemUiVisibilityHider(window)
        sysNavHider!!.run()

        var storedRequestId = storage.loadOptions(StorageManager.IS_GAME_REQUEST_SENT)
        // An empty stored value means nothing was recorded and becomes NO_GAME_REQUEST_SENT; any
        // other value is parsed as the id of the pending request.
        val pendingRequestId = if (AppHelper.isEmpty(storedRequestId)) StorageManager.NO_GAME_REQUEST_SENT else storedRequestId.toInt()

        // Tapping the tooltip opens the account screen, where the account details checked by the
        // Yes button are kept.
        findViewById<TextView>(R.id.tv_request_tooltip_text).setOnClickListener {
            SharedPerforms.callAccountActivity(this)
        }

        // The server's answer for this id decides the outcome: the id stays stored only if the
        // request is still unchecked.
        service.getGameRequest(pendingRequestId, object : OnHttpTaskListener {
            override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {
            }

            override fun OnTaskProgress(progress: Int?) {
            }

            override fun OnTaskCompleted(
                result: JSONObject?,
                asyncTask: AsyncTaskInterface,
                isCancelled: Boolean
            ) {
                // On success the stored id is rewritten in every branch before it is read back
                // below. It stays set only when DATA holds a first request whose "checked" is 0 or
                // less.
                if (result != null && result.optBoolean(isSUCCESS)) {
                    val array = result.optJSONArray(DATA)
                    if (array != null) {
                        val gRequest = array.optJSONObject(0)
                        if (gRequest != null) {
                            // A request with "checked" above 0 has been handled, so the stored id
                            // is cleared. An unchecked one keeps its id, which blocks a new
                            // request.
                            if (gRequest.optInt("checked") > 0) {
                                storage.saveOptions(
                                    IS_GAME_REQUEST_SENT,
                                    StorageManager.NO_GAME_REQUEST_SENT.toString()
                                )
                            } else {
                                storage.saveOptions(IS_GAME_REQUEST_SENT, gRequest.getString("id"))
                            }

                        } else {
                            // An empty DATA array or a missing first element means the server has
                            // no pending request, so the marker is cleared.
                            storage.saveOptions(
                                IS_GAME_REQUEST_SENT,
                                StorageManager.NO_GAME_REQUEST_SENT.toString()
                            )
                        }
                    } else {
                        storage.saveOptions(
                            IS_GAME_REQUEST_SENT,
                            StorageManager.NO_GAME_REQUEST_SENT.toString()
                        )
                    }
                    // The value just saved is read back: an id above NO_GAME_REQUEST_SENT means a
                    // request is outstanding and the screen closes; otherwise the form is shown.
                    storedRequestId = storage.loadOptions(IS_GAME_REQUEST_SENT)
                    if (storedRequestId.toInt() > StorageManager.NO_GAME_REQUEST_SENT) {
                        App.showToast(R.string.msg_request_is_already_sent, true)
                        this@RequestsActivity.onBackPressed()
                    } else {
                        this@RequestsActivity.callShowRequestForm(requestType)
                    }
                } else {
                    // Whether the server sent an error message or nothing came back at all, the
                    // screen closes after the toast.
                    if (result != null) {
                        val error = this@RequestsActivity.getString(R.string.sysmsg_warning) + " " + result.optString(
                            "error"
                        )

                        App.showToast(error, true)
                        this@RequestsActivity.onBackPressed()
                    } else {
                        App.showToast(R.string.sysmsg_contact_to_developer, true)
                        this@RequestsActivity.onBackPressed()
                    }
                }
            }
        })
    }

    /**
     * Every exit from this screen goes through here: the back arrow, the No button and the closes
     * after a response. Back is ignored while a request is being posted.
     */
    override fun onBackPressed() {
        if (!okButton_Clicked_Lock)
            super.onBackPressed()
    }


    /**
     * Touches re-hide the system bars, which would otherwise stay visible once the user brings
     * them back.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        sysNavHider?.run()

        return super.onTouchEvent(event)
    }

    /**
     * Connects the form to the server: the JSON built by the Yes button is posted here, and the
     * reply updates storage, the shared amount and the screen.
     */
    fun callShowRequestForm(requestType: Int) {
        showRequestForm(requestType, this, object : OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                // showRequestForm always passes the JSONObject it built, so this cast holds for
                // calls made from this class.
                val obj = any as JSONObject

                service.postGameRequest(obj, object : OnHttpTaskListener {
                    override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {
                    }

                    override fun OnTaskProgress(progress: Int?) {
                    }

                    override fun OnTaskCompleted(
                        result: JSONObject?,
                        asyncTask: AsyncTaskInterface,
                        isCancelled: Boolean
                    ) {
                        // The lock is cleared first so that the onBackPressed calls below can
                        // close the screen.
                        okButton_Clicked_Lock = false
                        if (result != null && result.optBoolean(isSUCCESS)) {
                            val jsonObject = result.getJSONObject(DATA)

                            val results = jsonObject.optJSONObject("results")
                            if (results != null) {
                                // The new request's insertId becomes the stored pending id, so
                                // reopening this screen finds the request and asks the server
                                // about it.
                                val insertId = results.optInt("insertId")
                                App.storage.saveOptions(
                                    IS_GAME_REQUEST_SENT,
                                    insertId.toString()
                                )

                                // With "results" removed, what remains of DATA replaces the amount
                                // object in bag.
                                jsonObject.remove("results")
                            }

                            bag.setData(k_game_amount, jsonObject)
                            App.showToast(R.string.sysmsg_save_success)
                            this@RequestsActivity.onBackPressed() // close current page
                        } else {
                            // A withdrawal not taken gives back the amount reduced when it was sent.
                            if (obj.getInt("iotype_id") == ViewDialog.REQUEST_TYPE_WITHDRAW)
                                (bag.getData(k_game_amount) as JSONObject).apply { put("amount", getDouble("amount") + obj.getDouble("money")) }
                            // A server error message closes the screen. A missing response keeps
                            // the form open so the user can press Yes again, now that the lock is
                            // cleared.
                            if (result != null) {
                                val error = this@RequestsActivity.getString(R.string.sysmsg_warning) + " " + result.optString(
                                    "error"
                                )

                                App.showToast(error)
                                this@RequestsActivity.onBackPressed()
                            } else {
                                App.showToast(R.string.sysmsg_save_error_try_again)
                            }
                        }
                    }
                })
                // Returning true tells the form that the event was handled.
                return true
            }
        })
    }

    /**
     * Sets up the form for one request type, wires the seek bar and buttons, and checks input on
     * Yes. The request JSON is only passed to resultEvent once every check passes.
     */
    fun showRequestForm(requestType: Int, activity: Activity, resultEvent: OnFireEventListener) {
        val gOptions = bag.getData(k_game_option) as JSONObject
        // Option values arrive as strings and are parsed here. A missing key or non-numeric text
        // throws before any view is set up.
        val accnumberMin = gOptions.getString("gp_client_account_number_min").toLong()
        val expenseMoneyMin = gOptions.getString("gp_client_expense_money_min").toDouble()
        val incomeMoneyMin = gOptions.getString("gp_client_income_money_min").toDouble()

        val tvDialogTitle = findViewById<TextView>(R.id.tvDialogTitle)
        // Set up the form for the requested type

        if (requestType == ViewDialog.REQUEST_TYPE_DEPOSIT) {// DEPOSIT
            tvDialogTitle.text = activity.resources.getString(R.string.txt_request_income)
            findViewById<RelativeLayout>(R.id.layout_expense_money).visibility = View.GONE
            findViewById<SeekBar>(R.id.sb_expense_money).visibility = View.GONE
            findViewById<EditText>(R.id.et_request_money).isFocusable = true
            findViewById<EditText>(R.id.et_request_money).isEnabled = true
            findViewById<TextView>(R.id.tv_request_money).text =
                activity.resources.getString(R.string.txt_request_deposit_money_)
        } else {// WITHDRAW
            tvDialogTitle.text = activity.resources.getString(R.string.txt_request_expense)
            findViewById<RelativeLayout>(R.id.layout_expense_money).visibility = View.VISIBLE
            findViewById<SeekBar>(R.id.sb_expense_money).visibility = View.VISIBLE

            // A withdrawal amount cannot be typed; only the seek bar and the plus and minus
            // buttons set it, which keeps it on the steps computed below.
            findViewById<EditText>(R.id.et_request_money).isFocusable = false
            findViewById<EditText>(R.id.et_request_money).isEnabled = false

            findViewById<TextView>(R.id.tv_request_money).text =
                activity.resources.getString(R.string.txt_request_withdraw_money_)

            // Each tap moves the seek bar one step within 0..max. The progress change then
            // rewrites the amount field through onProgressChanged.
            findViewById<ImageView>(R.id.btn_minus_money).setOnClickListener {
                if (findViewById<SeekBar>(R.id.sb_expense_money).progress > 0)
                    findViewById<SeekBar>(R.id.sb_expense_money).progress =
                        findViewById<SeekBar>(R.id.sb_expense_money).progress - 1
            }
            findViewById<ImageView>(R.id.btn_add_money).setOnClickListener {
                if (findViewById<SeekBar>(R.id.sb_expense_money).progress < findViewById<SeekBar>(R.id.sb_expense_money).max)
                    findViewById<SeekBar>(R.id.sb_expense_money).progress =
                        findViewById<SeekBar>(R.id.sb_expense_money).progress + 1
            }
        }


        val userAmount = bag.getData(k_game_amount) as JSONObject
        val amount = userAmount.getDouble("amount")

        val etRequestMoney = findViewById<EditText>(R.id.et_request_money)

        // The field starts at the minimum withdrawal, or at the whole balance when the balance is
        // below that minimum.
        if (expenseMoneyMin <= amount) {
            etRequestMoney.setText(AppHelper.formatMoney(expenseMoneyMin))
        } else {
            etRequestMoney.setText(AppHelper.formatMoney(amount))
        }

        // Counts the number of incomeMoneyMin steps that fit between the minimum withdrawal and
        // the balance. For example, amount 250, expense minimum 50 and income minimum 30 give
        // floor(200 / 30) = 6.
        val postsBetweenPoints = Math.floor((amount - expenseMoneyMin) / incomeMoneyMin)
        val sbExpenseMoney = findViewById<SeekBar>(R.id.sb_expense_money)
        sbExpenseMoney.max = postsBetweenPoints.toInt()
        sbExpenseMoney.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (seekBar != null) {
                    // The seek bar is hidden for deposits, so this only clears the field if its
                    // progress is set to 0 there.
                    if (seekBar.progress == 0 && requestType == ViewDialog.REQUEST_TYPE_DEPOSIT) {
                        etRequestMoney.setText("")
                    } else {
                        // Progress p means expenseMoneyMin + p × incomeMoneyMin. With the numbers
                        // above, p = 2 gives 50 + 60 = 110.
                        var moneyValue =
                            expenseMoneyMin + (progress.toDouble() * incomeMoneyMin)
                        // When the balance is below the minimum withdrawal, the only value offered
                        // is the whole balance.
                        if (expenseMoneyMin > amount) moneyValue = amount

                        // At the last step the remainder below one step is added, so the full
                        // balance can be withdrawn. At p = 6, 50 + 180 = 230 is raised by 20 to
                        // 250.
                        if (progress == seekBar.max && amount - moneyValue > 0) {
                            moneyValue += amount - moneyValue
                        }
                        etRequestMoney.setText(AppHelper.formatMoney(moneyValue))
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })

        val btnYes = findViewById<Button>(R.id.btn_yes)
        val btnNo = findViewById<Button>(R.id.btn_no)
        btnYes.setOnClickListener {
            if (!okButton_Clicked_Lock) {
                val gameAmount = bag.getData(k_game_amount) as JSONObject
                val balance = gameAmount.getDouble("amount")
                val bankId = gameAmount.getInt("bank_id")
                val accNumber = gameAmount.getLong("acc_number")
                val userAccName = gameAmount.getString("acc_name")

                // Checks run in this order: account name, account number, amount, then user and
                // bank ids. Each failure shows its own toast and sends nothing. The name is
                // stripped of leading and trailing underscores before the emptiness test.
                if (!AppHelper.isEmpty(userAccName.trim('_'))) {
                    // The account number must be strictly greater than the configured minimum.
                    if (accNumber > accnumberMin) {
                        // An empty field is treated as 0, which then fails the minimum check below
                        // rather than the parse.
                        if (AppHelper.isEmpty(etRequestMoney.text.toString())) {
                            etRequestMoney.setText("0")
                        }
                        val moneyRequestAmount =
                            etRequestMoney.text.toString().replace(",", "").toDouble()
                        // A deposit must lie between incomeMoneyMin and 1,000,000. A withdrawal
                        // must lie between expenseMoneyMin and the current balance, so with a
                        // balance of 250 the value 260 is rejected.
                        if ((requestType == ViewDialog.REQUEST_TYPE_DEPOSIT &&
                                    incomeMoneyMin <= moneyRequestAmount &&
                                    moneyRequestAmount <= 1000000)
                            ||
                            (requestType == ViewDialog.REQUEST_TYPE_WITHDRAW &&
                                    expenseMoneyMin <= moneyRequestAmount &&
                                    moneyRequestAmount <= balance)
                        ) {
                            val requestJson = JSONObject()
                            requestJson.put("user_id", getLoggedUser().getInt("id"))
                            requestJson.put("bank_id", bankId)
                            // A user id or bank id of 0 or less means the account is incomplete,
                            // so nothing is sent.
                            if (requestJson.optInt("user_id") > 0 && requestJson.optInt(
                                    "bank_id"
                                ) > 0
                            ) {
                                // Set before firing, so a second tap or a back press cannot
                                // interrupt the post until its completion clears the lock.
                                okButton_Clicked_Lock = true
                                val msg = activity.resources.getString(R.string.msg_request_is_sending_)
                                App.showToast(msg)

                                // Reduce the amount right away; a failed request gives it back
                                if (requestType == ViewDialog.REQUEST_TYPE_WITHDRAW) {
                                    // The withdrawal is subtracted from the displayed balance
                                    // before the server answers. The failure branch in
                                    // callShowRequestForm adds the "money" value back to the
                                    // amount in bag.
                                    userAmount.put("amount", balance - moneyRequestAmount)
                                    bag.setData(k_game_amount, userAmount)
                                }

                                requestJson.put("iotype_id", requestType)
                                requestJson.put("accnumber", accNumber)
                                // The account name is sent under the key "value".
                                requestJson.put("value", userAccName)
                                requestJson.put("money", moneyRequestAmount)

                                val description: String
                                if (requestType == ViewDialog.REQUEST_TYPE_DEPOSIT) {

                                    description =
                                        activity.resources.getString(R.string.txt_request_deposit)
                                } else {
                                    description =
                                        activity.resources.getString(R.string.txt_request_withdraw)
                                }

                                requestJson.put("description", description)

                                // Hands the complete request to the listener supplied by
                                // callShowRequestForm, which posts it.
                                resultEvent.onFire(it, requestJson)
                            } else {
                                val msg = activity.resources.getString(R.string.msg_select_required_field_bank)
                                App.showToast(msg)
                            }
                        } else {
                            // The failing minimum is inserted into the string resource, so the
                            // toast names the limit the user must meet.
                            if (requestType == ViewDialog.REQUEST_TYPE_DEPOSIT) {
                                val msg =
                                    activity.resources.getString(R.string.txt_request_deposit_money_min)
                                App.showToast(
                                    java.lang.String.format(
                                        msg,
                                        incomeMoneyMin
                                    ), true
                                )
                            } else {
                                val msg =
                                    activity.resources.getString(R.string.txt_request_withdraw_money_min)
                                App.showToast(
                                    java.lang.String.format(
                                        msg,
                                        expenseMoneyMin
                                    ), true
                                )
                            }
                        }
                    } else {
                        val msg =
                            activity.resources.getString(R.string.msg_enter_correct_request_accnumber)
                        App.showToast(msg)
                    }
                } else {
                    val msg = activity.resources.getString(R.string.msg_enter_correct_request_value)
                    App.showToast(msg)
                }
            }
        }
        // Goes through onBackPressed, so No cannot close the screen while a request is being sent.
        btnNo.setOnClickListener {
            onBackPressed()
        }
    }
}
