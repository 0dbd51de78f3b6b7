package app.evdaren.domain

/** A result for one court in one round; both sides' games are null until entered. */
data class Score(
    val roundNumber: Int,
    val courtIdx: Int,
    val teamA: String,
    val teamB: String,
    val scoreA: Int? = null,
    val scoreB: Int? = null,
) {
    /** Played once either side has a score; a played result may still miss the other side. */
    val isPlayed: Boolean get() = scoreA != null || scoreB != null

    companion object {
        /** The score document id, "r<round>_c<court>", that [scoreFrom] reads back. */
        fun key(round: Int, court: Int): String = "r${round}_c${court}"
    }
}
