/*
 * Follows the device's active media sessions and reflects one chosen session as Compose state:
 * cover art, whether it is playing, and which transport buttons apply. start() registers a session
 * listener on the main looper and seeds the session list. update() keeps one callback per session
 * token, and every callback and list change leads to render(), which picks a controller and
 * refreshes the state. previous(), next() and toggle() send a command to the picked controller
 * only when its playback state advertises a matching action. Any RuntimeException calls close(),
 * which stops listening, unregisters everything and resets all state to defaults.
 */
package dev.local.sunwindowdemo

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class GameMediaState(context: Context) : AutoCloseable {

    var cover by mutableStateOf<Bitmap?>(null)
        private set

    var playing by mutableStateOf(false)
        private set

    var canPrevious by mutableStateOf(false)
        private set

    var canToggle by mutableStateOf(false)
        private set

    var canNext by mutableStateOf(false)
        private set

    private val main = Handler(Looper.getMainLooper())
    private val manager = context.getSystemService(MediaSessionManager::class.java)
    /**
     * Keyed by session token and kept in insertion order, so when nothing is playing and the
     * earlier pick is gone, render() falls back to the first session registered.
     */
    private val controllers =
        LinkedHashMap<MediaSession.Token, Pair<MediaController, MediaController.Callback>>()
    private val sessions = MediaSessionManager.OnActiveSessionsChangedListener {
        update(it ?: emptyList())
    }
    private var selected: MediaController? = null
    /**
     * Gates update, render and control, so nothing is rebuilt after close() or before start().
     */
    private var listening = false

    @SuppressLint("MissingPermission")
    fun start() {
        // Calling start() again while listening does nothing; after close() the listener can be
        // registered again.
        if (listening) return
        try {
            listening = true
            manager.addOnActiveSessionsChangedListener(sessions, null, main)
            update(manager.getActiveSessions(null))
        } catch (e: RuntimeException) {
            close()
        }
    }

    private fun update(active: List<MediaController>) {
        // A list change arriving after close() must not register new callbacks.
        if (!listening) return
        try {
            val now = active.map { it.sessionToken }.toSet()
            // Filtering before removing avoids changing the map while iterating its key set.
            controllers.keys
                .filter { it !in now }
                .forEach { token ->
                    val (controller, callback) = controllers.remove(token) ?: return@forEach
                    controller.unregisterCallback(callback)
                }

            active.forEach { controller ->
                val token = controller.sessionToken
                // A session already tracked keeps its existing callback, so each controller is
                // registered at most once.
                if (token in controllers) return@forEach
                val callback = object : MediaController.Callback() {
                    override fun onPlaybackStateChanged(state: PlaybackState?) = render()
                    override fun onMetadataChanged(metadata: MediaMetadata?) = render()
                    override fun onSessionDestroyed() {
                        // The identity check ignores a callback whose map entry has already been
                        // removed or replaced.
                        if (!listening || controllers[token]?.second !== this) return
                        controllers.remove(token)?.let { (item, old) -> item.unregisterCallback(old) }
                        render()
                    }
                }
                controllers[token] = controller to callback
                controller.registerCallback(callback, main)
            }
            render()
        } catch (e: RuntimeException) {
            close()
        }
    }

    private fun render() {
        if (!listening) return
        try {
            // Prefer a playing session, then the previously selected one, then any.
            val candidates = controllers.values.map { it.first }
            val picked = candidates.firstOrNull {
                it.playbackState?.state == PlaybackState.STATE_PLAYING
            } ?: candidates.firstOrNull {
                it.sessionToken == selected?.sessionToken
            } ?: candidates.firstOrNull()
            // selected always points at a controller still in the map, or null when none remain.
            selected = picked

            val state = picked?.playbackState
            val actions = state?.actions ?: 0L
            playing = state?.state == PlaybackState.STATE_PLAYING
            canPrevious = actions and PlaybackState.ACTION_SKIP_TO_PREVIOUS != 0L
            canNext = actions and PlaybackState.ACTION_SKIP_TO_NEXT != 0L

            val toggleAction =
                if (playing) PlaybackState.ACTION_PAUSE else PlaybackState.ACTION_PLAY
            // When playing, toggle needs ACTION_PAUSE, otherwise ACTION_PLAY; for example a paused
            // session advertising only ACTION_PLAY_PAUSE still enables the toggle.
            canToggle = actions and toggleAction != 0L ||
                actions and PlaybackState.ACTION_PLAY_PAUSE != 0L

            val data = picked?.metadata
            // The display icon wins over album art, which wins over generic art; a recycled bitmap
            // becomes null.
            cover = (
                data?.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
                    ?: data?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                    ?: data?.getBitmap(MediaMetadata.METADATA_KEY_ART)
                )?.takeUnless { it.isRecycled }
        } catch (e: RuntimeException) {
            close()
        }
    }

    fun previous() {
        control(PlaybackState.ACTION_SKIP_TO_PREVIOUS) { it.skipToPrevious() }
    }

    fun next() {
        control(PlaybackState.ACTION_SKIP_TO_NEXT) { it.skipToNext() }
    }

    fun toggle() {
        try {
            // The pause-or-play choice is made from the selected session's current state, matching
            // the check in render().
            val toggleAction = if (selected?.playbackState?.state == PlaybackState.STATE_PLAYING) {
                PlaybackState.ACTION_PAUSE
            } else {
                PlaybackState.ACTION_PLAY
            }
            control(
                toggleAction,
                PlaybackState.ACTION_PLAY_PAUSE
            ) { item ->
                if (toggleAction == PlaybackState.ACTION_PAUSE) {
                    item.pause()
                } else {
                    item.play()
                }
            }
        } catch (e: RuntimeException) {
            close()
        }
    }

    /**
     * previous() and next() pass no alternative, so only their own action bit can allow the
     * command.
     */
    private fun control(
        action: Long,
        alternative: Long = 0L,
        command: (MediaController.TransportControls) -> Unit
    ) {
        if (!listening) return
        try {
            val item = selected ?: return
            // Only send the command when the session advertises a matching action.
            if ((item.playbackState?.actions ?: 0L) and (action or alternative) == 0L) return
            command(item.transportControls)
        } catch (e: RuntimeException) {
            close()
        }
    }

    /**
     * Each unregister is wrapped in runCatching so one failing controller cannot stop the rest of
     * the reset; calling close() twice is harmless.
     */
    override fun close() {
        if (listening) {
            runCatching { manager.removeOnActiveSessionsChangedListener(sessions) }
        }
        listening = false
        controllers.values.forEach { (controller, callback) ->
            runCatching { controller.unregisterCallback(callback) }
        }
        controllers.clear()
        selected = null
        cover = null
        playing = false
        canPrevious = false
        canToggle = false
        canNext = false
    }
}
