package app.evdaren

import app.evdaren.domain.TournamentState
import app.evdaren.domain.endRound

/**
 * End the running round, persist its timer, then call [onDismiss]. [onDismiss] runs
 * even if nothing was running or the save failed.
 */
suspend fun saveEndedRound(
    state: TournamentState,
    today: String,
    onDismiss: () -> Unit,
    repo: Repo,
) {
    val change = state.endRound(SystemClock, today)
    if (change == null) {
        // Nothing running — just close the timer.
        onDismiss()
        return
    }
    // Save failures are swallowed so that onDismiss below still runs and the sheet always closes.
    runCatching { repo.save(change.timers, state.tournament.id) }
    onDismiss()
}
