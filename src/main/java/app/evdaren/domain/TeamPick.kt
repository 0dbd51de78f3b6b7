package app.evdaren.domain

/** The club's teams in index order; club names match once trimmed, ignoring case. */
fun TournamentState.teamsForClub(club: String): List<Team> =
    teams.filter { it.club.trim().equals(club.trim(), ignoreCase = true) }

/** A player of [club] must say which team they are when the club has more than one. */
fun needsTeamPick(state: TournamentState, club: String): Boolean = state.teamsForClub(club).size > 1
