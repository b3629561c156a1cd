/*
 * Runs game mode on the SystemUI side for WindowHostExtras. It reads the game settings through
 * the app's provider, again on every GAMEMODE_CHANGED from the app, and learns the fullscreen app
 * from the host's environment. While that app is a listed game (GameModePolicy.gaming) and the
 * quick panel is on, it shows the handle, a small window holding the pill, at the stored side
 * and position. A touch on the handle opens a GameQuickView beside that edge when it lifts; an
 * inward swipe that starts beside the handle, recognised by GameHandleSwipe on the input path,
 * opens it too. A tap outside the panel, or the game leaving, closes it. State and windows change
 * on the main looper only; input() runs on the input thread and reads area, which is replaced,
 * never changed, because GameHandleSwipe compares areas by identity.
 */
package dev.local.sunwindowdemo

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.compose.ui.graphics.toArgb
import dev.local.sunwindowdemo.core.HostSnapshot
import dev.local.sunwindowdemo.core.ModuleIdentity
import dev.local.sunwindowdemo.features.gamemode.GameHandleGeometry
import dev.local.sunwindowdemo.features.gamemode.GameModePolicy
import dev.local.sunwindowdemo.features.gamemode.GameModeStore
import java.util.concurrent.Executors

internal class GameModeHost(private val context: Context) : AutoCloseable {
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val wm = context.getSystemService(WindowManager::class.java)
    private val swipe = GameHandleSwipe()
    private val density = context.resources.displayMetrics.density
    // Volatile because playing() is also asked from other threads.
    @Volatile private var settings: Bundle? = null
    @Volatile private var game = ""
    @Volatile private var fullscreen = false
    private var handle: View? = null
    private var panel: View? = null
    private var registered = false
    @Volatile private var closed = false
    @Volatile private var area: GameHandleSwipe.Area? = null

