/*
 * Runs one HTTP request (GET, POST, PUT or DELETE) off the main thread and turns the response into
 * a JSONObject for a listener. The constructor builds an Apache HttpClient whose TLS trust depends
 * on the "unsafe" API option. onPreExecute registers the task with HttpTaskManager and resolves
 * currentUrl. doInBackground sends the request through the shared App.LocalHttpContext, captures
 * cookies, a redirect URL and a CSRF token, and wraps the body. onPostExecute or onCancelled then
 * unregisters the task and reports to the listener; urlPart and paramArray must be set before
 * execute.
 */
package com.beltevio.system.net

import android.os.AsyncTask
import android.text.TextUtils
import com.beltevio.skypoker.App
import com.beltevio.system.constants.ConstVariables
import com.beltevio.system.core.AppConfig
import com.beltevio.system.helpers.UrlHelper
import java.net.HttpCookie
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.text.Charsets
import org.apache.hc.client5.http.classic.HttpClient
import org.apache.hc.client5.http.classic.methods.HttpDelete
import org.apache.hc.client5.http.classic.methods.HttpGet
import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.client5.http.classic.methods.HttpPut
import org.apache.hc.client5.http.config.RequestConfig
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse
import org.apache.hc.client5.http.impl.classic.HttpClients
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie
import org.apache.hc.client5.http.impl.io.BasicHttpClientConnectionManager
import org.apache.hc.client5.http.socket.ConnectionSocketFactory
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory
import org.apache.hc.core5.http.HttpHost
import org.apache.hc.core5.http.config.RegistryBuilder
import org.apache.hc.core5.http.io.entity.EntityUtils
import org.json.JSONObject

class HttpAsyncTask : AsyncTask<Void, Int, JSONObject?>, AsyncTaskInterface {
    /**
     * Either an absolute URL starting with "http", used as is, or a part that UrlHelper.buildUrl
     * expands; onPreExecute throws NullPointerException while it is null.
     */
    var urlPart: String? = null
    /**
     * Added to the URL for GET and DELETE, and sent as a UTF-8 form body for POST and PUT when it
     * holds at least one entry.
     */
    var paramArray: HttpParameters? = null
    override var httpMethod: HttpMethods
    /**
     * Cleared at the start of each onPreExecute, then set by doInBackground on an exception or by
     * onPostExecute for 400, 401 and 404.
     */
    override var error: Exception? = null
        private set
    /**
     * Compared with the client id response header to decide whether a GET result carries
     * redirectedUrl.
     */
    override var registerName: String = ""
    override var currentUrl: String = ""
    override var cancelled = false
    private var onHttpTaskListener: OnHttpTaskListener? = null
    private var createdHttpClient: HttpClient? = null

    constructor(method: HttpMethods) : this(method, "")

    constructor(method: HttpMethods, name: String) : super() {
        this.httpMethod = method
        this.registerName = name
        // Every task attaches the same App.LocalCookieStore to the same App.LocalHttpContext, so
        // cookies from one task are sent by later ones.
        App.LocalHttpContext.setAttribute(ConstVariables.COOKIE_STORE, App.LocalCookieStore)
        createdHttpClient = createHttpClient()
    }

