/*
 * Measures elapsed whole milliseconds from a monotonic mark taken by startTimer, so wall-clock
 * changes do not affect it.
 */
package ai.grazie.utils

import kotlin.time.TimeMark
import kotlin.time.TimeSource

class Timer(private val start: TimeMark) {
    fun elapsedMillis(): Long = start.elapsedNow().inWholeMilliseconds
}

fun startTimer(): Timer = Timer(TimeSource.Monotonic.markNow())
