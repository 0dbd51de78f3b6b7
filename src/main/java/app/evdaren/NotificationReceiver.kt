/*
 * Turns a broadcast's extras, or fields handed in by a push, into a posted notification whose tap
 * reopens MainActivity with the tournament, kind and category as extras. onReceive only reads and
 * defaults the extras and then delegates to show. show builds the content-tap intent and, when a
 * category is given, a second intent for the action button, then posts the result.
 */
package app.evdaren

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Shows a local notification for each broadcast it receives; [show] is also used
 * for pushed notifications.
 */
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // A broadcast without a title is dropped. A missing body, tournament or kind becomes
        // empty, a missing channel falls back to "mg.active", and category stays null.
        val title = intent.getStringExtra("title") ?: return
        val body = intent.getStringExtra("body").orEmpty()
        val channel = intent.getStringExtra("channel") ?: "mg.active"
        val tournament = intent.getStringExtra("tournament").orEmpty()
        val kind = intent.getStringExtra("kind").orEmpty()
        val category = intent.getStringExtra("category")
        show(context, title, body, channel, tournament, kind, category)
    }

    companion object {
        /** Post a notification that opens the app on tap. */
        fun show(
            context: Context,
            title: String,
            body: String,
            channel: String,
            tournament: String,
            kind: String,
            category: String?,
        ) {
            /** Where a tap lands; [action] is set for the category button. */
            fun opening(action: String?): Intent {
                val open = Intent(context, MainActivity::class.java)
                // NEW_TASK is needed to start an activity from a receiver or service context.
                // CLEAR_TOP clears any activities above an existing MainActivity.
                open.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                open.putExtra("tournament", tournament)
                open.putExtra("kind", kind)
                open.putExtra("category", category)
                action?.let { open.putExtra("action", it) }
                return open
            }

            // The request code hashes tournament plus kind. With FLAG_UPDATE_CURRENT, a repeat for
            // the same pair reuses the same PendingIntent with the newer extras.
            val pending =
                PendingIntent.getActivity(
                    context,
                    (tournament + kind).hashCode(),
                    opening(action = null),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            val followPending =
                category?.let {
                    // Adding the category to the request code matters because PendingIntent
                    // identity ignores extras. With the plain request code, this intent would
                    // overwrite the content tap's extras and its "action" extra would leak onto
                    // the normal tap.
                    PendingIntent.getActivity(
                        context,
                        (tournament + kind + it).hashCode(),
                        opening(action = it),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                }

            val notification =
                NotificationCompat.Builder(context, channel)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .setGroup(tournament.ifBlank { "evdaren" }) // stacks per tournament
                    .applyUrgency(channel)
            // The action button: tapping it opens the app straight onto that section.
            // Falls back to the plain content tap.
            actionLabelFor(category)?.let { label ->
                notification.addAction(R.drawable.ic_notification, label, followPending ?: pending)
            }

            try {
                // Uses the same hash as the content request code, so a new notification for one
                // tournament and kind replaces the shown one instead of stacking.
                NotificationManagerCompat
                    .from(context)
                    .notify((tournament + kind).hashCode(), notification.build())
            } catch (_: Throwable) {
                // E.g. notification permission missing: silently no banner.
            }
        }
    }
}
