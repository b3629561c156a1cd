/*
 * Enumerates the restart actions, each paired with its fixed display label.
 */
package dev.local.sunwindowdemo.home

/** 重启动作及其显示文本。 */
enum class RestartKind(val label: String) {
    Recovery(label = "重启到 Recovery"),
    Fastboot(label = "重启到 Fastboot"),
    Soft(label = "软重启（Zygote）"),
    Normal(label = "正常重启"),
    Scope(label = "作用域重启（桌面 + SystemUI）"),
}
