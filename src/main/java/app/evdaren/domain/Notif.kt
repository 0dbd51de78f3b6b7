package app.evdaren.domain

/**
 * One organiser notification.
 *
 * @param firesAtMin     minutes-from-midnight the notification is due.
 * @param tournamentDate tournament date.
 */
data class Notif(
    val id: String,
    val kind: NotifKind,
    val tournamentDate: String,
    val firesAtMin: Double,
    val heading: String,
    val body: String,
    val urgency: Urgency,
    val actionKey: String? = null,
    /** Whether the notification fires immediately. */
    val coalesceable: Boolean = false,
)
