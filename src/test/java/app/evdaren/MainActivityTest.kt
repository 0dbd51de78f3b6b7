/*
 * Drives the tournament list's main menu through Compose under Robolectric against TestBackend.
 * The menu shows the signed-in organiser's email. In the organisers sheet, a typed email is stored
 * under its hostKey with role "organiser", and a swipe plus confirmation removes another entry.
 * Sign out returns to the sign-in screen and leaves no Firebase user. The file also holds two
 * helpers that other screen tests use: waitFor, which polls for text, and seedTournament, which
 * writes a venue, a tournament, three teams and, if asked, round 1.
 */
package app.evdaren

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import app.evdaren.domain.hostKey
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 5: the main menu of the tournament list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")   // a phone's screen: the organisers sheet fits on it
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Relies on the menu glyph being the first clickable node on the list screen; a clickable node
     * placed before it would make this open something else.
     */
    private fun openMenu() = compose.onAllNodes(hasClickAction()).onFirst().performClick()   // the list's menu glyph

    @Test
    fun menuShowsWhoIsSignedInManagesOrganisersAndSignsOut() {
        // Reset first so documents and the signed-in user from an earlier test do not carry into
        // this one.
        TestBackend.reset()
        TestBackend.signInOrganiser("ann@club.org")
        TestBackend.organiser("bob@club.org", "Bob")
        TestBackend.launch()
        // "Add tournament" showing means the list has loaded for an organiser, so the menu glyph
        // is there to click.
        compose.waitFor("Add tournament")
        openMenu()
        compose.waitFor("ann@club.org")
        compose.onNodeWithText("Manage organisers").performClick()
        compose.waitFor("bob@club.org")

        compose.onAllNodes(hasSetTextAction() and hasAnySibling(hasText("jane@example.com")))[1]   // Name, then Email
            .performTextInput(" Cy@Club.org")
        compose.onNodeWithText("Add organiser").performClick()
        compose.waitFor("cy@club.org")
        // hostKey builds the same document id the roster uses, so this checks the stored nll_hosts
        // document and not only the label on screen.
        assertEquals("organiser", TestBackend.get("nll_hosts/${hostKey("cy@club.org")}")?.get("role"))

        // The left swipe opens Bob's row; the next line matches only an enabled Delete so that a
        // single node is found.
        compose.onNodeWithText("bob@club.org").performTouchInput { swipeLeft() }
        compose.onNode(hasText("Delete") and isEnabled()).performClick()
        compose.onNodeWithText("Remove").performClick()
        // Removal needs both the row gone from the screen and the hosts document deleted.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("bob@club.org").fetchSemanticsNodes().isEmpty() }
        assertNull(TestBackend.get("nll_hosts/${hostKey("bob@club.org")}"))

        compose.onNodeWithText("Done").performClick()
        // Waits for the sheet's title to vanish before reopening the menu, so the click lands on
        // the list and not on the closing sheet.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Organisers").fetchSemanticsNodes().isEmpty() }
        openMenu()
        compose.waitFor("Sign out")
        compose.onNodeWithText("Sign out").performClick()
        compose.waitFor("Sign in as organiser")
        // Signing out must clear FirebaseAuth's current user, not only change the screen.
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}

/**
 * Polls the semantics tree for up to 5000 ms until at least one node has exactly this text.
 * waitUntil throws on timeout, which fails the calling test.
 */
internal fun ComposeTestRule.waitFor(text: String) =
    waitUntil(5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/**
 * A tournament at venue "hall" (Riverside Hall) with clubs Acorns (code ACO-9, two teams) and
 * Birch (code BIR-9, one team), access code [access]; [round] adds a drawn round 1. Returns its id.
 */
internal fun seedTournament(date: String, clubs: List<String> = listOf("Acorns", "Birch"), access: String = "SPEC-1", round: Boolean = false): String {
    // The id is the date followed by "_hall", the same "<date>_<locationId>" form that other tests
    // build.
    val id = "${date}_hall"
    TestBackend.put("nll_locations/hall", mapOf("name" to "Riverside Hall", "courts" to listOf(1, 1)))
    // abbr and code come from the first three letters in upper case: "Acorns" gives "ACO" and
    // "ACO-9".
    TestBackend.put("nll_tournaments/$id", mapOf(
        "date" to date, "locationId" to "hall", "startTime" to "10:00", "roundMins" to 30, "accessCode" to access,
        "courts" to listOf(1, 1, 2, 2, 2, 2, 2, 2), "divList" to listOf(mapOf("level" to "adv", "teams" to 3)),
        "clubs" to clubs.map { mapOf("name" to it, "abbr" to it.take(3).uppercase(), "code" to it.take(3).uppercase() + "-9") },
    ))
    // Teams get ids adv_00, adv_01 and adv_02 in this order: two for the first club and one for
    // the second, so the first club needs a team pick. The list must hold at least two clubs, or
    // clubs[1] throws.
    listOf("${clubs[0]} A" to clubs[0], "${clubs[0]} B" to clubs[0], "${clubs[1]} A" to clubs[1]).forEachIndexed { i, (name, club) ->
        TestBackend.put("nll_tournaments/$id/teams/adv_0$i", mapOf("name" to name, "club" to club))
    }
    // Round 1 puts adv_00 against adv_02 on court 0, one team from each club.
    if (round) TestBackend.put("nll_tournaments/$id/rounds/round_01", mapOf("roundNumber" to 1,
        "matches" to listOf(mapOf("courtIdx" to 0, "teamA" to "adv_00", "teamB" to "adv_02"))))
    return id
}
