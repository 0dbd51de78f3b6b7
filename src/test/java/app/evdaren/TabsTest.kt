package app.evdaren

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.evdaren.domain.formatHhMm
import kotlin.math.floor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Draw, Live and Ranks tabs, from MainActivity as an organiser opens a tournament of today. */
@RunWith(RobolectricTestRunner::class)
class TabsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val today = SystemClock.todayIso()
    private val base = "nll_tournaments/${today}_hall"
    // Whole minutes, so the windows read back exactly; round 1 ran out, round 2 runs now.
    private val now = floor(SystemClock.nowMin())

    /**
     * Alpha and Beta; Advanced has three teams on court 1 (one of them sits out each round),
     * Intermediate two on court 2. Round 1 is scored, round 2 half way, round 3 to come.
     */
    private fun seed(withDraw: Boolean = true) {
        TestBackend.reset()
        TestBackend.put("nll_locations/hall", mapOf("name" to "Hall", "courts" to listOf(1, 1)))
        TestBackend.put(base, mapOf(
            "date" to today, "locationId" to "hall", "startTime" to "10:00", "roundMins" to 30,
            "courts" to listOf(1, 1, 2, 2, 2, 2, 2, 2),
            "clubs" to listOf(mapOf("name" to "Alpha", "abbr" to "ALP"), mapOf("name" to "Beta", "abbr" to "BET")),
            "divList" to listOf(mapOf("level" to "adv", "teams" to 3), mapOf("level" to "int", "teams" to 2)),
            "roundTimers" to mapOf("0" to mapOf("startMin" to now - 60), "1" to mapOf("startMin" to now - 10)),
        ))
        listOf("adv_00" to "Ann & Bo" to "Alpha", "adv_01" to "Cy & Di" to "Beta", "adv_02" to "Ed & Flo" to "Alpha",
            "int_00" to "Gus & Hal" to "Alpha", "int_01" to "Ida & Jo" to "Beta").forEach { (p, club) ->
            TestBackend.put("$base/teams/${p.first}", mapOf("name" to p.second, "club" to club))
        }
        if (!withDraw) return
        val adv = listOf("adv_00" to "adv_01", "adv_00" to "adv_02", "adv_01" to "adv_02")
        adv.forEachIndexed { i, (a, b) ->
            TestBackend.put("$base/rounds/round_0${i + 1}", mapOf("roundNumber" to i + 1, "matches" to listOf(
                mapOf("courtIdx" to 0, "teamA" to a, "teamB" to b),
                mapOf("courtIdx" to 1, "teamA" to "int_00", "teamB" to "int_01"),
            )))
        }
        score(1, 0, "adv_00", "adv_01", 21, 15)
        score(1, 1, "int_00", "int_01", 18, 21)
        score(2, 0, "adv_00", "adv_02", 9, 12)
    }

    private fun score(round: Int, court: Int, a: String, b: String, sa: Int, sb: Int) =
        TestBackend.put("$base/scores/r${round}_c$court", mapOf(
            "roundNumber" to round, "courtIdx" to court, "teamA" to a, "teamB" to b, "scoreA" to sa, "scoreB" to sb))

    /** Signed-in organiser, the app started, the tournament opened from the list (it opens on Live). */
    private fun open() {
        TestBackend.signInOrganiser("org@club.org")
        TestBackend.launch()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Alpha v Beta · Hall").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Alpha v Beta · Hall").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Live: Round", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun tab(label: String) {
        compose.onNode(hasText(label) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun top(text: String) = compose.onAllNodesWithText(text).onFirst().fetchSemanticsNode().positionInRoot.y

    private fun window(start: Double, end: Double) = "${formatHhMm(start)} – ${formatHhMm(end)}"

    @Test
    fun drawShowsEveryRoundWithTimesStatusCourtsScoresAndByes() {
        seed()
        open()
        tab("Draw")
        compose.waitUntil(10_000) { shown("ROUND 3") == 1 }
        listOf("ROUND 1", "ROUND 2").forEach { compose.onNodeWithText(it).assertExists() }
        // Round 1 ran out (played), round 2 runs, round 3 follows on from round 2's end.
        compose.onNodeWithText(window(now - 60, now - 30)).assertExists()
        compose.onNodeWithText(window(now - 10, now + 20)).assertExists()
        compose.onNodeWithText(window(now + 20, now + 50)).assertExists()
        listOf("Played", "Upcoming").forEach { compose.onNodeWithText(it).assertExists() }
        assertEquals(2, shown("Live")) // the status and the tab
        // Two courts a round, both teams with their club badges; scores only where played.
        assertEquals(3, shown("Court 1"))
        assertEquals(3, shown("Court 2"))
        compose.onNode(hasText("Ann & Bo") and hasText("Cy & Di") and hasText("21") and hasText("15") and hasText("ALP") and hasText("BET"))
            .assertExists()
        compose.onNode(hasText("Cy & Di") and hasText("Ed & Flo") and hasClickAction()).assertExists()
        assertEquals(0, compose.onAllNodes(hasText("Cy & Di") and hasText("Ed & Flo") and hasText("0")).fetchSemanticsNodes().size)
        // Advanced's odd team out is the bye each round; Intermediate's two teams always play.
        assertEquals(3, shown("Bye"))
        assertTrue(top("Ed & Flo") < top("ROUND 2"))

        compose.onNode(hasText("Ann & Bo") and hasText("21")).performClick()
        compose.waitUntil(5_000) { shown("Save score") == 1 }
    }

    @Test
    fun liveShowsTheCurrentRoundsCourtsAndScoresAndTapOpensTheSheet() {
        seed()
        open()
        compose.onNodeWithText("Live: Round 2").assertExists()
        compose.onNodeWithText("ROUND 2 · ${window(now - 10, now + 20)}").assertExists()
        compose.onNode(hasText("Court 1") and hasText("Ann & Bo") and hasText("Ed & Flo") and hasText("9") and hasText("12"))
            .assertExists()
        compose.onNode(hasText("Court 2") and hasText("Gus & Hal") and hasText("Ida & Jo") and hasClickAction()).assertExists()
        assertEquals(0, shown("Cy & Di"))
        assertEquals(0, shown("21"))

        compose.onNode(hasText("Court 2") and hasClickAction()).performClick()
        compose.waitUntil(5_000) { shown("Save score") == 1 }
    }

    @Test
    fun liveAndDrawSayThereIsNoDrawYet() {
        seed(withDraw = false)
        open()
        compose.onNodeWithText("No draw yet.").assertExists()
        tab("Draw")
        compose.onNodeWithText("No draw yet.").assertExists()
    }

    @Test
    fun ranksOrderTeamsByPointsWonAndGiveTheClubsTotalsLeaderAndMargin() {
        seed()
        open()
        tab("Ranks")
        compose.waitUntil(10_000) { shown("ADVANCED") == 1 }
        // Ann & Bo 21+9 won, 15+12 lost, both matches played; the others still have one to play.
        assertTrue(top("Ann & Bo") < top("Cy & Di") && top("Cy & Di") < top("Ed & Flo"))
        listOf("30 won", "27 lost", "2 of 2 played", "15 won", "21 lost", "12 won", "9 lost").forEach {
            compose.onAllNodesWithText(it).onFirst().assertExists()
        }
        assertEquals(2, shown("1 of 2 played"))
        // Intermediate: one match of three played each, Ida & Jo ahead.
        assertTrue(top("Ida & Jo") < top("Gus & Hal"))
        assertEquals(2, shown("1 of 3 played"))
        assertEquals(4, shown("In progress"))
        // Clubs: Alpha 21 + 9 + 12 = 42 against Beta's 15 in Advanced; Beta 21 to 18 in Intermediate.
        compose.onNodeWithText("ADVANCED CLUBS").assertExists()
        compose.onNodeWithText("42 won").assertExists()
        compose.onNodeWithText("Alpha lead by 27").assertExists()
        compose.onNodeWithText("Beta lead by 3").assertExists()
    }
}
