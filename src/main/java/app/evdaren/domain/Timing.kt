package app.evdaren.domain

/** True when the tournament has a date and it lies after [today] (date strings compare lexically). */
private fun isFutureDated(t: Tournament, today: String): Boolean =
    t.date.isNotBlank() && today < t.date

/**
 * Per-round clock windows. Each round starts where the previous one ended; a
 * clock-started round starts at its timer and runs for roundMins plus any paused
 * time, otherwise a start override or (unless future-dated) the current time
 * pushes the start forward.
 */
fun TournamentState.roundWindows(clock: Clock, today: String): List<RoundWindow> {
    val d = tournament.roundMins
    val nowM = clock.nowMin()
    val future = isFutureDated(tournament, today)
    var cursor = parseHhMm(tournament.startTime)
    return rounds.indices.map { idx ->
        val run = tournament.roundTimers[idx]
        val start = run?.startMin
        val end: Double
        if (run != null && start != null) {
            // A started clock overrides the chained start, even if it is earlier than the previous
            // round's end.
            cursor = start
            val pausedSince = run.pausedSinceMin
            // While paused, the open span (now minus pausedSinceMin) is added live, so the end
            // keeps sliding forward. For example, with start 600, roundMins 30, pausedExtraMin 2
            // and paused since 620, at now 625 the end is 600+30+2+5 = 637.
            val extra = run.pausedExtraMin + if (run.paused && pausedSince != null) maxOf(0.0, nowM - pausedSince) else 0.0
            end = cursor + d + extra
        } else {
            val override = tournament.roundStartOverrides[idx]
            if (override != null) {
                // The override replaces the chained cursor rather than being maxed with it. It can
                // put a round before the previous round's end, but never before now.
                cursor = maxOf(override, nowM)
            } else if (!future) {
                // For a future-dated tournament the planned times stay fixed instead of sliding to
                // the current time.
                cursor = maxOf(cursor, nowM)
            }
            end = cursor + d
        }
        // Only a round with a timer can read as paused.
        val window = RoundWindow(cursor, end, start != null, run != null && run.paused)
        // The next round starts where this one ends.
        cursor = end
        window
    }
}

/** The round currently on the clock: the last started round, or the first round when none has started. */
fun TournamentState.currentRound(clock: Clock, today: String): CurrentRound {
    val windows = roundWindows(clock, today)
    val nowM = clock.nowMin()
    // This is the last started round, not the first. Later started rounds win even if earlier ones
    // never started.
    val last = windows.indexOfLast { it.started }
    if (last < 0) return CurrentRound(if (rounds.isNotEmpty()) 0 else -1, windows, false)
    val w = windows[last]
    // A paused round never reads as over.
    return CurrentRound(last, windows, !w.paused && nowM >= w.endMin)
}

/**
 * Which round scoring should be routed to right now. A started round that still
 * has time left is itself playable; a finished round is not, so scoring moves on
 * to the next scheduled round, or stays on the finished one when it was the last.
 */
fun TournamentState.playableIndex(clock: Clock, today: String): Int {
    val cr = currentRound(clock, today)
    if (!cr.exists) return -1
    // Once a round is over, scoring moves to the next round even before that round's clock starts.
    if (cr.over && cr.index + 1 < rounds.size) return cr.index + 1
    return cr.index
}

// ---- per-round status, derived from the computed clock windows -------------

/**
 * Where round [index] sits relative to the clock. `NEXT` is the round scoring
 * will route to: the next unplayed round, or the current one while it has not
 * started yet.
 */
fun TournamentState.roundStatus(index: Int, clock: Clock, today: String): RoundStatus {
    val cr = currentRound(clock, today)
    return when {
        index < cr.index -> RoundStatus.PLAYED
        index == cr.index -> {
            val w = cr.windows.getOrNull(index)
            when {
                // The current round reads as PLAYED once its time is up, and the following round
                // becomes NEXT.
                w != null && w.started && cr.over -> RoundStatus.PLAYED
                w != null && w.started -> RoundStatus.LIVE
                else -> RoundStatus.NEXT
            }
        }
        cr.over && index == cr.index + 1 -> RoundStatus.NEXT
        else -> RoundStatus.UPCOMING
    }
}

