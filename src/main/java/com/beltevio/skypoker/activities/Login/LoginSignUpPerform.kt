/*
 * Runs the sign-up page of the login screen. doStart binds the form fields and buttons from the
 * page view, wires keyboard actions and clicks to attemptSignup, and prefills the credentials from
 * App.storage. attemptSignup checks the inputs locally, then shows the activity's progress bar and
 * sends the request through AuthService. Its completion callback either marks fields through
 * signup_error or hands the credentials to the sign-in page. doSomething lets the host refill the
 * fields with a GO_LOGIN command, and the view fields are set only in doStart, so the other
 * methods assume it ran first.
 */
package com.beltevio.skypoker.activities.Login

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import com.beltevio.skypoker.App
import com.beltevio.skypoker.R
import com.beltevio.skypoker.activities.ActivityRequestCodes
import com.beltevio.skypoker.services.AuthService
import com.beltevio.system.core.ArgumentPassKeys
import com.beltevio.system.core.PerformInterface
import com.beltevio.system.libraries.SimpleValidators
import com.beltevio.system.net.AsyncTaskInterface
import com.beltevio.system.net.HttpPassKeys
import com.beltevio.system.net.OnHttpTaskListener

import org.json.JSONObject

/**
 * Its host reaches this page only through PerformInterface's doStart, doStop and doSomething.
 */
class LoginSignUpPerform : PerformInterface {
    private var _context: Context? = null
    private var _view: View? = null
    private var _args: Bundle? = null
    private var _activity: LoginActivity? = null

    private var et_username: EditText? = null
    private var et_password: EditText? = null
    private var et_password_confirm: EditText? = null
    private var btn_signup: Button? = null
    private var btn_signin: Button? = null

    private var _page: ViewGroup? = null
    private var _progress: ProgressBar? = null

