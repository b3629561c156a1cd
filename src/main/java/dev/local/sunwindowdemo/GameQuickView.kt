/*
 * Hosts a Compose game quick panel inside a FrameLayout and ties its slider, media and
 * quick-action state holders to the view's attachment and visibility. Each attach without a live
 * composition builds an OverlayComposition. Every attach, visibility and detach event then applies
 * one rule: the holders run only while a composition exists and the view is attached, shown and in
 * a visible window, with no failure or suspension. Errors and detach both tear the composition
 * down.
 */
package dev.local.sunwindowdemo

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import dev.local.sunwindowdemo.core.ui.ComplementsTheme

internal class GameQuickView(
    context: Context,
    actions: List<QuickActionCatalog.Action>,
    quick: (String) -> Unit,
    private val themeChanged: (ColorScheme) -> Unit = {},
) : FrameLayout(context) {
    // Set when a composition reports an error and never cleared in this class, so later
    // syncVisibility calls keep the holders closed.
    private var failed = false
    private var suspended = false
    private var owner: OverlayComposition? = null
    // Identity of the current composition, compared by reference in its error callback and nulled
    // on detach.
    private var compositionToken: Any? = null
    internal val sliders = GameSliderState(context)
    private val media = GameMediaState(context)
    private val quickState = GameQuickState(context)
    // Icons are rendered once, at construction, to 96×96 bitmaps; an action with no icon gets a
    // null image.
    private val entries = actions.map {
        GameQuickItem(
            it.id(),
            it.label(),
            QuickActionCatalog.icon(context, it)?.toBitmap(96, 96)?.asImageBitmap(),
        )
    }
    private val action = quick

    // Visibility callbacks may arrive from the superclass constructor before the fields are set up.
    private var ready = false

    init {
        ready = true
    }

    // Nothing here resets suspended, so after this call taps are ignored and visibility changes
    // can never restart the holders.
    internal fun suspendControls() {
        suspended = true
        sliders.close()
        media.close()
        quickState.close()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detach nulls owner, so every fresh attach builds a new composition with its own token.
        if (owner == null) {
            val token = Any()
            compositionToken = token
            val host = OverlayComposition(context) { error ->
                Log.w("NativeComplements", "GAMEMODE_COMPOSITION", error)
                // Posted so the teardown runs on the view's message queue rather than inside the
                // composition's error report.
                post {
                    // Ignore failures reported by a composition that has already been discarded.
                    if (compositionToken === token) {
                        failed = true
                        sliders.close()
                        media.close()
                        quickState.close()
                        owner?.close()
                        owner = null
                        removeAllViews()
                    }
                }
            }
            owner = host
            try {
                addView(
                    host.view {
                        ComplementsTheme {
                            val scheme = MaterialTheme.colorScheme
                            // Reports the current scheme after every successful recomposition, so
                            // the callback follows theme changes.
                            SideEffect { themeChanged(scheme) }
                            GameQuickContent(
                                sliders,
                                media,
                                entries,
                                { id ->
                                    if (!suspended && isShown) {
                                        gameQuickFeedback(this@GameQuickView)
                                        action(id)
                                        quickState.refresh()
                                    }
                                },
                                quickState.states,
                            )
                        }
                    },
                    LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT,
                    ),
                )
            } catch (error: RuntimeException) {
                Log.w("NativeComplements", "GAMEMODE_COMPOSITION", error)
                // With owner nulled, the syncVisibility call below closes the holders instead of
                // starting them.
                host.close()
                owner = null
            }
        }
        syncVisibility()
    }

    private fun syncVisibility() {
        if (!ready) return
        // For example, an attached and shown view whose window visibility is GONE closes all three
        // holders.
        if (failed || suspended || owner == null || !isAttachedToWindow || !isShown || windowVisibility != View.VISIBLE) {
            sliders.close()
            media.close()
            quickState.close()
        } else {
            sliders.start()
            media.start()
            quickState.start()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (ready) syncVisibility()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (ready) syncVisibility()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (ready) {
            if (isVisible) {
                syncVisibility()
            } else {
                // A hidden aggregate alone is enough to close, so the other conditions are not
                // checked.
                sliders.close()
                media.close()
                quickState.close()
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Clearing the token first turns any failure handler still queued by post into a no-op.
        compositionToken = null
        sliders.close()
        media.close()
        quickState.close()
        owner?.close()
        owner = null
        // The children have just been detached from the window; removeAllViews would detach them a
        // second time, which the ComposeView does not survive, so they are only dropped.
        detachAllViewsFromParent()
        super.onDetachedFromWindow()
    }
}