/**
 * Whole seconds left in the current round, clamped to [0, roundMins*60].
 * No started round: full round length.
 */
fun TournamentState.secondsRemaining(clock: Clock, today: String): Int {
    val w = currentRound(clock, today).window ?: return tournament.roundMins * 60
    if (!w.started) return tournament.roundMins * 60
    // toInt truncates toward zero, so 0.99 min left gives 59 seconds.
    val raw = ((w.endMin - clock.nowMin()) * 60).toInt()
    // The upper clamp hides pause time and future starts. For example, a 30-min round with 5
    // paused minutes shows 30:00 rather than 33:00 while 33 min remain.
    return raw.coerceIn(0, tournament.roundMins * 60)
}

/** Run Out: some round has started and the current round has no seconds left. */
fun TournamentState.isRunOut(clock: Clock, today: String): Boolean {
    val cr = currentRound(clock, today)
    if (!cr.exists) return false
    if (cr.windows.none { it.started }) return false
    // A paused round cannot reach zero here, because its end keeps moving with the clock.
    return secondsRemaining(clock, today) == 0
}

/**
 * Is the current round in its warning window? True only while the round is
 * live (running, not paused, not over) and sits at or under [warnSec] seconds
 * left, but not yet at zero. `warnSec <= 0` means no warning.
 */
fun TournamentState.isEnding(warnSec: Int, clock: Clock, today: String): Boolean {
    if (warnSec <= 0) return false
    val cr = currentRound(clock, today)
    val w = cr.window ?: return false
    if (!w.started || w.paused || cr.over) return false
    val s = secondsRemaining(clock, today)
    // Zero is excluded, so a run-out round is never also "ending".
    return s in 1..warnSec
}

/**
 * Pause/resume the clock of the round scoring is routing to ([playableIndex]).
 * Resuming a round that never started starts it; pausing it is a no-op.
 * Returns null when there is no round, scoring stands on a finished round with
 * no next round, or nothing changes.
 */
fun TournamentState.setRoundPaused(paused: Boolean, clock: Clock, today: String): TimerChange? {
    val cr = currentRound(clock, today)
    if (!cr.exists) return null
    // This can be the round after an over round, so resuming here starts the next round.
    val idx = playableIndex(clock, today)
    // A finished last round stays finished: pausing it would reopen it.
    if (cr.over && idx == cr.index) return null
    val nowM = clock.nowMin()
    val cur = tournament.roundTimers[idx]
    if (cur?.startMin == null) {
        // Nothing running yet. Pausing a round that never started is a no-op;
        // resuming one IS its start.
        if (paused) return null
        return TimerChange(tournament.roundTimers + (idx to RoundTimer(startMin = nowM)), "Round started")
    }
    if (cur.paused == paused) return null // no change
    val next = if (paused) {
        cur.copy(paused = true, pausedSinceMin = nowM)
    } else {
        // A missing pausedSinceMin adds nothing, and a clock that reads earlier than the pause
        // start is floored at 0.
        val delta = maxOf(0.0, nowM - (cur.pausedSinceMin ?: nowM))
        cur.copy(paused = false, pausedSinceMin = null, pausedExtraMin = cur.pausedExtraMin + delta)
    }
    return TimerChange(tournament.roundTimers + (idx to next), if (paused) "Round paused" else "Round resumed")
}

/**
 * Scorer action: flip the clock of the round scoring routes to. If the round has
 * not started, this starts it. If it is running, this pauses it. If it is paused,
 * this resumes it (flushing the paused span into pausedExtraMin, clearing the
 * pause). Returns the next roundTimers map plus a message, or null when there is
 * no round or scoring stands on a finished round with no next round.
 */
