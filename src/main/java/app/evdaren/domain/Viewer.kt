package app.evdaren.domain

/**
 * Who is looking at the tournament.
 *
 * - [Organiser]: identified by email.
 * - [Player]: identified by club, and optionally team.
 * - [Spectator]: no identity.
 */
sealed interface Viewer {
    data class Organiser(val email: String) : Viewer

    data class Player(val club: String, val team: String? = null) : Viewer

    /**
     * As a data object, Spectator gets a readable toString and type-based equality.
     */
    data object Spectator : Viewer
}
