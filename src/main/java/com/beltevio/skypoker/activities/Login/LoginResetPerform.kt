/*
 * Drives the reset-password page. doStart binds the views and listeners, and a Done key or a reset
 * button press runs attemptReset. attemptReset validates the email, shows a spinner and sends the
 * request through AuthService. The completion callback hides the spinner and then either shows a
 * toast or passes the response to reset_error. doStart must run first with a LoginActivity
 * context, because every later step reaches the activity through _activity with !!.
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
import com.beltevio.skypoker.libraries.views.VisibilityToggler
import com.beltevio.skypoker.services.AuthService
import com.beltevio.system.core.PerformInterface
import com.beltevio.system.libraries.SimpleValidators
import com.beltevio.system.net.AsyncTaskInterface
import com.beltevio.system.net.HttpPassKeys
import com.beltevio.system.net.OnHttpTaskListener

import org.json.JSONObject

class LoginResetPerform : PerformInterface {

    private var _context: Context? = null
    private var _view: View? = null
    private var _args: Bundle? = null
    private var _activity: LoginActivity? = null

    private var _progress: ProgressBar? = null
    private var _page: ViewGroup? = null

    private var et_email: EditText? = null

    private var btn_reset: Button? = null
    private var btn_signin: Button? = null

    private var mAuthService: AuthService? = null

    override fun doStart(context: Context?, view: View?, args: Bundle?) {
        _context = context
        _view = view
        _args = args

        // Any other context makes this cast throw, and so does a null one, so the performer works
        // only inside LoginActivity.
        _activity = context as LoginActivity

        et_email = _view?.findViewById(R.id.et_email)
        btn_reset = _view?.findViewById(R.id.btn_reset)
        btn_signin = _view?.findViewById(R.id.btn_signin)

       // After hiding the system UI again, this listener consumes every touch that reaches the
       // page itself. Child views still get their touches first.
       _view?.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                _activity!!.callSysNavHider()
                return true
            }

        })

        et_email?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, id: Int, keyEvent: KeyEvent?): Boolean {
                // IME_NULL covers the Enter key, so both Enter and the soft Done action submit the
                // form.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptReset()
                    return true
                }
                return false
            }
        })

        btn_reset!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                attemptReset()
            }
        })
        btn_signin!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                gotoSignInPage()
            }
        })
    }

    private fun gotoSignInPage() {
        _activity!!.setCurrentPage(LoginPerformKeys.SIGN_IN)
    }

    private fun attemptReset() {
        // Created lazily on the first attempt and reused for later ones.
        if (mAuthService == null)
            mAuthService = AuthService()

        // These are fetched on every attempt, which also fills _page and _progress for the
        // callback below.
        val visibilityToggler = _activity?.getVisibilityToggler()
        _page = _activity?.getViewPager()
        _progress = _activity?.getProgressBar()

        // Reset errors.
        et_email!!.error = null

        // Store values at the time of the Reset attempt.
        val email = et_email!!.text.toString()

        // Only one field is checked, so at most one error is set. An empty field gets the
        // required-email message, and the format check is skipped.
        var cancel = false
        var focusView: View? = null

        if (TextUtils.isEmpty(email)) {
            et_email!!.error = _activity!!.getString(R.string.msg_enter_required_email)
            focusView = et_email
            cancel = true
        } else if (!SimpleValidators.isEmailValid(email)) {
            et_email!!.error = _activity!!.getString(R.string.msg_invalid_email)
            focusView = et_email
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt Reset and focus the first
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user Reset attempt.
            visibilityToggler!!.showProgressBar(true, _page!!, _progress!!)
            val callback = object : OnHttpTaskListener {

                override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {

                }

                override fun OnTaskProgress(progress: Int?) {}

                // isCancelled is never read, so the spinner is hidden and the result is handled
                // the same way in every case. Success needs a non-null result whose success flag
                // is true. A null result goes to reset_error, which shows the generic message.
                override fun OnTaskCompleted(
                    result: JSONObject?,
                    asyncTask: AsyncTaskInterface,
                    isCancelled: Boolean
                ) {
                    visibilityToggler!!.showProgressBar(false, _page!!, _progress!!)
                    if (result != null && result.optBoolean(HttpPassKeys.isSUCCESS))
                        App.showToast(R.string.msg_user_password_resent)
                    else reset_error(result)
                }
            }
            mAuthService?.ResetPassword(email, callback)
        }
    }

    /**
     * Maps the server's error code to a message. {"error":"user_not_exists"} shows the
     * unregistered-user text, an unknown code such as "timeout" is shown as it is, and a response
     * with no error key shows the generic message. Focus then moves to the email field.
     */
    fun reset_error(r: JSONObject?) {
        if (r != null) {
            val errStr = r.optString("error", _activity!!.getString(R.string.msg_enter_correct_info))

            when (errStr) {
                "invalid_email"    -> et_email!!.error = _activity!!.getString(R.string.msg_invalid_email)
                "user_not_exists"      -> et_email!!.error = _activity!!.getString(R.string.msg_user_un_registered)
                else -> et_email!!.error = errStr
            }
        } else
            et_email!!.error = _activity!!.getString(R.string.msg_enter_correct_info)

        et_email!!.requestFocus()
    }

    /**
     * Ignores every command and returns null.
     */
    override fun doSomething(requestCode: Int, args: Any?): Any? {
        return null
    }

    override fun doStop(anything: Any?) {
    }
}
