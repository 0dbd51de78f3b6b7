/*
 * Checks the mapping between stored documents and domain objects. The first test feeds mixed
 * number types, strings and malformed entries to tournamentStateFrom and expects it to keep what
 * it can use and drop the rest. The second writes a Tournament and a Round with their doc
 * functions and reads them back unchanged.
 */
package app.evdaren.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class DomainMappingTest {
    @Test fun storedDocsBecomeStateLeniently() {
        val doc = mapOf(
            "date" to TODAY, "startTime" to "09:30", "roundMins" to 20L, "courts" to listOf(1L, "0", 2.0),
            "clubs" to listOf(mapOf("name" to "Alpha", "code" to "AL-1"), mapOf("abbr" to "X")),
            "divList" to listOf(mapOf("level" to "int", "teams" to "4"), mapOf("teams" to 2)),
            "roundTimers" to mapOf("0" to mapOf("startMin" to 570L, "paused" to "true"), "x" to mapOf("startMin" to 1)),
        )
        val s = tournamentStateFrom(
            id = "${TODAY}_hall", doc = doc,
            teams = mapOf("adv_01" to mapOf("name" to "B"), "adv_00" to mapOf("club" to "Alpha"), "int_02" to emptyMap()),
            rounds = listOf(mapOf("roundNumber" to 2, "matches" to listOf(mapOf("courtIdx" to 1, "teamA" to "adv_00", "teamB" to "adv_01"))),
                mapOf("roundNumber" to 1.0, "matches" to listOf(mapOf("teamA" to "z"))), mapOf("matches" to emptyList<Any>())),
            scores = mapOf("r2_c1" to mapOf("scoreA" to 21L, "scoreB" to 3), "bad" to mapOf("scoreA" to 1), "r1_c0" to mapOf("roundNumber" to 1)),
        )
        val t = s.tournament
        assertEquals(Triple("09:30", 20, listOf(1, 0, 2)), Triple(t.startTime, t.roundMins, t.courts))
        assertEquals(listOf(Club("Alpha", "", "AL-1")), t.clubs)
        assertEquals(listOf(DivisionEntry("int", 4)), t.divList)
        assertEquals(mapOf(0 to RoundTimer(570.0)), t.roundTimers)
        // Teams come back sorted by ID, and an empty document still yields a team.
        assertEquals(listOf("adv_00", "adv_01", "int_02"), s.teams.map { it.id })
        // Rounds are sorted by number, and 1.0 is accepted; the round without a number is dropped.
        assertEquals(listOf(1, 2), s.rounds.map { it.roundNumber })
        // The score document has no teams; they come from round 2's match on court index 1, which
        // the key "r2_c1" names.
        assertEquals(Score(2, 1, "adv_00", "adv_01", 21, 3), s.score(2, 1))
        // A key that does not parse is dropped, but "r1_c0" is kept even without points.
        assertEquals(setOf("r2_c1", "r1_c0"), s.scores.keys)
    }

    @Test fun writtenDocsReadBackTheSame() {
        val t = Tournament("${TODAY}_hall", TODAY, "hall", "09:00", "12:00", 25, "o@x.org", "CODE", listOf(1, 0),
            listOf(Club("Alpha", "ALP", "A-1")), listOf(DivisionEntry("adv", 6, 20, "Open"), DivisionEntry("int", name = " ")),
            "rules", mapOf(1 to RoundTimer(600.0, 1.5, true, 610.0)), mapOf(2 to 700.0))
        // The only change after the round trip is that a blank division name reads back as the
        // default entry.
        assertEquals(t.copy(divList = listOf(t.divList[0], DivisionEntry("int"))), tournamentFrom(t.id, tournamentDoc(t)))
        val r = round(3, Match(2, "adv_00", "adv_01"))
        assertEquals(r, roundFrom(roundDoc(r)))
    }
}
