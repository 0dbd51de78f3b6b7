/*
 * Drives the launched app as a signed-in organiser and checks the tournament list. The first test
 * seeds tournaments today, five days ahead and five days back, then checks the group order, the
 * search filter and the way a row opens. The second test writes a tournament while the empty list
 * is showing and expects its row to appear. Each test resets the backend and signs in before
 * launch, because the list reads whatever is stored at that moment.
 */
package app.evdaren

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.evdaren.domain.dayLabel
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 4 (the tournament list) and job 15 (live updates), as a restored organiser sees them. */
@RunWith(RobolectricTestRunner::class)
class TournamentListTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val today = SystemClock.todayIso()
    /**
     * Dates are derived from today, so each seeded tournament lands in the same group whatever day
     * the suite runs.
     */
    private val later = LocalDate.parse(today).plusDays(5).toString()
    private val earlier = LocalDate.parse(today).minusDays(5).toString()

    /**
     * Uses the top edge of the node in root coordinates; onNodeWithText fails if the text matches
     * no node or more than one node.
     */
    private fun top(text: String) = compose.onNodeWithText(text).getUnclippedBoundsInRoot().top

    @Test
    fun listGroupsByDateSearchesShowsTodaysStatusAndOpensATournament() {
        TestBackend.reset()
        seedTournament(today, round = true)
        seedTournament(later, clubs = listOf("Cedar", "Dunes"))
        seedTournament(earlier)
        TestBackend.signInOrganiser("ann@club.org")
        TestBackend.launch()
        compose.waitFor(dayLabel(earlier))
        // Today, Upcoming, Past: each heading above its row, in that order.
        val order = listOf("TODAY", dayLabel(today), "UPCOMING", dayLabel(later), "PAST", dayLabel(earlier)).map(::top)
        // Comparing with the sorted copy passes only when each label sits lower than the one
        // before it, so a swapped heading or a row under the wrong heading fails.
        assertEquals(order.sorted(), order)
        compose.onNodeWithText("Tournament starts at 10:00").assertExists()

        // Lower-case "cedar" must still find the tournament whose clubs include "Cedar", and it
        // must hide today's row.
        compose.onNode(hasSetTextAction()).performTextReplacement("cedar")
        compose.onNodeWithText(dayLabel(later)).assertExists()
        compose.onNodeWithText(dayLabel(today)).assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextReplacement("zzz")
        compose.onNodeWithText("Nothing matches that.").assertExists()
        // Clearing the query brings back today's row, which "zzz" had hidden, before it is
        // clicked.
        compose.onNode(hasSetTextAction()).performTextReplacement("")

        compose.onNodeWithText(dayLabel(today)).performClick()
        // The opened tournament shows Live with round 1, since it was seeded with round = true.
        compose.waitFor("Live: Round 1")
    }

    @Test
    fun aTournamentWrittenWhileTheListShowsAppearsWithoutAReload() {
        TestBackend.reset()
        TestBackend.signInOrganiser("ann@club.org")
        TestBackend.launch()
        // Waiting for the empty state first means the later write lands while the list is already
        // on screen.
        compose.waitFor("No tournaments yet.")
        seedTournament(later)
        compose.waitFor(dayLabel(later))
        // The subtitle expected from seedTournament's default clubs and venue.
        compose.onNodeWithText("Acorns v Birch · Riverside Hall").assertExists()
    }
}
