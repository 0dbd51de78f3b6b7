package app.evdaren

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.evdaren.domain.Notif
import app.evdaren.domain.TournamentState
import app.evdaren.domain.Urgency
import app.evdaren.domain.Viewer
import app.evdaren.domain.notifications
import java.util.Calendar

/**
 * Local notifications for the open tournament. Every sync does the same
 * two things:
 *
 *  1. re-schedule all timed notifications;
 *  2. raise each immediate notification once.
 *
 * The "raised once" memory is persisted in shared preferences, so it
 * survives a fresh process.
 */
class Notifier(private val context: Context) {

    private val alarms = context.getSystemService(AlarmManager::class.java)!!
    private val manager = NotificationManagerCompat.from(context)
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Tournaments whose first sync already happened this process. The
     * first sync only records what is due, so opening a tournament does
     * not raise everything it is still holding at once.
     */
    private val primed = mutableSetOf<String>()

    init {
        createChannels()
    }

    private fun createChannels() {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        // Channel importance cannot change once a channel exists, so re-running this on every
        // construction keeps the first values.
        listOf(
            Triple(CHANNEL_URGENT, "Round timings", NotificationManager.IMPORTANCE_HIGH),
            Triple(CHANNEL_ACTIVE, "Scores and results", NotificationManager.IMPORTANCE_DEFAULT),
            Triple(CHANNEL_QUIET, "Quieter updates", NotificationManager.IMPORTANCE_LOW),
        ).forEach { (id, name, importance) ->
            nm.createNotificationChannel(NotificationChannel(id, name, importance))
        }
    }

