package app.evdaren

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.evdaren.domain.CurrentRound
import app.evdaren.domain.TournamentState
import app.evdaren.domain.roundWindows
import app.evdaren.domain.secondsRemaining
import kotlinx.coroutines.launch

/**
 * These are ARGB literals: alpha 0x99 is 153/255, about 60% opacity.
 */
private val OnDark = Color(0x99EBEBF5)
private val TrackDark = Color(0x2EEBEBF5)
private val SegPlayed = Color(0x59EBEBF5)
private val SegToCome = Color(0x29EBEBF5)

@Composable
internal fun BoxScope.RoundTimerSheet(state: TournamentState, repo: Repo, current: CurrentRound, tick: Int, editable: Boolean, countdownSec: Int, bottomInset: Dp, paused: Boolean, expired: Boolean, roundNumber: Int, shown: MutableTransitionState<Boolean>, onDismiss: () -> Unit) {
    // Work launched here is cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // End-round asks for confirmation before it acts.
    var confirmEnd by remember { mutableStateOf(false) }
    val today = SystemClock.todayIso()
    val dayLen = state.tournament.roundMins
    // Tick-driven reads of the logical-day clock: how much of the current round is left (none once expired), and
    // the whole round clock (to lay out the elapsed/pause timeline).
    val t = state; val logical = today; val roundLeft = remember(t, tick, expired) { if (expired) 0 else secondsRemaining(t, SystemClock, logical) }; val windows = remember(t, tick) { roundWindows(t, SystemClock, logical) }
    // The current round's window (started/paused), when it has one.
    val cw = current.window
    val started = cw?.started == true; val roundPaused = cw?.paused == true
    // The round is being timed right now: started, not paused and not over.
    val counting = started && !roundPaused && !current.over
    // The number to show on the ring: after expiry a started round moves on to the next one.
    val shownRound = when {
        // An expired started round shows the next number, e.g. index 2 shows 3.
        expired -> if (started) current.index + 1 else current.index
        else -> current.index
    }
    // Once expired, no round is shown as elapsing.
    val elapsingRound = when {
        expired -> -1
        else -> current.index
    }
    SheetShell(onDismiss, null, "Round timer", "Close" to onDismiss, true, bottomInset, shown) {
        // Live read of the round clock: playing time is what's left of the round. countdownSec arms the flash.
        TimerFace(
            timeMs = (roundLeft * 1000L).toInt(),
            number = shownRound,
            total = dayLen,
            interactive = false,
            roundNumber = roundNumber,
            phaseText = groupRoundPhase(roundNumber, shownRound, paused, counting, started),
            progress = groupRoundProgress(paused, counting, expired, roundNumber, shownRound, dayLen, roundLeft),
            triggerSec = countdownSec,
        )
        // Round clock and pause lanes for the whole day.
        Spacer(Modifier.height(32.dp))
        ClockTrack(windows, shownIndex = shownRound, elapsingIndex = elapsingRound)
        // Editing the live clock (pause, nudge, resume, end) is only offered when the sheet is editable.
        if (editable) {
            val days = state.days
            Spacer(Modifier.height(18.dp))
            // This also covers an empty day list: only pause is offered, with no day id.
            if (days.size <= 1) {
                ControlsRow(state, repo, pauseOnly = true, onPause = paused, onEndRound = { confirmEnd = true })
            } else {
                // With two or more days the shared panel targets the next day only, so the controls never act on two days at once.
                val dayIds = days.map { it.id }; val shownIdx = remember(state, today) { dayIds.indexOf(effectiveDayId(state, today)) }
                // With no day at the next index, such as when the last day is shown, the controls
                // fall back to the last day.
                val targetDay = days.firstOrNull { it.index == shownIdx + 1 } ?: days.last()
                ControlsRow(state, repo, dayId = targetDay.id, onPause = targetDay.paused, onEndRound = { confirmEnd = true })
            }
        }
    }
    // Ending the round closes it, so it is confirmed first.
    if (confirmEnd) AlertDialog(containerColor = T.card, onDismissRequest = { confirmEnd = false },
        confirmButton = { TextButton(onClick = { scope.launch { confirmEnd = false; repo.roundTransition(state.withRoundEnded(today, SystemClock.nowMillis())); onDismiss() } }) { Text("End round", color = T.roundWarm, fontWeight = FontWeight.SemiBold) } },
        dismissButton = { TextButton(onClick = { confirmEnd = false }) { Text("Keep playing", color = T.inkMid) } },
        title = { Text("End round ${current.index + 1}?", color = T.ink) },
        text = { Text("This closes the round.", color = T.inkMid) })
}
