package dev.local.sunwindowdemo.features.idroidhaptic

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.audiofx.DynamicsProcessing
import androidx.test.core.app.ApplicationProvider
import dev.local.sunwindowdemo.LocalTmpFiles
import io.github.libxposed.api.Hooks
import io.github.libxposed.api.ModuleLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * AudioColorModule, listed in java_init.list and loaded by the stand-in into an app
 * process, on an AudioTrack.Builder.build routed through its hook. Robolectric's audio effects of
 * SDK 35 are not recorded by its shadows, so the module's log line tells the attach.
 */
@RunWith(RobolectricTestRunner::class)
class AudioColorModuleTest {
    @get:Rule
    val tmp = LocalTmpFiles("idroid_audio.conf")

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun builtTrackGetsItsProcessing() {
        val (module, track) = buildTrack("enabled=true\npreset=warm\n")
        assertTrue(module.logLines().toString(),
            "I/AmadeusIDroidAudio: ATTACH session=${track.audioSessionId} preset=warm via=builder" in module.logLines())
    }

    @Test
    fun compressorAndLimiterGetTheirValuesInPlace() {
        val (module, track) = buildTrack("enabled=true\n")
        val effects = AudioColorModule::class.java.getDeclaredField("effects").apply { isAccessible = true }.get(module)
        val effect = (effects as Map<*, *>)[track.audioSessionId] as DynamicsProcessing
        val low = effect.getMbcBandByChannelIndex(0, 0)
        assertTrue(effect.getMbcByChannelIndex(0).isEnabled)
        assertEquals(220f, low.cutoffFrequency, 0.1f)
        assertEquals(-23.1f, low.threshold, 0.01f)
        assertEquals(1.45f, low.ratio, 0.01f)
        val limiter = effect.getLimiterByChannelIndex(0)
        assertTrue(limiter.isEnabled)
        assertEquals(-1.5f, limiter.threshold, 0.01f)
        assertEquals(0f, limiter.postGain, 0.01f)
    }

    private fun buildTrack(conf: String): Pair<AudioColorModule, AudioTrack> {
        Hooks.reset()
        assertTrue(ModuleLoader.entryClasses(javaClass.classLoader).contains(AudioColorModule::class.java.name))
        val module = AudioColorModule()
        ModuleLoader.startApp(listOf(module), "com.example.app", "com.example.app", javaClass.classLoader)
        File(AudioColorModule.CONF).writeText(conf)
        val builder = AudioTrack.Builder()
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(48000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
            .setBufferSizeInBytes(4096)
            .setSessionId(context.getSystemService(AudioManager::class.java).generateAudioSessionId())
        return module to Hooks.invoke(AudioTrack.Builder::class.java.getDeclaredMethod("build"), builder) as AudioTrack
    }
}
