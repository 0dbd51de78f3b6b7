package app.evdaren

import app.evdaren.domain.TournamentState

/** Runs the danger action and suspends until it has finished. */
suspend fun runDangerAction(
    action: DangerAction,
    state: TournamentState,
    repo: Repo,
    draft: SetupDraft,
) = runAction(action, state, repo, draft)
