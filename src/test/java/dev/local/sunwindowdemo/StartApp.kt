/*
 * The app's start, run under Robolectric: starts MainActivity as the launcher does (the package's
 * launch intent) and SettingsActivity at the About page (extra settingsPage=About), lets them
 * settle, and draws each window into a PNG: target/screens/main.png and
 * target/screens/settings-about.png. Graphics run natively, so the pixels are real. Not named
 * *Test, so only an explicit run starts it:
 *   mvn -o -q test -Dtest=StartApp
 * An activity that this build leaves out (build/left-out.txt) is reported and skipped. The launcher
 * start asks for root once (su); here it finds the test su (src/test/bin/su), which refuses as a
 * device without root does. Dynamic colour is switched off first, as a user does in the appearance menu:
 * this build's resources lack the system palette that dynamic colour reads (material3's values-v34
 * are dropped for aapt), so it would paint every colour black.
 */
package dev.local.sunwindowdemo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.local.sunwindowdemo.core.ui.UiPreferences
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartApp {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun main() {
        start("dev.local.sunwindowdemo.MainActivity", "main") {
            context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        }
    }

    @Test
    fun settingsAbout() {
        start("dev.local.sunwindowdemo.SettingsActivity", "settings-about") { type ->
            Intent(context, type).putExtra("settingsPage", "About")
        }
    }

    private fun start(name: String, screen: String, intent: (Class<out Activity>) -> Intent) {
        val type = try {
            Class.forName(name).asSubclass(Activity::class.java)
        } catch (leftOut: ClassNotFoundException) {
            println("$name: not in this build")
            return
        }
        UiPreferences(context).dynamicColor = false
        val activity = Robolectric.buildActivity(type, intent(type)).setup().get()
        // Lets the first composition, its effects and the root request finish.
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$screen.png")
        file.parentFile!!.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${type.simpleName} ${activity.intent}: ${file.absolutePath} (${view.width}x${view.height})")
    }
}
