/*
 * Drives the New tournament draft and the Setup tab through MainActivity as a signed-in user
 * would, against TestBackend, and checks what each control writes. seed and venues lay down two
 * venues and a tournament dated today at "hall", and openSetup signs in, opens that tournament
 * from the list and switches to Setup. Setup edits are written after a debounce, so saved idles
 * the main looper for a second before polling the backend. Other helpers find text, click after
 * scrolling, match nodes inside dialogs and swipe rows open to reveal Delete. The last test opens
 * the screen as a player and as a spectator to check read-only controls and masked codes.
 */
package app.evdaren

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.evdaren.domain.dayLabel
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** New tournament (job 6) and the Setup tab (job 7), from MainActivity as a user starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SetupScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The tournament's path depends on today's date, so ids built in the tests use the same date.
     */
    private val today = SystemClock.todayIso()
    private val base = "nll_tournaments/${today}_hall"

    /** Hall (courts 1-2 on, 3 off, the rest closed) and Barn; Alpha v Beta with two Advanced teams. */
    private fun seed() {
        TestBackend.reset()
        venues()
        TestBackend.put(base, mapOf(
            "date" to today, "locationId" to "hall", "startTime" to "10:00", "endTime" to "14:00", "roundMins" to 30,
            "accessCode" to "HALL-1", "courts" to listOf(1, 1, 0, 2, 2, 2, 2, 2),
            "clubs" to listOf(mapOf("name" to "Alpha", "abbr" to "ALP", "code" to "ALPHA-1"),
                mapOf("name" to "Beta", "abbr" to "BET", "code" to "BETA-22")),
            "divList" to listOf(mapOf("level" to "adv", "teams" to 2, "name" to "Open")),
        ))
        // Alpha has adv_00 and Beta has adv_01; each team's player1 matches its name.
        TestBackend.put("$base/teams/adv_00", mapOf("name" to "Aces", "player1" to "Aces", "club" to "Alpha", "division" to "advanced"))
        TestBackend.put("$base/teams/adv_01", mapOf("name" to "Bolts", "player1" to "Bolts", "club" to "Beta", "division" to "advanced"))
    }

    private fun venues() {
        // Hall lists three court entries and Barn four, with Barn's first one 0.
        TestBackend.put("nll_locations/hall", mapOf("name" to "Hall", "courts" to listOf(1, 1, 0)))
        TestBackend.put("nll_locations/barn", mapOf("name" to "Barn", "courts" to listOf(0, 1, 1, 1)))
    }

    /** Signed in as given, the tournament opened from the list and its Setup tab shown. */
    private fun openSetup(signIn: () -> Unit = { TestBackend.signInOrganiser("org@club.org") }): ActivityScenario<MainActivity> {
        // Signs in before launch so the list opens under that session.
        signIn()
        val app = TestBackend.launch()
        // The row subtitle joins the clubs with " v " and adds the venue, as tournamentSubtitle
        // builds it.
        waitFor("Alpha v Beta · Hall")
        click("Alpha v Beta · Hall")
        waitFor("Live: Round 0")
        compose.onNode(hasText("Setup") and hasClickAction()).performClick()
        // The Setup tab's section header is upper case, so the wait looks for "COURTS".
        waitFor("Courts".uppercase())
        return app
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }
    /**
     * Scrolls first so the row is composed and on screen, then clicks through the OnClick
     * semantics action rather than a touch at coordinates.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performScrollTo()
        .performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Matches only nodes inside a dialog, so a sheet's "Done" or "Barn" is not confused with the
     * same text behind it.
     */
    private fun inSheet(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** Lets the debounced writes (500-600 ms) run, then waits for [check]. */
    private fun saved(check: () -> Boolean) {
        // waitForIdle settles composition; moving the looper clock on by one second passes the
        // debounce so the delayed write runs, and then [check] is polled for up to ten seconds.
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitUntil(10_000) { check() }
    }

    private fun doc(path: String = base) = TestBackend.get(path)
    private fun field(id: String = base, name: String) = doc(id)?.get(name)
    /**
     * The first editable field with empty text. After Add club, Add division or Add team, this is
     * the new row's blank field.
     */
    private fun emptyField() = compose.onAllNodes(hasSetTextAction() and
        SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString(""))).onFirst()
    /** Drags a row open leftwards from x (in the node's own coordinates). */
    private fun swipeFrom(node: SemanticsNodeInteraction, x: TouchInjectionScope.() -> Float) =
        node.performTouchInput { swipe(Offset(x(), centerY), Offset(x() - 120.dp.toPx(), centerY)) }
    /**
     * Only the enabled Delete, so exactly one node matches.
     */
    private fun delete() = compose.onNode(hasText("Delete") and isEnabled()).performClick()

    /** Opens a wheel sheet, turns the wheel and waits until the change is stored. */
    private fun wheel(row: String, stored: () -> Any?) {
        // Takes the stored value first, so any change counts, whatever row the wheel stops on.
        val before = stored()
        click(row)
        // The wheel is the dialog's scrollable list. A swipe up moves it, and WheelPicker commits
        // the centred row once scrolling stops.
        compose.onNode(hasScrollToIndexAction() and hasAnyAncestor(isDialog())).performTouchInput { swipeUp() }
        saved { stored() != before }
        inSheet("Done").performClick()
    }

    @Test
    fun addTournamentOpensADraftThatCreateSaves() {
        // Only venues are seeded, so the list has no tournament yet.
        TestBackend.reset()
        venues()
        TestBackend.signInOrganiser("org@club.org")
        TestBackend.launch()
        waitFor("Add tournament")
        click("Add tournament")
        waitFor("Create tournament")
        // Today, and the venue whose name sorts first.
        waitFor(dayLabel(today))
        // "Barn" sorts before "Hall", so the draft picks Barn.
        waitFor("Barn")
        click("Create tournament")
        val id = "nll_tournaments/${today}_barn"
        compose.waitUntil(10_000) { doc(id) != null }
        // Barn's venue courts [0, 1, 1, 1] become eight entries with the rest set to 2: [0, 1, 1,
        // 1, 2, 2, 2, 2]. Values are widened to Long, so stored Ints or Longs compare alike.
        assertEquals(listOf(0L, 1L, 1L, 1L, 2L, 2L, 2L, 2L), (doc(id)!!["courts"] as List<*>).map { (it as Number).toLong() })
        // The screen follows the saved tournament.
        compose.waitUntil(10_000) { !shown("Create tournament") }
        // After the create, the draft closes and the saved tournament's screen opens.
        waitFor("Live: Round 0")
    }

    @Test
    fun creatingWithoutAVenueAsksForOne() {
        TestBackend.reset()
        TestBackend.signInOrganiser("org@club.org")
        TestBackend.launch()
        waitFor("Add tournament")
        click("Add tournament")
        click("Create tournament")
        // With no venues the draft has none to pick, so Create shows this message and writes no
        // tournament.
        waitFor("Pick a date and a venue first.")
        assertEquals(emptyMap<String, Any?>(), TestBackend.docs("nll_tournaments"))
    }

    @Test
    fun sheetsChangeTheirFieldsAndDateAndVenueMoveTheTournament() {
        seed()
        openSetup()
        // Each wheel changes one tournament field: start time, end time, then round length.
        wheel("Starts") { field(name = "startTime") }
        wheel("Ends") { field(name = "endTime") }
        wheel("Round length") { field(name = "roundMins") }
        // The countdown reminder is stored on the device in SharedPreferences "mg_countdown" under
        // "seconds", not in the tournament document. Here 60 is only the fallback for this read.
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("mg_countdown", 0)
        wheel("Countdown reminder") { prefs.getInt("seconds", 60) }

        click("Tournament rules")
        inSheet("No rules yet.")
        // Typing into the rules sheet's field saves it as the "rules" field.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Best of three")
        saved { field(name = "rules") == "Best of three" }
        inSheet("Done").performClick()

        // Court 3 switches on; court 4, closed by the venue, has no switch.
        click("Court 3")
        // Court 3 is 0 (off) in seed, and clicking it turns its entry into 1.
        saved { ((field(name = "courts") as List<*>)[2] as Number).toInt() == 1 }
        // Court 4's entry is 2, closed, so the row shows no enabled switch.
        compose.onNodeWithText("Court 4").assertIsNotEnabled()

        // A new date moves the tournament to its new id, and the screen follows.
        val day = LocalDate.parse(today).let { if (it.dayOfMonth < 28) it.plusDays(1) else it.minusDays(1) }
        // The new day is the next day unless the current day is the 28th or later, when it is the
        // day before, so the picker stays on the month it shows.
        click("Date")
        // The picker's day cells are labelled with a US full-date pattern, which this format
        // reproduces.
        inSheet(day.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US))).performClick()
        inSheet("Done").performClick()
        val moved = "nll_tournaments/${day}_hall"
        // A date change writes the new id's document and deletes the old one.
        compose.waitUntil(10_000) { doc(moved) != null && doc() == null }
        // The two teams are copied under the new id.
        assertEquals(2, TestBackend.docs("$moved/teams").size)
        // The tournament screen follows the move and shows the new day's label.
        waitFor(dayLabel(day.toString()))

        // Barn: its courts 1-4; 5 to 8 closed.
        click("Venue")
        inSheet("Barn").performClick()
        val barn = "nll_tournaments/${day}_barn"
        // Changing the venue moves the tournament again, to the "<date>_barn" id.
        compose.waitUntil(10_000) { doc(barn) != null && doc(moved) == null }
        // Court 1, on at the hall, stays on where the barn leaves it off.
        assertEquals(listOf(1, 1, 1, 1, 2, 2, 2, 2), (field(barn, "courts") as List<*>).map { (it as Number).toInt() })
        waitFor("Barn")
        // Court 5 is closed at Barn, so its switch is disabled.
        compose.onNodeWithText("Court 5").assertIsNotEnabled()
    }

    @Test
    fun clubsDivisionsTeamsAndTheOrganiser() {
        seed()
        // Kim Lee is on the roster, so she can be picked in the Organiser sheet.
        TestBackend.organiser("kim@club.org", "Kim Lee")
        openSetup()
        // Read the clubs and divList arrays from the tournament document as lists of maps.
        fun clubs() = (field(name = "clubs") as List<*>).map { it as Map<*, *> }
        fun divisions() = (field(name = "divList") as List<*>).map { it as Map<*, *> }

        click("Add club")
        // Add club appends a third club, which starts out named "Club 3" with abbreviation "CL3".
        saved { clubs().size == 3 }
        compose.onNode(hasSetTextAction() and hasText("Club 3")).performTextReplacement("Gamma")
        // The abbreviation is cleaned before storing: "ga m!" becomes "GAM", with the space and
        // "!" dropped and the letters upper-cased. The code "GAM 9" is stored as "GAM9".
        compose.onNode(hasSetTextAction() and hasText("CL3")).performTextReplacement("ga m!")
        emptyField().performTextReplacement("GAM 9")
        saved { clubs()[2] == mapOf("name" to "Gamma", "abbr" to "GAM", "code" to "GAM9") }
        // From the gap after Beta's name field, so the drag starts on the row itself.
        swipeFrom(compose.onNode(hasSetTextAction() and hasText("Beta"))) { width + 4.dp.toPx() }
        delete()
        // Beta is removed and Gamma keeps its place after Alpha.
        saved { clubs().map { it["name"] } == listOf("Alpha", "Gamma") }

        click("Add division")
        saved { divisions().size == 2 }
        // The new division's name field starts empty.
        emptyField().performTextReplacement("Improvers")
        saved { divisions()[1]["name"] == "Improvers" }
        // Scrolled up clear of the tab bar, then dragged from the gap before its teams link.
        compose.onNodeWithText("Remove tournament").performScrollTo()
        // The new division's link reads "0 teams", since Advanced shows "2 teams". The drag starts
        // 4 dp to the left of that link.
        swipeFrom(compose.onAllNodes(hasText("0 teams") and hasClickAction()).onFirst()) { -4.dp.toPx() }
        delete()
        // Only the Advanced level is left.
        saved { divisions().map { it["level"] } == listOf("adv") }

        // The Advanced teams: one added for Alpha, named, renamed, then deleted.
        click("2 teams")
        inSheet("Advanced teams")
        // Takes the first "Add team" inside the sheet.
        compose.onAllNodes(hasText("Add team") and hasAnyAncestor(isDialog())).onFirst().performClick()
        emptyField().performTextReplacement("Cy")
        // The third Advanced team gets id adv_02. The first wait checks player1 after typing "Cy",
        // and the rename is then checked on "name".
        saved { doc("$base/teams/adv_02")?.get("player1") == "Cy" }
        compose.onNode(hasSetTextAction() and hasText("Cy")).performTextReplacement("Cyd")
        saved { doc("$base/teams/adv_02")?.get("name") == "Cyd" }
        // The swipe goes to the row, which is clickable but not an editable field.
        compose.onNode(hasText("Cyd") and hasClickAction() and !hasSetTextAction()).performTouchInput { swipeLeft() }
        delete()
        saved { doc("$base/teams/adv_02") == null }
        inSheet("Close").performClick()

        click("Organiser")
        // Waits for the roster to load in the sheet before picking Kim Lee.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Kim Lee") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        inSheet("Kim Lee").performClick()
        // The organiser field stores the picked display name.
        saved { field(name = "organiser") == "Kim Lee" }
    }

    @Test
    fun generateWipeAndRemove() {
        seed()
        openSetup()
        // No draw yet: Generate draw writes one at once, shown on the Draw tab.
        click("Generate draw")
        // Round documents appear in the backend once the draw is written.
        compose.waitUntil(10_000) { TestBackend.docs("$base/rounds").isNotEmpty() }
        compose.onNode(hasText("Draw") and hasClickAction()).performClick()
        // The Draw tab shows the team names, then the test returns to Setup.
        waitFor("Aces")
        compose.onNode(hasText("Setup") and hasClickAction()).performClick()

        // A score written straight to the backend, so the wipe has something to delete.
        TestBackend.put("$base/scores/r1_c0", mapOf("roundNumber" to 1, "courtIdx" to 0, "scoreA" to 21, "scoreB" to 9))
        click("Wipe all scores")
        waitFor("Wipe all scores?")
        // The confirm dialog is up and the score is still there, so nothing is deleted before
        // "Wipe".
        assertEquals(1, TestBackend.docs("$base/scores").size)
        inSheet("Wipe").performClick()
        compose.waitUntil(10_000) { TestBackend.docs("$base/scores").isEmpty() }

        click("Remove tournament")
        waitFor("Remove tournament?")
        // Likewise, the tournament still exists until "Remove" is confirmed.
        assertFalse(doc() == null)
        inSheet("Remove").performClick()
        // Removal deletes the document and its teams, and the app returns to the list.
        compose.waitUntil(10_000) { doc() == null && TestBackend.docs("$base/teams").isEmpty() }
        waitFor("Add tournament")
    }

    @Test
    fun playersAndSpectatorsReadSetupWithOthersCodesMasked() {
        // Alpha's club code signs in a player of Alpha, who sees "ALPHA-1" in clear. The access
        // code signs in a spectator, who sees Alpha's code as seven bullets. In both runs some
        // other code shows masked.
        for ((code, alpha) in listOf("ALPHA-1" to "ALPHA-1", "HALL-1" to "•••••••")) {
            seed()
            // Signs in by redeeming the code instead of as an organiser.
            val app = openSetup { runBlocking { Repo().redeem(code) } }
            waitFor(alpha)
            waitFor("•••••••")
            // Read-only Setup: the Starts row takes no clicks and court switches are disabled.
            compose.onNodeWithText("Starts").assertHasNoClickAction()
            compose.onNodeWithText("Court 1").assertIsNotEnabled()
            // None of the organiser's controls are shown.
            assertFalse(shown("Add club") || shown("Add division") || shown("Generate draw") || shown("Remove tournament"))
            // Closes the activity before the next pass reseeds the backend.
            app.close()
        }
    }
}
