/*
 * Stores one team id per tournament id in a private SharedPreferences file, keyed by the
 * tournament string itself.
 */
package app.evdaren

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * The user's designated team per tournament, stored on the device.
 */
class MyTeams(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("mg_my_teams", Context.MODE_PRIVATE)

    /**
     * Returns null when no team has been saved for this tournament.
     */
    fun team(tournament: String): String? = prefs.getString(tournament, null)

    fun set(
        teamId: String?,
        tournament: String,
    ) {
        prefs.edit {
            // Passing null deletes the tournament's entry instead of storing a null value.
            if (teamId == null) remove(tournament) else putString(tournament, teamId)
        }
    }

    fun clear() {
        // Wipes the chosen team for every tournament at once.
        prefs.edit { clear() }
    }

    private companion object {
        const val PREFS = "mg_my_teams"
    }
}
