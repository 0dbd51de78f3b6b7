package app.evdaren

import app.evdaren.domain.Viewer
import app.evdaren.domain.tournamentTopics
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Push topics for the open tournament. FCM is the transport; we subscribe
 * to topics rather than send to a token.
 */
class Push {

    /** Topics we are currently subscribed to, so we can diff on change. */
    private var subscribed: Set<String> = emptySet()

    /** Follow the tournament the user has open. */
    fun follow(tournament: String, viewer: Viewer, myTeam: String?) {
        val want = tournamentTopics(tournament, viewer, myTeam)
        apply(want)
    }

    /**
     * An empty wanted set leaves every subscribed topic.
     */
    fun stop() = apply(emptySet())

    private fun apply(want: Set<String>) {
        // Leave topics no longer wanted, join the new ones.
        val messaging = FirebaseMessaging.getInstance()
        // Only the difference is sent. Topics in both sets are left alone.
        for (topic in subscribed - want) messaging.unsubscribeFromTopic(topic)
        for (topic in want - subscribed) messaging.subscribeToTopic(topic)
        // Recorded once the requests are issued. The returned tasks are not awaited.
        subscribed = want
    }
}
