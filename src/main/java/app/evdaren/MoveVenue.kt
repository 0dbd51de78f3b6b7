package app.evdaren

/** Moves the tournament to a new venue with that venue's court row; everything
 *  else stays put. On success reports the returned id and dismisses the
 *  sheet. */
suspend fun moveVenue(
    draft: SetupDraft,
    venueId: String,
    next: List<Int>,
    onMoved: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // next replaces the whole court row; nothing is merged.
    val t = draft.t.copy(locationId = venueId, courts = next)
    draft.move(t)?.let { onMoved(it); onDismiss() }
}