    val allowed: Boolean
        get() {
            // On Android 13 and later, this checks the runtime permission. Earlier versions check
            // the user's app-level toggle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
            }
            return manager.areNotificationsEnabled()
        }

    /**
     * Whether round times can fire to the minute. Android 12 withheld
     * this.
     */
    val exact: Boolean
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()

    /**
     * The settings screen for granting it, for the UI to open. Android
     * will not let an app ask for this itself.
     */
    fun exactAlarmSettings(): Intent? {
        if (exact || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            .setData(Uri.parse("package:${context.packageName}"))
    }

    /**
     * Re-derive the tournament's notifications, re-schedule the timed ones
     * and raise the immediate ones not raised yet.
     */
    fun sync(state: TournamentState, viewer: Viewer, myTeam: String?, venue: String) {
        // Without permission, nothing is scheduled or recorded as raised.
        if (!allowed) return
        val tid = state.tournament.id
        val due = state.notifications(
            viewer, myTeam, venue,
            SystemClock,
            SystemClock.todayIso(),
        )

        // Drop every alarm from the last sync first, so a notification that is no longer due does
        // not fire. The ids that are still due are scheduled again below.
        cancelScheduled()
        val nowMs = System.currentTimeMillis()
        val stillScheduled = mutableSetOf<String>()
        for (n in due) {
            if (n.coalesceable) continue
            val t = fireTime(n) ?: continue
            // Skip times that have passed or are under 5 seconds away. An alarm set in the past
            // would fire at once.
            if (t <= nowMs + 5_000) continue
            schedule(n, t, tid)
            stillScheduled += n.id
        }
        // The ids that were scheduled, so the next cancelScheduled can find their alarms.
        prefs.edit().putStringSet(KEY_SCHEDULED, stillScheduled).apply()

        // The first sync of a tournament in this process only marks its immediate notifications as
        // raised. Later syncs post only what became due since then.
        val first = tid !in primed
        primed += tid

        // A set returned by getStringSet must not be modified, so this is a copy.
        val raised = prefs.getStringSet(KEY_FIRED, emptySet()).orEmpty().toMutableSet()
        for (n in due) {
            if (!n.coalesceable) continue
            // The key includes the tournament, so the same notification id in two tournaments is
            // tracked separately.
            val key = "$tid|${n.id}"
            if (first) {
                raised += key
                continue
            }
            // add is false for a key already present, so each key posts at most once.
            if (raised.add(key)) post(n, tid)
        }
        prefs.edit().putStringSet(KEY_FIRED, raised).apply()
    }

    /** Forget everything scheduled and raised. */
    fun clear() {
        cancelScheduled()
        primed.clear()
        prefs.edit().remove(KEY_FIRED).remove(KEY_SCHEDULED).apply()
        // This also removes notifications already shown.
        manager.cancelAll()
    }

    private fun cancelScheduled() {
        for (idStr in prefs.getStringSet(KEY_SCHEDULED, emptySet()).orEmpty()) {
            // FLAG_NO_CREATE returns null when no alarm exists for this code. Extras are not part
            // of PendingIntent matching, so this bare intent finds the one scheduled with extras.
            val pi = PendingIntent.getBroadcast(
                context,
                requestCode(idStr),
                Intent(context, NotificationReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )
            if (pi != null) {
                alarms.cancel(pi)
                pi.cancel()
            }
        }
        prefs.edit().remove(KEY_SCHEDULED).apply()
    }

    private fun schedule(n: Notif, at: Long, tid: String) {
        val intent = Intent(context, NotificationReceiver::class.java).apply {
            putExtra(EXTRA_TITLE, n.heading)
            putExtra(EXTRA_BODY, n.body)
            putExtra(EXTRA_CHANNEL, channelFor(n.urgency))
            putExtra(EXTRA_TOURNAMENT, tid)
            putExtra(EXTRA_KIND, n.kind.id)
            putExtra(EXTRA_CATEGORY, n.actionKey)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing alarm with the same code.
        val pi = PendingIntent.getBroadcast(
            context,
            requestCode(n.id),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        try {
            // setExactAndAllowWhileIdle also fires in Doze. setWindow may fire anywhere from at to
            // at + 10 minutes.
            if (exact) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } else {
                alarms.setWindow(AlarmManager.RTC_WAKEUP, at, WINDOW_MS, pi)
            }
        } catch (e: SecurityException) {
            // Exact alarms were revoked out from under us - fall back
            // rather than lose the notification.
            runCatching { alarms.setWindow(AlarmManager.RTC_WAKEUP, at, WINDOW_MS, pi) }
        }
    }

    private fun post(n: Notif, tid: String) {
        NotificationReceiver.show(
            context,
            n.heading,
            n.body,
            channelFor(n.urgency),
            tid,
            n.kind.id,
            n.actionKey,
        )
    }

    /** Local wall time on the notification's date -> epoch millis. */
    private fun fireTime(n: Notif): Long? {
        // Expects three numeric parts, year-month-day. A non-numeric part is dropped, so the size
        // check rejects it.
        val parts = n.tournamentDate.split('-').mapNotNull { it.toIntOrNull() }
        if (parts.size != 3) return null
        val cal = Calendar.getInstance().apply {
            set(parts[0], parts[1] - 1, parts[2], 0, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // firesAtMin counts minutes after local midnight. For example, 570 adds 34_200_000 ms, which is
        // 09:30.
        return cal.timeInMillis + (n.firesAtMin * 60_000).toLong()
    }

    private fun channelFor(urgency: Urgency): String = when (urgency) {
        Urgency.TIME_SENSITIVE -> CHANNEL_URGENT
        Urgency.ACTIVE -> CHANNEL_ACTIVE
        Urgency.PASSIVE -> CHANNEL_QUIET
    }

    /**
     * PendingIntent identity is the request code, and FLAG_UPDATE_CURRENT
     * keeps only one extras bundle per code - so a collision here does
     * not fail, it silently posts the wrong notification. `hashCode()` is
     * a documented, stable function of the string.
     */
    private fun requestCode(notifId: String): Int = notifId.hashCode()

    companion object {
        const val CHANNEL_URGENT = "mg.urgent"
        const val CHANNEL_ACTIVE = "mg.active"
        const val CHANNEL_QUIET = "mg.quiet"

        /** Stamped on every notification. */
        const val EXTRA_CATEGORY = "category"

        /** Flex window for an inexact round alarm. */
        private const val WINDOW_MS = 10 * 60 * 1000L

        const val EXTRA_ACTION = "action"
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
        const val EXTRA_CHANNEL = "channel"
        const val EXTRA_KIND = "kind"
        const val EXTRA_TOURNAMENT = "tournament"
        private const val PREFS = "mg_notifications"
        private const val KEY_FIRED = "fired"
        private const val KEY_SCHEDULED = "scheduled"
    }
}
