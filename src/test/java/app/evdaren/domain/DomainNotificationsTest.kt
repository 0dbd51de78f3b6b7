/*
 * Checks the notifications computed for each kind of viewer at a fixed minute. Organisers get
 * round, score and day notices keyed by kind. Players get one per round for their team or club,
 * and spectators get none. Each notice carries a fire time in minutes of the day, which the tests
 * compare with the round windows.
 */
package app.evdaren.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainNotificationsTest {
    private val teams = listOf(team("adv_00", "Alpha"), team("adv_01", "Beta"), team("adv_02", "Alpha"), team("adv_03", "Beta"))
    private val twoCourts = listOf(round(1, Match(0, "adv_00", "adv_01"), Match(2, "adv_02", "adv_03")))

    /**
     * Indexing by kind means at most one notice per kind is checked for the organiser.
     */
    private fun org(s: TournamentState) =
        s.notifications(Viewer.Organiser("o@x.org"), null, "Hall", at(610.0), TODAY).associateBy { it.kind }

    @Test fun organiserHearsOfTheRoundEndingMissingScoresAndTheDay() {
        val n = org(state(twoCourts, mapOf(0 to RoundTimer(600.0)), teams, listOf(Score(1, 0, "adv_00", "adv_01", 21, 9))))
        assertEquals(setOf(NotifKind.ROUND_ENDING, NotifKind.ROUND_SCORES_MISSING, NotifKind.TOURNAMENT_TODAY), n.keys)
        // Round 1 runs 600–630, so the warning fires one minute before the end; court index 2 is
        // shown as court 3, whose score is still missing.
        assertEquals(629.0 to "Court 3 still playing. 1 score outstanding.", n.getValue(NotifKind.ROUND_ENDING).let { it.firesAtMin to it.body })
        // The missing-scores reminder fires at 632, two minutes after the round ends.
        assertEquals(632.0 to "SCORES_DUE", n.getValue(NotifKind.ROUND_SCORES_MISSING).let { it.firesAtMin to it.actionKey })
        val day = n.getValue(NotifKind.TOURNAMENT_TODAY)
        assertEquals("Alpha v Beta today" to "10:00 at Hall · 1 round · 4 teams", day.heading to day.body)
    }

    @Test fun organiserHearsOfACompleteRoundAndAMissingDraw() {
        val done = org(state(twoCourts, mapOf(0 to RoundTimer(600.0)), teams,
            listOf(Score(1, 0, "adv_00", "adv_01", 21, 9), Score(1, 2, "adv_02", "adv_03", 21, 19))))
        val c = done.getValue(NotifKind.ROUND_COMPLETE)
        // Alpha scored 21 + 21 = 42 and Beta scored 9 + 19 = 28.
        assertEquals("Every score is in. Alpha lead 42–28.", c.body)
        assertTrue(c.coalesceable && c.firesAtMin == 610.0 && c.actionKey == "ROUND_DONE")
        val noDraw = org(state(teams = teams)).getValue(NotifKind.DRAW_MISSING)
        // With no rounds, the missing-draw notice fires at 480, two hours before the 10:00 start.
        assertEquals(480.0 to "GENERATE_DRAW", noDraw.firesAtMin to noDraw.actionKey)
    }

    @Test fun playerHearsOfTheirMatchesAndByesAndTheClubOfItsCourts() {
        val rounds = listOf(round(1, Match(0, "adv_00", "adv_01")), round(2, Match(0, "adv_02", "adv_01")),
            round(3, Match(1, "adv_00", "adv_03"), Match(0, "adv_02", "adv_01")))
        val s = state(rounds, teams = teams)
        val mine = s.notifications(Viewer.Player("Alpha", "adv_00"), "adv_00", "Hall", at(500.0), TODAY)
        // adv_00 plays in rounds 1 and 3 and sits out round 2.
        assertEquals(listOf("match.upcoming.1", "match.bye.2", "match.upcoming.3"), mine.map { it.id })
        // Round 1 starts at 600, so the notice fires at 595, five minutes before.
        assertEquals(Triple("You're on court 1 in 5 minutes", "Round 1 · 10:00 · v Padv_01", 595.0), Triple(mine[0].heading, mine[0].body, mine[0].firesAtMin))
        // The bye notice fires when round 2 starts at 630 and points to round 3 at 660, 11:00, on
        // court index 1, shown as court 2.
        assertEquals("You're back on at 11:00, court 2." to 630.0, mine[1].body to mine[1].firesAtMin)
        val club = s.notifications(Viewer.Player("Alpha"), null, "Hall", at(500.0), TODAY)
        // In round 3 Alpha's two teams play on court indexes 1 and 0, shown as courts 1 and 2.
        assertEquals("Alpha on in 5 minutes" to "Round 3 · 11:00 · courts 1 and 2", club[2].heading to club[2].body)
        assertTrue(s.notifications(Viewer.Spectator, null, "Hall", at(500.0), TODAY).isEmpty())
    }
}
