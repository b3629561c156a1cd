/*
 * Remembers the last delivery shown for each key in an insertion-ordered map capped at 128
 * entries, and offers pure helpers for display decisions: whether barrage is on, which
 * notifications qualify, when to pause, queue and concurrency limits, and lane and track choice.
 * The expected order is observe before showing, then current to check the record still stands, and
 * displayFailed so that a retry is not taken as a duplicate.
 */
package dev.local.sunwindowdemo.features.barrage

import kotlin.random.Random

class BarrageState {
    data class Delivery(val sender: String, val text: String, val time: Long)
    data class Seen(val delivery: Delivery, val postTime: Long)
    private val recent = LinkedHashMap<String, Seen>()

    // Records the delivery for the key, evicting the oldest entry past 128; true if the same delivery was already seen.
    fun observe(key: String, delivery: Delivery, postTime: Long): Boolean {
        val old = recent.put(key, Seen(delivery, postTime))?.delivery
        /**
         * LinkedHashMap keeps insertion order, and re-putting an existing key keeps its old slot,
         * so keys.first() is the key inserted earliest, not the one updated least recently.
         */
        if (recent.size > 128) recent.remove(recent.keys.first())
        /**
         * A new key yields null, which never equals a delivery; postTime is ignored in this
         * comparison.
         */
        return old == delivery
    }
    fun current(key: String, delivery: Delivery, postTime: Long) = recent[key] == Seen(delivery, postTime)
    fun displayFailed(key: String, delivery: Delivery, postTime: Long) {
        // The stored postTime must also match, so a failure from an older post does not erase a
        // newer observe for the same key.
        if (current(key, delivery, postTime)) recent.remove(key)
    }
    fun clear() = recent.clear()

    companion object {
        fun enabled(closed: Boolean, blocked: Boolean, enabled: Boolean, selected: Boolean) = !closed && !blocked && enabled && selected
        fun admissible(sameUser: Boolean, summary: Boolean, ongoing: Boolean, secret: Boolean, category: String) =
            sameUser && !summary && !ongoing && !secret && category !in setOf("call", "alarm", "transport")
        // && binds tighter than ||, so a system overlay titled ScreenshotUI alone does not
        // suspend.
        fun shouldSuspend(systemOverlay: Boolean, title: String, keyboard: Boolean, menu: Boolean, waiting: Boolean) =
            keyboard || menu || waiting || systemOverlay && title != "ScreenshotUI"
        // Only 0 and 5 are kept as given; anything else falls back to 3 lines.
        fun lineLimit(value: Int) = when (value) {
            0, 5 -> value
            else -> 3
        }
        fun canEnqueue(pending: Int) = pending < 32
        // A limit of 0 means no cap on concurrent plays.
        fun canPlay(pending: Int, playing: Int, limit: Int) = pending > 0 && (limit == 0 || playing < limit)
        // Returns the smallest non-negative number not taken, e.g. {0, 1, 3} gives 2.
        fun lane(occupied: Set<Int>) = generateSequence(0) { it + 1 }.first { it !in occupied }
        // Picks a random free track, preferring the first five; falls back to those five when none is free.
        fun trackTop(
            top: Int,
            bottom: Int,
            height: Int,
            gap: Int,
            occupied: List<IntRange>,
            random: Random = Random.Default
        ): Int {
            val first = top.coerceAtMost((bottom - height).coerceAtLeast(0))
            val last = (bottom - height).coerceAtLeast(first)
            // Example: top 10, bottom 100, height 20, gap 5 gives first 10, last 80 and tracks 10,
            // 35, 60; if height exceeds the span, the only track is 0.
            val tracks = (first..last).step((height + gap).coerceAtLeast(1)).toList()
            val preferred = tracks.take(5)
            // A track is taken when its span from y up to y + height overlaps an occupied range.
            val free = tracks.filter { y -> occupied.none { y <= it.last && y + height > it.first } }
            // tracks always holds at least first, so the last fallback is never empty and random
            // cannot throw.
            val ranked = free.filter(preferred::contains).ifEmpty { free }.ifEmpty { preferred }
            return ranked.random(random)
        }
        fun canSave(saving: Boolean, saved: Boolean) = !saving && !saved
    }
}
