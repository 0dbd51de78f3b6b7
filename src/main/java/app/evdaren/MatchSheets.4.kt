package app.evdaren

import androidx.compose.runtime.MutableIntState
import app.evdaren.domain.Match
import app.evdaren.domain.Score
import app.evdaren.domain.TournamentState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Clears the court's score when none is given, otherwise stores it; failures are swallowed
// and the sheet is dismissed either way.
private fun writeScoreSheet(
    scope: CoroutineScope,
    repo: Repo,
    state: TournamentState,
    roundNumber: Int,
    courtIdx: Int,
    score: Score?,
    onDismiss: () -> Unit,
) {
    scope.launch {
        // Any exception from clearing or saving is caught here, so the sheet still closes after a
        // failed write.
        runCatching {
            if (score == null) repo.clearScore(roundNumber, courtIdx, state.tournament.id)
            else repo.save(score, state.tournament.id)
        }
        // Runs only after the repository call has finished, so the sheet stays open while the
        // write is in progress.
        onDismiss()
    }
}

// Builds the score from the two counters and writes it.
private fun saveScoreSheet(
    roundNumber: Int,
    courtIdx: Int,
    match: Match,
    teamAScore: MutableIntState,
    teamBScore: MutableIntState,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    repo: Repo,
    state: TournamentState,
) {
    // The score passed here is never null, so this path always saves and never clears.
    writeScoreSheet(
        scope,
        repo,
        state,
        roundNumber,
        courtIdx,
        Score(roundNumber, courtIdx, match.teamA, match.teamB, teamAScore.intValue, teamBScore.intValue),
        onDismiss,
    )
}
