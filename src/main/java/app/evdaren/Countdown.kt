package app.evdaren

import android.content.Context

import androidx.compose.runtime.mutableIntStateOf

import kotlin.ranges.coerceIn

/**
 * The tournament's break countdown.
 *
 * Kept in this phone's preferences rather than in the tournament itself.
 */
class Countdown(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A stored value outside 0 to MAX, such as 500, is read back as 300 rather than trusted.
     */
    private val secondsState = mutableIntStateOf(
        prefs.getInt(KEY, DEFAULT).coerceIn(0, MAX),
    )

    /** Length of the countdown in seconds, between 0 and [MAX]. 0 is off. */
    val seconds: Int get() = secondsState.intValue

    fun set(value: Int) {
        secondsState.intValue = value.coerceIn(0, MAX)
        // State changes first so readers see it at once; apply() saves to disk in the background.
        prefs.edit().putInt(KEY, secondsState.intValue).apply()
    }

    companion object {
        private const val DEFAULT = 60

        const val MAX = 300

        private const val PREFS = "mg_countdown"
        private const val KEY = "seconds"
    }
}

/** "1:30 min" for 90, "0:45 min" for 45, "Off" for none. */
fun countdownLabel(seconds: Int): String = when {
    // Negative values also read as Off, not as a negative time.
    seconds <= 0 -> "Off"
    else -> "%d:%02d min".format(seconds / 60, seconds % 60)
}
