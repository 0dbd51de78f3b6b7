/*
 * Builds the local notification list for one tournament from the viewer's point of view, and maps
 * topic names, server kinds and action keys onto app tabs. notifications picks the organiser or
 * player builder. Each builder walks rounds together with roundWindows(clock, today), matched by
 * index, and emits Notif values whose ids join the kind id and the round number. Rounds without a
 * matching window are skipped. The only state the builders read is the TournamentState receiver.
 */
package app.evdaren.domain

/** Courts as spoken: "2, 4 and 6". */
fun courtsSpoken(courts: List<Int>): String = when (courts.size) {
    // An empty list gives an empty string, so the caller's sentence simply has no court numbers.
    0 -> ""
    1 -> "${courts[0]}"
    // Two courts are joined by "and" alone; three or more, e.g. [2, 4, 6], become "2, 4 and 6"
    // with no comma before "and".
    2 -> "${courts[0]} and ${courts[1]}"
    else -> "${courts.dropLast(1).joinToString(", ")} and ${courts.last()}"
}

/**
 * All of this tournament's notifications for one viewer.
 */
fun TournamentState.notifications(
    viewer: Viewer,
    myTeam: String?,
    venue: String,
    clock: Clock,
    today: String,
): List<Notif> = when (viewer) {
    is Viewer.Organiser -> organiserNotifications(venue, clock, today)
    is Viewer.Player -> playerNotifications(viewer.club, myTeam, clock, today)
    // Spectators get no local notifications from here.
    Viewer.Spectator -> emptyList()
}

/**
 * For each round that has a window, emits a round-ending alert, then either a missing-scores alert
 * or a round-complete alert. After the loop it may add a tournament-day alert and a missing-draw
 * alert.
 */
private fun TournamentState.organiserNotifications(
    venue: String, clock: Clock, today: String,
): List<Notif> {
    val out = mutableListOf<Notif>()
    // Windows are indexed like rounds; if there are fewer windows than rounds, the later rounds
    // produce nothing.
    val windows = roundWindows(clock, today)
    val date = tournament.date

    rounds.forEachIndexed { i, round ->
        val window = windows.getOrNull(i) ?: return@forEachIndexed

        //playing now
        val missing = round.matches.filter { !isPlayed(round.roundNumber, it.courtIdx) }
        // Courts are shown 1-based (courtIdx 0 is Court 1) and keep the match order, unsorted.
        val courts = missing.map { it.courtIdx + 1 }
        // Added for every windowed round, one minute before the window ends; with nothing missing
        // the body is "Every score is in."
        out += Notif(
            id = "${NotifKind.ROUND_ENDING.id}.${round.roundNumber}",
            kind = NotifKind.ROUND_ENDING, tournamentDate = date,
            firesAtMin = window.endMin - 1,
            heading = "Round ${round.roundNumber} ends in 1 minute",
            body = if (missing.isEmpty()) "Every score is in."
            else "${plural(courts.size, "Court", "Courts")} ${courtsSpoken(courts)} still" +
                    " playing. ${missing.size} ${plural(missing.size, "score", "scores")}" +
                    " outstanding.",
            urgency = Urgency.TIME_SENSITIVE,
        )

        //missing scores
        if (missing.isNotEmpty()) {
            // Fires two minutes after the window ends and only while scores are outstanding, e.g.
            // courts [3, 5] gives "Courts 3 and 5 have no result yet."
            out += Notif(
                id = "${NotifKind.ROUND_SCORES_MISSING.id}.${round.roundNumber}",
                kind = NotifKind.ROUND_SCORES_MISSING, tournamentDate = date,
                firesAtMin = window.endMin + 2,
                heading = "Round ${round.roundNumber} finished" +
                        " — ${missing.size} ${plural(missing.size, "score", "scores")} missing",
                body = "${plural(courts.size, "Court", "Courts")} ${courtsSpoken(courts)}" +
                        " ${plural(courts.size, "has", "have")} no result yet.",
                urgency = Urgency.ACTIVE, actionKey = "SCORES_DUE",
            )
        }

        //complete with standings
        if (round.matches.isNotEmpty() && missing.isEmpty()) {
            // Standings use the level of the first divList entry; with no entry or an unknown
            // level it falls back to ADVANCED.
            val division = Division.byLevel(tournament.divList.firstOrNull()?.level)
                ?: Division.ADVANCED
            // The first club in the standings is the leader; with no clubs the leader sentence is
            // left out.
            val leader = standings(division).clubs.firstOrNull()
            // firesAtMin is the current clock minute, so this alert is due as soon as it is built.
            // A complete round also still has its round-ending alert.
            out += Notif(
                id = "${NotifKind.ROUND_COMPLETE.id}.${round.roundNumber}",
                kind = NotifKind.ROUND_COMPLETE, tournamentDate = date,
                firesAtMin = clock.nowMin(),
                heading = "Round ${round.roundNumber} complete",
                body = buildString {
                    append("Every score is in.")
                    // E.g. a leader with 3 won and 1 lost adds " <name> lead 3–1."
                    if (leader != null) append(" ${leader.name} lead ${leader.won}–${leader.lost}.")
                },
                urgency = Urgency.ACTIVE, actionKey = "ROUND_DONE", coalesceable = true,
            )
        }
    }

    //T-0
    if (date >= today) {
        // More than one division adds the "across N divisions" suffix below.
        val divisions = tournament.divList.size
        // The dates are compared as strings, so the test depends on a format whose text order
        // matches date order. The heading drops a trailing " · " from the subtitle and falls back
        // to "Tournament" when that is blank.
        out += Notif(
            id = NotifKind.TOURNAMENT_TODAY.id, kind = NotifKind.TOURNAMENT_TODAY,
            tournamentDate = date, firesAtMin = 480.0,
            heading = "${tournamentSubtitle(tournament, "").removeSuffix(" · ")
                .ifBlank { "Tournament" }} today",
            body = buildString {
                // E.g. "10:00 at Hall · 5 rounds · 8 teams across 2 divisions"; the venue part is
                // skipped when the venue is blank.
                append(tournament.startTime)
                if (venue.isNotBlank()) append(" at $venue")
                append(" · ${rounds.size} ${plural(rounds.size, "round", "rounds")}")
                append(" · ${teams.size} ${plural(teams.size, "team", "teams")}")
                if (divisions > 1) append(" across $divisions divisions")
            },
            urgency = Urgency.ACTIVE,
        )
    }

    //no draw!!
    if (rounds.isEmpty() && teams.isNotEmpty()) {
        // Only when teams are entered but no round exists; fires 120 minutes before the parsed
        // start time.
        out += Notif(
            id = NotifKind.DRAW_MISSING.id, kind = NotifKind.DRAW_MISSING,
            tournamentDate = date,
            firesAtMin = parseHhMm(tournament.startTime) - 120,
            heading = "No draw for today's tournament",
            body = "${teams.size} teams entered, nothing scheduled." +
                    " Starts at ${tournament.startTime}.",
            urgency = Urgency.TIME_SENSITIVE, actionKey = "GENERATE_DRAW",
        )
    }

    return out
}