    private val retrySettings = Runnable { load() }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(received: Context, intent: Intent) {
            if (GameModeStore.CHANGED == intent.action) {
                // Honoured only from the app that owns the settings.
                val owner = runCatching {
                    context.packageManager.getApplicationInfo(ModuleIdentity.CURRENT.packageName(), 0).uid
                }.getOrNull()
                if (owner != null && sentFromUid == owner) load()
                return
            }
            // Screen on, off and unlock change whether a game counts as being played.
            update()
        }
    }

    private val callbacks = object : ComponentCallbacks {
        // Posted, so the window metrics read by update already follow the new configuration.
        override fun onConfigurationChanged(newConfig: Configuration) {
            main.post { update() }
        }

        override fun onLowMemory() {}
    }

    fun start() {
        val filter = IntentFilter(GameModeStore.CHANGED)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        context.registerReceiver(receiver, filter, null, main, Context.RECEIVER_EXPORTED)
        context.registerComponentCallbacks(callbacks)
        registered = true
        load()
    }

    /**
     * Reads on the worker through HostSnapshot "gamemode", so a failed read falls back to the last
     * good settings and is retried after the snapshot's delay.
     */
    private fun load() {
        if (closed) return
        main.removeCallbacks(retrySettings)
        worker.execute {
            val snapshot = HostSnapshot.open(context, "gamemode")
            val result = snapshot.read {
                context.contentResolver.call(Uri.parse("content://" + GameModeStore.AUTHORITY), "read", null, null)
            }
            if (result.report()) Log.w("NativeComplements", "GAMEMODE_SETTINGS " + result.summary())
            main.post {
                if (closed) return@post
                settings = result.config()
                update()
                if (!result.live()) main.postDelayed(retrySettings, snapshot.retryDelay(3_000L))
            }
        }
    }

    fun environment(packageName: String, fullscreen: Boolean) {
        main.post {
            if (closed) return@post
            game = packageName
            this.fullscreen = fullscreen
            update()
        }
    }

    /** True while the fullscreen app is a listed game with game mode on, the screen on and unlocked. */
    fun playing(): Boolean {
        val config = settings ?: return false
        return GameModePolicy.gaming(
            config.getBoolean("enabled"),
            config.getStringArrayList("apps").orEmpty().contains(game),
            fullscreen,
            context.getSystemService(PowerManager::class.java).isInteractive,
            context.getSystemService(KeyguardManager::class.java).isKeyguardLocked,
        )
    }

    private fun update() {
        if (closed) return
        val config = settings
        if (config == null || !config.getBoolean("panel") || !playing()) {
            area = null
            hidePanel()
            removeHandle()
            return
        }
        val geometry = GameHandleGeometry.read(context)
        val right = GameModeStore.handleSide(config, geometry.landscape) == GameModeStore.SIDE_RIGHT
        val bounds = geometry.bounds(right, GameModeStore.handlePosition(config, geometry.landscape))
        // The swipe is claimed once it moves inward by the handle's own width.
        val next = if (bounds.isEmpty) null else GameHandleSwipe.Area(
            bounds, geometry.swipeBounds(bounds), right,
            ViewConfiguration.get(context).scaledTouchSlop.toFloat(), bounds.width().toFloat(),
        )
        if (next == area) return
        area = next
        hidePanel()
        removeHandle()
        if (next != null) addHandle(next)
    }

    /**
     * Answers the input hook with GameHandleSwipe's verdict. On CLAIM the host's claim runs at
     * once, cancelling native back and pilfering the pointers, and the panel opens on main; a
     * failed claim is reported to the swipe and rethrown to the hook.
     */
    fun input(event: MotionEvent, claim: Runnable): Int {
        val result = swipe.event(event, area)
        if (result == GameHandleSwipe.CLAIM) {
            try {
                claim.run()
            } catch (failure: Throwable) {
                swipe.claimFailed()
                throw failure
            }
            main.post { showPanel() }
        }
        return result
    }

    private fun params(title: String, width: Int, height: Int, flags: Int) = WindowManager.LayoutParams(
        width, height, SystemUiHost.OVERLAY_TYPE,
        flags or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).also {
        it.gravity = Gravity.LEFT or Gravity.TOP
        it.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        it.setFitInsetsTypes(0)
        it.title = title
        SystemUiHost.trust(it)
    }

    /**
     * A window over the handle bounds holding the white pill at the screen edge. It takes the
     * touches that start on it, which GameHandleSwipe leaves alone, and opens the panel when one
     * lifts.
     */
    private fun addHandle(area: GameHandleSwipe.Area) {
        val pill = View(context)
        pill.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 3f * density
        }
        val view = FrameLayout(context)
        view.addView(pill, FrameLayout.LayoutParams(
            minOf((GameHandleGeometry.BAR_WIDTH_DP * density).toInt(), area.handle.width()),
            minOf((GameHandleGeometry.BAR_HEIGHT_DP * density).toInt(), area.handle.height()),
            Gravity.CENTER_VERTICAL or if (area.right) Gravity.RIGHT else Gravity.LEFT,
        ))
        view.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP) showPanel()
            true
        }
        val p = params(
            "NativeComplements-game-handle", area.handle.width(), area.handle.height(),
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        )
        p.x = area.handle.left
        p.y = area.handle.top
        try {
            wm.addView(view, p)
            handle = view
        } catch (failure: RuntimeException) {
            Log.w("NativeComplements", "GAMEMODE_HANDLE_FAILED", failure)
        }
    }

    /**
     * A full-screen window whose empty part closes the panel on a tap; the panel sits on the
     * handle's side and shows the chosen quick actions in their stored order. Actions other than
     * toggles need the screen or another app, so the panel is closed for them, posted so the tap
 * that runs them finishes first.
     */
    private fun showPanel() {
        val current = area
        val config = settings
        if (closed || panel != null || current == null || config == null) return
        val actions = config.getStringArrayList("quick").orEmpty().mapNotNull { QuickActionCatalog.find(it) }
        val content = FrameLayout(context)
        content.setOnClickListener {}
        val quick = GameQuickView(context, actions, { id ->
            if (id !in GameQuickState.TOGGLE_IDS) main.post { hidePanel() }
            SystemUiHost.live?.quickAction(id)
        }) { scheme ->
            content.background = GradientDrawable().apply {
                setColor(scheme.surface.toArgb())
                cornerRadius = 28f * density
            }
        }
        content.addView(quick, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val root = FrameLayout(context)
        root.setOnClickListener { hidePanel() }
        val margin = (16 * density).toInt()
        root.addView(content, FrameLayout.LayoutParams(
            (320 * density).toInt(), ViewGroup.LayoutParams.MATCH_PARENT,
            if (current.right) Gravity.RIGHT else Gravity.LEFT,
        ).apply { setMargins(margin, margin, margin, margin) })
        val p = params(
            "NativeComplements-game-panel", ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        )
        panel = root
        try {
            wm.addView(root, p)
        } catch (failure: RuntimeException) {
            panel = null
            Log.w("NativeComplements", "GAMEMODE_PANEL_FAILED", failure)
        }
    }

    private fun hidePanel() {
        panel?.let { runCatching { wm.removeView(it) } }
        panel = null
    }

    private fun removeHandle() {
        handle?.let { runCatching { wm.removeView(it) } }
        handle = null
    }

    override fun close() {
        closed = true
        main.removeCallbacks(retrySettings)
        worker.shutdownNow()
        if (registered) {
            runCatching { context.unregisterReceiver(receiver) }
            runCatching { context.unregisterComponentCallbacks(callbacks) }
            registered = false
        }
        area = null
        hidePanel()
        removeHandle()
    }
}
