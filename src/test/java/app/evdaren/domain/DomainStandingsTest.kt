/*
 * Checks the standings and idle-team rules for one division, using a three-round draw with points
 * scored, points conceded and matches played per team, plus totals per club.
 */
package app.evdaren.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DomainStandingsTest {
    private val teams = listOf(team("adv_00", "Alpha"), team("adv_01", "Beta"), team("adv_02", "Alpha"), team("int_00", "Beta"))

    @Test fun standingsSumPointsOfPlayedResultsPerTeamAndClub() {
        // Round 3's score has no points and counts as unplayed; round 4 is not in the draw, so
        // adv_01's 21–0 win there is left out.
        val s = state(threeRounds, teams = teams, scores = listOf(
            Score(1, 0, "adv_00", "adv_01", 21, 15), Score(2, 0, "adv_01", "adv_02", 10, 21),
            Score(3, 0, "adv_00", "adv_02"), Score(4, 1, "adv_01", "int_00", 21, 0),
        ))
        val st = s.standings(Division.ADVANCED)
        // adv_01 scored 15 + 10 = 25 and conceded 21 + 21 = 42; adv_02 scored 21 and conceded 10;
        // adv_00 scored 21 and conceded 15.
        assertEquals(listOf("adv_01", "adv_02", "adv_00").zip(listOf(25 to 42, 21 to 10, 21 to 15)),
            st.teams.map { it.id to (it.won to it.lost) })
        assertEquals(listOf(2, 1, 1), st.teams.map { it.played })
        assertEquals(listOf(2, 2, 2), st.teams.map { it.total })
        // adv_01 has played both of its drawn matches; the other two each have one left.
        assertEquals(listOf(false, true, true), st.teams.map { it.inProgress })
        // Alpha is adv_00 plus adv_02, so 21 + 21 = 42 scored and 15 + 10 = 25 conceded.
        assertEquals(listOf(ClubStanding("Alpha", 42, 25), ClubStanding("Beta", 25, 42)), st.clubs)
        assertEquals("Alpha", st.leader?.name)
        // The margin is 42 − 25 = 17.
        assertEquals(17, st.margin)
    }

    @Test fun byeIsTheOnlyIdleTeamOfTheRound() {
        val s = state(threeRounds, teams = teams)
        // In round index 0 adv_00 plays adv_01, so adv_02 is the only idle adv team.
        assertEquals("adv_02", s.byeTeam(0, Division.ADVANCED)?.id)
        assertEquals(listOf("int_00"), s.idleTeams(0, Division.INTERMEDIATE).map { it.id })
        val four = s.copy(teams = teams + team("adv_03", "Beta"))
        // A fourth adv team leaves two teams idle, so there is no single bye.
        assertNull(four.byeTeam(0, Division.ADVANCED))
    }
}