/**
 * Builds one upcoming-match alert per round, for the player's own team or for the club as a whole,
 * plus a bye alert when the chosen team sits out a round but plays later.
 */
private fun TournamentState.playerNotifications(
    club: String, myTeam: String?, clock: Clock, today: String,
): List<Notif> {
    val out = mutableListOf<Notif>()
    val windows = roundWindows(clock, today)
    val date = tournament.date
    val myTeams = teamsForClub(club).map { it.id }.toSet()
    // A club with no teams gets nothing, even when myTeam is set.
    if (myTeams.isEmpty()) return out

    rounds.forEachIndexed { i, round ->
        val window = windows.getOrNull(i) ?: return@forEachIndexed
        // The chosen team's match in this round; null when no team is chosen or the team has no
        // match this round.
        val mine = myTeam?.let { me ->
            round.matches.find { it.teamA == me || it.teamB == me }
        }
        val clubMatches = round.matches.filter { it.teamA in myTeams || it.teamB in myTeams }

        //match coming up
        when {
            // The team's own match comes before the club summary, and both use the same id, so
            // each round yields at most one upcoming alert.
            mine != null -> {
                // If the opponent is not found, the " · v <label>" part is omitted.
                val opp = team(if (mine.teamA == myTeam) mine.teamB else mine.teamA)
                out += Notif(
                    id = "${NotifKind.MATCH_UPCOMING.id}.${round.roundNumber}",
                    kind = NotifKind.MATCH_UPCOMING, tournamentDate = date,
                    firesAtMin = window.startMin - 5,
                    heading = "You're on court ${mine.courtIdx + 1} in 5 minutes",
                    body = "Round ${round.roundNumber} · ${window.start}" +
                            "${opp?.let { " · v ${it.label}" } ?: ""}",
                    urgency = Urgency.TIME_SENSITIVE,
                )
            }
            // The club summary applies only when no team is chosen; a chosen team with no match
            // gets the bye branch below instead.
            myTeam == null && clubMatches.isNotEmpty() -> {
                // Sorted here, unlike the organiser path, e.g. indexes [5, 1] are read as "courts
                // 2 and 6".
                val courts = clubMatches.map { it.courtIdx + 1 }.sorted()
                out += Notif(
                    id = "${NotifKind.MATCH_UPCOMING.id}.${round.roundNumber}",
                    kind = NotifKind.MATCH_UPCOMING, tournamentDate = date,
                    firesAtMin = window.startMin - 5,
                    heading = "$club on in 5 minutes",
                    body = "Round ${round.roundNumber} · ${window.start} · " +
                            "${plural(courts.size, "court", "courts")} ${courtsSpoken(courts)}",
                    urgency = Urgency.TIME_SENSITIVE,
                )
            }
        }

        // BYE next
        if (myTeam != null && mine == null && round.matches.isNotEmpty()) {
            // No bye alert is made if the team plays no later round.
            val next = nextMatchFor(myTeam, i)
            if (next != null) {
                val (nr, nm) = next
                // The next round's window is found by indexOf; if there is none, the body says
                // "the next round".
                val nw = windows.getOrNull(rounds.indexOf(nr))
                out += Notif(
                    id = "${NotifKind.MATCH_BYE.id}.${round.roundNumber}",
                    kind = NotifKind.MATCH_BYE, tournamentDate = date,
                    firesAtMin = window.startMin,
                    heading = "No match this round",
                    body = "You're back on at ${nw?.start ?: "the next round"}," +
                            " court ${nm.courtIdx + 1}.",
                    urgency = Urgency.PASSIVE,
                )
            }
        }
    }

    return out
}

