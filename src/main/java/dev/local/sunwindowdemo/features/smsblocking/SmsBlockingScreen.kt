/*
 * Renders the SMS blocking settings for two SIM slots, or the list of blocked-message records,
 * depending on showRecords. The config Bundle, the record list, the detected SIMs and both
 * permission flags are read from SmsBlockingStore and the system into Compose state. They are
 * re-read on resume, on preference changes, on subscription changes and after permission prompts.
 * Every edit is written through a SmsBlockingStore setter without touching local state, so the
 * screen shows the new value only after the preference listener or a later refresh reads it back.
 * The dialogs at the end are driven by nullable state: a non-null value shows a dialog, and
 * resetting it to null closes it.
 */
package dev.local.sunwindowdemo.features.smsblocking

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.telephony.SubscriptionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.Hint
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.ToggleRow
import java.text.DateFormat
import java.util.Date

/**
 * Stateful screen entry. When showRecords is false the settings form is shown; when true only the
 * records list and its clear button are shown. bottomInset is added to the fixed 24dp bottom
 * padding, and onRecords is invoked by the record-count row in the settings form.
 */
@Composable
fun SmsBlockingScreen(
    showRecords: Boolean = false,
    bottomInset: Dp = 0.dp,
    onRecords: () -> Unit = {},
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The whole config is one Bundle read by string keys such as "sim1_patterns" or
    // "sim2_reject_all". It is replaced as a whole on every reload, so no field is ever updated on
    // its own.
    var config by remember { mutableStateOf(SmsBlockingStore.readConfig(context)) }
    var records by remember { mutableStateOf(SmsBlockingStore.readRecords(context).toList()) }
    var sims by remember { mutableStateOf(activeSims(context)) }
    // The READ_PHONE_STATE grant decides whether SIMs can be listed, whether the subscription
    // listener is registered, and which detail text each slot shows. The grant is re-checked by
    // refresh().
    var permission by remember { mutableStateOf(context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) }
    var contactsPermission by remember { mutableStateOf(context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) }
    // A non-null value opens RuleDialog. The index is null when adding a rule and holds the list
    // position when editing one.
    var ruleEdit by remember { mutableStateOf<RuleEdit?>(null) }
    var clearingRecords by remember { mutableStateOf(false) }
    var selectedRecord by remember { mutableStateOf<Bundle?>(null) }
    // Turning reject-all on only stores the slot here, and the store write happens after the
    // confirmation dialog. Turning it off writes at once.
    var confirmRejectAllSlot by remember { mutableStateOf<Int?>(null) }
    // Set from the last phone-permission result, so the shortcut to the app settings page appears
    // only after the user has denied the prompt.
    var hadPermissionDenied by remember { mutableStateOf(false) }
    // Re-reads every piece of state from the store and the system. It also clears selectedRecord,
    // because the bundle shown in the detail dialog may no longer be in the reloaded records.
    fun refresh() {
        config = SmsBlockingStore.readConfig(context)
        records = SmsBlockingStore.readRecords(context).toList()
        selectedRecord = null
        sims = activeSims(context)
        contactsPermission =
            context.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED
        permission = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
    }
    // The slot is zero-based here. The store setters get the complete new array, so callers always
    // pass the whole edited list, not a single change.
    fun saveList(slot: Int, keyword: Boolean, values: List<String>) {
        if (keyword) SmsBlockingStore.setKeywords(context, slot, values.toTypedArray())
        else SmsBlockingStore.setPatterns(context, slot, values.toTypedArray())
    }
    // The key uses the one-based slot number, so slot 1 with keyword true reads "sim2_keywords".
    // If the list changed since it was drawn and the index is now out of range, nothing is
    // written.
    fun deleteRule(slot: Int, keyword: Boolean, index: Int) {
        val name = if (keyword) "sim${slot + 1}_keywords" else "sim${slot + 1}_patterns"
        val list = (config.getStringArray(name) ?: emptyArray()).toMutableList()
        if (index !in list.indices) return
        list.removeAt(index)
        saveList(slot, keyword, list)
    }
    // The callback argument is true when the permission was granted. A denial is remembered so the
    // settings shortcut can be offered.
    val requestPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            hadPermissionDenied = !it
            refresh()
        }
    // After re-reading state, this notifies observers of CONFIG_URI, so anything watching that
    // content URI re-reads the config now that contact access may have changed.
    val requestContacts = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        refresh()
        context.contentResolver.notifyChange(SmsBlockingStore.CONFIG_URI, null)
    }
    // Keyed on permission, so when the phone permission becomes granted the effect is disposed and
    // runs again, and this time it can register the subscription listener.
    DisposableEffect(lifecycle, context, permission) {
        val changeListener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                config = SmsBlockingStore.readConfig(context)
                // Records are only reloaded when they changed or the whole file was cleared.
                if (key == null || key == "records") {
                    // The open detail dialog is closed before the list is replaced, since its
                    // bundle may have been removed.
                    selectedRecord = null
                    records = SmsBlockingStore.readRecords(context).toList()
                }
            }
        val preferences = SmsBlockingStore.preferences(context)
        preferences.registerOnSharedPreferenceChangeListener(changeListener)
        val subscriptionChangedListener =
            object : SubscriptionManager.OnSubscriptionsChangedListener() {
                override fun onSubscriptionsChanged() {
                    refresh()
                }
            }
        // Registration is wrapped in runCatching. If adding the listener throws, this flag stays
        // false and onDispose does not try to remove a listener that was never added.
        var subscriptionObserverRegistered = false
        val subscriptionManager = context.getSystemService(SubscriptionManager::class.java)
        if (permission) {
            subscriptionObserverRegistered =
                runCatching {
                    subscriptionManager.addOnSubscriptionsChangedListener(
                        context.mainExecutor,
                        subscriptionChangedListener,
                    )
                }.isSuccess
        }
        // Refreshing on every resume picks up permission changes made in the system settings page,
        // and any config or record changes made while the screen was in the background.
        val lifecycleObserver =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) refresh()
            }
        lifecycle.addObserver(lifecycleObserver)
        // Every listener registered above is removed here, so a re-run of the effect never leaves
        // two copies of a listener attached.
        onDispose {
            preferences.unregisterOnSharedPreferenceChangeListener(changeListener)
            if (subscriptionObserverRegistered) {
                subscriptionManager.removeOnSubscriptionsChangedListener(subscriptionChangedListener)
            }
            lifecycle.removeObserver(lifecycleObserver)
        }
    }
    // The bottom padding grows with the inset: for example, a bottomInset of 56dp gives 24 + 56 =
    // 80dp of space under the last row.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp, bottom = 24.dp + bottomInset),
    ) {
        if (showRecords) {
            if (records.isEmpty()) {
                Hint("暂无拦截记录")
            } else {
                TextButton(onClick = { clearingRecords = true }) {
                    Text("清空记录")
                }
                SettingsGroup {
                    records.forEach { record ->
                        SettingRow(
                            title = record.sender(),
                            subtitle = record.summary(),
                            onClick = { selectedRecord = record },
                        )
                    }
                }
            }
        } else {
            SettingsGroup {
                ToggleRow(
                    title = "启用短信拦截",
                    checked = config.getBoolean("enabled"),
                    onCheckedChange = { SmsBlockingStore.setEnabled(context, it) },
                )
            }

            // This group appears only while READ_PHONE_STATE is missing. The settings-page row is
            // added only after a recorded denial.
            if (!permission) {
                SettingsGroup {
                    SettingRow(
                        title = "识别 SIM 卡",
                        onClick = { requestPermission.launch(Manifest.permission.READ_PHONE_STATE) },
                    )
                    if (hadPermissionDenied) {
                        SettingRow(
                            title = "打开应用权限设置",
                            onClick = {
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:${context.packageName}"),
                                    ),
                                )
                            },
                        )
                    }
                }
            }
            // Unlike the phone group, this group always offers the app settings page next to the
            // prompt, as long as contacts access is missing.
            if (!contactsPermission) {
                SettingsGroup {
                    SettingRow(
                        title = "允许读取系统通讯录",
                        onClick = {
                            requestContacts.launch(Manifest.permission.READ_CONTACTS)
                        },
                    )
                    SettingRow(
                        title = "打开应用权限设置",
                        onClick = {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${context.packageName}"),
                                ),
                            )
                        },
                    )
                }
            }

            // Slots 0 and 1 are always drawn, even when no SIM is detected for a slot; in that
            // case the header falls back to "SIM n".
            repeat(2) { slot ->
                val sim = sims.firstOrNull { it.slot == slot }
                // Only slot 1 can follow SIM 1. When it does, its own toggles are hidden and a
                // read-only summary of SIM 1 is shown instead.
                val follow = slot == 1 && config.getBoolean("sim2_follow_sim1")
                // own always names this slot's keys, while prefix switches to SIM 1's keys when
                // following. For slot 1 that follows, own is "sim2_" and prefix is "sim1_". Inside
                // the not-following branch the two are always equal.
                val own = "sim${slot + 1}_"
                // A following SIM 2 shows the rules of SIM 1.
                val prefix = if (follow) "sim1_" else own
                GroupTitle("SIM ${slot + 1}")
                SettingsGroup {
                    SettingRow(
                        title = sim?.name ?: "SIM ${slot + 1}",
                        subtitle = when {
                            !permission -> "等待电话权限"
                            sim == null -> "此卡槽暂无已启用的 SIM 卡"
                            else -> "已识别 · 卡槽 ${slot + 1}"
                        },
                    )
                    if (slot == 1) {
                        ToggleRow(
                            title = "跟随 SIM 1",
                            checked = follow,
                            onCheckedChange = { SmsBlockingStore.setFollowSim1(context, it) },
                        )
                    }
                    // The reject-all toggle, stranger blocking, verification pass and rule lists
                    // use only this slot's own keys.
                    if (!follow) {
                        val all = config.getBoolean("${own}reject_all")
                        ToggleRow(
                            title = "拦截该卡全部短信",
                            checked = all,
                            onCheckedChange = {
                                if (it) confirmRejectAllSlot = slot
                                else SmsBlockingStore.setRejectAll(context, slot, false)
                            },
                        )
                        // While reject-all is on, the finer options are hidden because every
                        // message on the card is blocked anyway.
                        if (!all) {
                            ToggleRow(
                                title = "拦截陌生发送方",
                                checked = config.getBoolean("${own}reject_strangers"),
                                onCheckedChange = { SmsBlockingStore.setRejectStrangers(context, slot, it) },
                            )
                            ToggleRow(
                                title = "验证码短信放行",
                                checked = config.getBoolean("${own}allow_verification"),
                                onCheckedChange = { SmsBlockingStore.setAllowVerification(context, slot, it) },
                            )
                            val patterns =
                                config.getStringArray("${prefix}patterns") ?: emptyArray()
                            // Edit and delete both carry the row index, which RuleDialog's save
                            // handler and deleteRule use to find the entry again.
                            patterns.forEachIndexed { index, pattern ->
                                SettingRow(
                                    title = pattern,
                                    onClick = {
                                        ruleEdit = RuleEdit(slot, index, pattern, false)
                                    },
                                ) {
                                    IconButton(onClick = { deleteRule(slot, false, index) }) {
                                        Icon(Icons.Default.Delete, contentDescription = "删除 $pattern")
                                    }
                                }
                            }
                            // The arguments are positional: title, no detail, the click handler
                            // that opens an empty add dialog for patterns, and a trailing add
                            // icon.
                            SettingRow(
                                "添加号码或发送方规则",
                                null,
                                {
                                    ruleEdit = RuleEdit(
                                        slot,
                                        null,
                                        "",
                                        false,
                                    )
                                },
                                { Icon(Icons.Default.Add, contentDescription = null) },
                            )
                            val keywords =
                                config.getStringArray("${prefix}keywords") ?: emptyArray()
                            keywords.forEachIndexed { index, keyword ->
                                SettingRow(
                                    title = "关键词：$keyword",
                                    onClick = {
                                        ruleEdit = RuleEdit(slot, index, keyword, true)
                                    },
                                ) {
                                    IconButton(onClick = { deleteRule(slot, true, index) }) {
                                        Icon(Icons.Default.Delete, contentDescription = "删除 $keyword")
                                    }
                                }
                            }
                            SettingRow(
                                "添加关键词",
                                null,
                                {
                                    ruleEdit = RuleEdit(
                                        slot,
                                        null,
                                        "",
                                        true,
                                    )
                                },
                                { Icon(Icons.Default.Add, contentDescription = null) },
                            )
                        }
                    } else {
                        // Counts and flags are read straight from the sim1_ keys, so this summary
                        // always reflects SIM 1's current settings.
                        SettingRow(
                            title = "当前生效设置",
                            subtitle = if (config.getBoolean("sim1_reject_all")) {
                                "跟随 SIM 1：拦截该卡全部短信"
                            } else {
                                "跟随 SIM 1：${(config.getStringArray("sim1_patterns") ?: emptyArray()).size} 条号码规则、${(config.getStringArray("sim1_keywords") ?: emptyArray()).size} 条关键词；陌生拦截${if (config.getBoolean("sim1_reject_strangers")) "开" else "关"}；验证码放行${if (config.getBoolean("sim1_allow_verification")) "开" else "关"}"
                            },
                        )
                    }
                }
            }
            GroupTitle("记录")
            SettingsGroup {
                SettingRow(
                    title = "拦截记录",
                    subtitle = "${records.size} 条",
                    onClick = onRecords,
                )
            }
        }
    }

    // The save lambda returns an error message to show in the dialog, or null to close it.
    // RuleDialog has already trimmed and normalized the value before calling it.
    when (val edit = ruleEdit) {
        null -> Unit
        else -> RuleDialog(
            slot = edit.slot,
            keyword = edit.keyword,
            index = edit.index,
            initial = edit.value,
            onDismiss = { ruleEdit = null },
        ) { value ->
            val name = if (edit.keyword) "sim${edit.slot + 1}_keywords" else "sim${edit.slot + 1}_patterns"
            val list = (config.getStringArray(name) ?: emptyArray()).toMutableList()
            // A duplicate is rejected unless it is the entry being edited. When editing index 2, a
            // match at 2 passes and a match at 0 is rejected.
            val duplicate = list.indexOf(value)
            if (duplicate >= 0 && (edit.index == null || duplicate != edit.index)) {
                return@RuleDialog "规则已存在"
            }
            // The 100-entry cap applies only to additions, so a full list can still have its
            // entries edited in place.
            if (edit.index == null && list.size >= 100) {
                return@RuleDialog "每张卡最多保存 100 条"
            }
            if (edit.index == null) {
                list += value
            } else if (edit.index in list.indices) {
                list[edit.index] = value
            } else {
                return@RuleDialog "规则已不存在"
            }
            saveList(edit.slot, edit.keyword, list)
            // Returning null tells RuleDialog the rule was stored, and RuleDialog then calls
            // onDismiss, which clears ruleEdit.
            null
        }
    }
    // The stored slot is the one whose reject-all toggle was turned on. Confirming writes the
    // flag, and dismissing leaves it off.
    when (val slot = confirmRejectAllSlot) {
        null -> Unit
        else -> AlertDialog(
            onDismissRequest = { confirmRejectAllSlot = null },
            confirmButton = {
                TextButton(onClick = {
                    SmsBlockingStore.setRejectAll(
                        context, slot, true,
                    )
                    confirmRejectAllSlot = null
                }) { Text("确定拦截") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRejectAllSlot = null }) { Text("取消") }
            },
            title = { Text("拦截 SIM ${slot + 1} 的全部短信？") },
            text = { Text("开启后，该卡收到的全部短信都会被拦截。") },
        )
    }
    // Confirming clears the selection and asks the store to clear the records. The list itself is
    // reloaded by the preference listener or the next refresh, not here.
    if (clearingRecords) {
        AlertDialog(
            onDismissRequest = { clearingRecords = false },
            confirmButton = {
                TextButton(onClick = {
                    selectedRecord = null
                    SmsBlockingStore.clearRecords(context)
                    clearingRecords = false
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = {
                    clearingRecords = false
                }) { Text("取消") }
            },
            title = { Text("清空拦截记录？") },
        )
    }
    // The body scrolls inside a box at most 400dp tall, and it sits in a SelectionContainer so the
    // text can be copied. A missing or empty body shows a placeholder.
    when (val record = selectedRecord) {
        null -> Unit
        else -> AlertDialog(
            onDismissRequest = { selectedRecord = null },
            confirmButton = { TextButton(onClick = { selectedRecord = null }) { Text("关闭") } },
            title = { Text("拦截详情") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 400.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(record.sender(), style = MaterialTheme.typography.titleMedium)
                    Text(record.summary(), style = MaterialTheme.typography.bodySmall)
                    SelectionContainer {
                        Text(record.getString("body").orEmpty().ifEmpty { "未记录到正文" })
                    }
                    // The body_truncated flag is read from the record, and this line tells the
                    // user the shown body is cut at 700 characters.
                    if (record.getBoolean("body_truncated")) {
                        Text("正文超过700字符，仅显示前700字符", style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }
}

/**
 * Add/edit dialog for one rule. It trims and normalizes the input through SmsBlockingRules, hands
 * the result to onSave, and stays open showing the returned or thrown message until a save
 * succeeds.
 */
@Composable
private fun RuleDialog(
    slot: Int,
    keyword: Boolean,
    index: Int?,
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> String?,
) {
    // Keyed on initial, so opening the dialog for a different rule starts from that rule's text
    // instead of the previous draft.
    var input by remember(initial) {
        mutableStateOf(initial)
    }
    // Any edit in the field clears this message, so a stale error never stays under new input.
    var error by remember { mutableStateOf<String?>(null) }
    fun submit() {
        val draft = input.trim()
        // Whitespace-only input is refused before normalization, with a message that depends on
        // the rule kind.
        if (draft.isEmpty()) {
            error = if (keyword) "请输入关键词" else "请输入号码或发送方规则"
            return
        }
        // A normalizer that throws is treated as invalid input. The exception message is shown,
        // with a generic fallback when it has none.
        runCatching {
            if (keyword) SmsBlockingRules.normalizeKeyword(draft)
            else SmsBlockingRules.normalizePattern(draft)
        }.onSuccess {
            // onSave returns an error message, or null when the rule was stored.
            val failure = onSave(it)
            // The dialog closes only on a null result from onSave. Any other result stays on
            // screen as the field's error.
            if (failure == null) onDismiss() else error = failure
        }.onFailure { error = it.message ?: "规则格式有误" }
    }
    // Patterns get an ASCII keyboard, while keywords use the normal text keyboard so any script
    // can be entered.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = ::submit) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = {
            Text("${if (index == null) "添加" else "编辑"} SIM ${slot + 1} ${if (keyword) "关键词" else "号码规则"}")
        },
        text = {
            TextField(
                value = input,
                onValueChange = {
                    input = it
                    error = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(if (keyword) "正文关键词" else "号码或发送方") },
                isError = error != null, singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (keyword) KeyboardType.Text
                    else KeyboardType.Ascii,
                ),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    focusedIndicatorColor = MaterialTheme.colorScheme.primary,
                    unfocusedIndicatorColor = MaterialTheme.colorScheme.outline,
                ),
                supportingText = {
                    error?.let {
                        Text(
                            it,
                        )
                    }
                },
            )
        },
    )
}

