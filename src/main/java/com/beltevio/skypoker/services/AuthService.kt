/*
 * Sends the login, password-reset and signup requests, each as a POST. Each method follows the
 * same path: it looks up its URL part in AppConfig.current by a fixed key and puts the form fields
 * into HttpParameters. It then configures an HttpAsyncTask and executes it. Results go only to the
 * OnHttpTaskListener the caller passes in, and none of the methods returns a value.
 */
package com.beltevio.skypoker.services

import com.beltevio.system.core.AppConfig
import com.beltevio.system.core.ServiceInterface
import com.beltevio.system.net.HttpAsyncTask
import com.beltevio.system.net.HttpMethods
import com.beltevio.system.net.HttpParameters
import com.beltevio.system.net.OnHttpTaskListener

class AuthService : ServiceInterface {

    public fun Login(username: String, password: String, onHttpTaskListener: OnHttpTaskListener) {

        // The config key "authLogin" chooses the endpoint, so changing the URL means changing the
        // config and not this code.
        val strUrlPart = AppConfig.current.getUrlItem("authLogin");
        val objParams = HttpParameters();
        objParams.add("username", username);
        objParams.add("password", password);

        var objExecuteTask = HttpAsyncTask(HttpMethods.POST)
        objExecuteTask.urlPart = strUrlPart
        objExecuteTask.paramArray = objParams
        // The listener is attached before execute() so that the task already has it when it
        // starts.
        objExecuteTask.setOnHttpTaskListener(onHttpTaskListener)
        objExecuteTask.execute()
    }

    /**
     * Only the email field is sent, under the key "email".
     */
    public fun ResetPassword(email: String, onHttpTaskListener: OnHttpTaskListener) {
        val strUrlPart = AppConfig.current.getUrlItem("authReset");
        val objParams = HttpParameters();
        objParams.add("email", email);

        var objExecuteTask = HttpAsyncTask(HttpMethods.POST)
        objExecuteTask.urlPart = strUrlPart
        objExecuteTask.paramArray = objParams
        objExecuteTask.setOnHttpTaskListener(onHttpTaskListener)
        objExecuteTask.execute()
    }

    /**
     * This sends the same two fields as Login, but it looks up its endpoint under the "authSignup"
     * key.
     */
    public fun Signup(username: String, password: String, onHttpTaskListener: OnHttpTaskListener) {
        val strUrlPart = AppConfig.current.getUrlItem("authSignup");
        val objParams = HttpParameters();
        objParams.add("username", username);
        objParams.add("password", password);

        var objExecuteTask = HttpAsyncTask(HttpMethods.POST)
        objExecuteTask.urlPart = strUrlPart
        objExecuteTask.paramArray = objParams
        objExecuteTask.setOnHttpTaskListener(onHttpTaskListener)
        objExecuteTask.execute()
    }
}
