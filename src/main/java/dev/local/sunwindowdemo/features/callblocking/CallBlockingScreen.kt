/*
 * Shows the call-blocking settings screen, which is either the list of blocked-call records or the
 * per-SIM rule settings, chosen by showRecords. Config, records, SIM list and permission flags are
 * read from CallBlockingStore and the system into Compose MutableStates. Three sources keep them
 * fresh, and all of them reread the stores: a shared-preferences listener, a subscription-change
 * listener and an ON_RESUME observer. Toggles and rule edits write straight to CallBlockingStore
 * setters, and config.value is reassigned only by those rereads, so the screen updates through the
 * listener rather than locally. RuleDialog normalizes input through
 * CallBlockingRules.normalizePattern and hands it to the screen's onSave, which returns an error
 * text or null.
 */
package dev.local.sunwindowdemo.features.callblocking

import android.Manifest
import android.annotation.SuppressLint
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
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
import dev.local.sunwindowdemo.features.smsblocking.SimEntry
import java.text.DateFormat
import java.util.Date

/**
 * showRecords picks the record list over the settings, bottomInset is added to the 24dp bottom
 * padding, and onRecords is called when the record-count row is tapped.
 */
@Composable
fun CallBlockingScreen(
  showRecords: Boolean = false,
  bottomInset: Dp = 0.dp,
  onRecords: () -> Unit = {},
) {
  val context = LocalContext.current
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  // config is a Bundle whose keys are read below, such as "enabled", "sim2_follow_sim1" and
  // "simN_patterns" with N being the slot plus one.
  val config = remember { mutableStateOf(CallBlockingStore.readConfig(context)) }
  // Converted to a List so the type matches what refresh and the preference listener assign.
  val records = remember { mutableStateOf(CallBlockingStore.readRecords(context).toList()) }
  // This is an empty list until READ_PHONE_STATE is granted, because activeSims checks the
  // permission first.
  val sims = remember { mutableStateOf(context.activeSims()) }
  // Both permission flags are captured once on first composition; afterwards only refresh updates
  // them.
  val hasPermission = remember {
    mutableStateOf(
      context.checkSelfPermission(
        Manifest.permission.READ_PHONE_STATE,
      ) == PackageManager.PERMISSION_GRANTED,
    )
  }
  val hasContactsPermission = remember {
    mutableStateOf(
      context.checkSelfPermission(
        Manifest.permission.READ_CONTACTS,
      ) == PackageManager.PERMISSION_GRANTED,
    )
  }
  // A non-null value shows RuleDialog; a RuleEdit whose index is null means a new rule, otherwise
  // an edit of that position.
  val editingRule = remember { mutableStateOf<RuleEdit?>(null) }
  val confirmClear = remember { mutableStateOf(false) }
  // This is set only after a refused phone-permission request, and it is what reveals the
  // app-settings shortcut for that permission.
  val permissionDenied = remember { mutableStateOf(false) }

  val permissionLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestPermission(),
  ) { granted ->
    permissionDenied.value = !granted
    context.refresh(config, records, sims, hasContactsPermission, hasPermission)
  }
  val contactsPermissionLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestPermission(),
  ) {
    context.refresh(config, records, sims, hasContactsPermission, hasPermission)
    // The contacts grant changes no preference, so this notifies observers of CONFIG_URI directly.
    context.contentResolver.notifyChange(CallBlockingStore.CONFIG_URI, null)
  }

  // Keyed on hasPermission.value, so granting the phone permission disposes this effect and reruns
  // it, this time registering the subscription listener.
  DisposableEffect(lifecycle, context, hasPermission.value) {
    val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
      config.value = CallBlockingStore.readConfig(context)
      // Config is reread on every change, but records only for the "records" key or a null key,
      // which the listener receives when the preferences are cleared.
      if (key == null || key == "records") {
        records.value = CallBlockingStore.readRecords(context).toList()
      }
    }
    val preferences = CallBlockingStore.preferences(context)
    preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    val subscriptionListener = object : SubscriptionManager.OnSubscriptionsChangedListener() {
      override fun onSubscriptionsChanged() {
        context.refresh(config, records, sims, hasContactsPermission, hasPermission)
      }
    }
    val manager = context.getSystemService(SubscriptionManager::class.java)
    var watchingSubscriptions = false
    // The subscription listener needs the phone permission; runCatching absorbs a throwing
    // registration, and watchingSubscriptions records whether removal is needed on dispose.
    if (hasPermission.value) {
      watchingSubscriptions = runCatching {
        manager.addOnSubscriptionsChangedListener(
          context.mainExecutor,
          subscriptionListener,
        )
      }.isSuccess
    }
    // Resuming rereads everything, which picks up permissions changed in the system settings
    // screen.
    val lifecycleObserver = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) {
        context.refresh(config, records, sims, hasContactsPermission, hasPermission)
      }
    }
    lifecycle.addObserver(lifecycleObserver)
    // All three registrations are removed, so re-keying the effect never stacks duplicate
    // listeners.
    onDispose {
      preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
      if (watchingSubscriptions) {
        manager.removeOnSubscriptionsChangedListener(subscriptionListener)
      }
      lifecycle.removeObserver(lifecycleObserver)
    }
  }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(horizontal = 16.dp)
      .padding(top = 8.dp, bottom = 24.dp + bottomInset),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    if (showRecords) {
      if (records.value.isEmpty()) {
        Hint(
          "暂无拦截记录",
        )
      } else {
        TextButton(onClick = { confirmClear.value = true }) {
          Text("清空记录")
        }
        SettingsGroup {
          records.value.forEach { record ->
            val simLabel = record.getString("sim_label").orEmpty().ifBlank {
              "SIM ${record.getInt("slot_index") + 1}"
            }
            // Known reason codes become readable text, a "pattern" reason appends the matched
            // pattern, and any other code is shown as stored.
            val reason = when (record.getString("reason")) {
              "pattern" -> "匹配规则 ${record.getString("matched_pattern").orEmpty()}"
              "all_calls" -> "拦截全部来电"
              "stranger" -> "陌生号码（不在系统通讯录）"
              else -> record.getString("reason").orEmpty()
            }
            val number = record.getString("number").orEmpty().ifBlank {
              "未知号码"
            }
            // The second line formats the record's epoch-millisecond time with a short date style
            // and a medium time style.
            val detail = "$simLabel · $reason\n" +
              DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.MEDIUM,
              ).format(Date(record.getLong("time")))
            SettingRow(
              title = number,
              subtitle = detail,
            )
          }
        }
      }
    } else {
    SettingsGroup {
      ToggleRow(
        title = "启用来电拦截",
        checked = config.value.getBoolean("enabled"),
        onCheckedChange = { CallBlockingStore.setEnabled(context, it) },
      )
    }

    // The phone-permission group shows only while the permission is missing, and the settings
    // shortcut appears only after a denial.
    if (!hasPermission.value) {
      SettingsGroup {
        SettingRow(
          title = "识别 SIM 卡",
          onClick = {
            permissionLauncher.launch(Manifest.permission.READ_PHONE_STATE)
          },
        )
        if (permissionDenied.value) {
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

    // Unlike the phone permission, the contacts group always offers the app-settings shortcut next
    // to the request row.
    if (!hasContactsPermission.value) {
      SettingsGroup {
        SettingRow(
          title = "允许读取系统通讯录",
          onClick = {
            contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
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

    // Slots 0 and 1 are fixed; each is matched to an active SIM by slot, so an empty slot still
    // gets its settings group.
    repeat(2) { index ->
      val sim = sims.value.firstOrNull { it.slot == index }
      // Following applies only to the second slot. When it is on, effectivePrefix reads patterns
      // from "sim1_patterns" instead of "sim2_patterns".
      val followSim1 = index == 1 && config.value.getBoolean("sim2_follow_sim1")
      val prefix = "sim${index + 1}_"
      val effectivePrefix = if (followSim1) "sim1_" else prefix
      val patterns = config.value.getStringArray("${effectivePrefix}patterns").orEmpty()

      GroupTitle("SIM ${index + 1}")
      SettingsGroup {
        SettingRow(
          title = sim?.name ?: "SIM ${index + 1}",
          subtitle = when {
            !hasPermission.value -> "等待电话权限"
            sim == null -> "此卡槽暂无已启用的 SIM 卡"
            else -> "已识别 · 卡槽 ${index + 1}"
          },
        )

        if (index == 1) {
          ToggleRow(
            title = "跟随 SIM 1",
            checked = followSim1,
            onCheckedChange = { CallBlockingStore.setFollowSim1(context, it) },
          )
        }

        if (!followSim1) {
          // This uses the slot's own prefix, because this branch runs only when the slot is not
          // following SIM 1.
          val rejectAll = config.value.getBoolean("${prefix}reject_all")
          ToggleRow(
            title = "拦截全部来电",
            checked = rejectAll,
            onCheckedChange = { CallBlockingStore.setRejectAll(context, index, it) },
          )

          // When reject-all is on, the stranger, repeat and pattern options are hidden, since
          // every call is blocked anyway.
          if (!rejectAll) {
            ToggleRow(
              title = "拦截陌生号码",
              checked = config.value.getBoolean("${prefix}reject_strangers"),
              onCheckedChange = { CallBlockingStore.setRejectStrangers(context, index, it) },
            )

            ToggleRow(
              title = "三分钟重复来电放行",
              checked = config.value.getBoolean("${prefix}allow_repeat"),
              onCheckedChange = { CallBlockingStore.setAllowRepeat(context, index, it) },
            )

            patterns.forEachIndexed { patternIndex, pattern ->
              SettingRow(
                title = pattern,
                onClick = {
                  editingRule.value = RuleEdit(index, patternIndex, pattern)
                },
                trailing = {
                  IconButton(
                    onClick = {
                      val next = config.value
                        .getStringArray("sim${index + 1}_patterns")
                        .orEmpty()
                        .toMutableList()
                      if (patternIndex in next.indices) {
                        // The list is reread and patternIndex is checked first, so a stale row
                        // never removes an element that has moved or gone.
                        next.removeAt(patternIndex)
                        CallBlockingStore.setPatterns(context, index, next.toTypedArray())
                      }
                    },
                  ) {
                    Icon(
                      imageVector = Icons.Default.Delete,
                      contentDescription = "删除 $pattern",
                    )
                  }
                },
              )
            }

            SettingRow(
              "添加号码规则",
              null,
              {
                // An empty initial text with a null index makes RuleDialog title itself as an add.
                editingRule.value = RuleEdit(index, null, "")
              },
              {
                Icon(Icons.Default.Add, contentDescription = null)
              },
            )
          }
        } else {
          // A following SIM 2 gets a read-only summary built from SIM 1's keys; if SIM 1 rejects
          // all calls, that alone is shown.
          SettingRow(
            title = "当前生效设置",
            subtitle = if (config.value.getBoolean("sim1_reject_all")) {
              "跟随 SIM 1：拦截全部来电"
            } else {
              // For example, three SIM 1 patterns with strangers on and repeat off read as three
              // rules, stranger blocking on, repeat pass off.
              buildString {
                append("跟随 SIM 1：")
                append("${patterns.size} 条号码规则")
                append("；陌生拦截")
                append(if (config.value.getBoolean("sim1_reject_strangers")) "开" else "关")
                append("；重复放行")
                append(if (config.value.getBoolean("sim1_allow_repeat")) "开" else "关")
              }
            },
          )
        }
      }
    }

    GroupTitle("记录")
    SettingsGroup {
      SettingRow(
        title = "拦截记录",
        subtitle = "${records.value.size} 条",
        onClick = onRecords,
      )
    }
    }
  }

  // onSave returns null on success, which closes the dialog, or a message that the dialog shows as
  // its error.
  editingRule.value?.let { edit ->
    RuleDialog(
      slot = edit.slot,
      index = edit.index,
      initial = edit.value,
      onDismiss = { editingRule.value = null },
      onSave = { value ->
        val current = config.value
          .getStringArray("sim${edit.slot + 1}_patterns")
          .orEmpty()
          .toMutableList()
        val duplicateIndex = current.indexOf(value)
        when {
          // A match counts as a duplicate unless it is the rule being edited. Saving pattern 2
          // unchanged finds duplicateIndex 2, which equals edit.index, so it falls through to the
          // update.
          duplicateIndex >= 0 && (edit.index == null || duplicateIndex != edit.index) -> "规则已存在"
          // The cap of 100 applies only to additions; an edit replaces an entry in place and never
          // grows the list.
          edit.index == null && current.size >= 100 ->
            "每张卡最多保存 100 条规则"
          edit.index == null -> {
            current += value
            CallBlockingStore.setPatterns(
              context,
              edit.slot,
              current.toTypedArray(),
            )
            null
          }
          // edit.index is non-null here, because the previous branch took the null case; an index
          // past the list's end yields the no-longer-exists message.
          edit.index in current.indices -> {
            current[edit.index!!] = value
            CallBlockingStore.setPatterns(
              context,
              edit.slot,
              current.toTypedArray(),
            )
            null
          }
          else -> "规则已不存在"
        }
      },
    )
  }

  // Records are cleared only after confirmation; the record list then updates through the
  // preference listener.
  if (confirmClear.value) {
    AlertDialog(
      onDismissRequest = { confirmClear.value = false },
      title = { Text("清空拦截记录？") },
      confirmButton = {
        TextButton(
          onClick = {
            CallBlockingStore.clearRecords(context)
            confirmClear.value = false
          },
        ) { Text("清空") }
      },
      dismissButton = {
        TextButton(onClick = { confirmClear.value = false }) {
          Text("取消")
        }
      },
    )
  }
}

/**
 * Returns an empty list when the phone permission is missing or the subscription query throws, and
 * keeps only slots 0 and 1.
 */
@SuppressLint("MissingPermission")
private fun Context.activeSims(): List<SimEntry> {
  if (
    checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
    PackageManager.PERMISSION_GRANTED
  ) {
    return emptyList()
  }
  return runCatching {
    getSystemService(SubscriptionManager::class.java)
      .activeSubscriptionInfoList
      .orEmpty()
      .filter { it.simSlotIndex in 0..1 }
      .map { SimEntry(it.simSlotIndex, it.displayName.toString(), it.subscriptionId) }
  }.getOrDefault(emptyList())
}

/**
 * This is the single reread used by both permission results, subscription changes and ON_RESUME;
 * it reassigns every state, including both permission flags.
 */
internal fun Context.refresh(
  config: MutableState<Bundle>,
  records: MutableState<List<Bundle>>,
  sims: MutableState<List<SimEntry>>,
  hasContactsPermission: MutableState<Boolean>,
  hasPermission: MutableState<Boolean>,
) {
  config.value = CallBlockingStore.readConfig(this)
  records.value = CallBlockingStore.readRecords(this).toList()
  sims.value = activeSims()
  hasContactsPermission.value =
    checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
  hasPermission.value =
    checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
}

@Composable
private fun RuleDialog(
  slot: Int,
  index: Int?,
  initial: String,
  onDismiss: () -> Unit,
  onSave: (String) -> String?,
) {
  // Keyed on initial, so opening the dialog for a different rule resets the text field.
  val value = remember(initial) { mutableStateOf(initial) }
  val error = remember { mutableStateOf<String?>(null) }

  // The input is trimmed, and empty text is rejected before normalizing. normalizePattern may
  // throw, and its message becomes the error, with a generic format message as fallback. The
  // normalized pattern, not the raw text, is what onSave checks for duplicates and stores.
  fun save() {
    val raw = value.value.trim()
    if (raw.isEmpty()) {
      error.value = "请输入号码或通配规则"
      return
    }
    runCatching { CallBlockingRules.normalizePattern(raw) }
      .onSuccess { pattern ->
        val duplicateError = onSave(pattern)
        if (duplicateError == null) {
          onDismiss()
        } else {
          error.value = duplicateError
        }
      }
      .onFailure {
        error.value = it.message ?: "规则格式有误"
      }
  }

  AlertDialog(
    onDismissRequest = onDismiss,
    title = {
      Text((if (index == null) "添加" else "编辑") + " SIM ${slot + 1} 号码规则")
    },
    text = {
      TextField(
        value = value.value,
        onValueChange = {
          value.value = it
          error.value = null
        },
        singleLine = true,
        label = { Text("号码或通配规则") },
        isError = error.value != null,
        supportingText = { error.value?.let { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        colors = TextFieldDefaults.colors(
          focusedContainerColor = Color.Transparent,
          unfocusedContainerColor = Color.Transparent,
          disabledContainerColor = Color.Transparent,
          focusedIndicatorColor = MaterialTheme.colorScheme.primary,
          unfocusedIndicatorColor = MaterialTheme.colorScheme.outline,
        ),
        modifier = Modifier.fillMaxWidth(),
      )
    },
    confirmButton = {
      TextButton(onClick = ::save) { Text("保存") }
    },
    dismissButton = {
      TextButton(onClick = onDismiss) { Text("取消") }
    },
  )
}
