package dev.local.sunwindowdemo.features.drawer

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.local.sunwindowdemo.LocalTmpFiles
import dev.local.sunwindowdemo.openSettings
import io.github.libxposed.api.Hooks
import io.github.libxposed.api.ModuleLoader
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes.ACC_ABSTRACT
import org.objectweb.asm.Opcodes.ACC_PUBLIC
import org.objectweb.asm.Opcodes.V1_8
import org.robolectric.RobolectricTestRunner

/** The desktop page writes drawer.conf, and DrawerModule reads it as it loads into the launcher. */
@RunWith(RobolectricTestRunner::class)
class DrawerConfigTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val tmp = LocalTmpFiles("drawer.conf")

    /**
     * The launcher's class loader as far as DrawerModule looks before it reads drawer.conf: a
     * DragLayer with a public dispatchDraw(Canvas). The launcher is not in this build, so it is made here.
     */
    private val launcher = object : ClassLoader(javaClass.classLoader) {
        override fun findClass(name: String): Class<*> {
            if (name != "com.android.launcher3.dragndrop.DragLayer") throw ClassNotFoundException(name)
            val type = ClassWriter(0)
            type.visit(V1_8, ACC_PUBLIC or ACC_ABSTRACT, name.replace('.', '/'), null, "java/lang/Object", null)
            type.visitMethod(ACC_PUBLIC or ACC_ABSTRACT, "dispatchDraw", "(Landroid/graphics/Canvas;)V", null, null)
            return type.toByteArray().let { defineClass(name, it, 0, it.size) }
        }
    }

    @After
    fun removeHooks() = Hooks.reset()

    @Test
    fun switchReachesTheModule() {
        openSettings("Drawer").use {
            compose.onNodeWithText("关闭抽屉模式").performClick()
            compose.waitForIdle()
        }
        val module = DrawerModule()
        ModuleLoader.startApp(listOf(module), "com.android.launcher3", "com.android.launcher3", launcher)
        assertTrue(module.logLines().toString(), "I/AmadeusDrawer: READY fullscreen-desk enabled=false" in module.logLines())
    }
}
