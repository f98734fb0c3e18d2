/*
 * Drives the sign-in page of the login screen, from form entry to starting MainActivity. doStart
 * binds the form views, wires editor, button, popup and touch listeners, and prefills saved
 * credentials. attemptLogin validates the input, saves the host and form, shows progress and calls
 * AuthService.Login. On success, after_login_success requests prepared data, fetchPreparedData
 * unpacks it into App.bag, and check_and_enter compares the client version with the server option
 * before opening MainActivity. doStart must run before most other methods, because they
 * dereference the views and activity it stores with !!.
 */
package com.beltevio.skypoker.activities.Login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView

import com.beltevio.skypoker.App
import com.beltevio.skypoker.AppKeys
import com.beltevio.skypoker.R
import com.beltevio.skypoker.activities.ActivityRequestCodes
import com.beltevio.skypoker.activities.Main.MainActivity
import com.beltevio.skypoker.services.AuthService
import com.beltevio.skypoker.services.DataService
import com.beltevio.system.core.AppConfig
import com.beltevio.system.core.PerformInterface
import com.beltevio.system.libraries.SimpleValidators
import com.beltevio.system.net.AsyncTaskInterface
import com.beltevio.system.net.HttpPassKeys
import com.beltevio.system.net.OnHttpTaskListener

import org.json.JSONArray
import org.json.JSONObject

class LoginSignInPerform : PerformInterface {
    private var _context: Context? = null
    private var _view: View? = null
    private var _activity: LoginActivity? = null

    // UI references
    private var et_username: EditText? = null
    private var et_password: EditText? = null
    private var et_host: EditText? = null
    private var btn_login: Button? = null
    private var btn_clear: View? = null
    private var btn_signup: Button? = null
    private var link_forgetpassword: TextView? = null

    // dynamic views
    private var _page: ViewGroup? = null
    private var _progress: ProgressBar? = null

    /**
     * Created lazily on the first attemptLogin and reused for later attempts.
     */
    private var mAuthService: AuthService? = null
    private var _args: Bundle? = null

