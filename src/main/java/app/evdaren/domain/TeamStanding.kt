package app.evdaren.domain

/** Aggregated result for one team in one division. */
data class TeamStanding(
    val id: String,
    val name: String,
    val club: String,
    val won: Int,
    val lost: Int,
    val played: Int,
    val total: Int,
) {
    /** still has unplayed slots */
    val inProgress get() = played < total
}
