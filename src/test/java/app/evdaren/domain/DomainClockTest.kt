/*
 * Checks the round clock in the domain layer with times given as minutes since midnight: 600 is
 * 10:00 and each seeded round lasts 30 minutes. roundWindows chains each round's start and end,
 * and secondsRemaining, isEnding, isRunOut and roundStatus are derived from those windows.
 * toggleRound and endRound return new timers plus a message, and the tests feed those timers back
 * into a new state to take the next step. listStatus turns the same windows into the one-line
 * status shown on the list.
 */
package app.evdaren.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainClockTest {
    /**
     * Round index 0 started at 600, so its window is 600–630.
     */
    private val run = state(threeRounds, mapOf(0 to RoundTimer(600.0)))
    private fun timers(vararg t: Pair<Int, RoundTimer>) = state(threeRounds, mapOf(*t))
    private fun windows(s: TournamentState, now: Double) = s.roundWindows(at(now), TODAY).map { it.startMin to it.endMin }

    @Test fun windowsChainSlideToNowAndCarryPausesAndOverrides() {
        // Before the 10:00 start, the windows are consecutive 30-minute slots starting at 600.
        assertEquals(listOf(600.0 to 630.0, 630.0 to 660.0, 660.0 to 690.0), windows(state(threeRounds), 500.0))
        // On today's date an unstarted first round slides to the current minute, 700; on another
        // date it stays at its planned 600.
        assertEquals(700.0 to 600.0, windows(state(threeRounds), 700.0)[0].first to windows(state(threeRounds, date = "2026-05-02"), 700.0)[0].first)
        // Started at 600, 2 paused minutes flushed and paused again since 620: at 625 the end is 637.
        assertEquals(listOf(600.0 to 637.0, 637.0 to 667.0), windows(timers(0 to RoundTimer(600.0, 2.0, true, 620.0)), 625.0).take(2))
        // An override for round index 1 moves its window to 700–730 even though round 0 ended at
        // 630.
        assertEquals(700.0 to 730.0, windows(run.copy(tournament = run.tournament.copy(roundStartOverrides = mapOf(1 to 700.0))), 610.0)[1])
    }

    @Test fun secondsLeftRunOutWarningAndStatuses() {
        // An unstarted round slides to now and shows the full 1800 s; the running round ends at
        // 630, so at 628.5 it has 1.5 minutes, or 90 s, left.
        assertEquals(1800 to 90, state(threeRounds).secondsRemaining(at(610.0), TODAY) to run.secondsRemaining(at(628.5), TODAY))
        // With 90 s left, the round counts as ending for a 120 s threshold but not for 60 or 0.
        assertEquals(listOf(true, false, false), listOf(120, 60, 0).map { run.isEnding(it, at(628.5), TODAY) })
        assertTrue(run.isRunOut(at(640.0), TODAY) && !run.isEnding(120, at(640.0), TODAY))
        // A paused round's clock stops, and it is never ending nor run out.
        val p = timers(0 to RoundTimer(600.0, 0.0, true, 628.0))
        assertEquals(120, p.secondsRemaining(at(700.0), TODAY))
        assertFalse(p.isEnding(300, at(700.0), TODAY) || p.isRunOut(at(700.0), TODAY))
        // At 640, round 1 is played, round 2 is next and round 3 is upcoming.
        assertEquals(listOf(RoundStatus.PLAYED, RoundStatus.NEXT, RoundStatus.UPCOMING), (0..2).map { run.roundStatus(it, at(640.0), TODAY) })
    }

    @Test fun toggleStartsPausesResumesAndEndRoundBackDates() {
        val s0 = state(threeRounds)
        val started = s0.toggleRound(at(605.0), TODAY)!!
        assertEquals("Round started" to RoundTimer(605.0), started.message to started.timers[0])
        val pausedT = state(threeRounds, started.timers).toggleRound(at(610.0), TODAY)!!.timers
        // A second toggle pauses and records the pause start, 610.
        assertEquals(RoundTimer(605.0, 0.0, true, 610.0), pausedT[0])
        // Resuming at 614 adds the 4 paused minutes (614 − 610) to the total and clears the pause.
        assertEquals(RoundTimer(605.0, 4.0, false, null), state(threeRounds, pausedT).toggleRound(at(614.0), TODAY)!!.timers[0])
        // Once round 1 is over the toggle starts round 2; after the last round there is nothing.
        assertEquals(RoundTimer(700.0), run.toggleRound(at(700.0), TODAY)!!.timers[1])
        assertNull(state(threeRounds.take(1), mapOf(0 to RoundTimer(600.0))).toggleRound(at(700.0), TODAY))
        val ended = timers(0 to RoundTimer(600.0, 4.0)).endRound(at(610.0), TODAY)!!
        // Ending at 610 moves the start back so the window closes now: 576 + 30 + 4 paused minutes
        // = 610.
        assertEquals("Round 1 ended" to RoundTimer(576.0, 4.0), ended.message to ended.timers[0])
        assertEquals(0, state(threeRounds, ended.timers).secondsRemaining(at(610.0), TODAY))
        // Without a started round there is nothing to end.
        assertNull(s0.endRound(at(610.0), TODAY))
    }

    @Test fun listStatusLine() {
        assertEquals("Tournament starts at 10:00", state(threeRounds).listStatus(at(500.0), TODAY))
        // 10 minutes into round 1 leaves 20:00 of 30:00.
        assertEquals("Round 1 live · 20:00 of 30:00", run.listStatus(at(610.0), TODAY))
        // Round 2 has slid to the current minute, 640, which reads 10:40.
        assertEquals("Round 1 ended · Round 2 starts at 10:40", run.listStatus(at(640.0), TODAY))
        // Paused at 618, so 18 minutes are played and 12:00 is frozen.
        assertEquals("Round 1 paused · 12:00 of 30:00", timers(0 to RoundTimer(600.0, 0.0, true, 618.0)).listStatus(at(650.0), TODAY))
        // The only timer is on round index 2, the last, and it ended at 630.
        assertEquals("Round 3 ended · that was the last", timers(2 to RoundTimer(600.0)).listStatus(at(650.0), TODAY))
    }
}
