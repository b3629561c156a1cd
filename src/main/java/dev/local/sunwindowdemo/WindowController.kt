/*
 * Connects a settings screen to a system window backend over broadcasts and exposes the result as
 * Compose state. User actions go through setEnabled, which may ask the backend for its
 * capabilities and waits up to two seconds for a reply before either saving the setting or showing
 * a prompt. Result broadcasts rebuild WindowRuntime, keep the last compatible reply for reopen,
 * and may complete a pending enable check. All state changes run on the main looper, and close
 * must be called once to unregister the listeners and make queued callbacks do nothing.
 */
package dev.local.sunwindowdemo

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import androidx.compose.runtime.mutableStateOf
import dev.local.sunwindowdemo.core.WindowBackendEligibility
import dev.local.sunwindowdemo.features.iconlayers.IconAssets
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Each public property is backed by a mutableStateOf, so assigning it through the private setter
 * recomposes any UI that reads it.
 */
internal class WindowController(private val activity: Activity) {
    private val store = WindowPreferenceStore(activity)
    private val preferencesState = mutableStateOf(store.read())
    private val runtimeState = mutableStateOf(WindowRuntime())
    private val appsState = mutableStateOf<List<LaunchableApp>>(emptyList())
    private val catalogLoadedState = mutableStateOf(false)
    private val enablePromptState = mutableStateOf<String?>(null)
    private val enableCheckingState = mutableStateOf(false)
    private val handler = Handler(Looper.getMainLooper())
    private val enabledWorker = Executors.newSingleThreadExecutor()
    /**
     * Incremented on every loadCatalog call, so only the most recently started load may publish
     * its apps.
     */
    private var catalogGeneration = 0
    private var destroyed = false
    /**
     * A copy of the last compatible result broadcast; reopen reads its recover extras.
     */
    private var recovery: Intent? = null
    /**
     * A random id for the enable check in progress, or null when no check is waiting. The timeout
     * and acceptEnableStatus both depend on it.
     */
    private var enableRequest: String? = null
    private var enableRequestedAt = 0L
    /**
     * Set while a save runs on enabledWorker. setEnabled and confirmEnablePrompt do nothing until
     * the main-thread callback clears it.
     */
    private var enabledSaving = false
    var preferences: WindowPreferences
        get() = preferencesState.value
        private set(value) {
            preferencesState.value = value
        }
    var runtime: WindowRuntime
        get() = runtimeState.value
        private set(value) {
            runtimeState.value = value
        }
    var apps: List<LaunchableApp>
        get() = appsState.value
        private set(value) {
            appsState.value = value
        }
    var catalogLoaded: Boolean
        get() = catalogLoadedState.value
        private set(value) {
            catalogLoadedState.value = value
        }
    var enablePrompt: String?
        get() = enablePromptState.value
        private set(value) {
            enablePromptState.value = value
        }
    var enableChecking: Boolean
        get() = enableCheckingState.value
        private set(value) {
            enableCheckingState.value = value
        }

    /**
     * The runnable re-posts to the main handler, so loadCatalog and catalogGeneration are only
     * touched on the main looper, whichever thread calls it.
     */
    private val iconsReloaded = Runnable {
        handler.post { if (!destroyed) loadCatalog() }
    }

    /**
     * Runs two seconds after an enable request is sent. If no accepted reply has cleared
     * enableRequest by then, the backend is treated as unknown.
     */
    private val enableTimeout = Runnable {
        if (enableRequest != null) {
            finishEnable(FreeformEnablePolicy.Decision.BACKEND_UNKNOWN)
        }
    }

