/*
 * The rows of the SuggestionApps page: first what a verification code needs (the SMS permission
 * SuggestionScreen's code sheet asks for), then each catalog app of SuggestionRules with what of
 * it is recognized and its domains.
 */
package dev.local.sunwindowdemo.features.suggestions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

internal class SuggestionAppCriterion(val title: String, val subtitle: String)

internal fun buildSuggestionAppCriteria(): List<SuggestionAppCriterion> =
    listOf(SuggestionAppCriterion("短信验证码", "允许短信读取后识别短信中的验证码；复制的验证码无需权限")) +
        SuggestionRules.catalog().map { app ->
            SuggestionAppCriterion(
                app.displayName(),
                "${if (app.supportsShareText()) "链接与分享口令/文本" else "链接"}\n${app.domains().joinToString("、")}",
            )
        }

/** The permission behind codes read from SMS. */
internal object suggestionVerificationCodePermission {
    fun isGranted(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
}
