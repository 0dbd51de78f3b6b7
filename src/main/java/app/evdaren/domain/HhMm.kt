/*
 * Converts between 'HH:MM' text and minutes-from-midnight as a Double, in both directions.
 */
package app.evdaren.domain

import kotlin.math.floor

/** Parse 'HH:MM' into minutes-from-midnight. */
fun parseHhMm(value: String?): Double {
    // A null input defaults to 10:00, which is 600 minutes.
    if (value == null) return 10 * 60.0
    val p = value.split(':')
    val h = p.getOrNull(0)?.toIntOrNull() ?: 0
    val m = p.getOrNull(1)?.toIntOrNull() ?: 0
    return (h * 60 + m).toDouble()
}

/** Format minutes-from-midnight as 'HH:MM'. */
fun formatHhMm(minutes: Double): String {
    val m = floor(minutes).toInt()
    // Double modulo wraps the hour into 0..23, so 1500 minutes formats as 01:00.
    val h = ((m / 60) % 24 + 24) % 24
    val mm = ((m % 60) + 60) % 60
    return h.toString().padStart(2, '0') + ":" + mm.toString().padStart(2, '0')
}
