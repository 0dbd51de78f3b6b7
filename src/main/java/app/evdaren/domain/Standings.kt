package app.evdaren.domain

import kotlin.math.abs

/** All standings for one division: team records and the aggregated club result. */
data class Standings(
    val division: Division,
    val teams: List<TeamStanding>,
    val clubs: List<ClubStanding>,
) {
    /**
     * When clubs tie on won, the earliest in the list leads.
     */
    val leader: ClubStanding? get() = clubs.maxByOrNull { it.won }
    val margin: Int get() = if (clubs.size < 2) 0 else abs(clubs[0].won - clubs[1].won)
}
