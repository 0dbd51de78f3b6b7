package app.evdaren.domain

import java.io.IOException

/**
 * Everything needed to derive screen state for one tournament: the tournament
 * document together with its teams, rounds and scores.
 */
data class TournamentState(
    val tournament: Tournament,
    val teams: List<Team> = emptyList(),
    val rounds: List<Round> = emptyList(),
    val scores: Map<String, Score> = emptyMap(),
) {
    /**
     * Linear scan: with duplicate ids the first team in list order wins, and it returns null for
     * an unknown id.
     */
    fun team(id: String): Team? = teams.firstOrNull { it.id == id }

    /** Teams in a division, ordered by their index. */
    fun teamsIn(d: Division): List<Team> =
        teams.filter { it.division == d.docValue }.sortedBy { it.index }

    fun score(roundNumber: Int, courtIdx: Int): Score? = scores[Score.key(roundNumber, courtIdx)]

    /** A fixture is played only once its score exists and reports itself played. */
    fun isPlayed(roundNumber: Int, courtIdx: Int): Boolean =
        score(roundNumber, courtIdx)?.isPlayed == true

    /** A team's club badge, or "" when the team, its club or the badge is missing. */
    @Throws(IOException::class)
    fun badge(teamId: String): String {
        // The team stores a club name, resolved against the tournament's clubs by exact name; an
        // unknown team yields "".
        val club = team(teamId)?.club ?: return ""
        return tournament.clubNamed(club)?.badge.orEmpty()
    }
}
