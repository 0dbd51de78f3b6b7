/*
 * Checks Notifier under Robolectric, using an organiser's view of a two-round tournament on one
 * court. sync schedules alarms for each round and raises a "Round 1 complete" notice only once
 * after that round's score arrives. The notice's tap and button intents decode through
 * notifOpenFrom to the Live and Draw sections. The test then fires a round-ending alarm through
 * the shadow AlarmManager and checks that the receiver posts it. Finally it launches MainActivity
 * with the button intent, over backend documents that mirror the state, and expects the Draw tab.
 */
package app.evdaren

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.evdaren.domain.AppSection
import app.evdaren.domain.Match
import app.evdaren.domain.Round
import app.evdaren.domain.RoundTimer
import app.evdaren.domain.Score
import app.evdaren.domain.Team
import app.evdaren.domain.Tournament
import app.evdaren.domain.TournamentState
import app.evdaren.domain.Viewer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NotifierTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private val am get() = app.getSystemService(AlarmManager::class.java)!!
    /**
     * today and id are fixed once when the test instance is built, so state() and the backend
     * documents written later share one tournament id.
     */
    private val today = SystemClock.todayIso()
    private val id = "${today}_hall"
    private val org = "org@example.com"

    /** Two rounds of one court; round 1's clock started five minutes ago. */
    private fun state(round1Scored: Boolean) = TournamentState(
        Tournament(id, today, roundMins = 30, courts = listOf(1),
            roundTimers = mapOf(0 to RoundTimer(SystemClock.nowMin() - 5))),
        listOf(Team("adv_00", "Aces", club = "North"), Team("adv_01", "Bats", club = "South")),
        listOf(Round(1, listOf(Match(0, "adv_00", "adv_01"))), Round(2, listOf(Match(0, "adv_01", "adv_00")))),
        if (round1Scored) mapOf(Score.key(1, 0) to Score(1, 0, "adv_00", "adv_01", 6, 3)) else emptyMap(),
    )

    /** The kinds of the alarms now set (today's 08:00 notice aside, which is past or not by the hour). */
    private fun alarmKinds() = shadowOf(am).scheduledAlarms
        .map { shadowOf(it.operation).savedIntent.getStringExtra(Notifier.EXTRA_KIND) }
        .filter { it != "tournament.today" }.map { it.orEmpty() }.sorted()

    @Test
    fun syncSchedulesRoundsRaisesTheNewlyDueOneAndItsTapOpensTheTab() {
        TestBackend.reset()
        // Grants the notification permission up front, so the app holds it when it posts.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifier = Notifier(app)
        notifier.sync(state(false), Viewer.Organiser(org), null, "Hall")
        // Each of the two rounds gets an ending alarm and a missing-scores alarm, four in all,
        // listed here in sorted order; nothing has been posted yet.
        assertEquals(listOf("round.ending", "round.ending", "round.scores_missing", "round.scores_missing"), alarmKinds())
        assertTrue(shadowOf(nm).allNotifications.isEmpty())

        // Round 1's scores come in: its missing-scores alarm goes, its "complete" notice is raised once.
        notifier.sync(state(true), Viewer.Organiser(org), null, "Hall")
        // The identical second sync checks that the complete notice is not raised again: the
        // posted count below stays at one.
        notifier.sync(state(true), Viewer.Organiser(org), null, "Hall")
        assertEquals(listOf("round.ending", "round.ending", "round.scores_missing"), alarmKinds())
        val posted = shadowOf(nm).allNotifications
        assertEquals(1, posted.size)
        val n = posted[0]
        assertEquals("Round 1 complete", shadowOf(n).contentTitle.toString())
        // The complete notice goes on the active channel and carries a single action.
        assertEquals(Notifier.CHANNEL_ACTIVE, n.channelId)
        assertEquals("View draw", n.actions.single().title.toString())
        val tap = shadowOf(n.contentIntent).savedIntent
        val button = shadowOf(n.actions[0].actionIntent).savedIntent
        // Tapping the body opens this tournament's Live section, and the "View draw" button opens
        // its Draw section.
        assertEquals(NotifOpen(id, AppSection.LIVE), notifOpenFrom(tap))
        assertEquals(NotifOpen(id, AppSection.DRAW), notifOpenFrom(button))

        // A round alarm going off reaches NotificationReceiver, which posts it.
        val ending = shadowOf(am).scheduledAlarms.first {
            shadowOf(it.operation).savedIntent.getStringExtra(Notifier.EXTRA_KIND) == "round.ending"
        }
        // fireAlarm delivers the alarm's PendingIntent. Idling the main looper lets the broadcast
        // receiver run before the check.
        shadowOf(am).fireAlarm(ending)
        ShadowLooper.idleMainLooper()
        // Only the title's ending is matched, so the check holds whatever the title starts with.
        assertTrue(shadowOf(nm).allNotifications.any { shadowOf(it).contentTitle.toString().endsWith("ends in 1 minute") })

        // The button's intent brings MainActivity onto that tournament's Draw tab.
        TestBackend.put("nll_tournaments/$id", mapOf("date" to today, "locationId" to "hall",
            "startTime" to "10:00", "roundMins" to 30, "organiser" to org, "courts" to listOf(1),
            "divList" to listOf(mapOf("level" to "adv", "teams" to 2))))
        // The teams and round 1 mirror state(), so the activity opens the same tournament the
        // notification points at.
        TestBackend.put("nll_tournaments/$id/teams/adv_00", mapOf("name" to "Aces", "club" to "North", "division" to "advanced"))
        TestBackend.put("nll_tournaments/$id/teams/adv_01", mapOf("name" to "Bats", "club" to "South", "division" to "advanced"))
        TestBackend.put("nll_tournaments/$id/rounds/round_01", mapOf("roundNumber" to 1,
            "matches" to listOf(mapOf("courtIdx" to 0, "teamA" to "adv_00", "teamB" to "adv_01"))))
        // Signed in as the same email that the tournament document names as organiser.
        TestBackend.signInOrganiser(org)
        ActivityScenario.launch<MainActivity>(button).use {
            // Waits until two nodes read "Draw", which the test takes to mean the Draw tab is
            // shown; the Live banner must then be absent.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Draw").fetchSemanticsNodes().size == 2 }
            compose.onNodeWithText("Live: Round", substring = true).assertDoesNotExist()
        }
    }
}
