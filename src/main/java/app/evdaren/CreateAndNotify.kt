package app.evdaren

/**
 * Commits the setup and hands the created Tournament's id to [onCreated].
 * A null id means creation failed, and [onCreated] is not called.
 */
suspend fun createAndNotify(draft: SetupDraft, onCreated: (String) -> Unit) {
    // Runs on the caller's coroutine, only after create has returned.
    draft.create()?.let(onCreated)
}
