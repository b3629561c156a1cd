package dev.local.sunwindowdemo

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

/** Starts SettingsActivity at [page] as MainActivity's rows do. */
fun openSettings(page: String): ActivityScenario<SettingsActivity> = ActivityScenario.launch(
    Intent(ApplicationProvider.getApplicationContext(), SettingsActivity::class.java).putExtra(MainActivity.PAGE_EXTRA, page))
