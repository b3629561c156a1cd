package dev.local.sunwindowdemo.features.idroidhaptic

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import androidx.test.core.app.ApplicationProvider
import dev.local.sunwindowdemo.LocalTmpFiles
import io.github.libxposed.api.Hooks
import io.github.libxposed.api.ModuleLoader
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
        Hooks.reset()
        assertTrue(ModuleLoader.entryClasses(javaClass.classLoader).contains(AudioColorModule::class.java.name))
        val module = AudioColorModule()
        ModuleLoader.startApp(listOf(module), "com.example.app", "com.example.app", javaClass.classLoader)
        File(AudioColorModule.CONF).writeText("enabled=true\npreset=warm\n")
        val builder = AudioTrack.Builder()
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(48000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
            .setBufferSizeInBytes(4096)
            .setSessionId(context.getSystemService(AudioManager::class.java).generateAudioSessionId())
        val track = Hooks.invoke(AudioTrack.Builder::class.java.getDeclaredMethod("build"), builder) as AudioTrack
        assertTrue(module.logLines().toString(),
            "I/AmadeusIDroidAudio: ATTACH session=${track.audioSessionId} preset=warm via=builder" in module.logLines())
    }
}
