package app.evdaren.domain

/** One drawn round: its 1-based number and the matches on its courts. */
data class Round(val roundNumber: Int, val matches: List<Match>)
