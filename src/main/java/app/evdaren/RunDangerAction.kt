package app.evdaren

import app.evdaren.domain.TournamentState

/** Runs the danger action and suspends until it has finished. */
suspend fun runDangerAction(
    action: DangerAction,
    state: TournamentState,
    repo: Repo,
    draft: SetupDraft,
) = runAction(action, state, repo, draft)

/** GENERATE writes the draw, WIPE deletes the scores, REMOVE deletes the tournament. A failure goes
 *  to the draft's error line; true once the action has been done. */
private suspend fun runAction(action: DangerAction, state: TournamentState, repo: Repo, draft: SetupDraft): Boolean =
    try {
        when (action) {
            DangerAction.GENERATE -> repo.generateDraw(state)
            DangerAction.WIPE -> repo.wipeScores(state.tournament.id)
            DangerAction.REMOVE -> repo.remove(state.tournament.id)
        }
        true
    } catch (e: Exception) {
        draft.report(e)
        false
    }
