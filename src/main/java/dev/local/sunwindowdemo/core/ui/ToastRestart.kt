/*
 * Tells the user that a setting read by a hooked host takes effect once that host restarts.
 */
package dev.local.sunwindowdemo.core.ui

import android.content.Context
import android.widget.Toast

fun Context.toastRestart() {
    Toast.makeText(this, "重启宿主后生效", Toast.LENGTH_SHORT).show()
}
