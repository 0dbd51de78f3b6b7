package app.evdaren

import android.content.Intent
import androidx.core.app.NotificationCompat
import app.evdaren.domain.sectionFor
import app.evdaren.domain.sectionForAction

/**
 * Which view a tapped notification must land in. Null means there is
 * nothing to open.
 */
fun notifOpenFrom(intent: Intent?): NotifOpen? {
    // A null intent or missing extra becomes blank and yields null.
    val tid = intent?.getStringExtra(Notifier.EXTRA_TOURNAMENT).orEmpty()
    if (tid.isBlank()) return null
    // The action extra decides the section first. The kind is used only when the action maps to
    // nothing.
    return NotifOpen(
        tid,
        sectionForAction(intent?.getStringExtra(Notifier.EXTRA_ACTION))
            ?: sectionFor(intent?.getStringExtra(Notifier.EXTRA_KIND)),
    )
}

/**
 * Which notification categories carry an action button, and what it reads.
 */
fun actionLabelFor(category: String?): String? = when (category) {
    "SCORES_DUE" -> "Enter scores"
    "GENERATE_DRAW" -> "Open setup"
    "ROUND_DONE" -> "View draw"
    else -> null
}

/**
 * Map the channel onto a notification priority.
 */
fun NotificationCompat.Builder.applyUrgency(channel: String): NotificationCompat.Builder =
    setPriority(
        when (channel) {
            // Priority applies only below Android 8, where channels do not exist. It mirrors each
            // channel's importance.
            Notifier.CHANNEL_URGENT -> NotificationCompat.PRIORITY_HIGH
            Notifier.CHANNEL_QUIET -> NotificationCompat.PRIORITY_LOW
            else -> NotificationCompat.PRIORITY_DEFAULT
        },
    ).setCategory(NotificationCompat.CATEGORY_EVENT)
