/*
 * Lets a ComposeView run outside any activity by supplying the lifecycle, saved state and
 * recomposer an activity would normally provide. view() wires these up in order and moves the
 * lifecycle from CREATED to RESUMED, and close() tears them down, so view() is expected to run
 * once and before close().
 */
package dev.local.sunwindowdemo

import android.content.ComponentCallbacks
import android.content.Context
import android.view.ContextThemeWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Hosts a [ComposeView] outside an activity, acting as its own lifecycle and
 * saved-state owner. Errors from the composition's coroutines go to [failed];
 * call [close] to dispose the view and cancel its recomposer.
 */
class OverlayComposition(
    private val context: Context,
    private val failed: (Throwable) -> Unit,
) : LifecycleOwner, SavedStateRegistryOwner, AutoCloseable {
    /**
     * Starts at INITIALIZED, and only view() and close() move it.
     */
    private val registry = LifecycleRegistry(this)
    private val saved = SavedStateRegistryController.create(this)
    /**
     * Set by view() and read by close(), and all three stay null if view() never ran.
     */
    private var compose: ComposeView? = null
    private var recomposer: Recomposer? = null
    private var scope: CoroutineScope? = null

    override val lifecycle: Lifecycle = registry
    override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry

    fun view(content: @Composable () -> Unit): ComposeView {
        // performAttach needs the lifecycle still at INITIALIZED, so it runs before the state
        // change below, and view() can work only once per instance.
        saved.performAttach()
        saved.performRestore(null)
        registry.currentState = Lifecycle.State.CREATED
        // Resources come from the package named by Wire.PKG but use this context's current
        // configuration, so locale and screen settings match the caller.
        val resources = context.createPackageContext(Wire.PKG, 0)
            .createConfigurationContext(context.resources.configuration)
        val themed = object : ContextThemeWrapper(
            resources,
            R.style.Theme_NativeComplements,
        ) {
            // Keeps getApplicationContext returning the caller's application rather than one
            // reached through the package context.
            override fun getApplicationContext(): Context =
                this@OverlayComposition.context.applicationContext

            // ComposeView registers component callbacks on its context. The package context has
            // no application in this process, so they go to the caller's application too.
            override fun registerComponentCallbacks(callback: ComponentCallbacks) =
                applicationContext.registerComponentCallbacks(callback)

            override fun unregisterComponentCallbacks(callback: ComponentCallbacks) =
                applicationContext.unregisterComponentCallbacks(callback)
        }
        return ComposeView(themed).also { view ->
            compose = view
            view.setViewTreeLifecycleOwner(this)
            view.setViewTreeSavedStateRegistryOwner(this)
            // AndroidUiDispatcher.Main supplies the frame clock a Recomposer needs, and the
            // SupervisorJob keeps one failed child from cancelling the others.
            val frame = SupervisorJob() + AndroidUiDispatcher.Main
            object :
                AbstractCoroutineContextElement(CoroutineExceptionHandler),
                CoroutineExceptionHandler {
                override fun handleException(context: CoroutineContext, exception: Throwable) {
                    failed(exception)
                }
            }.let { exceptionHandler ->
                val owned = CoroutineScope(frame + exceptionHandler)
                scope = owned
                Recomposer(owned.coroutineContext).also { composer ->
                    recomposer = composer
                    view.setParentCompositionContext(composer)
                    view.setContent(content)
                    // Recomposition happens only while this loop runs, and cancelling the
                    // recomposer or the scope ends it.
                    owned.launch { composer.runRecomposeAndApplyChanges() }
                }
            }
            registry.currentState = Lifecycle.State.RESUMED
        }
    }

    override fun close() {
        compose?.disposeComposition()
        compose = null
        // LifecycleRegistry rejects a move from INITIALIZED straight to DESTROYED, which is where
        // the state still sits if view() never ran.
        if (registry.currentState != Lifecycle.State.INITIALIZED)
            registry.currentState = Lifecycle.State.DESTROYED
        recomposer?.cancel()
        scope?.cancel()
    }
}
