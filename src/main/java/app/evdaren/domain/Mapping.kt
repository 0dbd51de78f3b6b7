package app.evdaren.domain

/**
 * Map raw document data into the domain models. [tournamentStateFrom] builds a
 * new [TournamentState] from the docs it is given on every call.
 *
 * All parsing is lenient: missing or oddly-typed fields fall back to defaults
 * rather than failing.
 */

private fun Any?.num(): Double? = when (this) {
    is Number -> toDouble()
    is String -> toDoubleOrNull()
    else -> null
}

/**
 * Truncates toward zero: "2.9" gives 2 and -1.5 gives -1.
 */
private fun Any?.int(): Int? = num()?.toInt()

private fun Any?.str(): String? = this as? String

/**
 * Only a real Boolean true counts. The string "true" reads as false.
 */
private fun Any?.bool(): Boolean = this as? Boolean ?: false

/**
 * Entries whose key is not a String are dropped.
 */
private fun Any?.map(): Map<String, Any?> =
    (this as? Map<*, *>)?.entries?.mapNotNull { (k, v) -> (k as? String)?.let { it to v } }?.toMap() ?: emptyMap()

private fun Any?.list(): List<Any?> = this as? List<Any?> ?: emptyList()

/**
 * Keys that are not integers, and values the builder rejects, are dropped: {"2": t, "x": t} keeps
 * only round 2.
 */
private fun <T : Any> Map<String, Any?>.byRoundIndex(build: (Any?) -> T?): Map<Int, T> =
    entries.mapNotNull { (k, v) -> k.toIntOrNull()?.let { n -> build(v)?.let { n to it } } }.toMap()

fun roundTimerFrom(raw: Any?): RoundTimer? {
    val m = raw.map()
    // A missing or empty timer yields null, so that round has no entry in roundTimers.
    if (m.isEmpty()) return null
    return RoundTimer(
        startMin = m["startMin"].num(),
        pausedExtraMin = m["pausedExtraMin"].num() ?: 0.0,
        paused = m["paused"].bool(),
        pausedSinceMin = m["pausedSinceMin"].num(),
    )
}

fun clubFrom(raw: Any?): Club? {
    val m = raw.map()
    // The name is required. abbr and code default to empty.
    val name = m["name"].str() ?: return null
    return Club(name, m["abbr"].str() ?: "", m["code"].str() ?: "")
}

fun divisionEntryFrom(raw: Any?): DivisionEntry? {
    val m = raw.map()
    // A division without a level is dropped.
    val level = m["level"].str() ?: return null
    return DivisionEntry(
        level = level,
        teams = m["teams"].int() ?: 0,
        roundMins = m["roundMins"].int(),
        name = m["name"].str(),
    )
}

/** Build the [Tournament] from its root doc. */
fun tournamentFrom(id: String, data: Map<String, Any?>): Tournament = Tournament(
    id = id,
    date = data["date"].str() ?: id.take(10),
    locationId = data["locationId"].str() ?: "",
    startTime = data["startTime"].str() ?: "10:00",
    endTime = data["endTime"].str(),
    roundMins = data["roundMins"].int() ?: 30,
    organiser = data["organiser"].str() ?: "",
    accessCode = data["accessCode"].str() ?: "",
    courts = data["courts"].list().mapNotNull { it.int() },
    clubs = data["clubs"].list().mapNotNull { clubFrom(it) },
    divList = data["divList"].list().mapNotNull { divisionEntryFrom(it) },
    rules = data["rules"].str() ?: "",
    roundTimers = data["roundTimers"].map().byRoundIndex { roundTimerFrom(it) },
    roundStartOverrides = data["roundStartOverrides"].map().byRoundIndex { it.num() },
)

/** A team doc. Division falls back from the doc field, then the team id, then 'advanced'. */
fun teamFrom(id: String, data: Map<String, Any?>): Team = Team(
    id = id,
    name = data["name"].str() ?: "",
    player1 = data["player1"].str() ?: "",
    player2 = data["player2"].str() ?: "",
    club = data["club"].str() ?: "",
    division = data["division"].str()
        ?: Division.ofTeamId(id)?.docValue
        ?: "advanced",
)

/**
 * courtIdx is required. Missing teams become empty strings, which tournamentStateFrom may fill
 * from the draw.
 */
fun matchFrom(raw: Any?): Match? {
    val m = raw.map()
    return Match(
        courtIdx = m["courtIdx"].int() ?: return null,
        teamA = m["teamA"].str().orEmpty(),
        teamB = m["teamB"].str().orEmpty(),
    )
}

/** A draw doc. */
fun roundFrom(data: Map<String, Any?>): Round? {
    val roundNumber = data["roundNumber"].int() ?: return null
    return Round(roundNumber, data["matches"].list().mapNotNull { matchFrom(it) })
}

/** A score doc. Round and court fall back to the `r<round>_c<court>` id pattern. */
fun scoreFrom(id: String, data: Map<String, Any?>): Score? {
    // Anchored with one or two digits each: "r3_c12" gives round 3, court 12. "r123_c1" does not
    // match.
    val m = Regex("""^r(\d{1,2})_c(\d{1,2})$""").find(id)
    // Doc fields win over the id. If neither gives a number, the score is skipped.
    val rn = data["roundNumber"].int() ?: m?.groupValues?.get(1)?.toIntOrNull() ?: return null
    val ci = data["courtIdx"].int() ?: m?.groupValues?.get(2)?.toIntOrNull() ?: return null
    return Score(rn, ci, data["teamA"].str().orEmpty(), data["teamB"].str().orEmpty(), data["scoreA"].int(), data["scoreB"].int())
}

/**
 * Fold the raw docs into a [TournamentState]. Scores with blank teams get them
 * filled in from the draw match on the same round and court.
 */
fun tournamentStateFrom(
    id: String,
    doc: Map<String, Any?>,
    teams: Map<String, Map<String, Any?>>,
    rounds: List<Map<String, Any?>>,
    scores: Map<String, Map<String, Any?>>,
): TournamentState {
    // Draws without a roundNumber are dropped. The rest are kept in ascending round order.
    val draws = rounds.mapNotNull { roundFrom(it) }.sortedBy { it.roundNumber }
    // Draws sharing a round and court collapse to one entry, the last in sorted order.
    val matchByKey: Map<String, Match> =
        draws.flatMap { r -> r.matches.map { Score.key(r.roundNumber, it.courtIdx) to it } }.toMap()
    val tournament = tournamentFrom(id, doc)
    return TournamentState(
        tournament = tournament,
        teams = teams.map { (tid, d) -> teamFrom(tid, d) }.sortedBy { it.index },
        rounds = draws,
        scores = scores.mapNotNull { (sid, d) ->
            val s = scoreFrom(sid, d) ?: return@mapNotNull null
            // Teams are filled only when both are blank. A score with one team set is kept as is.
            val fx = matchByKey[Score.key(s.roundNumber, s.courtIdx)]
            sid to (if (s.teamA.isBlank() && s.teamB.isBlank() && fx != null) s.copy(teamA = fx.teamA, teamB = fx.teamB) else s)
        }.toMap(),
    )
}
