package app.evdaren.domain

/** Court count shown on the setup screen and stored on a tournament. */
const val COURT_COUNT = 8

/** Tournament document id, shared by every screen that opens it: date and venue. */
fun tournamentId(date: String, locationId: String): String = "${date}_${locationId}"

/**
 * Courts for a venue: slots the venue does not list are closed (2). A court the
 * tournament had switched on (1) stays on where the venue leaves it off (0).
 */
fun courtsForVenue(venueCourts: List<Int>, previous: List<Int>): List<Int> =
    (0 until COURT_COUNT).map { i ->
        val stored = venueCourts.getOrNull(i) ?: CourtState.ABSENT
        // Only an on court (1) carries over a venue's off (0). Example: venue [1, 0] and previous
        // [0, 1] give [1, 1, 2, 2, 2, 2, 2, 2].
        if (previous.getOrNull(i) == CourtState.IN_PLAY && stored == CourtState.FREE) CourtState.IN_PLAY else stored
    }

/** Switches one court on or off. A closed court (2) stays closed. */
fun Tournament.toggleCourt(index: Int): Tournament {
    // The row always has eight slots, so the index must be in 0 until 8, and the write stores all
    // eight even if the document held fewer.
    val row = courtRow()
    if (row[index] == CourtState.ABSENT) return this
    val next = row.toMutableList()
    next[index] = if (row[index] == CourtState.IN_PLAY) CourtState.FREE else CourtState.IN_PLAY
    return copy(courts = next)
}

/** The court row as exactly eight slots, whatever a document stored. */
fun Tournament.courtRow() = (0 until COURT_COUNT).map { courts.getOrElse(it) { CourtState.ABSENT } }

/** A fresh tournament for a date and venue, with the venue's own courts. */
fun newTournament(date: String, locationId: String, venueCourts: List<Int>) =
    Tournament(tournamentId(date, locationId), date, locationId, "10:00", "14:00", 30,
        courts = courtsForVenue(venueCourts, emptyList()))

/** A custom club with the next numbered name and the given code. */
fun Tournament.addClub(code: String): Tournament {
    // The number comes from the list size, not existing names. With two clubs the new one is "Club
    // 3" with badge "CL3".
    val n = clubs.size + 1
    return copy(clubs = clubs + Club("Club $n", "CL$n", code))
}

/** Drops the club at the given position from the tournament's club list. */
fun Tournament.removeClub(index: Int) = copy(clubs = clubs.filterIndexed { i, _ -> i != index })

/**
 * An index outside the list leaves every club unchanged.
 */
fun Tournament.setClub(index: Int, club: Club) =
    copy(clubs = clubs.mapIndexed { i, c -> if (i == index) club else c })

/** A club badge: short, uppercase, letters and digits only. */
fun cleanAbbr(raw: String) = raw.filter { it.isLetterOrDigit() }.uppercase().take(4)

/** A manual letter code, kept free of whitespace. */
fun cleanCode(raw: String) = raw.filter { it.isLetterOrDigit() || it == '-' }.take(9)

/** Divisions this tournament does not have yet, in catalogue order. */
fun Tournament.freeDivisions() =
    Division.entries.filter { d -> divList.none { it.level == d.level } }

/**
 * Adds the next free division catalogue entry for the organizer to name,
 * inheriting the tournament's round lengths. Nothing more when the catalogue
 * is full.
 */
fun Tournament.addDivision(): Tournament {
    val next = freeDivisions().firstOrNull() ?: return this
    return copy(divList = divList + DivisionEntry(next.level, 0, roundMins))
}

fun Tournament.removeDivision(level: String) =
    copy(divList = divList.filter { it.level != level })

fun Tournament.renameDivision(level: String, name: String) =
    copy(divList = divList.map { if (it.level == level) it.copy(name = name) else it })

/**
 * The divisions the records document shows: the configured list, or, for a
 * tournament that predates it or never named one, the divisions with teams.
 */
fun TournamentState.divisionsShown(): List<DivisionEntry> {
    // A non-empty configured list wins even when teams sit in divisions it leaves out.
    if (tournament.divList.isNotEmpty()) return tournament.divList
    // The set drops repeats, and team division values byDocValue does not recognise add no level.
    val levels = teams.mapNotNull { Division.byDocValue(it.division)?.level }.toSet()
    // Filtering the catalogue rather than the levels keeps catalogue order.
    return Division.entries.filter { it.level in levels }.map { DivisionEntry(it.level) }
}

/**
 * The division's teams grouped for the records document: one group per
 * tournament club, in club order, holding the teams whose club name matches
 * once surrounding whitespace is ignored.
 */
fun TournamentState.teamsByClub(d: Division): List<ClubTeams> {
    // A club with no teams still gets an empty group. A team whose club matches none appears in no
    // group.
    val teams = teamsIn(d)
    return tournament.clubs.map { club ->
        ClubTeams(club.name, teams.filter { it.club.trim() == club.name.trim() })
    }
}

/** True once either player slot has a name; an unnamed seed is not a team. */
fun Team.isNamed() = player1.isNotBlank() || player2.isNotBlank()

/**
 * Sets one player slot from the organizer's text and renames the team after the
 * players in slot order, joined with &. Blank slots drop out of the name.
 */
fun Team.withPlayer(slot: Int, value: String): Team {
    // A slot other than 0 or 1 changes no player and only rebuilds the name.
    val p1 = if (slot == 0) value else player1
    val p2 = if (slot == 1) value else player2
    // Example: players " " and "Ann" give "Ann", and "Bo" and "Ann" give "Bo & Ann".
    return copy(player1 = p1, player2 = p2, name = listOf(p1, p2).filter { it.isNotBlank() }.joinToString(" & "))
}

/** A fresh team with blank names, its id made of the division prefix and a two-digit index. */
fun newTeam(club: String, division: Division, index: Int) =
    Team(id = "${division.prefix}_${index.toString().padStart(2, '0')}", name = "",
        player1 = "", player2 = "", club = club, division = division.docValue)

/**
 * The index for a new team in a division: one past the highest index in use.
 * Once that would pass 99, the lowest free index in 0..99 is taken instead,
 * falling back to 0 when every one is used.
 */
fun nextTeamIndex(rows: List<Team>, division: Division): Int {
    val used = usedTeamIndices(rows, division)
    // With no rows in the division this is -1 + 1 = 0, so the first id ends in _00.
    val next = (used.maxOrNull() ?: -1) + 1
    if (next <= 99) {
        return next
    }
    // Example: used {0, 5, 99} makes next 100, so the lowest gap, 1, is taken instead.
    return (0..99).firstOrNull { it !in used } ?: 0
}

/** The numeric ids a division's rows already use, any suffix length. */
private fun usedTeamIndices(rows: List<Team>, division: Division) =
    rows.filter { it.id.startsWith("${division.prefix}_") }
        .mapNotNull { it.id.substringAfter('_').toIntOrNull() }
        .toSet()

/** An id in the setup's own shape: a division prefix, '_' and two digits. */
fun isTeamId(id: String): Boolean =
    Division.entries.any { id.startsWith("${it.prefix}_") } &&
        id.substringAfter('_').let { it.length == 2 && it.all(Char::isDigit) }

/** The division's teams the setup owns and may write: rows carrying its own id shape, in row order. */
fun teamsToWrite(rows: List<Team>, division: Division): List<Team> =
    rows.filter { it.id.startsWith("${division.prefix}_") && isTeamId(it.id) }
