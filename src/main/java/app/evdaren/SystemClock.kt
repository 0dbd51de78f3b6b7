/*
 * Reads the device's local clock through Calendar: the time of day as fractional minutes, and
 * today's date as text.
 */
package app.evdaren

import app.evdaren.domain.Clock

object SystemClock : Clock {
    override fun nowMin(): Double {
        val c = java.util.Calendar.getInstance()
        // 14:30:30 gives 840 + 30 + 0.5 = 870.5.
        return c[java.util.Calendar.HOUR_OF_DAY] * 60.0 + c[java.util.Calendar.MINUTE] +
            c[java.util.Calendar.SECOND] / 60.0
    }
    // ISO date (YYYY-MM-DD): string sort = chronological sort.
    fun todayIso(): String {
        val c = java.util.Calendar.getInstance()
        // Calendar months count from zero.
        return "%04d-%02d-%02d".format(
            c[java.util.Calendar.YEAR], c[java.util.Calendar.MONTH] + 1,
            c[java.util.Calendar.DAY_OF_MONTH])
    }
}
