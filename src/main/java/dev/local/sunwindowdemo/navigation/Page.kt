/*
 * Lists the settings pages, each with the title shown for it. Titles are not unique, so a page
 * must be identified by its constant and not by its title.
 */
package dev.local.sunwindowdemo.navigation

/** 设置页目录，title 为页面标题 */
enum class Page(val title: String) {
    Home("类原生补全计划"),
    Window("小窗设置"),
    Shade("桌面与显示"),
    GameMode("游戏模式"),
    GameQuick("快捷应用与功能"),
    GameCorner("角落防误触"),
    Barrage("弹幕通知"),
    BarrageHistory("弹幕记录"),
    Suggestions("快捷建议"),
    IconLayers("图标适配"),
    IconApp("图标设置"),
    Motion("加速度传感器控制"),
    EdgeTouch("边缘防误触"),
    Calls("来电拦截"),
    Records("拦截记录"),
    Sms("短信拦截"),
    SmsRecords("短信记录"),
    Gestures("小窗入口与菜单"),
    Behavior("窗口与多任务"),
    Prevention("小窗触发限制"),
    Blocked("禁用应用"),
    /** The window-exclusions picker that the Prevention page's second app row opens. */
    WindowExclusions("不以小窗打开的应用"),
    About("关于"),
    Logs("诊断日志"),
    Licenses("开源许可"),
    Tools("开发者工具"),
    Diagnostics("小窗诊断与恢复"),
    IconDiagnostics("图标实验与诊断"),
    Harassment("骚扰拦截"),
    SuggestionApps("链接与分享口令"),
    BackgroundWakeLocks("后台唤醒锁限制"),
    Background("后台管理"),
    /**
     * This title matches Background's, so looking up a page by title cannot tell these two pages
     * apart.
     */
    BackgroundApp("后台管理"),
    BackgroundAdvanced("高级设置"),
    GameHandle("小白条位置"),
    SystemControls("状态栏与控制中心"),
    Dock("Dock 栏"),
    Recents("多任务"),
    Drawer("桌面"),
    LockScreen("锁屏快捷方式"),
}
