package com.beltevio.skypoker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.beltevio.skypoker.activities.Login.LoginActivity
import com.beltevio.skypoker.support.Host
import com.beltevio.skypoker.support.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): App and its launcher screen under Robolectric, in development mode with the
 * stand-in server's address in the host field; the screen is saved as target/start/login.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
class StartApp {
    @Test
    fun start() {
        Host.devMode()
        val login = Host.start(LoginActivity::class.java).get()
        Host.type(Host.page(login, 0), R.id.et_host, StandInServer.host)
        Host.waitUntil("the first frame") { true }
        save(login.window.decorView, File("target/start/login.png"))
    }

    private fun save(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SkyPoker started: ${file.absolutePath} (stand-in server at ${StandInServer.host})")
    }
}
