package dev.local.sunwindowdemo.features.iconlayers

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.local.sunwindowdemo.SettingsActivity
import dev.local.sunwindowdemo.addLauncherApp
import org.junit.Assert.assertArrayEquals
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
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The pages opened in SettingsActivity as the app opens them: what is chosen on IconApp
 * reaches the launcher through IconLayerProvider's "read" and openFile; the lab icon shows on
 * IconDiagnostics; an icon pack imported on IconLayers becomes the library the launcher reads.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IconLayerScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val pkg = "com.ex.app"
    private val red = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Installs the app with a launcher activity, as the provider's targets require. */
    @Before
    fun install() {
        val app = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = "Example"
        }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = app
        })
        addLauncherApp(pkg, "Example")
    }

    /** Starts SettingsActivity on the page its settingsPage extra names, with the app for IconApp. */
    private fun page(page: String, block: (Activity) -> Unit) {
        ActivityScenario.launch<SettingsActivity>(Intent(context, SettingsActivity::class.java)
            .putExtra("settingsPage", page).putExtra("iconAppPackage", pkg)).use { it.onActivity { activity -> block(activity) } }
    }

    /** Taps row and answers the picker it starts with bytes; returns the picker's intent. */
    private fun pick(activity: Activity, row: String, bytes: ByteArray): Intent {
        val picked = Uri.parse("content://com.ex.files/picked")
        shadowOf(context.contentResolver).registerInputStream(picked, ByteArrayInputStream(bytes))
        compose.onNodeWithText(row).performScrollTo().performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        return request.intent
    }

    private fun zip(vararg entries: Pair<String, ByteArray>) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            for ((name, data) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(data)
            }
        }
    }.toByteArray()

    @Test
    fun policyChosenForAnAppIsReadByTheProvider() = page("IconApp") {
        compose.onNodeWithText("算法分层").performClick()
        compose.waitForIdle()
        val read = context.contentResolver.call(IconLayerStore.URI, "read", null, null)!!
        assertEquals(IconPolicy.ALGORITHM, IconPolicy.parse(read.getString("policies"))[pkg]!!.color)
    }

    @Test
    fun pickedImageIsImportedAndServedByOpenFile() = page("IconApp") { activity ->
        assertEquals(Intent.ACTION_GET_CONTENT, pick(activity, "背景图片", red).action)
        compose.waitUntil(5_000) { IconPolicy.read(context, pkg).background.isNotEmpty() }
        val policy = IconPolicy.parse(IconLayerStore.read(context).getString("policies"))[pkg]!!
        assertEquals(IconPolicy.MANUAL, policy.color)
        val served = context.contentResolver.openInputStream(
            IconLayerStore.URI.buildUpon().path("custom").appendPath(policy.background + ".png").build(),
        )!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(Color.RED, served.getPixel(IconOverrides.SIZE / 2, IconOverrides.SIZE / 2))
    }

    @Test
    fun labIconShowsOnDiagnostics() = page("IconDiagnostics") {
        compose.onNodeWithText("测试图标").performClick()
        compose.waitForIdle()
        assertEquals(1, IconLayerStore.read(context).getInt("mode"))
        assertNotNull(compose.onNodeWithContentDescription("测试图标").fetchSemanticsNode())
        // The placeholder foreground art is drawn at the icon's centre.
        assertEquals(0xFF37474F.toInt(), IconImages.render(LayeredTestIcon(context.resources, 1), 192).getPixel(96, 96))
    }

    @Test
    fun importedIconPackIsTheLibraryTheLauncherReads() = page("IconLayers") { activity ->
        pick(activity, "导入图标包", zip("icons/$pkg/0.png" to red, "icons/$pkg/1.png" to red, "icons/com.ex.other/0.png" to red))
        // The row shows the new library and takes taps again once the import has finished.
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText("1 个图标", substring = true) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        }
        val read = context.contentResolver.call(IconLayerStore.URI, "read", null, null)!!
        val generation = read.getString("generation")!!
        assertEquals(listOf(pkg), read.getStringArrayList("packages"))
        val layer = IconLayerStore.URI.buildUpon().path("layers").appendPath(generation).appendPath(pkg).appendPath("0.png").build()
        assertArrayEquals(red, context.contentResolver.openInputStream(layer)!!.use { it.readBytes() })
        pick(activity, "导入图标包", zip("a/icons" to red, "b/icons" to red))
        compose.waitUntil(5_000) { compose.onAllNodesWithText("包含多个内层图标包，请先解压并选择其中一个").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(generation, IconLayerStore.read(context).getString("generation"))
        pick(activity, "导入图标包", zip("icons/com.example.alpha/0.png" to red, "icons/com.example.beta/0.png" to red))
        compose.waitUntil(5_000) { compose.onAllNodesWithText("未找到按包名排列的 0.png 和 1.png 图标").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(generation, IconLayerStore.read(context).getString("generation"))
        assertEquals(read.getString("title"), IconLayerStore.read(context).getString("title"))
    }
}
