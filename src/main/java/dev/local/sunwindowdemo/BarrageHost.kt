/*
 * Shows notifications as barrage, single lines of text crossing the top third of the screen,
 * while GameModeHost reports a listed game being played. It reads the barrage settings through
 * the app's provider, again on every BARRAGE_CHANGED from the app (GameModeStore sends one too
 * when the game list changes). A notification qualifies when BarrageState.enabled and admissible
 * pass; SystemUI then drops its heads-up (suppress, asked by BarrageHeadsUp) and notification()
 * queues it. Up to the set number of lines play at once, each on a free track, in the set colour,
 * size and speed, and a message that has crossed is added to the app's barrage history. Queue and
 * windows change on the main looper only.
 */
package dev.local.sunwindowdemo

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import dev.local.sunwindowdemo.core.HostSnapshot
import dev.local.sunwindowdemo.core.ModuleIdentity
import dev.local.sunwindowdemo.features.barrage.BarrageState
import dev.local.sunwindowdemo.features.barrage.BarrageStore
import java.util.concurrent.Executors

internal class BarrageHost(private val context: Context, private val game: GameModeHost) : AutoCloseable {
    private class Item(val key: String, val delivery: BarrageState.Delivery, val postTime: Long, val packageName: String)

    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val wm = context.getSystemService(WindowManager::class.java)
    private val state = BarrageState()
    private val queue = ArrayDeque<Item>()
    private val playing = LinkedHashMap<View, IntRange>()
    private var window: FrameLayout? = null
    private var registered = false
    // Volatile because suppress is asked on SystemUI's heads-up path.
    @Volatile private var settings: Bundle? = null
    @Volatile private var suspended = true
    @Volatile private var closed = false