    private val change = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        handler.post { if (!destroyed) preferences = store.read() }
    }
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only result broadcasts from sender uid 1000 are accepted. A protocol value other
            // than 16 marks the backend as incompatible.
            if (intent.action != Wire.RESULT || sentFromUid != Process.SYSTEM_UID) return
            val compatible = intent.getIntExtra("protocol", 0) == Wire.PROTOCOL
            runtime = WindowRuntime(
                received = true,
                compatible = compatible,
                hostConnected = intent.getBooleanExtra("hostConnected", false),
                state = if (compatible) intent.getStringExtra("state") ?: "unknown" else "incompatible",
                platformEnabled = preferences.enabled,
                hasJournal = intent.getBooleanExtra("hasJournal", false),
                status = if (compatible) {
                    intent.getStringExtra("report") ?: "后端已连接"
                } else {
                    "请重启手机，使系统后端与当前模块版本一致。"
                },
                lastTouch = intent.getStringExtra("lastTouch") ?: "尚未收到角落触摸",
            )
            // Runs before the compatibility return, so a pending enable check still sees every
            // reply. matchesStatus decides whether the reply is accepted.
            acceptEnableStatus(intent, sentFromUid)
            if (!compatible) return
            recovery = Intent(intent)
            // A missing hasJournal extra defaults to true here, so trimming happens only when the
            // backend explicitly reports no journal.
            if (runtime.state == "idle" && !intent.getBooleanExtra("hasJournal", true)) {
                TaskTools.trimIdle(activity)
            }
            // Close the settings task once the backend reports an ACTIVE event.
            if (intent.getStringExtra("event") == "ACTIVE" && activity.isTaskRoot) {
                activity.finishAndRemoveTask()
            }
        }
    }

    init {
        store.preferences.registerOnSharedPreferenceChangeListener(change)
        activity.registerReceiver(
            receiver,
            IntentFilter(Wire.RESULT),
            Wire.PERMISSION,
            null,
            Context.RECEIVER_EXPORTED,
        )
        val application = activity.applicationContext
        Wire.clearLegacyNotification(application)
        WindowBackendEligibility.refreshAsync(application)
        IconAssets.onReload(iconsReloaded)
        IconAssets.connect(application)
        loadCatalog()
    }

    private fun loadCatalog() {
        val application = activity.applicationContext
        // Example: two reloads in quick succession take generations 1 and 2. If thread 1 finishes
        // last, 1 no longer equals catalogGeneration and its list is dropped. A load that throws
        // publishes an empty list.
        val generation = ++catalogGeneration
        Thread(
            {
                val packages =
                    runCatching { AppCatalog.load(application) }.getOrDefault(emptyList())
                handler.post {
                    if (!destroyed && generation == catalogGeneration) {
                        apps = packages.map { LaunchableApp(it.pkg, it.label, it.icon) }
                        catalogLoaded = true
                    }
                }
            },
            "settings-app-catalog",
        ).start()
    }

    fun resume() {
        preferences = store.read()
        // The connection is shown as down until a fresh broadcast arrives after check.
        runtime = runtime.copy(hostConnected = false)
        check()
    }

    fun check() {
        runtime = runtime.copy(received = false, compatible = false, status = "正在检查小窗后端…")
        // Removing the pending runnable first keeps repeated checks from stacking timers. Only the
        // newest two-second window can show the no-reply message.
        handler.removeCallbacks(missing)
        Wire.send(activity, "STATUS")
        handler.postDelayed(missing, 2_000L)
    }

    fun boolean(key: String, value: Boolean) {
        if (key == "enabled") setEnabled(value) else store.boolean(key, value)
    }

    fun number(key: String, value: Int) = store.number(key, value)

    fun blocked(packages: Set<String>) = store.blocked(packages)

    fun windowExcludedPackages(packages: Set<String>) = store.windowExcludedPackages(packages)

    /**
     * While a check is pending this passes false, and setEnabled then cancels the check instead of
     * saving.
     */
    fun toggleControl() = setEnabled(!preferences.enabled && !enableChecking)

    fun dismissEnablePrompt() {
        enablePrompt = null
    }

    /**
     * Used when the user chooses to enable despite the prompt's warning. It skips the capability
     * check and saves directly.
     */
    fun confirmEnablePrompt() {
        if (
            destroyed
            || enabledSaving
            || enablePrompt == null
        ) {
            return
        }
        enablePrompt = null
        persistEnabled(true)
    }

    /**
     * The single-thread executor keeps saves in order. Preferences are re-read from the store
     * afterwards rather than taken from value, so the UI shows what was actually written.
     */
    private fun persistEnabled(value: Boolean) {
        enabledSaving = true
        enableChecking = true
        enabledWorker.execute {
            val saved = runCatching {
                if (value) {
                    store.enable()
                } else {
                    store.boolean("enabled", false)
                }
            }
            handler.post {
                if (!destroyed) {
                    enabledSaving = false
                    enableChecking = false
                    preferences = store.read()
                    toast(
                        if (saved.isSuccess) {
                            "已保存；接管资格在下次完整重启生效，当前不会跨版转移窗口。"
                        } else {
                            "保存失败，未确认更改：${saved.exceptionOrNull()?.message}"
                        },
                    )
                }
            }
        }
    }

    /**
     * Returns null when the global setting is absent or cannot be read. The policy then receives
     * null instead of a number.
     */
    private fun globalFreeform(): Int? = try {
        Settings.Global.getInt(activity.contentResolver, "enable_freeform_support")
    } catch (_: Settings.SettingNotFoundException) {
        null
    } catch (_: SecurityException) {
        null
    }

    private fun cancelEnable() {
        enableRequest = null
        enableChecking = false
        handler.removeCallbacks(enableTimeout)
    }

    private fun setEnabled(value: Boolean) {
        if (destroyed || enabledSaving) return
        // Turning off during a pending check only cancels the check; nothing is saved.
        if (enableRequest != null && !value) {
            cancelEnable()
            enablePrompt = null
            return
        }
        cancelEnable()
        enablePrompt = null
        if (!value) {
            persistEnabled(false)
            return
        }
        // Example: a value of 0 or null goes straight to evaluate with no capability and no
        // broadcast. Only a value of 1 starts the asynchronous backend query.
        val settingValue = globalFreeform()
        if (settingValue == 1) {
            enableRequest = UUID.randomUUID().toString()
            enableRequestedAt = SystemClock.elapsedRealtime()
            enableChecking = true
            handler.postDelayed(enableTimeout, 2_000L)
            // If the request cannot be sent, the check ends at once instead of waiting for the
            // timeout.
            if (runCatching { Wire.requestStatus(activity, enableRequest) }.isFailure) {
                finishEnable(FreeformEnablePolicy.Decision.BACKEND_UNKNOWN)
            }
            return
        }
        finishEnable(FreeformEnablePolicy.evaluate(settingValue, null))
    }

    private fun acceptEnableStatus(intent: Intent, senderUid: Int) {
        if (
            !FreeformEnablePolicy.matchesStatus(
                senderUid,
                intent.getIntExtra("protocol", 0),
                intent.getStringExtra("event"),
                enableRequest,
                intent.getStringExtra("requestId"),
                enableRequestedAt,
                SystemClock.elapsedRealtime(),
                2_000L,
            )
        ) {
            return
        }
        val extraKeys = listOf(
            "capabilitiesKnown", "supportsMultiWindow", "supportsFreeform",
            "preflightReady", "ownershipConflict",
        )
        val extras = intent.extras
        // Capabilities count only when every extra is present as a Boolean.
        val typedCapabilityExtras = extras != null &&
            extraKeys.all { key -> extras.get(key) is Boolean }
        val capability = if (typedCapabilityExtras) FreeformEnablePolicy.Capability(
            intent.getBooleanExtra(extraKeys[0], false),
            intent.getBooleanExtra(extraKeys[1], false),
            intent.getBooleanExtra(extraKeys[2], false),
            intent.getBooleanExtra(extraKeys[3], false),
            intent.getBooleanExtra(extraKeys[4], true),
        ) else null
        finishEnable(FreeformEnablePolicy.evaluate(globalFreeform(), capability))
    }

    private fun finishEnable(decision: FreeformEnablePolicy.Decision) {
        // Clearing enableRequest first turns a late timeout into a no-op, so one decision is
        // applied at most once.
        cancelEnable()
        if (decision == FreeformEnablePolicy.Decision.ALLOWED) {
            persistEnabled(true)
            return
        }
        val reason = when (decision) {
            FreeformEnablePolicy.Decision.SETTING_REQUIRED ->
                "未检测到 Freeform 开关已开启。可继续尝试，无法使用时再手动执行："
            FreeformEnablePolicy.Decision.SETTING_UNKNOWN ->
                "无法读取 Freeform 设置。可继续尝试，无法使用时再手动执行："
            FreeformEnablePolicy.Decision.RUNTIME_UNAVAILABLE ->
                "未检测到多窗口能力，可继续开启尝试。"
            FreeformEnablePolicy.Decision.OWNERSHIP_CONFLICT ->
                "其他小窗版本正在接管。请关闭不使用版本的小窗开关后完整重启。"
            FreeformEnablePolicy.Decision.PREFLIGHT_FAILED ->
                "系统后端尚未就绪，请检查模块状态。"
            else ->
                "未收到完整系统能力回应，请检查模块作用域和后端状态。"
        }
        // Only the two setting-related decisions add the shell command that turns the global
        // freeform setting on.
        val command = if (
            decision == FreeformEnablePolicy.Decision.SETTING_REQUIRED ||
            decision == FreeformEnablePolicy.Decision.SETTING_UNKNOWN
        ) "\n\nadb shell settings put global enable_freeform_support 1" else ""
        enablePrompt = reason + command
    }

    /**
     * Shows the setup hint only if no broadcast has set received since the last check.
     */
    private val missing = Runnable {
        if (!runtime.received) runtime = runtime.copy(
            status = "尚未收到系统后端回应。请在 LSPosed 启用模块，勾选系统框架、系统界面和 Pixel 启动器，然后重启手机。",
        )
    }

    fun diagnostic() = TaskTools.openDiagnostic(activity)

    fun restore() = Wire.send(activity, "RESTORE")

    fun reopen() {
        val packageName = recovery?.getStringExtra("recoverPackage")
        val token = recovery?.getStringExtra("recoverToken")
        val component = recovery?.getStringExtra("recoverComponent")?.let(ComponentName::unflattenFromString)
        // The recovery record is used only when the package is allowed, the token is valid and the
        // component belongs to that same package. Otherwise nothing is launched.
        if (
            !Wire.allowedPackage(packageName)
            || !Wire.validToken(token)
            || component == null
            || component.packageName != packageName
        ) {
            toast("没有可重新打开的恢复记录，请先检查后端状态")
            return
        }
        val launch = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(component)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // For this app's own package, the token becomes the intent identifier, so launches with
        // different tokens are treated as distinct intents.
        if (packageName == Wire.PKG) launch.identifier = token
        runCatching {
            activity.startActivity(launch)
            // RESTORE is sent 1.4 seconds after a successful start. A launch failure skips it and
            // shows a toast instead.
            handler.postDelayed({ restore() }, 1_400L)
        }.onFailure { toast("待恢复应用暂时无法打开，请查看诊断信息") }
    }

    private fun toast(message: String) = Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

    fun close() {
        // Setting destroyed first makes already-posted callbacks and the worker's final post do
        // nothing, even if they run after this point.
        destroyed = true
        enabledWorker.shutdown()
        cancelEnable()
        IconAssets.removeOnReload(iconsReloaded)
        handler.removeCallbacksAndMessages(null)
        activity.unregisterReceiver(receiver)
        store.preferences.unregisterOnSharedPreferenceChangeListener(change)
    }
}

/**
 * The window backend as last reported by a result broadcast; the defaults stand until the first
 * reply arrives.
 */
internal data class WindowRuntime(
    val received: Boolean = false,
    val compatible: Boolean = false,
    val hostConnected: Boolean = false,
    val state: String = "unknown",
    val platformEnabled: Boolean = false,
    val hasJournal: Boolean = false,
    val status: String = "",
    val lastTouch: String = "尚未收到角落触摸",
)
