package app.evdaren.domain

/**
 * One organiser notification.
 *
 * @param atMin          minutes-from-midnight the notification is due.
 * @param date           tournament date.
 */
data class Notif(
    val id: String,
    val kind: NotifKind,
    val date: String,
    val atMin: Double,
    val title: String,
    val body: String,
    val urgency: Urgency,
    val category: String? = null,
    /** Whether the notification fires immediately. */
    val immediate: Boolean = false,
)
