package app.evdaren

import app.evdaren.domain.AppSection

/** A notification tap awaiting handling: which tournament, and which section to land on. */
data class NotifOpen(
    val tournament: String,
    val section: AppSection,
)
