package app.evdaren.domain

import kotlin.math.abs

/** All standings for one division: team records and the aggregated club result. */
data class Standings(
    val division: Division,
    val teams: List<TeamStanding>,
    val clubs: List<ClubStanding>,
) {
    /**
     * When clubs tie on won, the earliest in the list leads.
     */
    val leader: ClubStanding? get() = clubs.maxByOrNull { it.won }
    val margin: Int get() = if (clubs.size < 2) 0 else abs(clubs[0].won - clubs[1].won)
}

/** Derive the standings of one division.
 *  *   Individual = won/lost per team, summed from the scores of every PLAYED game.
 *  *   Club score = sum of that club's teams' won/lost, from the same played scores.
 *  *   Played / Total = played slots / total slots for the team. */
fun TournamentState.standings(division: Division): Standings {
    val teams = teamsIn(division)
    val ind = teams.associate { it.id to intArrayOf(0, 0, 0, 0) } // won, lost, plyd, total
    val clubScores = linkedMapOf<String, IntArray>()
    teams.forEach { clubScores.getOrPut(it.club) { intArrayOf(0, 0) } } // won, lost

    rounds.forEach { r ->
        r.matches.forEach { m ->
            val stat = isPlayed(r.roundNumber, m.courtIdx)
            // Every scheduled slot adds to both teams' total, but played rises only when that slot
            // is recorded as played. Teams outside this division have no entry and are skipped.
            listOf(m.teamA, m.teamB).forEach { ind[it]?.also { s -> s[3]++; if (stat) s[2]++ } }
        }
    }

    // Per-team and per-club won/lost from every played result; scores of teams
    // outside this division are skipped.
    scores.values.filter { it.isPlayed }.forEach { s ->
        val a = ind[s.teamA] ?: return@forEach
        val b = ind[s.teamB] ?: return@forEach
        // A played result with a missing score adds 0 for that side.
        val sa = s.scoreA ?: 0
        val sb = s.scoreB ?: 0
        // Won and lost are point totals, not game counts: a 21–15 result adds 21 won and 15 lost
        // to A, and 15 won and 21 lost to B.
        a[0] += sa
        a[1] += sb
        b[0] += sb
        b[1] += sa

        val ca = team(s.teamA)
        val cb = team(s.teamB)
        // Only clubs already listed for this division's teams are updated.
        ca?.club?.let { clubScores[it]?.also { c -> c[0] += sa; c[1] += sb } }
        cb?.club?.let { clubScores[it]?.also { c -> c[0] += sb; c[1] += sa } }
    }

    // Ordered by most points won, then fewest lost, then name.
    val teamStandings = teams.map { t ->
        val stats = ind.getValue(t.id)
        TeamStanding(
            t.id,
            t.label,
            t.club,
            stats[0],
            stats[1],
            stats[2],
            stats[3],
        )
    }.sortedWith(compareByDescending<TeamStanding> { it.won }.thenBy { it.lost }.thenBy { it.name })

    // Clubs are ordered by won only. Ties keep the order in which each club's first team appears,
    // because the sort is stable.
    val clubStandings = clubScores.entries
        .map { ClubStanding(it.key, it.value[0], it.value[1]) }
        .sortedByDescending { it.won }

    return Standings(division, teamStandings, clubStandings)
}

/** Teams of [division] NOT playing anywhere in the given round. Empty when the
 *  round index doesn't exist. */
fun TournamentState.idleTeams(roundIndex: Int, division: Division): List<Team> {
    val round = rounds.getOrNull(roundIndex) ?: return emptyList()
    val playing = round.matches.flatMap { listOf(it.teamA, it.teamB) }.toSet()
    return teamsIn(division).filter { it.id !in playing }
}

/** The round's single idle (bye) team: EXACTLY ONE idle team means the bye;
 *  anything else (0 or ≥2) yields null. */
fun TournamentState.byeTeam(roundIndex: Int, division: Division): Team? =
    idleTeams(roundIndex, division).singleOrNull()
