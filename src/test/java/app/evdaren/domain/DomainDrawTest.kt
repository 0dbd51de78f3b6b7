/*
 * Checks how the draw is built: round-robin pairings, their packing into court slots, and the draw
 * generated from a tournament's divisions, courts and clubs.
 */
package app.evdaren.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainDrawTest {
    @Test fun roundRobinMeetsEveryPairOnceAndNoTeamTwiceARound() {
        for (n in 2..7) {
            val rounds = roundRobin(n)
            val pairs = rounds.flatten().map { setOf(it.a, it.b) }
            // Every pair of n teams meets exactly once, so there are n(n−1)/2 distinct pairs and
            // no repeats.
            assertEquals(n * (n - 1) / 2, pairs.toSet().size)
            assertEquals(pairs.size, pairs.toSet().size)
            // Within a round, each team appears in at most one pairing.
            rounds.forEach { r -> assertEquals(r.size * 2, r.flatMap { listOf(it.a, it.b) }.toSet().size) }
        }
        // Three teams need three rounds, with one team resting in each.
        assertEquals(3, roundRobin(3).size)
    }

    @Test fun slotsFillCourtsWithoutRepeatsAndRestLastSlotsTeams() {
        val slots = buildSlots(roundRobin(6).flatten(), 2)
        // Six teams give 15 pairings; all of them are placed across the two courts.
        assertEquals(15, slots.flatten().size)
        slots.forEach { s -> assertTrue(s.size <= 2); assertEquals(s.size * 2, s.flatMap { listOf(it.a, it.b) }.toSet().size) }
        // Team 0 just played, so (3,4) goes before (0,2).
        assertEquals(listOf(listOf(Pairing(0, 1)), listOf(Pairing(3, 4)), listOf(Pairing(0, 2))),
            buildSlots(listOf(Pairing(0, 1), Pairing(0, 2), Pairing(3, 4)), 1))
        // With zero courts no slots are built.
        assertTrue(buildSlots(roundRobin(4).flatten(), 0).isEmpty())
    }

    @Test fun generatedDrawSplitsCourtsPerDivisionAndEndsAfterItsRounds() {
        val teams = listOf("adv_00", "adv_01", "adv_02", "int_00", "int_01").map { team(it, "Alpha") }
        val base = state(teams = teams)
        val t = base.tournament.copy(startTime = "09:00", roundMins = 20, clubs = emptyList(),
            courts = listOf(0, 1, 2, 1, 1), divList = listOf(DivisionEntry("adv"), DivisionEntry("int")))
        val draw = base.copy(tournament = t).generateDraw()
        // Three adv teams need three rounds; at 20 minutes each from 09:00, the draw ends at
        // 10:00.
        assertEquals(3, draw.rounds.size)
        assertEquals("10:00", draw.endTime)
        // The first round uses court indexes 1 and 3, one match for each division.
        assertEquals(listOf(1, 3), draw.rounds[0].matches.map { it.courtIdx })
        // With this court list no draw is produced.
        assertTrue(base.copy(tournament = t.copy(courts = listOf(0, 2))).generateDraw().isEmpty)
    }

    @Test fun drawNamesTheTeamsThatExistAndOnlyMeetsOtherClubs() {
        val teams = listOf(team("adv_01", "Alpha"), team("adv_04", "Alpha"), team("adv_07", "Beta"), team("adv_09", "Beta"))
        val s = state(teams = teams).let { it.copy(tournament = it.tournament.copy(courts = listOf(1, 1))) }
        val matches = s.generateDraw().rounds.flatMap { it.matches }
        // Two teams in each club with only cross-club meetings give 2 × 2 = 4 matches.
        assertEquals(4, matches.size)
        matches.forEach { m -> assertEquals(setOf("Alpha", "Beta"), setOf(s.team(m.teamA)!!.club, s.team(m.teamB)!!.club)) }
    }
}
