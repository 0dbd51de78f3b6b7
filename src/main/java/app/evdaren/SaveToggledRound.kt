package app.evdaren

import app.evdaren.domain.TournamentState
import app.evdaren.domain.toggleRound

/**
 * Save the toggled round's timer and stay put. Does nothing if the round can't be toggled.
 */
suspend fun saveToggledRound(state: TournamentState, today: String, repo: Repo) {
    val change = state.toggleRound(SystemClock, today) ?: return
    // A failed save is swallowed, so the toggled timer is just not persisted.
    runCatching { repo.save(change.timers, state.tournament.id) }
}