    fun createHttpClient(): HttpClient {
        var client: HttpClient? = null
        try {
            val unsafe = AppConfig.current.getApiItemAsBoolean("unsafe")
            // Circular redirects are allowed, so a redirect chain that returns to a URL it already
            // visited is followed instead of rejected.
            val config = RequestConfig.custom()
                .setCircularRedirectsAllowed(true)
                .build()
            // Accepts every server certificate; only used when the "unsafe" API option is set
            val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
                override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {
                }

                override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) {
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            })
            val sslContext = SSLContext.getInstance(ConstVariables.SSLContext_TLS)
            if (unsafe) {
                sslContext.init(null, trustAllCerts, SecureRandom())
            } else {
                // With the option off, trust managers come from the key store returned by
                // App.getTrustedKeyStore, and host names are checked by DefaultHostnameVerifier.
                val trustedKeyStore = App.getTrustedKeyStore()
                val trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                trustManagerFactory.init(trustedKeyStore)
                sslContext.init(null, trustManagerFactory.trustManagers, SecureRandom())
            }
            // Only the https scheme is registered with the connection manager, so requests sent by
            // this client need https URLs; the basic manager keeps one connection for this task's
            // client.
            client = HttpClients.custom()
                .setDefaultRequestConfig(config)
                .setConnectionManager(
                    BasicHttpClientConnectionManager(
                        RegistryBuilder.create<ConnectionSocketFactory>()
                            .register(
                                "https", SSLConnectionSocketFactory(
                                    sslContext,
                                    if (unsafe) NoopHostnameVerifier.INSTANCE else DefaultHostnameVerifier()
                                )
                            )
                            .build()
                    )
                ).build()
        } catch (e: Exception) {
            // On any setup failure the stack trace is printed and client stays null, so the cast
            // on return throws and the failure surfaces from the constructor.
            e.printStackTrace()
        }
        return client as HttpClient
    }

    override fun setOnHttpTaskListener(onHttpTaskListener: OnHttpTaskListener) {
        this.onHttpTaskListener = onHttpTaskListener
    }

    override fun hasError(): Boolean {
        return error != null
    }

    override fun onPreExecute() {
        // The task stays registered with HttpTaskManager until onPostExecute or onCancelled
        // removes it.
        HttpTaskManager.current.register(this)
        error = null
        if (urlPart == null) throw NullPointerException()
        if (urlPart!!.startsWith("http")) {
            currentUrl = urlPart.toString()
        } else {
            when (httpMethod) {
                HttpMethods.GET -> currentUrl =
                    UrlHelper.combineUrl(UrlHelper.buildUrl(urlPart)!!, paramArray)
                HttpMethods.POST -> currentUrl = UrlHelper.buildUrl(urlPart)!!
                HttpMethods.PUT -> currentUrl = UrlHelper.buildUrl(urlPart)!!
                HttpMethods.DELETE -> currentUrl =
                    UrlHelper.combineUrl(UrlHelper.buildUrl(urlPart)!!, paramArray)
                else -> {
                }
            }
        }
        // Runs on the UI thread before doInBackground starts.
        if (onHttpTaskListener != null) onHttpTaskListener!!.OnTaskStarted(this)
    }

    override fun doInBackground(vararg params: Void): JSONObject? {
        var jObject: JSONObject? = null
        val response: CloseableHttpResponse
        var formEntity: UrlEncodedFormEntity? = null
        var redirectedUrl = ""
        var csrfToken = ""
        var statusCode = 0
        try {
            // The entity is built for every method with parameters but attached only to POST and
            // PUT.
            if (paramArray != null && paramArray!!.size > 0) formEntity =
                UrlEncodedFormEntity(paramArray!!, Charsets.UTF_8)
            val httpRequest = when (httpMethod) {
                HttpMethods.GET -> HttpGet(currentUrl)
                HttpMethods.POST -> {
                    val post = HttpPost(currentUrl)
                    if (formEntity != null) post.entity = formEntity
                    post
                }
                HttpMethods.PUT -> {
                    val put = HttpPut(currentUrl)
                    if (formEntity != null) put.entity = formEntity
                    put
                }
                HttpMethods.DELETE -> HttpDelete(currentUrl)
            }
            // Executing with the shared context lets the client read and store cookies in
            // App.LocalCookieStore.
            response = createdHttpClient!!.execute(
                httpRequest,
                App.LocalHttpContext
            ) as CloseableHttpResponse
            // Copy the cookies of the first response into the shared cookie store
            if (App.LocalCookieStore.cookies.size == 0) {
                val setCookieHeader =
                    response.getLastHeader(ConstVariables.COOKIES_HEADER)
                val cookies =
                    if (setCookieHeader == null) emptyList() else HttpCookie.parse(setCookieHeader.value)
                for (cookie in cookies) {
                    // Example: a maxAge of 3600 gives an expiry 3,600,000 ms after the current
                    // time; maxAge is a Long, so the product is computed as a Long.
                    val clientCookie =
                        BasicClientCookie(cookie.name, cookie.value)
                    var requestUri: java.net.URI = httpRequest.uri
                    // The domain is taken from the request host, not from any domain attribute in
                    // the parsed cookie.
                    clientCookie.domain = requestUri.host
                    clientCookie.path = cookie.path
                    // A max age of -1 (none given) is a session cookie, which has no expiry date
                    clientCookie.expiryDate = if (cookie.maxAge < 0) null else Date(Date().time + cookie.maxAge * 1000)
                    clientCookie.isSecure = cookie.secure
                    App.LocalCookieStore.addCookie(clientCookie)
                }
            }
            // Only GET responses can supply redirectedUrl or csrfToken; every other method reports
            // both as empty.
            if (httpMethod !== HttpMethods.GET) {
                redirectedUrl = ""
                csrfToken = ""
            } else {
                redirectedUrl =
                    if (response.getLastHeader(ConstVariables.CLIENT_ID_HEADER) != null) {
                        val requestHost: HttpHost =
                            HttpHost(httpRequest.scheme + "://" + httpRequest.authority)
                        val clientIdHeader =
                            response.getLastHeader(ConstVariables.CLIENT_ID_HEADER)
                        val registerId = clientIdHeader.value
                        if (registerName == registerId) httpRequest.uri.let {
                            if (it!!.isAbsolute) httpRequest.uri.toString() else requestHost.toURI() + httpRequest.uri
                        } else ""
                    } else ""
                // Taken from the last CSRF token header of a GET response, or empty when that
                // header is missing.
                csrfToken =
                    if (response.getLastHeader(ConstVariables.X_CSRF_Token_HEADER) != null) {
                        val csrfHeader =
                            response.getLastHeader(ConstVariables.X_CSRF_Token_HEADER)
                        csrfHeader.value
                    } else ""
            }
            val headerContentType = response.getFirstHeader(ConstVariables.CONTENT_TYPE)
            val contentType = headerContentType?.value ?: ""
            statusCode = response.code
            val contentString = EntityUtils.toString(response.entity)
            // An empty body fails only when there is neither a redirect URL nor a CSRF token;
            // otherwise an empty body falls through to the later branches.
            if (TextUtils.isEmpty(contentString) && redirectedUrl.isEmpty() && csrfToken.isEmpty()) {
                jObject = JSONObject()
                jObject.put(HttpPassKeys.isSUCCESS, false)
                jObject.put(HttpPassKeys.MESSAGE, "Empty response!")
            } else if (contentType.contains(ConstVariables.JSON_CONTENT_TYPE, ignoreCase = true)) {
                try {
                    jObject = JSONObject(contentString)
                } catch (e: Exception) {
                    jObject = JSONObject()
                    jObject.put(HttpPassKeys.isSUCCESS, false)
                    jObject.put(HttpPassKeys.MESSAGE, "Invalid response!")
                }
            } else if (redirectedUrl.isEmpty() && csrfToken.isEmpty()) {
                jObject = JSONObject()
                jObject.put(HttpPassKeys.isSUCCESS, false)
                jObject.put(HttpPassKeys.MESSAGE, contentString)
                jObject.put(HttpPassKeys.isHTML, true)
            } else {
                jObject = JSONObject()
                jObject.put(HttpPassKeys.isSUCCESS, true)
            }
            // These three keys are added to every result built above, replacing same-named keys
            // from a parsed JSON body.
            jObject.put(HttpPassKeys.statusCode, statusCode)
            jObject.put(HttpPassKeys.redirectedUrl, redirectedUrl)
            jObject.put(HttpPassKeys.csrf_token, csrfToken)
            return jObject
        } catch (e: Exception) {
            // jObject is returned as far as it was built, usually null, and error records the
            // cause for the listener.
            error = e
            return jObject
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        // Only the first progress value is forwarded.
        if (onHttpTaskListener != null) onHttpTaskListener!!.OnTaskProgress(values[0])
    }

    override fun onPostExecute(result: JSONObject?) {
        HttpTaskManager.current.remove(this)
        // A null result, meaning the background step failed, counts as status 500, which sets no
        // new error; the statusCode key is present in every result doInBackground completes.
        var status = 500
        if (result != null) status = result.getInt(HttpPassKeys.statusCode)
        // For example, status 404 sets error to "404 Api Not Found!", while 200 leaves error as
        // doInBackground left it.
        when (status) {
            400 -> error = Exception("400 Bad Request!")
            404 -> error = Exception("404 Api Not Found!")
            401 -> error = Exception("401 Unauthorized!")
        }
        if (onHttpTaskListener != null) onHttpTaskListener!!.OnTaskCompleted(result, this, false)
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so the listener receives a
     * null result with the cancelled flag true.
     */
    override fun onCancelled() {
        HttpTaskManager.current.remove(this)
        if (onHttpTaskListener != null) onHttpTaskListener!!.OnTaskCompleted(null, this, true)
    }
}
