package app.evdaren

import androidx.compose.runtime.Composable
import app.evdaren.domain.CurrentRound
import app.evdaren.domain.TournamentState

/**
 * The Live tab: the current round's matches court by court, with their scores. A tap on a match
 * opens its score sheet. Before there is a draw, it says so.
 */
@Composable
fun LiveScreen(
    tournament: TournamentState,
    round: CurrentRound,
    isOrganiser: Boolean,
    onScore: (Int, Int) -> Unit,
) {
    val current = tournament.rounds.getOrNull(round.index)
    if (current == null) {
        NoDraw()
        return
    }
    val w = round.window
    GroupHeading(
        "Round ${current.roundNumber}" + (w?.let { " · ${it.span}" } ?: ""),
        first = true,
    )
    CardGroup {
        current.matches.sortedBy { it.courtIdx }.forEachIndexed { i, m ->
            if (i > 0) Sep()
            MatchRow(tournament, current.roundNumber, m, isOrganiser, onScore)
        }
    }
}
