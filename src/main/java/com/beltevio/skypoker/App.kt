/*
 * Application subclass whose companion object holds process-wide shared state: the storage and
 * sound managers, a user memory bag, one cookie store and one HTTP context, plus a lazily built
 * certificate key store. onCreate records the instance, then initializes AppConfig, storage and
 * sounds in that order. The resource and context accessors, and the toasts built on them, depend
 * on that instance, so they only work after onCreate. The logged user passes through logged_in
 * into the bag and is read back by getLoggedUser.
 */
package com.beltevio.skypoker

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.widget.Toast

import com.beltevio.skypoker.libraries.managers.SoundManager
import com.beltevio.skypoker.libraries.managers.StorageManager
import com.beltevio.system.core.AppConfig
import com.beltevio.system.data.MemoryBag
import com.beltevio.system.net.HttpTaskManager

import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory

import org.apache.hc.client5.http.cookie.BasicCookieStore
import org.apache.hc.core5.http.protocol.BasicHttpContext
import org.json.JSONObject

// App ROOT
class App: Application(){
    companion object {
        /**
         * The non-null assertion throws if these getters run before onCreate has assigned
         * instance.
         */
        val resource: Resources get() = instance!!.resources
        val context: Context get() = instance!!.baseContext

        //------------------------------------------------------------------------------
        // App instance
        private var instance: App? = null

        // Storage manager
        val storage = StorageManager()

        // Sounds manager
        val sounds = SoundManager()

        //------------------------------------------------------------------------------
        // User Memory Bag
        val bag = MemoryBag()

        // App Local CookieStore
        val LocalCookieStore = BasicCookieStore()

        // App Local Context
        val LocalHttpContext = BasicHttpContext()

        // Reloadable logged user
        fun getLoggedUser(): JSONObject {
            // The unchecked cast throws unless a JSONObject has been stored under this key, so
            // logged_in must run first.
            return bag.getData(AppKeys.k_logged_user) as JSONObject
        }

        private fun setLoggedUser(user: JSONObject) {
            bag.setData(AppKeys.k_logged_user, user)
        }

        fun logged_in(model: JSONObject): JSONObject {
            // For {"user":{"id":1}} the stored user is {"id":1}; for {"id":1}, which has no "user"
            // object, the whole model is stored.
            val user = model.optJSONObject("user") ?: model
            setLoggedUser(user)
            return user
        }

        //--------------------------------------------------------------------------------------
        // Pà configurazione x l'accesso HTTPS
        private var trusted: KeyStore? = null

        /**
         * The first call builds the key store and caches it in trusted, and later calls return the
         * cached instance.
         */
        fun getTrustedKeyStore(): KeyStore{
            if(trusted != null)
                return trusted!!
            val keyInf = charArrayOf().joinToString("")
            val keyPub = charArrayOf().joinToString("")
            // Certificate chain text: leading block, mode-dependent block, trailing block
            val keyStr = arrayOf(keyInf, if(AppConfig.isApiRunatDevMode) "" else "", keyPub).joinToString("\n").toByteArray()
            ByteArrayInputStream(keyStr).use { stream ->
                val cf = CertificateFactory.getInstance("")
                val ca = cf.generateCertificate(stream)
                // Loading with null stream and password creates an empty store, which must be
                // initialized before setCertificateEntry adds the single certificate.
                trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                    load(null, null)
                    setCertificateEntry("", ca)
                }
                return trusted!!
            }
        }
        //--------------------------------------------------------------------------------------


        //--------------------------------------------------------------------------------------
        // Dispose
        fun dispose(){
            // Cancels the tasks held by the shared HTTP task manager.
            HttpTaskManager.current.cancelTasks()
        }

        //--------------------------------------------------------------------------------------
        // Messages Utilities on Main Thread
        fun showToast(text: String, islong: Boolean = false) {
            // Uses the companion context, so it needs onCreate to have run.
            Toast.makeText(context, text, if (islong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }

        fun showToast(textId: Int, islong: Boolean = false) {
            Toast.makeText(context, textId, if (islong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Must be assigned before the init calls, because sounds.init reads context, which
        // dereferences instance.
        instance = this
        //--------------------------------------------------------------------------------------
        // Configurazione App Globale
        AppConfig.current.init(-1, this)

        // Storage manager in App
        storage.init(this)

        // Sounds manager in App
        sounds.init(context.assets)

        //--------------------------------------------------------------------------------------
    }
}
