package dev.local.sunwindowdemo.features.idroidhaptic

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.test.core.app.ApplicationProvider
import dev.local.sunwindowdemo.LocalTmpFiles
import io.github.libxposed.api.Hooks
import io.github.libxposed.api.ModuleLoader
import io.github.libxposed.api.XposedModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * HapticModule, listed in java_init.list and loaded by the stand-in into an app process;
 * a vibrate call routed through its hook, and what the original vibrate then receives.
 */
@RunWith(RobolectricTestRunner::class)
class HapticModuleTest {
    @get:Rule
    val tmp = LocalTmpFiles("idroid_haptic.conf")

    private val vibrate = Vibrator::class.java.getDeclaredMethod("vibrate", VibrationEffect::class.java)
    private val vibrator = ApplicationProvider.getApplicationContext<Context>().getSystemService(Vibrator::class.java)
    private val reached = mutableListOf<Any?>()

    @Before
    fun load() {
        Hooks.reset()
        assertTrue(ModuleLoader.entryClasses(javaClass.classLoader).contains(HapticModule::class.java.name))
        ModuleLoader.startApp(listOf(HapticModule()), "com.example.app", "com.example.app", javaClass.classLoader)
        // Runs after the module's hook, just before the original.
        object : XposedModule() {}.hook(vibrate).setPriority(0).intercept { reached += it.getArg(0); it.proceed() }
    }

    @Test
    fun enabledFileRebuildsTheEffectThroughIDroidHaptics() {
        File(HapticConfig.CONF).writeText("enabled=true\n")
        Hooks.invoke(vibrate, vibrator, VibrationEffect.createOneShot(20, 128))
        // Strength 0.5 at 216 Hz; Robolectric's vibrator has no primitives and no amplitude
        // control, so IDroidHaptics plays it as the predefined click.
        assertEquals(listOf(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)), reached)
    }

    @Test
    fun vibrateLongPlaysTheComputedTapInsteadOfTheDuration() {
        File(HapticConfig.CONF).writeText("enabled=true\n")
        Hooks.invoke(Vibrator::class.java.getDeclaredMethod("vibrate", Long::class.javaPrimitiveType), vibrator, 20L)
        // Strength 0.7 at 216 Hz, played as the predefined click; the 20 ms original is skipped, and
        // the module's VibrationEffect hook does not see the tap again.
        assertEquals(VibrationEffect.EFFECT_CLICK, shadowOf(vibrator).effectId)
        assertNotEquals(20L, shadowOf(vibrator).milliseconds)
        assertEquals(emptyList<Any?>(), reached)
    }

    @Test
    fun withoutTheFileTheOriginalGetsTheAppsEffect() {
        val effect = VibrationEffect.createOneShot(20, 128)
        Hooks.invoke(vibrate, vibrator, effect)
        assertEquals(listOf(effect), reached)
    }
}