    private val retrySettings = Runnable { load() }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(received: Context, intent: Intent) {
            // Honoured only from the app that owns the settings.
            val owner = runCatching {
                context.packageManager.getApplicationInfo(ModuleIdentity.CURRENT.packageName(), 0).uid
            }.getOrNull()
            if (owner != null && sentFromUid == owner) load()
        }
    }

    fun start() {
        context.registerReceiver(receiver, IntentFilter(BarrageStore.CHANGED), null, main, Context.RECEIVER_EXPORTED)
        registered = true
        load()
    }

    private fun load() {
        if (closed) return
        main.removeCallbacks(retrySettings)
        worker.execute {
            val snapshot = HostSnapshot.open(context, "barrage")
            val result = snapshot.read {
                context.contentResolver.call(Uri.parse("content://" + BarrageStore.AUTHORITY), "read", null, null)
            }
            if (result.report()) Log.w("NativeComplements", "BARRAGE_SETTINGS " + result.summary())
            main.post {
                if (closed) return@post
                settings = result.config()
                check()
                if (!result.live()) main.postDelayed(retrySettings, snapshot.retryDelay(3_000L))
            }
        }
    }

    /** Takes the host's screen facts; what suspends barrage is BarrageState.shouldSuspend's rule. */
    fun environment(systemOverlay: Boolean, title: String?, keyboard: Boolean, menu: Boolean, waiting: Boolean) {
        suspended = BarrageState.shouldSuspend(systemOverlay, title.orEmpty(), keyboard, menu, waiting)
        main.post { check() }
    }

    private fun on() = BarrageState.enabled(closed, suspended, settings?.getBoolean("enabled") == true, game.playing())

    fun suppress(notification: StatusBarNotification): Boolean = on() && BarrageState.admissible(
        notification.user == Process.myUserHandle(),
        notification.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0,
        notification.isOngoing,
        notification.notification.visibility == Notification.VISIBILITY_SECRET,
        notification.notification.category.orEmpty(),
    )

    /** Queues a qualifying notification unless the same delivery was already seen for its key. */
    fun notification(notification: StatusBarNotification) {
        if (closed || !suppress(notification)) return
        val extras = notification.notification.extras
        val delivery = BarrageState.Delivery(
            extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty(),
            extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty(),
            notification.notification.`when`,
        )
        if (state.observe(notification.key, delivery, notification.postTime) || !BarrageState.canEnqueue(queue.size)) return
        queue.addLast(Item(notification.key, delivery, notification.postTime, notification.packageName))
        play()
    }

    /** Drops everything on screen and queued once barrage no longer applies. */
    private fun check() {
        if (on()) return
        queue.clear()
        playing.keys.forEach { it.animate().cancel() }
        playing.clear()
        window?.let { runCatching { wm.removeView(it) } }
        window = null
    }

    private fun play() {
        val config = settings ?: return
        while (BarrageState.canPlay(queue.size, playing.size, config.getInt("lines", 3))) {
            val item = queue.removeFirst()
            // A later post for the same key replaced this one while it waited.
            if (!state.current(item.key, item.delivery, item.postTime)) continue
            show(item, config)
        }
    }

    private fun show(item: Item, config: Bundle) {
        val bounds = wm.currentWindowMetrics.bounds
        val root = window ?: FrameLayout(context).also {
            val p = WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, bounds.height() / 3, SystemUiHost.OVERLAY_TYPE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT,
            )
            p.gravity = Gravity.LEFT or Gravity.TOP
            p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            p.setFitInsetsTypes(0)
            p.title = "NativeComplements-barrage"
            try {
                SystemUiHost.trust(p)
                wm.addView(it, p)
                window = it
            } catch (failure: RuntimeException) {
                // Forgetting the delivery lets a repost of it show.
                state.displayFailed(item.key, item.delivery, item.postTime)
                Log.w("NativeComplements", "BARRAGE_WINDOW_FAILED", failure)
                return
            }
        }
        val line = TextView(context)
        line.text = listOf(item.delivery.sender, item.delivery.text).filter { it.isNotEmpty() }.joinToString("：")
        line.setTextColor(config.getInt("color"))
        line.textSize = config.getInt("size").toFloat()
        line.setShadowLayer(4f, 0f, 1f, Color.BLACK)
        line.maxLines = 1
        line.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val gap = (4 * context.resources.displayMetrics.density).toInt()
        val top = BarrageState.trackTop(0, bounds.height() / 3, line.measuredHeight, gap, playing.values.toList())
        playing[line] = top until top + line.measuredHeight
        root.addView(line, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = top })
        line.translationX = bounds.width().toFloat()
        // Speed is a percentage: at 100 a line takes 8 s to cross, at 200 it takes 4 s.
        line.animate()
            .translationX(-line.measuredWidth.toFloat())
            .setDuration(8_000L * 100 / config.getInt("speed", 100))
            .setInterpolator(LinearInterpolator())
            .withEndAction { finished(line, item) }
            .start()
    }

    private fun finished(line: View, item: Item) {
        if (playing.remove(line) == null) return
        window?.removeView(line)
        val history = Bundle()
        history.putString("package", item.packageName)
        history.putLong("time", item.delivery.time)
        history.putString("app", runCatching {
            context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(item.packageName, 0)).toString()
        }.getOrDefault(""))
        history.putString("source", item.delivery.sender)
        history.putString("text", item.delivery.text)
        worker.execute {
            runCatching {
                context.contentResolver.call(Uri.parse("content://" + BarrageStore.AUTHORITY), "history", null, history)
            }.onFailure { Log.w("NativeComplements", "BARRAGE_HISTORY_FAILED " + it.javaClass.simpleName) }
        }
        if (playing.isEmpty() && queue.isEmpty()) {
            window?.let { runCatching { wm.removeView(it) } }
            window = null
        }
        play()
    }

    override fun close() {
        closed = true
        main.removeCallbacks(retrySettings)
        if (registered) {
            runCatching { context.unregisterReceiver(receiver) }
            registered = false
        }
        check()
        worker.shutdownNow()
    }
}
