package app.evdaren

/**
 * Why the match sheet is on screen.
 */
sealed interface MatchSheet {
    object Timer : MatchSheet

    /**
     * Score entry for one court, addressed by round number and court index.
     */
    data class ScoreEntry(val roundNumber: Int, val courtIdx: Int) : MatchSheet
}
