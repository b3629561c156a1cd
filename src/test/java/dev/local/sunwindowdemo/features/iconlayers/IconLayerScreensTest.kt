package dev.local.sunwindowdemo.features.iconlayers

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * Job A8, the pages as MainActivity's ModuleApp shows them (tested as composables: MainActivity is
 * left out of this build): what is chosen on IconApp reaches the launcher through
 * IconLayerProvider's "read" and openFile; the lab icon shows on IconDiagnostics.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IconLayerScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val pkg = "com.ex.app"

    @Before
    fun install() {
        shadowOf(compose.activity.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = "Example"
            }
        })
    }

    @Test
    fun policyChosenForAnAppIsReadByTheProvider() {
        val context = compose.activity
        context.setContent { Column { IconAppScreen(pkg) } }
        compose.onNodeWithText("算法分层").performClick()
        compose.waitForIdle()
        val read = context.contentResolver.call(IconLayerStore.URI, "read", null, null)!!
        assertEquals(IconPolicy.ALGORITHM, IconPolicy.parse(read.getString("policies"))[pkg]!!.color)
    }

    @Test
    fun pickedImageIsImportedAndServedByOpenFile() {
        val context = compose.activity
        val picked = Uri.parse("content://com.ex.pictures/red.png")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(context.contentResolver).registerInputStream(picked, ByteArrayInputStream(png.toByteArray()))
        context.setContent { Column { IconAppScreen(pkg) } }
        compose.onNodeWithText("背景图片").performClick()
        val request = shadowOf(context).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(context).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        compose.waitUntil(5_000) { IconPolicy.read(context, pkg).background.isNotEmpty() }
        val policy = IconPolicy.parse(IconLayerStore.read(context).getString("policies"))[pkg]!!
        assertEquals(IconPolicy.MANUAL, policy.color)
        val served = context.contentResolver.openInputStream(
            IconLayerStore.URI.buildUpon().path("custom").appendPath(policy.background + ".png").build(),
        )!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(Color.RED, served.getPixel(IconOverrides.SIZE / 2, IconOverrides.SIZE / 2))
    }

    @Test
    fun labIconShowsOnDiagnostics() {
        val context = compose.activity
        context.setContent { Column { IconDiagnosticsScreen() } }
        compose.onNodeWithText("测试图标").performClick()
        compose.waitForIdle()
        assertEquals(1, IconLayerStore.read(context).getInt("mode"))
        assertNotNull(compose.onNodeWithContentDescription("测试图标").fetchSemanticsNode())
        // The placeholder foreground art is drawn at the icon's centre.
        assertEquals(0xFF37474F.toInt(), IconImages.render(LayeredTestIcon(context.resources, 1), 192).getPixel(96, 96))
    }
}
