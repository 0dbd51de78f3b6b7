/*
 * Turns scores, rounds, teams, round timers, tournaments and generated draws into string-keyed
 * maps and document ids for storage, and decides how a club code is shown to each kind of viewer.
 * Nested values come from the smaller mappers: tournamentDoc uses roundTimersDoc, which uses
 * roundTimerDoc, and asWrite pairs each roundDocId with its roundDoc. Int map keys are written as
 * strings.
 */
package app.evdaren.domain

internal fun scoreDocId(score: Score): String = Score.key(score.roundNumber, score.courtIdx)

internal fun scoreDoc(score: Score): Map<String, Any?> = mapOf(
    "roundNumber" to score.roundNumber,
    "courtIdx" to score.courtIdx,
    "teamA" to score.teamA,
    "teamB" to score.teamB,
    "scoreA" to score.scoreA,
    "scoreB" to score.scoreB
)

/**
 * Pads to two digits so ids sort by round as text: round 3 gives "round_03", while round 100 stays
 * "round_100".
 */
internal fun roundDocId(round: Round): String = "round_" + round.roundNumber.toString().padStart(2, '0')

internal fun roundDoc(round: Round): Map<String, Any?> = mapOf(
    "roundNumber" to round.roundNumber,
    "matches" to round.matches.map { match ->
        mapOf(
            "courtIdx" to match.courtIdx,
            "teamA" to match.teamA,
            "teamB" to match.teamB
        )
    }
)

internal fun teamDoc(team: Team): Map<String, Any?> = mapOf(
    "name" to team.name,
    "player1" to team.player1,
    "player2" to team.player2,
    "club" to team.club,
    "division" to team.division
)

internal fun roundTimerDoc(timer: RoundTimer): Map<String, Any?> = mapOf(
    "startMin" to timer.startMin,
    "pausedExtraMin" to timer.pausedExtraMin,
    "paused" to timer.paused,
    "pausedSinceMin" to timer.pausedSinceMin
)

/**
 * Round number keys become strings, so round 2 is stored under "2".
 */
internal fun roundTimersDoc(timers: Map<Int, RoundTimer>): Map<String, Any?> =
    timers.mapKeys { it.key.toString() }.mapValues { roundTimerDoc(it.value) }

internal fun tournamentDoc(t: Tournament): Map<String, Any?> = mapOf(
    "date" to t.date,
    "locationId" to t.locationId,
    "startTime" to t.startTime,
    "endTime" to t.endTime,
    "roundMins" to t.roundMins,
    "organiser" to t.organiser,
    "accessCode" to t.accessCode,
    "courts" to t.courts,
    "clubs" to t.clubs.map {
        mapOf(
            "name" to it.name,
            "abbr" to it.abbr,
            "code" to it.code
        )
    },
    "divList" to t.divList.map {
        // Optional fields are left out rather than stored as null.
        buildMap<String, Any?> {
            put("level", it.level)
            put("teams", it.teams)
            if (it.roundMins != null) put("roundMins", it.roundMins)
            // A blank or whitespace-only name is dropped, the same as no name.
            val n = it.name?.takeIf { nm -> nm.isNotBlank() }
            if (n != null) put("name", n)
        }
    },
    "rules" to t.rules,
    "roundTimers" to roundTimersDoc(t.roundTimers),
    "roundStartOverrides" to t.roundStartOverrides.mapKeys { it.key.toString() }
)

/**
 * Rounds are keyed by doc id, so two rounds with the same number leave only the later one.
 */
fun GeneratedDraw.asWrite(): DrawWrite = DrawWrite(
    rounds = rounds.associate { roundDocId(it) to roundDoc(it) },
    endTime = endTime
)

/** Permission check: which club codes a viewer may see in the clear. */
fun clubCodeFor(club: Club, viewer: Viewer): String = when (viewer) {
    is Viewer.Organiser -> club.code
    is Viewer.Player -> if (club.name.trim()
            .equals(viewer.club.trim(), ignoreCase = true)
    ) club.code else maskedCode(club.code)

    // Spectators always get the masked form. A player sees the code only when the club names match
    // after trimming and ignoring case, so " Padel" matches "padel".
    Viewer.Spectator -> maskedCode(club.code)
}

/**
 * Masking keeps the length: a four-character code becomes four bullets, and an empty code stays
 * empty.
 */
private fun maskedCode(code: String): String =
    if (code.isEmpty()) "" else "•".repeat(code.length)
