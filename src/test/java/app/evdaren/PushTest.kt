/*
 * Checks topic subscriptions and incoming data pushes. FirebaseMessaging records subscribe and
 * unsubscribe requests in a SharedPreferences queue as "S!topic," and "U!topic,", and topicQueue
 * reads that queue back. Topics are "t_" plus the tournament id with underscores turned into
 * hyphens, then a suffix such as "_all", "_org", "_club_<slug>" or "_team_<slug>". The last test
 * feeds RemoteMessages to EvdarenMessagingService. It checks that a push is shown unless its "by"
 * field is the signed-in user's uid.
 */
package app.evdaren

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.evdaren.domain.AppSection
import app.evdaren.domain.Viewer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val id = "${SystemClock.todayIso()}_hall"
    /**
     * Underscores become hyphens, so "<date>_hall" becomes "<date>-hall".
     */
    private val slug = id.replace('_', '-')

    /** The topic requests FirebaseMessaging has queued (written on its own threads: polled). */
    private fun topicQueue(until: String): String {
        val prefs = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        var q = ""
        // Tries up to 50 times, 100 ms apart, idling the main looper on each pass. It returns the
        // last read even if [until] never matched, so a failed assert shows the real queue.
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            q = prefs.getString("topic_operation_queue", "").orEmpty()
            if (q.endsWith(until)) break
            Thread.sleep(100)
        }
        return q
    }

    @Test
    fun openingATournamentFollowsItsTopics() {
        TestBackend.reset()
        TestBackend.put("nll_tournaments/$id", mapOf("date" to SystemClock.todayIso(), "locationId" to "hall",
            "startTime" to "10:00", "roundMins" to 30, "organiser" to "org@example.com"))
        TestBackend.signInOrganiser("org@example.com")
        val open = Intent(app, MainActivity::class.java).putExtra(Notifier.EXTRA_TOURNAMENT, id)
        ActivityScenario.launch<MainActivity>(open).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Live: Round", substring = true).fetchSemanticsNodes().isNotEmpty() }
            // Opening the tournament as its organiser subscribes to the "_all" topic and then the
            // "_org" topic, in that order.
            val q = topicQueue("S!t_${slug}_org,")
            assertEquals("S!t_${slug}_all,S!t_${slug}_org,", q)
        }
    }

    @Test
    fun followSendsOnlyTheChangeAndStopLeavesAll() {
        TestBackend.reset()
        val push = Push()
        // The repeated follow adds nothing to the queue. Dropping the team unsubscribes only the
        // team topic, and stop unsubscribes the rest. "North Club" becomes "north-club" and
        // "adv_00" becomes "adv-00".
        push.follow(id, Viewer.Player("North Club"), "adv_00")
        push.follow(id, Viewer.Player("North Club"), "adv_00")
        push.follow(id, Viewer.Player("North Club"), null)
        push.stop()
        val t = "t_$slug"
        assertEquals("S!${t}_all,S!${t}_club_north-club,S!${t}_team_adv-00,U!${t}_team_adv-00," +
            "U!${t}_all,U!${t}_club_north-club,", topicQueue("U!${t}_club_north-club,"))
    }

    @Test
    fun aDataPushPostsANotificationUnlessTheSignedInUserSentIt() {
        TestBackend.reset()
        TestBackend.signInOrganiser("org@example.com")
        // The signed-in organiser's uid is used as the sender of the first push.
        val me = FirebaseAuth.getInstance().currentUser!!.uid
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val service = Robolectric.setupService(EvdarenMessagingService::class.java)
        fun push(by: String) = RemoteMessage.Builder("x@fcm.googleapis.com")
            .addData("kind", "draw.published").addData("title", "The draw is out")
            .addData("body", "Round 1 at 10:00").addData("tournament", id).addData("by", by).build()

        // A push whose "by" is this user's own uid posts nothing.
        service.onMessageReceived(push(me))
        assertTrue(shadowOf(nm).allNotifications.isEmpty())

        service.onMessageReceived(push("another-organiser"))
        // A push from anyone else posts exactly one notification, with the data's title and body.
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("The draw is out", shadowOf(n).contentTitle.toString())
        assertEquals("Round 1 at 10:00", shadowOf(n).contentText.toString())
        // The content intent opens the pushed tournament's Draw section.
        assertEquals(NotifOpen(id, AppSection.DRAW), notifOpenFrom(shadowOf(n.contentIntent).savedIntent))
    }
}
