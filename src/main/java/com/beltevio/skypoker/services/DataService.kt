/*
 * Wraps the game endpoints behind one-call methods. Each method builds an HttpAsyncTask for a
 * fixed relative URL part and adds HttpParameters when the call has inputs. It then attaches the
 * caller's OnHttpTaskListener and executes the task. Unlike AuthService, the URL parts here are
 * literals and are not looked up in AppConfig. Some URL parts are shared by several HTTP methods:
 * "game/grequest" is used for both POST and GET, and "game/gamount" for both PUT and GET.
 */
package com.beltevio.skypoker.services

import com.beltevio.system.core.ServiceInterface
import com.beltevio.system.net.HttpAsyncTask
import com.beltevio.system.net.HttpMethods
import com.beltevio.system.net.HttpParameters
import com.beltevio.system.net.OnHttpTaskListener
import org.json.JSONObject

class DataService : ServiceInterface {
    /**
     * The avatar is sent as a single string field named "value".
     */
    fun postMyAvatar(value: String, onHttpTaskListener: OnHttpTaskListener) {
        val objParams = HttpParameters();
        objParams.add("value", value);

        var objExecuteTask = HttpAsyncTask(HttpMethods.POST)
        objExecuteTask.urlPart = "game/gmyavatar"
        objExecuteTask.paramArray = objParams
        objExecuteTask.setOnHttpTaskListener(onHttpTaskListener)
        objExecuteTask.execute()
    }

    /**
     * Both the new email and the new password are always sent, even when only one of them is meant
     * to change.
     */
    fun postMySettings(newemail: String, newpassword: String, onHttpTaskListener: OnHttpTaskListener) {
        val objParams = HttpParameters();
        objParams.add("newemail", newemail);
        objParams.add("newpassword", newpassword);

        var objExecuteTask = HttpAsyncTask(HttpMethods.POST)
        objExecuteTask.urlPart = "game/gmyset"
        objExecuteTask.paramArray = objParams
        objExecuteTask.setOnHttpTaskListener(onHttpTaskListener)
        objExecuteTask.execute()
    }

    /**
     * acc_number is a Long, so account numbers longer than the Int range can be sent (for example,
     * 12 digits).
     */
    fun postMyBankAccount(bank_id: Int, acc_number: Long, acc_name: String, onHttpTaskListener: OnHttpTaskListener) {
        val objParams = HttpParameters();
        objParams.add("bank_id", bank_id);
        objParams.add("acc_number", acc_number);
        objParams.add("acc_name", acc_name);

        var objExecuteTask = HttpAsyncTask(HttpMethods.POST)
        objExecuteTask.urlPart = "game/gmyacc"
        objExecuteTask.paramArray = objParams
        objExecuteTask.setOnHttpTaskListener(onHttpTaskListener)
        objExecuteTask.execute()
    }

    /**
     * Each field is read with org.json's typed getters. These throw JSONException if a key is
     * missing or cannot be converted, so the method stops before any request is built. The
     * incoming key names match the outgoing parameter names.
     */
    fun postGameRequest (args :JSONObject, onHttpTaskListener: OnHttpTaskListener){
        val objParams = HttpParameters()
        objParams.add("user_id", args.getInt("user_id"))
        objParams.add("bank_id", args.getInt("bank_id"))
        objParams.add("iotype_id", args.getInt("iotype_id"))
        // accnumber is read as a Long and money as a Double, which matches the types used in
        // postMyBankAccount.
        objParams.add("accnumber", args.getLong("accnumber"))
        objParams.add("value", args.getString("value"))
        objParams.add("money", args.getDouble("money"))
        objParams.add("description", args.getString("description"))


        var objExecuteTask = HttpAsyncTask(HttpMethods.POST)
        objExecuteTask.urlPart = "game/grequest"
        objExecuteTask.paramArray = objParams
        objExecuteTask.setOnHttpTaskListener(onHttpTaskListener)
        objExecuteTask.execute()
    }

    /**
     * This GET uses the same URL part as postGameRequest and passes only request_id.
     */
    fun getGameRequest(requestId: Int, onHttpTaskListener: OnHttpTaskListener) {
        val objParams = HttpParameters()
        objParams.add("request_id", requestId)

        var objExecuteTask = HttpAsyncTask(HttpMethods.GET)
        objExecuteTask.urlPart = "game/grequest"
        objExecuteTask.paramArray = objParams
        objExecuteTask.setOnHttpTaskListener(onHttpTaskListener)
        objExecuteTask.execute()
    }

    /**
     * This is a PUT with no parameters to the same URL part that getUserAmount reads with GET.
     */
    fun putUserAmount(onHttpTaskListener: OnHttpTaskListener) {
        var objExecuteTask = HttpAsyncTask(HttpMethods.PUT)
        objExecuteTask.urlPart = "game/gamount"
        objExecuteTask.setOnHttpTaskListener(onHttpTaskListener)
        objExecuteTask.execute()
    }

    fun getUserAmount(onHttpTaskListener: OnHttpTaskListener) {
        var objExecuteTask = HttpAsyncTask(HttpMethods.GET)
        objExecuteTask.urlPart = "game/gamount"
        objExecuteTask.setOnHttpTaskListener(onHttpTaskListener)
        objExecuteTask.execute()
    }

    /**
     * The list getters here and below send no parameters, so the server answers from the URL
     * alone.
     */
    fun getRoomList(onHttpTaskListener: OnHttpTaskListener) {
        var objExecuteTask = HttpAsyncTask(HttpMethods.GET)
        objExecuteTask.urlPart = "game/grooms"
        objExecuteTask.setOnHttpTaskListener(onHttpTaskListener)
        objExecuteTask.execute()
    }

    fun getFeedList(onHttpTaskListener: OnHttpTaskListener) {
        var objExecuteTask = HttpAsyncTask(HttpMethods.GET)
        objExecuteTask.urlPart = "game/gfeeds"
        objExecuteTask.setOnHttpTaskListener(onHttpTaskListener)
        objExecuteTask.execute()
    }

    fun getLeaderList(onHttpTaskListener: OnHttpTaskListener) {
        var objExecuteTask = HttpAsyncTask(HttpMethods.GET)
        objExecuteTask.urlPart = "game/gleaders"
        objExecuteTask.setOnHttpTaskListener(onHttpTaskListener)
        objExecuteTask.execute()
    }

    fun getHelpList(onHttpTaskListener: OnHttpTaskListener) {
        var objExecuteTask = HttpAsyncTask(HttpMethods.GET)
        objExecuteTask.urlPart = "game/ghelps"
        objExecuteTask.setOnHttpTaskListener(onHttpTaskListener)
        objExecuteTask.execute()
    }

    /**
     * The user id goes into the path and not into the parameters; for example, user_id 42 gives
     * "game/prepared/42".
     */
    fun getPreparedData (user_id: Int, onHttpTaskListener: OnHttpTaskListener){
        val strUrlPart = "game/prepared/"+user_id
        var objExecuteTask = HttpAsyncTask(HttpMethods.GET)
        objExecuteTask.urlPart = strUrlPart
        objExecuteTask.setOnHttpTaskListener(onHttpTaskListener)
        objExecuteTask.execute()
    }
}