/**
 * Returns an empty list when READ_PHONE_STATE is not granted or the subscription lookup throws.
 * Only subscriptions in slot 0 or 1 are kept, matching the two slots the screen draws.
 */
private fun activeSims(context: Context): List<SimEntry> {
    if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
        PackageManager.PERMISSION_GRANTED
    ) return emptyList()
    return runCatching {
        context.getSystemService(SubscriptionManager::class.java).activeSubscriptionInfoList
            .orEmpty()
            .filter { it.simSlotIndex in 0..1 }
            .map {
                SimEntry(
                    slot = it.simSlotIndex,
                    name = it.displayName.toString(),
                    subscriptionId = it.subscriptionId,
                )
            }
    }.getOrDefault(emptyList())
}

/**
 * Falls back to a placeholder when the sender is missing or blank.
 */
private fun Bundle.sender(): String = getString("sender").orEmpty().ifBlank { "未知发送方" }

private fun Bundle.summary(): String {
    // A blank sim_label falls back to the slot number: slot_index 0 gives "SIM 1". A missing
    // slot_index reads as 0 from the Bundle and also gives "SIM 1".
    val sim = getString("sim_label").orEmpty().ifBlank { "SIM ${getInt("slot_index") + 1}" }
    // Known reason codes become readable text, and keyword and pattern hits include the matched
    // text. An unknown code is shown as stored.
    val reason = when (getString("reason")) {
        "keyword" -> "命中关键词 ${getString("matched_pattern").orEmpty()}"
        "pattern" -> "匹配规则 ${getString("matched_pattern").orEmpty()}"
        "stranger" -> "陌生发送方（不在系统通讯录）"
        "all_sms" -> "拦截该卡全部短信"
        else -> getString("reason").orEmpty()
    }
    // time is read as epoch milliseconds. A record without it reads 0 and shows the epoch start in
    // the device's locale and time zone.
    val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(getLong("time")))
    return "$sim · $reason\n$time"
}
