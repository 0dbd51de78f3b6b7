/*
 * Exercises Repo against TestBackend. It covers code redemption as a spectator or player with
 * session restore, Google sign-in gated by the nll_hosts roster, and the organisers callable. It
 * also covers saving teams, generating the draw, score writes, and moving, wiping and removing a
 * tournament. setUp seeds one tournament with access code OPEN-1, club Hawks with code HAWK-7, and
 * four Advanced teams adv_00 to adv_03, so every test starts from the same documents. Each test
 * body runs under runBlocking, so Repo's suspend calls finish before the asserts.
 */
package app.evdaren

import app.evdaren.domain.Division
import app.evdaren.domain.Score
import app.evdaren.domain.Team
import app.evdaren.domain.asWrite
import app.evdaren.domain.generateDraw
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Repo's reads, writes, callables and sign-ins, on the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class RepoTest {
    private val id = "2026-12-16_riverside"
    private val base = "nll_tournaments/$id"
    private lateinit var repo: Repo

    @Before
    fun setUp() {
        // Clears documents and any sign-in left by earlier tests; a new Repo is built each time.
        TestBackend.reset()
        repo = Repo()
        TestBackend.put(base, mapOf(
            "date" to "2026-12-16", "locationId" to "riverside", "startTime" to "10:00", "roundMins" to 20,
            "accessCode" to "OPEN-1", "courts" to listOf(1, 1, 0, 0, 2, 2, 2, 2),
            "clubs" to listOf(mapOf("name" to "Hawks", "abbr" to "HAW", "code" to "HAWK-7")),
            "divList" to listOf(mapOf("level" to "adv", "teams" to 4)),
            "roundTimers" to mapOf("1" to mapOf("startMin" to 600.0, "paused" to false)),
            "roundStartOverrides" to mapOf("2" to 625.0),
        ))
        // Four teams, matching the division's team count of 4 in divList.
        for (i in 0 until 4) TestBackend.put("$base/teams/adv_0$i", mapOf("name" to "Team $i", "club" to "Hawks", "division" to "advanced"))
    }

    @Test
    fun accessCodeEntersAsSpectatorAndClubCodeAsPlayerAndBothRestore() = runBlocking {
        // The tournament's access code makes a spectator with no club, and restoreSession reads
        // the same role, club and ids back.
        assertEquals(Repo.Session("spectator", null, listOf(id)), repo.redeem("OPEN-1"))
        assertEquals(Repo.Restored.Code("spectator", null, listOf(id)), repo.restoreSession())

        // A club code makes a player bound to that club; redeeming it replaces the spectator
        // session stored just before.
        assertEquals(Repo.Session("player", "Hawks", listOf(id)), repo.redeem("HAWK-7"))
        assertEquals(Repo.Restored.Code("player", "Hawks", listOf(id)), repo.restoreSession())
    }

    @Test
    fun unknownCodeFailsWithTheMessageAndLeavesNobodySignedIn() = runBlocking {
        repo.redeem("OPEN-1")
        // Even after a good code, an unknown code throws with this message and leaves no user and
        // nothing to restore.
        val error = runCatching { repo.redeem("NOPE-9") }.exceptionOrNull()
        assertEquals("That code doesn't match any tournament.", error?.message)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(repo.restoreSession())
    }

    @Test
    fun googleOrganiserOnTheRosterSignsInAndRestores() = runBlocking {
        TestBackend.organiser("ann@club.org", "Ann")
        // idToken builds a Google token for the email; the roster entry lets that account sign in
        // as organiser.
        assertEquals("ann@club.org", repo.signInAsOrganiser(TestBackend.idToken("ann@club.org")))
        assertEquals(Repo.Restored.Organiser("ann@club.org"), repo.restoreSession())
    }

    @Test
    fun googleAccountOffTheRosterIsRefusedAndSignedOut() = runBlocking {
        // An email with no roster entry makes sign-in throw NotAnOrganiser, and the Firebase user
        // is signed out again.
        val error = runCatching { repo.signInAsOrganiser(TestBackend.idToken("eve@club.org")) }.exceptionOrNull()
        assertTrue(error is Repo.NotAnOrganiser)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(repo.restoreSession())
    }

    @Test
    fun restoreSignsOutAnOrganiserRemovedFromTheRoster() = runBlocking {
        TestBackend.signInOrganiser("ann@club.org")
        // Changing the roster role to "player" makes restore sign the user out, since only
        // "organiser" counts as organiser.
        TestBackend.put("nll_hosts/ann@club.org", mapOf("email" to "ann@club.org", "role" to "player"))
        assertNull(repo.restoreSession())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun emulatorOrganiserIsCreatedOnceThenSignsInAgain() = runBlocking {
        TestBackend.organiser(Repo.EMULATOR_ORGANISER)
        assertEquals(Repo.EMULATOR_ORGANISER, repo.signInAsEmulatorOrganiser())
        repo.signOut()
        // The second call, after signOut, must sign in to the account the first call made.
        assertEquals(Repo.EMULATOR_ORGANISER, repo.signInAsEmulatorOrganiser())
        assertEquals(Repo.EMULATOR_ORGANISER, FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test
    fun organisersAreListedAddedAndRemovedThroughTheCallable() = runBlocking {
        TestBackend.organiser("ann@club.org", "Ann")
        TestBackend.signInOrganiser("ann@club.org")
        // The list marks the caller's own entry with isMe true.
        assertEquals(listOf(Repo.Organiser("ann@club.org", "Ann", "organiser", true)), repo.organisers())

        val added = repo.organisers("add", "Bob@Club.org", "Bob")
        assertEquals(listOf("ann@club.org" to true, "bob@club.org" to false), added.map { it.email to it.isMe })
        assertEquals("organiser", TestBackend.get("nll_hosts/bob@club.org")?.get("role"))

        // remove returns the updated roster and deletes Bob's hosts document.
        assertEquals(listOf("ann@club.org"), repo.organisers("remove", "bob@club.org").map { it.email })
        assertNull(TestBackend.get("nll_hosts/bob@club.org"))
    }

    @Test
    fun savingADivisionsTeamsRenumbersAndDeletesTheSurplusOnly() = runBlocking {
        // A team of another division, which the save must leave alone.
        TestBackend.put("$base/teams/int_00", mapOf("name" to "Other", "division" to "intermediate"))
        // Saving two Advanced teams stores them as adv_00 and adv_01 whatever ids they carry ("x",
        // "y"). It deletes adv_02 and adv_03, and int_00 stays.
        repo.save(listOf(Team("x", name = "North"), Team("y", name = "South")), Division.ADVANCED, id)

        val teams = TestBackend.docs("$base/teams")
        assertEquals(setOf("adv_00", "adv_01", "int_00"), teams.keys)
        assertEquals("South", teams["adv_01"]?.get("name"))
        assertEquals("Other", teams["int_00"]?.get("name"))
    }

    @Test
    fun generatingTheDrawRewritesEveryRoundAndClearsTheTimers() = runBlocking {
        // Nine old rounds; after generation the round ids must be exactly the ones the new draw
        // writes.
        for (r in 1..9) TestBackend.put("$base/rounds/round_0$r", mapOf("roundNumber" to r, "matches" to emptyList<Any>()))
        val state = repo.load(id)
        // The expected draw comes from the domain's generateDraw on the loaded state, so Repo must
        // store that same draw and end time.
        val draw = state.generateDraw()
        val expected = draw.asWrite()

        val endTime = repo.generateDraw(state)

        assertEquals(expected.rounds.keys, TestBackend.docs("$base/rounds").keys)
        assertEquals(draw.rounds, repo.load(id).rounds)
        val doc = TestBackend.get(base)!!
        assertEquals(expected.endTime, endTime)
        assertEquals(endTime, doc["endTime"])
        // The round timers and start overrides seeded in setUp must be emptied, while the access
        // code stays as it was.
        assertEquals(emptyMap<String, Any?>(), doc["roundTimers"])
        assertEquals(emptyMap<String, Any?>(), doc["roundStartOverrides"])
        assertEquals("OPEN-1", doc["accessCode"])
    }

    @Test
    fun scoresAreSavedLoadedAndCleared() = runBlocking {
        repo.save(Score(2, 1, "adv_00", "adv_03", 6, 4), id)
        // The score reads back from its court key unchanged, and clearScore makes score(2, 1) null
        // again.
        assertEquals(Score(2, 1, "adv_00", "adv_03", 6, 4), repo.load(id).score(2, 1))
        repo.clearScore(2, 1, id)
        assertNull(repo.load(id).score(2, 1))
    }

    @Test
    fun movingCopiesEverythingToTheNewIdThenRemovesTheOld() = runBlocking {
        // A round and a score, so teams, rounds and scores all have a document to copy.
        TestBackend.put("$base/rounds/round_01", mapOf("roundNumber" to 1, "matches" to listOf(mapOf("courtIdx" to 0, "teamA" to "adv_00", "teamB" to "adv_01"))))
        repo.save(Score(1, 0, "adv_00", "adv_01", 6, 2), id)
        val before = repo.load(id)
        val to = "2026-12-17_riverside"

        repo.move(before.tournament.copy(id = to, date = "2026-12-17"), id)

        // Loaded from the new id, the state equals the old one with only the tournament's id and
        // date changed.
        assertEquals(before.copy(tournament = before.tournament.copy(id = to, date = "2026-12-17")), repo.load(to))
        assertNull(TestBackend.get(base))
        // All three subcollections under the old id are empty as well as its main document.
        for (sub in listOf("teams", "rounds", "scores")) assertEquals(emptyMap<String, Any?>(), TestBackend.docs("$base/$sub"))
    }

    @Test
    fun wipingScoresKeepsTheRestAndRemovingDeletesTheWholeTournament() = runBlocking {
        repo.save(Score(1, 0, "adv_00", "adv_01", 6, 2), id)
        repo.wipeScores(id)
        assertEquals(emptyMap<String, Any?>(), TestBackend.docs("$base/scores"))
        // wipeScores empties only the scores; the four teams remain.
        assertEquals(4, repo.load(id).teams.size)

        repo.remove(id)
        assertNull(TestBackend.get(base))
        // remove deletes the tournament document along with its teams.
        assertEquals(emptyMap<String, Any?>(), TestBackend.docs("$base/teams"))
    }
}
