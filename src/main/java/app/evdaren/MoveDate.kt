package app.evdaren

/** Reschedules the tournament date only. On success reports the returned id
 *  and dismisses the sheet. */
suspend fun moveDate(
    draft: SetupDraft,
    next: String,
    onMoved: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // copy keeps every other field of draft.t; only the date changes.
    val t = draft.t.copy(date = next)
    // onDismiss runs only after onMoved, and only for a non-null id.
    draft.move(t)?.let { onMoved(it); onDismiss() }
}
