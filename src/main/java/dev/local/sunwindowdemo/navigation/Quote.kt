package dev.local.sunwindowdemo.navigation

/** 金句：文本 + 作者 */
internal data class Quote(
    val text: String,
    val author: String,
)
