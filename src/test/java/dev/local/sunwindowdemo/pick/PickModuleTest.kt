package dev.local.sunwindowdemo.pick

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import dev.local.sunwindowdemo.core.ui.PickConfig
import dev.local.sunwindowdemo.core.ui.PickPrefs
import io.github.libxposed.api.Hooks
import io.github.libxposed.api.ModuleLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * PickModule, listed in java_init.list and loaded by the stand-in into an app process; a
 * press on another app's activity view, routed through the View.dispatchTouchEvent hook, with the
 * settings the app keeps (PickPrefs) read through the pick config provider.
 */
@RunWith(RobolectricTestRunner::class)
class PickModuleTest {
    /** Another app's activity: an image filling the content. */
    class OtherApp : Activity() {
        lateinit var image: ImageView

        override fun getPackageName() = "com.example.app"

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            image = ImageView(this).apply { setImageBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)) }
            setContentView(FrameLayout(this).apply { addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) })
        }
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val touch = View::class.java.getDeclaredMethod("dispatchTouchEvent", MotionEvent::class.java)
    private val controller = Robolectric.buildActivity(OtherApp::class.java)

    @Before
    fun load() {
        // A new process: no hooks, and HookMainModern's once-per-process install not yet done.
        Hooks.reset()
        HookMainModern::class.java.getDeclaredField("sInstalled").apply { isAccessible = true }.setBoolean(null, false)
        assertTrue(ModuleLoader.entryClasses(javaClass.classLoader).contains(PickModule::class.java.name))
        ModuleLoader.startApp(listOf(PickModule()), "com.example.app", "com.example.app", javaClass.classLoader)
        controller.setup()
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    /** Holds a finger on the image for 600 ms (hold time 500), moving it to (moveX, 100) first. */
    private fun press(moveX: Float = 100f) {
        val view = controller.get().image
        val down = SystemClock.uptimeMillis()
        Hooks.invoke(touch, view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        Hooks.invoke(touch, view, MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, moveX, 100f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        Hooks.invoke(touch, view, MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, moveX, 100f, 0))
    }

    private fun returnPkg() = context.contentResolver.call(ConfigProvider.URI, "get_return_pkg", null, null)!!.getString("pkg")

    @Test
    fun stillPressAsksForTheSystemSelect() {
        press()
        assertEquals("com.example.app", returnPkg())
    }

    @Test
    fun movingFingerPicksNothing() {
        press(moveX = 200f)
        assertEquals("", returnPkg())
    }

    @Test
    fun movedPressLeavesLongClicksToTheApp() {
        PickPrefs(context).save(PickConfig(suppress = true))
        press(moveX = 200f)
        // The app's next long click, once the moved press is over, runs its own action.
        var longClicked = false
        controller.get().image.setOnLongClickListener { longClicked = true; true }
        val longClick = View::class.java.getDeclaredMethod("performLongClickInternal", Float::class.java, Float::class.java)
        Hooks.invoke(longClick, controller.get().image, 100f, 100f)
        assertTrue(longClicked)
    }

    @Test
    fun withoutSystemSelectTheImagePickerOpens() {
        PickPrefs(context).save(PickConfig(sysSelect = false, suggestMode = false))
        press()
        assertTrue(ImagePicker.isShowing())
        assertEquals("", returnPkg())
    }
}
