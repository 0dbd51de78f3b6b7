/*
 * Drives MainActivity under Robolectric through the sign-in screen: typing an access code,
 * answering the organiser button with a faked Google picker result, and relaunching with a kept
 * session. Each test starts from a reset backend that holds one tournament dated today. It
 * launches the activity itself, then checks the Compose tree for the list's day label, the
 * organiser-only Add tournament button or an error text.
 */
package app.evdaren

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.evdaren.domain.dayLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 1-3: entering with a code, organiser sign-in with Google, and the restored session. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")   // a phone's screen: the whole sign-in form fits on it
class SignInTest {
    /**
     * An empty rule starts no activity until a test calls TestBackend.launch(), so the seed lands
     * first and a test can close and relaunch.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val today = SystemClock.todayIso()
    /**
     * The seeded tournament's id, set in seed() before each test; only the club-code test reads
     * it, to look up the saved team.
     */
    private lateinit var id: String

    @Before
    fun seed() {
        TestBackend.reset()
        id = seedTournament(today)
    }

    private fun enter(code: String) {
        compose.waitFor("Sign in as organiser")
        // Replaces rather than appends, so a second call in one test (as in the filter test)
        // starts from an empty field.
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        compose.onNodeWithText("Enter").performClick()
    }

    private fun pickGoogleAccount(scenario: ActivityScenario<MainActivity>, email: String) {
        compose.waitFor("Sign in as organiser")
        compose.onNodeWithText("Sign in as organiser").performClick()
        compose.waitForIdle()
        scenario.onActivity {
            val shadow = shadowOf(it)
            // Answers the activity the click started for a result with RESULT_OK and an account
            // whose ID token names the email, the way the real Google picker would.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra("googleSignInAccount", TestBackend.googleAccount(email)))
        }
    }

    @Test
    fun accessCodeEntersAsSpectatorAndTheListShowsTheTournament() {
        TestBackend.launch()
        enter("SPEC-1")
        compose.waitFor(dayLabel(today))
        compose.onNodeWithText("Acorns v Birch · Riverside Hall").assertExists()
        // A code session is read-only: the organiser's Add tournament button must not be in the
        // tree at all.
        assertTrue(compose.onAllNodesWithText("Add tournament").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun clubCodeWithTwoTeamsAsksWhichTeamAndKeepsThePick() {
        TestBackend.launch()
        enter("ACO-9")
        compose.waitFor("Which team are you?")
        compose.onNodeWithText("Birch A").assertDoesNotExist()
        compose.onNodeWithText("Acorns B").performClick()
        compose.waitFor(dayLabel(today))
        // The pick is kept per tournament: Acorns B is stored as its team id adv_01 under the
        // seeded id.
        assertEquals("adv_01", MyTeams(ApplicationProvider.getApplicationContext()).team(id))
    }

    @Test
    fun codeFieldFiltersDashesAloneDoNotEnterAndAnUnknownCodeShowsItsError() {
        TestBackend.launch()
        compose.waitFor("Sign in as organiser")
        compose.onNode(hasSetTextAction()).performTextInput("ab-12 34xyz")
        // The space is dropped and the text cut to nine characters, so ab-12 34xyz becomes
        // ab-1234xy.
        compose.onNode(hasSetTextAction()).assertTextEquals("ab-1234xy")
        enter("---")
        compose.waitForIdle()
        compose.onNodeWithText("Spectators and players follow scores read-only.").assertExists()
        enter("NOPE-1")
        compose.waitFor("That code doesn't match any tournament.")
        compose.onNodeWithText("Sign in as organiser").assertExists()
    }

    @Test
    fun googleAccountOnTheRosterGetsTheListWithAddTournament() {
        TestBackend.organiser("ann@club.org")
        pickGoogleAccount(TestBackend.launch(), "ann@club.org")
        compose.waitFor("Add tournament")
        compose.onNodeWithText(dayLabel(today)).assertExists()
    }

    @Test
    fun googleAccountNotOnTheRosterIsRefused() {
        pickGoogleAccount(TestBackend.launch(), "eve@club.org")
        compose.waitFor("That Google account is not an organiser.")
        compose.onNodeWithText("Sign in as organiser").assertExists()
    }

    @Test
    fun restoredOrganiserGoesStraightToTheList() {
        TestBackend.signInOrganiser("ann@club.org")
        TestBackend.launch()
        compose.waitFor("Add tournament")
        compose.onNodeWithText("Sign in as organiser").assertDoesNotExist()
    }

    @Test
    fun restoredCodeSessionGoesStraightToTheList() {
        val first = TestBackend.launch()
        enter("SPEC-1")
        compose.waitFor(dayLabel(today))
        // Closing the first activity before relaunching shows that the code session outlives the
        // activity.
        first.close()
        TestBackend.launch()
        compose.waitFor(dayLabel(today))
        compose.onNodeWithText("Sign in as organiser").assertDoesNotExist()
    }
}