    override fun doStart(context: Context?, view: View?, args: Bundle?) {
        _context = context
        _view = view
        _args = args
        // The context is cast to LoginActivity, so this page works only inside that activity and
        // the cast throws for any other context.
        _activity = _context as LoginActivity
        et_username = view?.findViewById(R.id.et_username)
        et_password = _view?.findViewById(R.id.et_password)
        et_password_confirm = _view?.findViewById(R.id.et_password_confirm)
        btn_signup = _view?.findViewById(R.id.btn_signup)
        btn_signin = _view?.findViewById(R.id.btn_signin)

        _view?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Any touch on the page background hides the system navigation again and returns
                // true, which consumes the event.
                _activity!!.callSysNavHider()
                return true
            }

        })
        et_username?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Next on the username keyboard moves focus to the password field, and any other
                // action returns false so default handling runs.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    et_password!!.requestFocus()
                    return true
                }
                return false
            }
        })
        et_password?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Done or IME_NULL on the password field submits straight away, so this path never
                // visits the confirm field.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    attemptSignup()
                    return true
                }
                return false
            }
        })

        btn_signup!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                attemptSignup()
            }
        })

        btn_signin!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                gotoSignInPage()
            }
        })
        et_username!!.setText(App.storage.loadLoginUsername())
        et_password!!.setText(App.storage.loadLoginPassword())

    }

    /**
     * Nothing is released on stop, so the listeners and view references stay in place.
     */
    override fun doStop(any: Any?) {

    }

    override fun doSomething(requestCode: Int, any: Any?): Any? {
        if (requestCode == ActivityRequestCodes.GO_LOGIN) {
            // Callers must pass a JSONObject here, and optString gives an empty string for a
            // missing key, so that field is cleared rather than left as it was.
            val args = any as JSONObject
            val username = args.optString("username")
            val password = args.optString("password")
            et_username!!.setText(username)
            et_password!!.setText(password)
        }
        return null
    }

    private fun gotoSignInPage(any: Any? = null) {
        // any is forwarded to the sign-in page, and it is null when the sign-in button triggers
        // the switch.
        _activity!!.setCurrentPage(LoginPerformKeys.SIGN_IN, any)
    }

    private var mAuthService: AuthService? = null


    private fun attemptSignup() {

        // Created on the first attempt and reused by every later one.
        if (mAuthService == null) mAuthService = AuthService()

        val toggler = _activity?.getVisibilityToggler()
        // The page and progress views are read again on each attempt and kept in fields, so the
        // completion callback hides the same views that were shown.
        _page = _activity?.getViewPager()
        _progress = _activity?.getProgressBar()


        // Reset errors.
        et_username!!.error = null
        et_password!!.error = null
        et_password_confirm!!.error = null

        // Store values at the time of the signup attempt.
        val username = et_username!!.text.toString()
        val password = et_password!!.text.toString()
        val confirmPassword = et_password_confirm!!.text.toString()

        // Only the first failing check is reported: an empty username with mismatched passwords
        // shows only the username error.
        var cancel = false
        var focusView: View? = null

        // Validate the username, password and its confirmation.
        if (TextUtils.isEmpty(username)) {
            et_username!!.error = _activity!!.getString(R.string.msg_enter_required_username)
            focusView = et_username
            cancel = true
        } else if (!SimpleValidators.isPasswordValid(password)) {
            et_password!!.error = _activity!!.getString(R.string.msg_invalid_password)
            focusView = et_password
            cancel = true
        } else if (confirmPassword != password) {
            et_password_confirm!!.error = _activity!!.getString(R.string.msg_enter_correct_confirm_password)
            focusView = et_password_confirm
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt signup and focus the first
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user signup attempt.
            toggler!!.showProgressBar(true, _page!!, _progress!!)
            val listener: OnHttpTaskListener = object : OnHttpTaskListener {

                override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {}

                override fun OnTaskProgress(progress: Int?) {}

                override fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
                    // The progress bar is hidden before the branch, so it clears on both success
                    // and failure.
                    toggler!!.showProgressBar(false, _page!!, _progress!!)
                    // A missing isSUCCESS key reads as false, so any response without an explicit
                    // true counts as failure, and so does a null result.
                    if (result == null || !result.optBoolean(HttpPassKeys.isSUCCESS)) {
                        signup_error(result)
                    } else {
                        App.showToast(R.string.msg_user_registered)
                        // The typed credentials and GO_LOGIN are added to the server response
                        // under the same keys that doSomething reads, so the sign-in page can fill
                        // its fields.
                        result.put("username", username)
                        result.put("password", password)
                        result.put(ArgumentPassKeys.ARG_COMMAND, ActivityRequestCodes.GO_LOGIN)
                        gotoSignInPage(result)
                    }
                }
            }
            // The request runs asynchronously, so this method returns at once and the listener
            // does the rest.
            mAuthService?.Signup(username, password, listener)
        }
    }

    /**
     * Known error codes map to localized messages, and any other code is shown as the raw server
     * string. A failure with no "error" gets the same message as no response.
     */
    fun signup_error(r: JSONObject?) {
        if (r == null) {
            et_username!!.error = _activity!!.getString(R.string.msg_enter_correct_info)
        } else {
            var handled = false
            // A missing "error" key gives an empty string here, which matches no case.
            when (r.optString("error")) {
                "invalid_user" -> {
                    et_username!!.error = _activity!!.getString(R.string.msg_invalid_user)
                    handled = true
                }
                "invalid_password" -> {
                    et_password!!.error = _activity!!.getString(R.string.msg_invalid_password)
                    handled = true
                }
                "username_already_exists" -> {
                    et_username!!.error = _activity!!.getString(R.string.msg_enter_un_registered_username)
                    handled = true
                }
            }
            // Unknown codes pass through as raw text, so for {"error":"timeout"} the username
            // field shows "timeout".
            val msg = r.optString("error", _activity!!.getString(R.string.msg_enter_correct_info))
            if (!handled) {
                et_username!!.error = msg
            }
        }
        // Focus always returns to the username field, even when the error was placed on the
        // password field.
        et_username!!.requestFocus()
    }



}
