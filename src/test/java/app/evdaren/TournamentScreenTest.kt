/*
 * Runs MainActivity through a full user flow on a tournament dated today. In that tournament Aces
 * (Alpha) play Bolts (Beta) on court index 0 in two 30-minute rounds. Each test seeds the backend,
 * signs in either as organiser or through the access code, and opens the tournament from the list.
 * After each tap the test reads the stored score and timer documents back from TestBackend, so it
 * checks what the UI writes as well as what it shows. The helpers poll semantics nodes for up to
 * ten seconds instead of asserting at once, because backend writes and clock ticks reach the UI
 * asynchronously.
 */
package app.evdaren

import android.content.Context
import android.os.Vibrator
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Score entry (job 11) and the round clock (job 12), from MainActivity as a user opens a tournament of today. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TournamentScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val today = SystemClock.todayIso()
    /**
     * The document path has the form "<date>_<locationId>", and the score, team and round
     * subcollections hang off it.
     */
    private val base = "nll_tournaments/${today}_hall"

    /** Aces (Alpha) v Bolts (Beta) on court 1 in rounds 1 and 2; 30-minute rounds, the clock as given. */
    private fun seed(timers: Map<String, Any?> = emptyMap()) {
        TestBackend.reset()
        TestBackend.put("nll_locations/hall", mapOf("name" to "Hall", "courts" to listOf(1)))
        tournament(timers)
        TestBackend.put("$base/teams/adv_00", mapOf("name" to "Aces", "club" to "Alpha"))
        TestBackend.put("$base/teams/adv_01", mapOf("name" to "Bolts", "club" to "Beta"))
        for (r in 1..2) TestBackend.put("$base/rounds/round_0$r", mapOf("roundNumber" to r,
            "matches" to listOf(mapOf("courtIdx" to 0, "teamA" to "adv_00", "teamB" to "adv_01"))))
    }

    /**
     * The 00:00 start lies before any moment the test runs, so round 1 is already due. Its clock
     * shows the full 30:00 until Play. Calling this again rewrites the whole document, and it is
     * how the tests move a running timer.
     */
    private fun tournament(timers: Map<String, Any?>) = TestBackend.put(base, mapOf(
        "date" to today, "locationId" to "hall", "startTime" to "00:00", "roundMins" to 30, "accessCode" to "HALL-1",
        "courts" to listOf(1), "clubs" to listOf(mapOf("name" to "Alpha"), mapOf("name" to "Beta")),
        "divList" to listOf(mapOf("level" to "adv", "teams" to 2)), "roundTimers" to timers,
    ))

    /** The app started and the tournament opened from the list (on Live). */
    private fun open() {
        TestBackend.launch()
        waitFor("Alpha v Beta · Hall")
        compose.onNodeWithText("Alpha v Beta · Hall").performClick()
        waitFor("Live: Round 1")
    }

    /**
     * Counts matching nodes instead of asserting, so several matches or none never throw.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }
    private fun waitGone(text: String) = compose.waitUntil(10_000) { !shown(text) }
    /**
     * Takes the first match because a team name or button label can appear more than once on
     * screen.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()
    /**
     * Requiring a click action picks the tab and not a heading with the same text.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()

    /**
     * The key "r1_c0" is round 1, court index 0; it reads null once the score is cleared.
     */
    private fun stored(): Map<*, *>? = TestBackend.get("$base/scores/r1_c0")
    /**
     * Timers are keyed by round index as a string, so "0" is round 1; a round with no timer yields
     * an empty map.
     */
    private fun timer(): Map<*, *> = (TestBackend.get(base)!!["roundTimers"] as Map<*, *>)["0"] as Map<*, *>? ?: emptyMap<Any, Any>()
    /**
     * Accepting either prefix lets the wait pass even when a minute boundary falls between the
     * write and the check.
     */
    private fun clockReads(vararg prefixes: String) = compose.onAllNodes(SemanticsMatcher("clock") { n ->
        n.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }
            .any { t -> prefixes.any { t.text.startsWith(it) && t.text.contains(':') } }
    }).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun organiserEntersSavesAndClearsAScore() {
        seed()
        TestBackend.signInOrganiser("org@club.org")
        open()
        click("Aces")
        waitFor("Court 1 · Round 1")
        val plus = compose.onAllNodesWithText("+")
        // Four taps on the first "+" and one on the second give 4–1, and one tap on the first
        // minus gives 3–1.
        repeat(4) { plus[0].performClick() }
        plus[1].performClick()
        compose.onAllNodesWithText("\u2212")[0].performClick()
        waitFor("Aces win the match. Scores sync to both clubs as soon as you save.")
        click("Save score")
        compose.waitUntil(10_000) { stored() != null }
        // Stored numbers may come back as Long or Double, so both are converted to Int before
        // comparing.
        assertEquals(listOf(3, 1), listOf(stored()!!["scoreA"], stored()!!["scoreB"]).map { (it as Number).toInt() })
        waitGone("Court 1 · Round 1")
        waitFor("3") // Live
        tab("Draw")
        waitFor("Next")
        assertEquals(true, shown("3") && shown("1"))

        click("Aces")
        waitFor("Aces win the match. Scores sync to both clubs as soon as you save.")
        click("Mark as not played")
        // Marking as not played deletes the score document, so the read returns to null.
        compose.waitUntil(10_000) { stored() == null }
        waitGone("3")
    }

    @Test
    fun spectatorSeesTheSheetReadOnly() {
        seed()
        TestBackend.put("$base/scores/r1_c0", mapOf("roundNumber" to 1, "courtIdx" to 0, "teamA" to "adv_00",
            "teamB" to "adv_01", "scoreA" to 2, "scoreB" to 5))
        // Enters through the tournament's access code "HALL-1" instead of signing in as organiser.
        runBlocking { Repo().redeem("HALL-1") }
        open()
        click("Aces")
        waitFor("Court 1 · Round 1")
        // The seeded 2–5 result still shows its winner line in read-only mode.
        waitFor("Bolts win the match. Scores sync to both clubs as soon as you save.")
        compose.onAllNodesWithText("+").onFirst().assertIsNotEnabled()
        assertEquals(false, shown("Save score") || shown("Mark as not played") || shown("Save"))
    }

    @Test
    fun organiserPlaysPausesResumesAndEndsTheRound() {
        seed()
        TestBackend.signInOrganiser("org@club.org")
        open()
        waitFor("30:00")
        // Tapping the clock opens the round sheet titled with round 1 of the two seeded rounds.
        click("30:00")
        waitFor("Round 1 of 2")
        click("Play")
        compose.waitUntil(10_000) { timer()["startMin"] != null }
        waitFor("Pause")
        // Five minutes on.
        tournament(mapOf("0" to mapOf("startMin" to SystemClock.nowMin() - 5)))
        // 5 minutes into a 30-minute round leaves 25:00, or 24:xx once the next second has passed.
        compose.waitUntil(10_000) { clockReads("25:", "24:") }
        click("Pause")
        compose.waitUntil(10_000) { timer()["paused"] == true }
        waitFor("Resume")
        click("Resume")
        compose.waitUntil(10_000) { timer()["paused"] == false }
        waitFor("Pause")
        click("End round")
        waitFor("End round 1?")
        // Restricting the match to the dialog clicks the confirm button and not the screen's own
        // "End round".
        compose.onNode(hasText("End round") and hasAnyAncestor(isDialog())).performClick()
        waitGone("Round 1 of 2")
        // Ending a round leaves no open pause marker behind.
        assertNull(timer()["pausedSinceMin"])
        waitFor("0:00")
        tab("Draw")
        waitFor("Played")
        waitFor("Next")
    }

    @Test
    fun buzzerVibratesAtTheWarningAndAtZero() {
        // 30 s left, inside the 60 s countdown warning.
        seed(mapOf("0" to mapOf("startMin" to SystemClock.nowMin() - 29.5)))
        TestBackend.signInOrganiser("org@club.org")
        open()
        val vibrator = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(Vibrator::class.java))
        // The pattern is delay-then-alternating on/off milliseconds: two 90 ms pulses 120 ms apart
        // for the warning.
        compose.waitUntil(10_000) { vibrator.pattern?.contentEquals(longArrayOf(0, 90, 120, 90)) == true }
        // Moving the start to 31 minutes ago puts the round one minute past its end.
        tournament(mapOf("0" to mapOf("startMin" to SystemClock.nowMin() - 31)))
        // A single 400 ms pulse marks zero.
        compose.waitUntil(10_000) { vibrator.pattern?.contentEquals(longArrayOf(0, 400)) == true }
        waitFor("0:00")
    }
}
