/*
 * Names the two top-level screens navigation can switch between.
 */
package dev.local.sunwindowdemo.navigation

enum class Tab { Home, Settings }
