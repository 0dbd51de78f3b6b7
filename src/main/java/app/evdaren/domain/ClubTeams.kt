package app.evdaren.domain

/**
 * Named group of the teams belonging to one club.
 */
data class ClubTeams(val club: String, val teams: List<Team>)
