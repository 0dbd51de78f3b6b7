package app.evdaren.domain

/**
 * Won/lost totals for one club.
 */
data class ClubStanding(val name: String, val won: Int, val lost: Int)
