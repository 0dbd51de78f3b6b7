/*
 * Checks the setup helpers behind the organiser's screens: courts, clubs, divisions, team IDs and
 * pick rules, list grouping and labels, and how club codes and notification topics depend on the
 * viewer.
 */
package app.evdaren.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainSetupTest {
    private val t = newTournament(TODAY, "hall", listOf(1, 0, 1))

    @Test fun courtsClubsAndDivisions() {
        assertEquals(listOf(1, 1, 2, 2, 2, 2, 2, 2), courtsForVenue(listOf(1, 0), listOf(0, 1)))
        assertEquals(listOf(0, 1, 1), t.toggleCourt(0).toggleCourt(1).courts.take(3))
        val two = t.addClub("A-1").addClub("B-2")
        // The second club added gets the default name "Club 2" and abbreviation "CL2", plus the
        // code passed in.
        assertEquals(Club("Club 2", "CL2", "B-2"), two.clubs[1])
        val full = t.addDivision().addDivision()
        assertEquals(listOf(DivisionEntry("adv", 0, 30), DivisionEntry("int", 0, 30)), full.divList)
        // A third addDivision after adv and int leaves the tournament unchanged.
        assertEquals(full, full.addDivision())
    }

    @Test fun teamIdsPicksAndRecords() {
        val rows = listOf(team("adv_00", "Alpha"), team("adv_05", " alpha "), team("adv_99", "Beta"), Team("adv_x1", club = "Gamma"))
        // adv_00 is taken, so the next free index is 1.
        assertEquals(1, nextTeamIndex(rows, Division.ADVANCED))
        // adv_x1 has no numeric index and is not written.
        assertEquals(listOf("adv_00", "adv_05", "adv_99"), teamsToWrite(rows, Division.ADVANCED).map { it.id })
        // A blank player name is skipped, so the team name is just "Ann".
        assertEquals("Ann", Team("adv_00").withPlayer(0, " ").withPlayer(1, "Ann").name)
        val s = state(teams = rows)
        // Club matching ignores case and surrounding spaces, so "ALPHA" finds both Alpha teams.
        assertEquals(listOf("adv_00", "adv_05"), s.teamsForClub("ALPHA").map { it.id })
        // Alpha has two adv teams and needs a pick; Beta has one.
        assertTrue(needsTeamPick(s, "Alpha"))
        assertFalse(needsTeamPick(s, "Beta"))
        // An empty division list still shows adv.
        assertEquals(listOf(DivisionEntry("adv")), s.copy(tournament = s.tournament.copy(divList = emptyList())).divisionsShown())
    }

    @Test fun listRowsAndTheRoster() {
        assertEquals(listOf(ListGroup.PAST, ListGroup.TODAY, ListGroup.UPCOMING), listOf("2026-04-30", TODAY, "2026-05-02").map { listGroupFor(it, TODAY) })
        assertEquals("Friday 1 May 2026", dayLabel(TODAY))
        // With clubs the subtitle reads "Alpha v Beta · venue"; newTournament has none, so only
        // the venue is shown.
        assertEquals("Alpha v Beta · Hall" to "Hall", tournamentSubtitle(state().tournament, "Hall") to tournamentSubtitle(t, "Hall"))
        // The host key is trimmed and lower-cased.
        assertEquals("ann@x.org", hostKey(" Ann@X.org "))
        assertTrue(isOrganiserRole("organiser"))
        assertFalse(isOrganiserRole(null) || isOrganiserRole("player"))
    }

    @Test fun clubCodesAreMaskedForOthersAndTopicsNameTheViewer() {
        val c = Club("St Mary", code = "AB12")
        // The organiser and the club's own player see the code, with the name matched ignoring
        // case and spaces; everyone else sees a mask.
        assertEquals(listOf("AB12", "AB12", "••••", "••••"), listOf(Viewer.Organiser("o@x.org"), Viewer.Player(" st mary "),
            Viewer.Player("Other"), Viewer.Spectator).map { clubCodeFor(c, it) })
        // Topic names are lower-cased, and characters such as "_", spaces and the apostrophe
        // become "-"; a player gets all, club and team topics.
        assertEquals(setOf("t_2026-05-01-hall_all", "t_2026-05-01-hall_club_st-mary-s", "t_2026-05-01-hall_team_adv-00"),
            tournamentTopics("2026-05-01_Hall", Viewer.Player("St Mary's"), "adv_00"))
        // An organiser gets all and org topics and no team topic.
        assertEquals(setOf("t_x_all", "t_x_org"), tournamentTopics("x", Viewer.Organiser("o@x.org"), "adv_00"))
    }
}
