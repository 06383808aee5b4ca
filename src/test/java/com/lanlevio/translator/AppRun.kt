package com.lanlevio.translator

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.lanlevio.translator.home.freetext.speech.R
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as a phone does, from its manifest's launcher, and writes a picture of the
 * screen at each step to target/run/. It is run by the README's run command, not by the plain
 * test run: `mvn -q test -Dtest=AppRun -Dtext="hola mundo"`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun : AppTest() {
    private val shots = mutableListOf<File>()

    private fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun shot(activity: Activity, name: String) {
        idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/run/$name.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shots.add(file)
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: android.content.Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    @Test
    fun run() {
        val splash = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        shot(splash, "1-splash")
        // The splash waits for its loading ad, at most 8 s.
        for (i in 0 until 80) if (!splash.isFinishing) idle()
        val home = launch(shadowOf(splash).nextStartedActivity)
        shot(home, "2-home")

        val text = System.getProperty("text", "hola mundo")
        home.findViewById<EditText>(R.id.et_input).setText(text)
        home.findViewById<View>(R.id.btn_translate).performClick()
        val history = home.findViewById<RecyclerView>(R.id.rv_history)
        await { history.adapter!!.itemCount > 0 }
        shot(home, "3-translated")

        home.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        shot(home, "4-drawer")
        shots.forEach { println("screen: $it") }
    }
}