/**
 * Scans forward from the round after `after` and returns the first round holding a match for
 * teamId; when `after` is the last index it returns null at once.
 */
private fun TournamentState.nextMatchFor(teamId: String, after: Int): Pair<Round, Match>? {
    var i = after + 1
    while (i < rounds.size) {
        val round = rounds[i]
        val m = round.matches.find { it.teamA == teamId || it.teamB == teamId }
        if (m != null) return round to m
        i++
    }
    return null
}

/** A topic-safe slug: lowercase letters and digits joined by dashes, at most 40 chars. */
fun topicSlug(value: String): String =
    value.trim().lowercase()
        .map { c -> if (c in 'a'..'z' || c in '0'..'9') c else '-' }
        .joinToString("").split('-').filter { it.isNotEmpty() }.joinToString("-")
        .ifEmpty { "none" }.take(40)

/**
 * The topics this device should listen to for one tournament.
 */
fun tournamentTopics(id: String, viewer: Viewer, myTeam: String?): Set<String> {
    // E.g. id "Spring Cup" gives slug "spring-cup".
    val slug = topicSlug(id)
    // Every viewer gets the _all topic; using a set collapses any duplicate names.
    val out = mutableSetOf("t_${slug}_all")
    when (viewer) {
        is Viewer.Organiser -> out += "t_${slug}_org"
        is Viewer.Player -> {
            // E.g. club "North" gives "t_spring-cup_club_north".
            out += "t_${slug}_club_${topicSlug(viewer.club)}"
            if (myTeam != null) out += "t_${slug}_team_${topicSlug(myTeam)}"
        }
        Viewer.Spectator -> Unit
    }
    return out
}

/** Which tab a server notification should open. */
fun sectionFor(kind: String?): AppSection = when (kind) {
    "draw.published" -> AppSection.DRAW
    // Reuses the local DRAW_MISSING id, so server and local alerts of that kind open the same tab;
    // null or unknown kinds go to LIVE.
    NotifKind.DRAW_MISSING.id,
    "tournament.edited", "rules.updated" -> AppSection.SETUP
    "standings.lead_change", "standings.final", "standings.personal",
    "tournament.finished" -> AppSection.RANKS
    else -> AppSection.LIVE
}

/** Same, for the local inbox's action keys. */
fun sectionForAction(action: String?): AppSection? = when (action) {
    "SCORES_DUE", "OPEN_LIVE" -> AppSection.LIVE
    "ROUND_DONE", "OPEN_DRAW" -> AppSection.DRAW
    "GENERATE_DRAW", "OPEN_SETUP" -> AppSection.SETUP
    "OPEN_RANKS" -> AppSection.RANKS
    else -> null
}

/**
 * Only exactly 1 is singular, so zero reads "0 scores".
 */
private fun plural(n: Int, one: String, many: String): String = if (n == 1) one else many
