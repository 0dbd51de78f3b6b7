package app.evdaren.domain

import kotlin.math.round

/** Court IDs currently in play (numbers), e.g. [1,2,3,4,6]. */
fun Tournament.courtsInPlayNumbers(): List<Int> =
    courts.withIndex().filter { it.value == CourtState.IN_PLAY }.map { it.index + 1 }

/** Round-robin schedule over n team indices (circle method). Returns rounds of [Pairing]. */
fun roundRobin(n: Int): List<List<Pairing>> {
    // With fewer than two teams there is no pairing, so no rounds are returned.
    if (n < 2) return emptyList()
    val list = (0 until n).toMutableList<Int?>()
    // An odd count gets a null bye slot, and whoever meets it sits out that round. For example, 3
    // teams give 3 rounds of one match each.
    if (list.size % 2 == 1) list.add(null)
    val half = list.size / 2
    val rounds = mutableListOf<List<Pairing>>()
    repeat(list.size - 1) {
        val r = mutableListOf<Pairing>()
        for (i in 0 until half) {
            val a = list[i]; val b = list[list.size - 1 - i]
            if (a != null && b != null) r.add(Pairing(a, b))
        }
        rounds.add(r)
        // Position 0 stays fixed while the last entry moves to position 1. Over size−1 rounds,
        // every pair meets exactly once.
        list.add(1, list.removeAt(list.size - 1))
    }
    return rounds
}

/** Build the pairing pool for a division: every team against every team of each other club, or plain round-robin with at most one club. */
fun TournamentState.matchPool(division: Division): List<Pairing> {
    val teams = teamsIn(division)
    val clubs = tournament.clubs
    if (clubs.size <= 1) {
        return roundRobin(teams.size).flatten()
    }
    val pools: List<List<Int>> = clubs.map { c ->
        teams.indices.filter { teams[it].club.trim() == c.name.trim() }
    }
    val pool = mutableListOf<Pairing>()
    for (a in pools.indices) for (b in a + 1 until pools.size)
        for (x in pools[a]) for (y in pools[b]) pool.add(Pairing(x, y))
    return pool
}

/** One time slot: greedily pick disjoint pairings up to courts, first preferring teams that did not play in the previous slot. */
private fun fillSlot(pool: MutableList<Pairing>, courts: Int, recent: Set<Int>): List<Pairing> {
    val out = mutableListOf<Pairing>()
    val used = HashSet<Int>()
    // Pass 0 skips teams that played in the previous slot. Pass 1 fills any courts still free with
    // them.
    for (pass in 0..1) {
        var i = 0
        while (i < pool.size && out.size < courts) {
            val p = pool[i]
            if (!used.contains(p.a) && !used.contains(p.b) &&
                (pass != 0 || (!recent.contains(p.a) && !recent.contains(p.b)))
            ) {
                // Chosen pairings are removed from the caller's pool.
                out.add(p); used.add(p.a); used.add(p.b); pool.removeAt(i)
            } else i++
        }
        if (out.size >= courts) break
    }
    return out
}

/** Fill slots: each slot is a list of pairings (≤ courts). Ends when pool exhausted or slot can't be filled. */
fun buildSlots(pool: List<Pairing>, courts: Int): List<List<Pairing>> {
    val remaining = pool.toMutableList()
    val slots = mutableListOf<List<Pairing>>()
    var recent: Set<Int> = emptySet()
    while (remaining.isNotEmpty()) {
        val slot = fillSlot(remaining, courts, recent)
        // Stops the loop when nothing fits, for example when courts is 0.
        if (slot.isEmpty()) break
        slots.add(slot)
        recent = slot.flatMap { listOf(it.a, it.b) }.toSet()
    }
    return slots
}

/** Generate the whole tournament draw from settings + roster (no changes/overrides applied). */
fun TournamentState.generateDraw(): GeneratedDraw {
    val live = tournament.courtsInPlayNumbers()
    if (live.isEmpty()) return GeneratedDraw(emptyList(), tournament.endTime ?: "")

    val divs = tournament.divisions.ifEmpty { listOf(Division.ADVANCED) }
    // Courts are split evenly and the remainder is unused. For example, 5 courts and 2 divisions
    // give 2 courts each, and court 5 is idle.
    val courtsPerDivision = maxOf(1, live.size / divs.size)
    // Rounds already taken on the first courts, by the divisions that play there.
    var firstBusy = 0
    val perDivision = divs.mapIndexed { idx, div ->
        val assigned = if (divs.size > 1) live.drop(idx * courtsPerDivision).take(courtsPerDivision) else live
        // A division left without courts shares the first ones, in the rounds after those already
        // taken there, so no court holds two matches at once.
        val usable = if (assigned.isNotEmpty()) assigned else live.take(courtsPerDivision)
        val slots = buildSlots(matchPool(div), usable.size)
        val placed = if (assigned.isNotEmpty()) slots else List(firstBusy) { emptyList<Pairing>() } + slots
        if (idx == 0 || assigned.isEmpty()) firstBusy = placed.size
        Triple(div, usable, placed)
    }
    val rounds = perDivision.maxOfOrNull { it.third.size } ?: 0
    if (rounds == 0) return GeneratedDraw(emptyList(), tournament.endTime ?: "")

    val built = (0 until rounds).map { r ->
        val matches = mutableListOf<Match>()
        for ((div, usable, slots) in perDivision) {
            val slot = slots.getOrNull(r) ?: continue
            // Pairings hold positions in the division's team list, not the numbers in the ids.
            val teams = teamsIn(div)
            slot.forEachIndexed { ci, p ->
                matches.add(
                    Match(
                        courtIdx = usable[ci] - 1,
                        teamA = teams[p.a].id,
                        teamB = teams[p.b].id,
                    ),
                )
            }
        }
        Round(r + 1, matches)
    }
    // For example, a 09:00 start with 20-minute rounds and 4 rounds ends at "10:20".
    val endTime = formatHhMmRaw(parseHhMm(tournament.startTime) + tournament.roundMins * rounds)
    return GeneratedDraw(built, endTime)
}

/** Minutes since midnight → "HH:MM" (raw, not wrapped at 24h). */
fun formatHhMmRaw(minutes: Double): String {
    // Negative values become "00:00", and 1500 minutes gives "25:00".
    val total = maxOf(0, round(minutes).toInt())
    val h = total / 60
    val m = total % 60
    return h.toString().padStart(2, '0') + ":" + m.toString().padStart(2, '0')
}
