package dev.local.sunwindowdemo

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.os.Process
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Starts SettingsActivity at [page] as MainActivity's rows do. */
fun openSettings(page: String): ActivityScenario<SettingsActivity> = ActivityScenario.launch(
    Intent(ApplicationProvider.getApplicationContext(), SettingsActivity::class.java).putExtra(MainActivity.PAGE_EXTRA, page))

/** Lists an app among the launcher activities, where AppCatalog finds the apps the pages show. */
fun addLauncherApp(pkg: String, label: String) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val activity = ActivityInfo().apply {
        packageName = pkg
        name = "$pkg.Main"
        nonLocalizedLabel = label
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
    }
    val info = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
        ClassParameter.from(Context::class.java, context),
        ClassParameter.from(LauncherActivityInfoInternal::class.java,
            LauncherActivityInfoInternal(activity, null, Process.myUserHandle())))
    shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), info)
}