    override fun doStart(context: Context?, view: View?, args: Bundle?) {
        _context = context;
        _view = view;
        _args = args;
        // The cast requires the host context to be a LoginActivity; any other context, or null,
        // throws here.
        _activity = context as LoginActivity

        // This cast also throws if the view is null or has no such container.
        val hostContainer = view?.findViewById<View>(R.id.et_host_container) as LinearLayout

        et_host = _view?.findViewById(R.id.et_host)
        et_username = _view?.findViewById(R.id.et_username)
        et_password = _view?.findViewById(R.id.et_password)
        btn_login = _view?.findViewById(R.id.btn_login)
        btn_clear = _view?.findViewById(R.id.btn_clear)
        btn_signup = _view?.findViewById(R.id.btn_signup)
        link_forgetpassword = _view?.findViewById(R.id.link_forgetpassword)


        // In dev mode the host field is shown and prefilled with the saved API host. Its
        // visibility later decides whether attemptLogin stores its text or an empty string as the
        // host.
        if (AppConfig.isApiRunatDevMode) {
            hostContainer.visibility = View.VISIBLE
            et_host?.setVisibility(View.VISIBLE);
            et_host?.setText(App.storage.loadOptions(AppConfig.SECTION_API_HOST));
        } else {
            hostContainer.visibility = View.GONE
            et_host?.setVisibility(View.GONE);
        }

        // Any touch on the root view re-hides the system navigation, and returning true consumes
        // the event.
        _view?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
                _activity!!.callSysNavHider()
                return true;
            }
        });

        et_username?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
                // IME "next" moves focus to the password. Other actions return false so the
                // default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    et_password!!.requestFocus();
                    return true;
                }
                return false;
            }
        });

        et_password?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, id: Int, keyEvent: KeyEvent?): Boolean {
                // IME_NULL also covers the hardware Enter key, so both Enter and Done submit the
                // form.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        // The popup is anchored to the clear button and shown on long click. It offers clearing
        // only the password or the whole form, while a plain click clears everything.
        val popup = PopupMenu(context, btn_clear!!)
        popup.menuInflater.inflate(R.menu.login_popup_menu, popup.menu)
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.clear_login_password -> clearLoginPassword()
                    R.id.clear_login -> clearLogin()
                }
                return true
            }
        })


        btn_login!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                attemptLogin();
            }
        });

        btn_clear!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clearLogin()
            }
        })
        btn_clear!!.setOnLongClickListener { popup.show(); true }

        btn_signup!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                gotoSignUpPage()
            }
        });

        link_forgetpassword!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                gotoResetPage()
            }
        });

        // Prefills the fields from the form that attemptLogin last saved, or the empty values left
        // by the clear methods.
        et_username!!.setText(App.storage.loadLoginUsername());
        et_password!!.setText(App.storage.loadLoginPassword());
    }

    /**
     * Lets the activity replay a login with supplied credentials. For GO_LOGIN the payload must be
     * a JSONObject, or the cast throws. Missing keys become "", which attemptLogin then rejects.
     * Other codes are ignored, and the result is always null.
     */
    override fun doSomething(requestCode: Int, any: Any?): Any? {
        when (requestCode) {
            ActivityRequestCodes.GO_LOGIN -> {
                val args = any as JSONObject

                val username = args.optString("username")
                val password = args.optString("password")

                et_username!!.setText(username)
                et_password!!.setText(password)

                attemptLogin()
            }
        }

        return null
    }

    override fun doStop(any: Any?) {
    }

    private fun gotoSignUpPage() {
        _activity!!.setCurrentPage(LoginPerformKeys.SIGN_UP)
    }

    private fun gotoResetPage() {
        _activity!!.setCurrentPage(LoginPerformKeys.RESET_PASSWORD)
    }

    /**
     * Clearing the persisted form as well means the next doStart prefills nothing.
     */
    private fun clearLogin() {
        et_username!!.setText(R.string._empty)
        et_password!!.setText(R.string._empty)
        App.storage.saveLoginForm("", "");
        et_username!!.requestFocus();
    }

    private fun clearLoginPassword() {
        et_password!!.setText(R.string._empty)
        App.storage.saveLoginPasswordForm("");
        et_password!!.requestFocus();
    }

    /**
     * Validates the form, then starts the asynchronous login. The progress bar stays up until
     * either the failure branch here or after_login_success's callback hides it.
     */
    private fun attemptLogin() {
        if (mAuthService == null) {
            mAuthService = AuthService()
        }

        // Runs on every attempt, so outside dev mode any previously saved host is overwritten with
        // an empty string.
        if (et_host?.visibility == View.VISIBLE) {
            App.storage.saveOptions(AppConfig.SECTION_API_HOST, et_host!!.text.toString());
        } else {
            App.storage.saveOptions(AppConfig.SECTION_API_HOST, "")
        }
        
        val visibilityToggler = _activity?.getVisibilityToggler()
        _page = _activity?.getViewPager()
        _progress = _activity?.getProgressBar()

        // Reset errors.
        et_username!!.error = null;
        et_password!!.error = null;

        // Store values at the time of the login attempt.
        val username = et_username!!.text.toString()
        val password = et_password!!.text.toString()

        var cancel = false
        var focusView: View? = null

        // Check for a non-empty username and a valid password.
        if (username.isEmpty()) {
            et_username!!.error = _activity!!.getString(R.string.msg_invalid_username);
            focusView = et_username;
            cancel = true;
        } else if (!SimpleValidators.isPasswordValid(password)) {
            et_password!!.error = _activity!!.getString(R.string.msg_invalid_password);
            focusView = et_password;
            cancel = true;
        }
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView?.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            visibilityToggler!!.showProgressBar(true, _page!!, _progress!!);

            // Credentials are persisted before the request, so they are kept even if the login
            // fails.
            App.storage.saveLoginForm(username, password);

            val taskListener = object : OnHttpTaskListener {
                override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {
                }

                override fun OnTaskProgress(progress: Int?) {
                }

                override fun OnTaskCompleted(response: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
                    // Success needs a non-null response with isSUCCESS true. DATA must then be an
                    // object, or getJSONObject throws. Progress is left visible here, because the
                    // next request continues the flow.
                    if (response != null && response.optBoolean(HttpPassKeys.isSUCCESS)){
                        val _user = response.getJSONObject(HttpPassKeys.DATA)
                        App.logged_in(_user)
                        after_login_success()
                    } else {
                        // Covers both a null response and a server-reported failure.
                        visibilityToggler.showProgressBar(false, _page!!,_progress!!)
                        login_error(response)
                    }
                }
            }

            mAuthService?.Login(username, password, taskListener)
        }
    }

    /**
     * Reads "id" from the user that App.logged_in just stored, so it must only run after a
     * successful login.
     */
    fun after_login_success() {
        val dataService: DataService =  DataService()
        val _gameUserId = App.getLoggedUser().getInt("id")
        dataService.getPreparedData(_gameUserId,  object : OnHttpTaskListener {
            override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {}
            override fun OnTaskProgress(progress: Int?) {}
            override fun OnTaskCompleted(response: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
                // Hides progress before checking the outcome, so it is hidden on both success and
                // failure.
                _activity?.getVisibilityToggler()!!.showProgressBar(false, _page!!, _progress!!)
                if (response != null && response.optBoolean(HttpPassKeys.isSUCCESS)){
                    // DATA is expected to be an array whose index 0 holds the system arrays and
                    // index 1 holds the user arrays.
                    val _data =  response.getJSONArray(HttpPassKeys.DATA)
                    fetchPreparedData(_data.getJSONArray(0), _data.getJSONArray(1))
                } else {
                    App.showToast(R.string.msg_data_collect_error)
                }
            }
        })
    }

    /**
     * Positions 0 to 6 of sdata map to fixed keys, so the server's order must match this list. The
     * amount comes from the first object of udata.
     */
    fun fetchPreparedData(sdata: JSONArray, udata: JSONArray) {
        App.bag.setData(AppKeys.k_game_amount, udata.getJSONObject(0))

        App.bag.setData(AppKeys.k_game_action, sdata.getJSONArray(0))
        App.bag.setData(AppKeys.k_game_bank, sdata.getJSONArray(1))
        App.bag.setData(AppKeys.k_game_iotype, sdata.getJSONArray(2))
        App.bag.setData(AppKeys.k_game_option, sdata.getJSONArray(3))
        App.bag.setData(AppKeys.k_game_roomtype, sdata.getJSONArray(4))
        App.bag.setData(AppKeys.k_game_room, sdata.getJSONArray(5))
        App.bag.setData(AppKeys.k_game_state, sdata.getJSONArray(6))

        /* Data Manual setting */
        // Option
        val o_data = App.bag.getData(AppKeys.k_game_option) as JSONArray
        // Flattens the list of {name, value} objects into one object keyed by name. A repeated
        // name keeps its last value, and a missing value becomes "".
        val _option = JSONObject()
        for(i in 0 until o_data.length()) {
            val obj = o_data.getJSONObject(i)
            _option.put(obj.getString("name"), obj.optString("value"))
        }
        App.bag.setData(AppKeys.k_game_option, _option)


        // preparing jackpotList
        val jpl = _option.getString("gp_rooms_jackpot_list")
        val jobj = JSONObject(jpl)
        App.bag.setData(AppKeys.k_game_option_jackpot_list, jobj)

        // action
        val a_data = App.bag.getData(AppKeys.k_game_action) as JSONArray
        // Builds two lookups: name to id, and id (as a string key) to name. For rows
        // {id:3,name:"fold"} this gives {"fold":3} and {"3":"fold"}; a repeated id or name keeps
        // the last row.
        val _actions = JSONObject()
        val _action_names = JSONObject()
        for(i in 0 until a_data.length()) {
            val obj = a_data.getJSONObject(i)
            _actions.put(obj.getString("name"), obj.getInt("id"))
            _action_names.put(obj.getInt("id").toString(), obj.getString("name"))
        }
        App.bag.setData(AppKeys.k_game_action, _actions)
        App.bag.setData(AppKeys.k_game_action_byid, _action_names)

        check_and_enter()
    }

    fun check_and_enter() {
        // Builds "1.0.57", so vc is ["1","0","57"].
        val app_version = "1.0.".plus(57.toString())
        val vc = app_version.split(".")
        val option = App.bag.getData(AppKeys.k_game_option) as JSONObject

        val upd = option.getString("game_client_android_version")
        val uc = upd.split(".")

        // A server value of "0" means no required version, so entry is always allowed.
        val version_not_match = app_version != upd && upd != "0"
        // True when the server version has three parts and is not newer than this client. For
        // example, "1.0.50" has an equal major and minor and 50 <= 57, so the user enters. "1.1.0"
        // has an equal major but a minor of 1, which is not below 0, so an update is demanded. "2"
        // has one part, which also demands an update.
        val upgrade_not_needed = uc.size == 3 && ((uc[0] == vc[0] && uc[1] == vc[1] && uc[2].toInt() <= vc[2].toInt())
                                        || (uc[0] == vc[0] && uc[1].toInt() < vc[1].toInt())
                                        || uc[0].toInt() < vc[0].toInt())

        if(version_not_match && !upgrade_not_needed) {
            var message = _context?.getString(R.string.sysmsg_please_update_software)
            var requiredVersion = upd
            if(requiredVersion == "0") {
                requiredVersion = ""
            }
            message = message?.let { String.format(it, requiredVersion) }
            App.showToast(message.toString(), true)
        } else {
            // SINGLE_TOP reuses an existing MainActivity at the top of the stack. The login
            // activity is not finished here.
            val mainIntent = Intent(_context, MainActivity::class.java);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            _activity!!.startActivity(mainIntent)
        }

    }

    // error handling
    fun login_error(r: JSONObject?) {
        // The null fallback gives null both for a null response and for a response with no "error"
        // key, which selects the unauthorized message. Unrecognised codes fall through and are
        // shown as the raw string.
        var error_type = r?.optString("error", null)
        var msg = error_type

        when(error_type) {
            null -> {
                msg = _activity!!.getString(R.string.sysmsg_unauthorized_request)
            }
            "user_not_exists" -> {
                msg = _activity!!.getString(R.string.msg_user_un_registered)
            }
            "incorrect_password" -> {
                msg = _activity!!.getString(R.string.msg_invalid_password)
            }
            "invalid_user" -> {
                msg = _activity!!.getString(R.string.msg_invalid_user)
            }
        }


        // Every login error is shown on the username field, even a wrong password.
        et_username!!.error = msg
        et_username!!.requestFocus()
    }
}
