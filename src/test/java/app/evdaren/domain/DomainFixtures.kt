/*
 * Shared builders for the domain tests: a fixed clock, teams named from their IDs, and a default
 * tournament state on TODAY with a 10:00 start.
 */
package app.evdaren.domain

const val TODAY = "2026-05-01"

/**
 * The clock always returns the given minute of the day, so every time-dependent result is
 * deterministic.
 */
fun at(min: Double) = Clock { min }

/**
 * The division comes from the ID's prefix, and the player name is "P" plus the ID, as the
 * notification bodies expect.
 */
fun team(id: String, club: String) = Team(id, "", "P$id", "", club, Division.ofTeamId(id)!!.docValue)

fun round(n: Int, vararg m: Match) = Round(n, m.toList())

/** A 10:00 start with 30-minute rounds today, clubs Alpha and Beta, one division. */
fun state(
    rounds: List<Round> = emptyList(),
    timers: Map<Int, RoundTimer> = emptyMap(),
    teams: List<Team> = emptyList(),
    scores: List<Score> = emptyList(),
    overrides: Map<Int, Double> = emptyMap(),
    date: String = TODAY,
) = TournamentState(
    Tournament("${date}_hall", date, "hall", "10:00", null, 30, clubs = listOf(Club("Alpha"), Club("Beta")),
        divList = listOf(DivisionEntry("adv")), roundTimers = timers, roundStartOverrides = overrides),
    teams, rounds, scores.associateBy { Score.key(it.roundNumber, it.courtIdx) },
)

/**
 * A three-team round robin on court index 0, one match per round.
 */
val threeRounds = listOf(round(1, Match(0, "adv_00", "adv_01")), round(2, Match(0, "adv_01", "adv_02")), round(3, Match(0, "adv_00", "adv_02")))