fun TournamentState.toggleRound(clock: Clock, today: String): TimerChange? {
    val cr = currentRound(clock, today)
    if (!cr.exists) return null // no rounds yet
    val idx = playableIndex(clock, today)
    // Scoring is standing on a finished round with nowhere next to go.
    if (cr.over && idx == cr.index) return null
    val nowM = clock.nowMin()
    val cur = tournament.roundTimers[idx]
    val next: RoundTimer
    val msg: String
    if (cur?.startMin == null) {
        // Not started — start now.
        next = RoundTimer(startMin = nowM)
        msg = "Round started"
    } else if (!cur.paused) {
        // Running — pause.
        next = cur.copy(paused = true, pausedSinceMin = nowM)
        msg = "Round paused"
    } else {
        // Paused — resume, flushing the paused span into pausedExtraMin.
        val delta = maxOf(0.0, nowM - (cur.pausedSinceMin ?: nowM))
        next = cur.copy(paused = false, pausedSinceMin = null, pausedExtraMin = cur.pausedExtraMin + delta)
        msg = "Round resumed"
    }
    return TimerChange(tournament.roundTimers + (idx to next), msg)
}

/**
 * End the current round early. Back-dates its clock start by one full round
 * length (compensating for accumulated pause time), so its computed end time is
 * now and the round reads as over. Returns null when there is no round or the
 * current round's clock has not started.
 */
fun TournamentState.endRound(clock: Clock, today: String): TimerChange? {
    val cr = currentRound(clock, today)
    if (!cr.exists) return null
    val idx = cr.index
    val cur = tournament.roundTimers[idx]
    if (cur?.startMin == null) return null // clock not started
    // Only the already-flushed pause is kept. A span still open from a current pause is dropped,
    // because the new timer is unpaused.
    val pausedExtra = cur.pausedExtraMin
    // Back-date so endMin = startMin + roundMins + pausedExtra = now.
    val back = tournament.roundMins + pausedExtra
    // For example, with roundMins 30, pausedExtraMin 4 and now 700, startMin becomes 666, so the
    // end is 666+30+4 = 700.
    val next = RoundTimer(startMin = clock.nowMin() - back, pausedExtraMin = pausedExtra, paused = false, pausedSinceMin = null)
    return TimerChange(tournament.roundTimers + (idx to next), "Round ${idx + 1} ended")
}

/**
 * Format whole seconds as M:SS; negative input reads as 0:00.
 *
 * Minutes are NOT padded — e.g. "8:04".
 */
fun formatMmSs(seconds: Int): String {
    val t = if (seconds < 0) 0 else seconds
    val mm = t / 60
    val ss = t % 60
    // For example, 484 seconds gives "8:04".
    return "$mm:" + if (ss < 10) "0$ss" else "$ss"
}

/**
 * The status line for the event list, shown only while the tournament is today
 * and has rounds: the tournament start time before any round has started, else
 * the current round as live, paused or ended. Null otherwise.
 */
fun TournamentState.listStatus(clock: Clock, today: String): String? {
    // This is an exact string match against today, so a differently formatted date never shows a
    // status.
    if (tournament.date != today || rounds.isEmpty()) return null
    val cr = currentRound(clock, today)
    if (!cr.exists) return null
    // "Tournament starts at …" shows ONLY when no round has a started clock yet.
    val anyStarted = cr.windows.any { it.started }
    if (!anyStarted) return "Tournament starts at ${tournament.startTime}"
    // Displayed number of the round at index i, falling back to its position.
    fun round(i: Int): Int = rounds.getOrNull(i)?.roundNumber ?: (i + 1)
    val roundNo = round(cr.index)
    val w = cr.window
    // A missing or unstarted current window is treated like a finished round.
    if (w == null || !w.started || cr.over) {
        // A finished round reads as finished and names the round that comes next.
        val nxt = cr.windows.getOrNull(cr.index + 1)
        return if (nxt != null) "Round $roundNo ended \u00b7 Round ${round(cr.index + 1)} starts at ${nxt.start}"
        else "Round $roundNo ended \u00b7 that was the last"
    }
    val s = secondsRemaining(clock, today)
    val of = formatMmSs(tournament.roundMins * 60)
    return if (w.paused) "Round $roundNo paused \u00b7 ${formatMmSs(s)} of $of"
    else "Round $roundNo live \u00b7 ${formatMmSs(s)} of $of"
}
