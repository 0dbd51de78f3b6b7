/*
 * Bottom sheets and small widgets for a tournament screen: a round timer sheet, a score sheet,
 * court cards, status banners and buttons. RoundTimerSheet reads the round clock from
 * TournamentState again whenever the ticker changes. It works out which round is shown, counted
 * and elapsing, and hands those numbers to roundTimerSheetContent, which draws them and launches
 * toggle or end-round saves through Repo on a remembered coroutine scope. ScoreSheet finds the
 * match for one round and court and keeps both sides' games in MutableIntState holders that reset
 * when the match changes. scoreSheetContent edits those holders through gamesWonCard and ScoreRow,
 * then saveScoreSheet or writeScoreSheet writes or clears the score and dismisses the sheet.
 * Extension properties and the LocalTheme and Tokens objects give other names to colour members of
 * T.
 */
package app.evdaren

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdaren.domain.Club
import app.evdaren.domain.CurrentRound
import app.evdaren.domain.Division
import app.evdaren.domain.Match
import app.evdaren.domain.RoundWindow
import app.evdaren.domain.Score
import app.evdaren.domain.Team
import app.evdaren.domain.TournamentState
import app.evdaren.domain.formatHhMm
import app.evdaren.domain.roundWindows
import app.evdaren.domain.secondsRemaining
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Text, bar-track and round-segment colours for the dark gradient card of the round timer;
 * SegPlayed fills played rounds and SegToCome fills rounds still to come.
 */
private val OnDark = Color(0x99EBEBF5)
private val TrackDark = Color(0x2EEBEBF5)
private val SegPlayed = Color(0x59EBEBF5)
private val SegToCome = Color(0x29EBEBF5)

/**
 * Hosts the round timer inside the sliding SheetShell. ticker is used only as a remember key, so
 * each new ticker value recomputes the clock reads. countdownSec is passed through as the
 * highlight window. paused drives the readout's pulse, and roundNum is the caption number. The
 * end-round dialog is drawn here, not in the sheet body, and it is raised through the shared
 * endConfirm state.
 */
@Composable
internal fun BoxScope.RoundTimerSheet(state: TournamentState, repo: Repo, current: CurrentRound, ticker: Int, isOrganiser: Boolean, countdownSec: Int, navBarHeight: Dp, paused: Boolean, expired: Boolean, roundNum: Int, visibleState: MutableTransitionState<Boolean>, onClose: () -> Unit) {
    // One scope serves the dialog's save and the body's toggle save. Compose cancels it when this
    // composable leaves composition, so a save still in flight at that moment is cancelled with
    // it.
    val scope = rememberCoroutineScope()
    // End-round asks for confirmation before it acts.
    val endConfirm = remember { mutableStateOf(false) }
    // Delegates to the same MutableState that is passed down as endConfirmState: the body's End
    // round button sets it to true, and this composable reacts by showing the AlertDialog.
    var confirmEnd by endConfirm
    // Read again on each recomposition and passed to the clock reads and to both saves, so all of
    // them work against the same logical day.
    val today = SystemClock.todayIso()
    val roundMins = state.tournament.roundMins
    // Tick-driven reads of the logical-day clock: how much of the current round is left (none once expired), and
    // the whole round clock (to lay out the elapsed/pause timeline).
    val roundLeft = remember(state, ticker, expired) { if (expired) 0 else state.secondsRemaining(SystemClock, today) }
    // Keyed on state and ticker but not on expired, so the windows keep refreshing after expiry;
    // the last window's endMin supplies the "Ends" time in the body.
    val windows = remember(state, ticker) { state.roundWindows(SystemClock, today) }
    // The current round's window (started/paused), when it has one.
    val cw = current.window
    // With no window, both flags are false, so the round counts as neither started nor paused, and
    // counting is false.
    val started = cw?.started == true; val roundPaused = cw?.paused == true
    // The round is being timed right now: started, not paused and not over.
    val counting = started && !roundPaused && !current.over
    // The number to show on the ring: after expiry a started round moves on to the next one.
    val shownRound = when {
        // Example: current.index 2 on a started round that has expired gives 3, so three segments
        // show as played and the caption moves on; if the round never started, it stays at 2.
        expired -> if (started) current.index + 1 else current.index
        else -> current.index
    }
    // Once expired, no round is shown as elapsing.
    val elapsingRound = when {
        // -1 matches no index in the segment loop, so after expiry no segment is drawn in the tint
        // colour.
        expired -> -1
        else -> current.index
    }
    // No leading action and titleAtStart true: the header row holds the title at the start and
    // Close at the end, and the bottom inset keeps the body clear of the navigation bar.
    SheetShell(onClose, null, "Round timer", "Close" to onClose, true, navBarHeight, visibleState) {
        // Live read of the round clock: playing time is what's left of the round. countdownSec arms the flash.
        roundTimerSheetContent(
            totalMinutes = roundMins,
            remainingSeconds = roundLeft,
            roundNumber = roundNum,
            tournament = state,
            running = counting,
            windowSeconds = countdownSec,
            isClosed = expired,
            paused = paused,
            // The rounds before the one shown are played; an expired round counts as played.
            playedRounds = shownRound,
            currentRound = elapsingRound,
            windows = windows,
            // Only a started round can be resumed or ended.
            canResume = started,
            controlsEnabled = isOrganiser,
            timerScope = scope,
            today = today,
            repo = repo,
            endConfirmState = endConfirm,
        )
    }
    // Ending the round closes it, so it is confirmed first.
    if (confirmEnd) AlertDialog(containerColor = T.card, onDismissRequest = { confirmEnd = false },
        confirmButton = { TextButton(onClick = { scope.launch { confirmEnd = false; saveEndedRound(state, today, onClose, repo) } }) { Text("End round", color = T.danger, fontWeight = FontWeight.SemiBold) } },
        dismissButton = { TextButton(onClick = { confirmEnd = false }) { Text("Keep playing", color = T.inkMid) } },
        title = { Text("End round ${current.index + 1}?", color = T.ink) },
        text = { Text("This closes the round.", color = T.inkMid) })
}

/**
 * A 52dp-wide tap target that fills its row's height. When disabled, it ignores taps but keeps the
 * same label colour.
 */
@Composable
private fun StepButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .width(52.dp)
            .fillMaxHeight()
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = T.Ink, fontSize = 24.sp) }
}

/**
 * Finds the Division whose docValue matches and shows its label in lower case; an unknown value is
 * returned unchanged, so the raw stored text appears.
 */
private fun divisionLabel(docValue: String): String =
    Division.entries.firstOrNull { it.docValue == docValue }?.label?.lowercase() ?: docValue

/**
 * Full-width sheet that rises from the bottom edge.
 */
@Composable
private fun BoxScope.SheetShell(
    onDismiss: () -> Unit,
    leading: Pair<String, () -> Unit>?,
    title: String,
    trailing: Pair<String, () -> Unit>?,
    titleAtStart: Boolean = false,
    bottomInset: Dp = 0.dp,
    shown: MutableTransitionState<Boolean>,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Backdrop — fades in behind the sheet.
    AnimatedVisibility(
        visibleState = shown,
        enter = fadeIn(tween(340)),
        exit = fadeOut(tween(340)),
    ) {
        // Remembered with indication set to null, so a tap on the backdrop dismisses the sheet
        // without a ripple.
        val interaction = remember { MutableInteractionSource() }
        // Both AnimatedVisibility blocks read the same shown state, so the backdrop fades over
        // 340ms while the sheet slides over 380ms; a tap anywhere outside the sheet calls
        // onDismiss.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.32f))
                .clickable(interactionSource = interaction, indication = null, onClick = onDismiss),
        )
    }
    // Sheet — slides up from below the bottom edge. AnimatedVisibility sits
    // directly in the Box scope so it can take the align modifier itself.
    AnimatedVisibility(
        visibleState = shown,
        modifier = Modifier.align(Alignment.BottomCenter),
        enter = slideInVertically(tween(380)) { it },
        exit = slideOutVertically(tween(380)) { it },
    ) {
        // The column takes 85% of the parent's height whatever the content's size, and the bottom
        // inset is padded inside that height.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f)
                .background(T.Paper)
                .padding(bottom = bottomInset),
        ) {
            // Hairline + title bar.
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(T.SoftRule.copy(alpha = 0.6f))
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) { Text(title, color = T.Ink, fontSize = 18.sp) }
            // SpaceBetween spreads whichever of leading, title and trailing are present; with only
            // one child, it sits at the start.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp)
                    .padding(horizontal = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // With no leading action the row starts with the title or the trailing action.
                if (leading != null)
                // The leading label is clickable only on its own text bounds, not across the row.
                Text(leading.first, color = T.tint, fontSize = 16.sp,
                    modifier = Modifier.clickable(onClick = leading.second))
                // The title is always drawn in the bar above, so titleAtStart shows it a second
                // time in this row.
                if (titleAtStart) Text(title, color = T.Ink, fontSize = 18.sp)
                // A null trailing leaves the row without an end action; nothing takes its place.
                if (trailing != null)
                    Text(trailing.first, color = T.tint, fontSize = 16.sp,
                        modifier = Modifier.clickable(onClick = trailing.second))
            }
            // The body follows the header directly. This variant adds no scroll container, so any
            // scrolling is up to the content.
            content()
        }
    }
}

/* Round timer sheet body: round caption and live chip, the clock readout, the elapsed
   progress bar, one segment per round, the rounds-left line and the two controls. */

@Composable
private fun ColumnScope.roundTimerSheetContent(
    totalMinutes: Int,
    remainingSeconds: Int,
    roundNumber: Int,
    tournament: TournamentState,
    running: Boolean,
    windowSeconds: Int,
    isClosed: Boolean,
    paused: Boolean,
    playedRounds: Int,
    currentRound: Int,
    windows: List<RoundWindow>,
    canResume: Boolean,
    controlsEnabled: Boolean,
    timerScope: CoroutineScope,
    today: String,
    repo: Repo,
    endConfirmState: MutableState<Boolean>,
) {
    // A local alias, so every meta text on the dark card reads the same colour.
    val onDark = OnDark
    // Three gradient stops drawn within the rounded shape; the inner padding is applied after the
    // background, so the gradient covers the padded area.
    Column(
        Modifier.padding(horizontal = 16.dp).fillMaxWidth()
            .background(
                Brush.linearGradient(
                    0f to Color(0xFF000000), 0.42f to Color(0xFF180000), 1f to T.deep,
                ),
                RoundedCornerShape(10.dp),
            )
            .padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top meta row — round caption left, LIVE/PAUSED chip right.
        Row(
            Modifier.fillMaxWidth().padding(bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // roundNumber is shown against the count of rounds in the tournament, for example
            // "Round 3 of 5".
            Text(
                "Round $roundNumber of ${tournament.rounds.size}",
                color = onDark,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.08).sp,
            )
            // Takes all the free width, pushing the chip to the end of the row.
            Spacer(Modifier.weight(1f))
            // LIVE/PAUSED chip reflects the running state of the timer.
            val liveColor = if (running) T.tint else onDark
            // Anything other than running reads "Paused", including a round that has not started,
            // one that is over, and a closed one.
            val liveLabel = if (running) "Live" else "Paused"
            // Dot and label share the same colour, so the tint marks a running round and onDark
            // marks every other state.
            Row(
                Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Box(
                    Modifier.size(7.dp).background(liveColor, CircleShape),
                )
                Text(
                    liveLabel,
                    color = liveColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // Large readout and total minutes, bottom aligned.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The readout turns to the tint colour once closed, or while running inside the final
            // windowSeconds. Example: windowSeconds 60 with 45 seconds left lights it; with 61
            // left it stays white. A windowSeconds of 0 leaves only the closed case.
            val showTick = isClosed || (running && windowSeconds > 0 &&
                remainingSeconds >= 0 && remainingSeconds <= windowSeconds)
            // 1Hz pulse: full opacity during the first half of each second, dimmed
            // during the second. Only used while paused or closed.
            val pulseTransition = rememberInfiniteTransition(label = "clock")
            // The custom easing returns only 0 or 1, so the value jumps between 1 and 0.28 instead
            // of fading; the transition keeps running even while the readout ignores it.
            val pulseAlpha by pulseTransition.animateFloat(
                initialValue = 1f,
                targetValue = 0.28f,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = 1000,
                        easing = { fraction: Float ->
                            // First half duration = on for 1000*0.5 ms.
                            if (fraction < 0.5f) 0f else 1f
                        },
                    ),
                    repeatMode = RepeatMode.Restart,
                ),
                label = "paused",
            )
            // Example: 754 seconds gives 12 minutes and 34 seconds, formatted as "12:34" with the
            // seconds padded to two digits.
            val minutes = remainingSeconds / 60
            val seconds = remainingSeconds % 60
            val clockString = "%d:%02d".format(minutes, seconds)
            val readoutColor = if (showTick) T.tint else Color.White
            // Alpha follows the paused flag passed in, not running, so a round that is simply not
            // started stays fully opaque unless it is paused or closed.
            Text(
                clockString,
                modifier = Modifier.alpha(if (!paused && !isClosed) 1f else pulseAlpha),
                color = readoutColor,
                fontSize = 64.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = (-2.4).sp,
                lineHeight = 67.sp,
            )
            // Pushes the "of N min" total to the end of the row, aligned to the readout's bottom.
            Spacer(Modifier.weight(1f))
            Text(
                "of $totalMinutes min",
                color = onDark,
                fontSize = 15.sp,
                letterSpacing = (-0.2).sp,
            )
        }

        // 4dp finite bar — grey track → elapsedFraction * 100% clipped gold→flame
        // gradient fill. When the timer exceeds totalMinutes the fill holds at 100%.
        val totalSeconds = totalMinutes * 60
        // Example: 20 minutes gives 1200 seconds; with 300 left, 900/1200 = 0.75. max(1, …) keeps
        // a zero-minute round from dividing by zero, and coerceIn holds the result between 0 and 1
        // when more than the total remains or the remaining count is negative.
        val elapsedFraction = ((totalSeconds - remainingSeconds).toFloat() / Math.max(1, totalSeconds)).coerceIn(0f, 1f)
        // The grey track spans the full width; the gradient fill box is laid over it at the same
        // 4dp height.
        Box(
            Modifier
                .padding(top = 14.dp, bottom = 16.dp)
                .fillMaxWidth()
                .height(4.dp)
                .background(TrackDark, RoundedCornerShape(2.dp)),
        ) {
            // drawWithContent comes before background in the chain, so drawContent() draws the
            // gold-to-flame gradient and only that gradient is clipped.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .drawWithContent {
                        // Example: a 300px bar at 0.75 elapsed keeps the left 225px of the
                        // gradient.
                        val clipWidth = size.width * elapsedFraction
                        val clipHeight = size.height
                        val canvas = drawContext.canvas
                        val canvasSize = drawContext.size
                        // Clip the content to the elapsed width.
                        canvas.save()
                        // The clip is set inside save/restore so it cannot carry over to later
                        // drawing in the same canvas.
                        try {
                            drawContext.transform.clipRect(0f, 0f, clipWidth, clipHeight, ClipOp.Intersect)
                            drawContent()
                        } finally {
                            // restore runs in finally so the canvas state is put back even if
                            // drawContent throws; the size is then put back to its value from
                            // before the draw.
                            canvas.restore()
                            drawContext.size = canvasSize
                        }
                    }
                    .background(
                        Brush.horizontalGradient(listOf(T.gold, T.flame)),
                        RoundedCornerShape(2.dp),
                    ),
            )
        }

        // One segment per round: lit up to last played, tint = current, dim otherwise.
        Row(
            Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One equal-weight segment per round, spaced 4dp apart, so the segments shrink as the
            // number of rounds grows.
            for (i in tournament.rounds.indices) {
                // Played is checked first. Example with index 2 before expiry: segments 0 and 1
                // are played, 2 is tinted and the rest are dim; after expiry of a started round, 0
                // to 2 all show as played.
                val segFill = when {
                    i < playedRounds -> SegPlayed
                    i == currentRound -> T.tint
                    else -> SegToCome
                }
                Box(
                    Modifier
                        .weight(1f)
                        .height(6.dp)
                        .background(segFill, RoundedCornerShape(3.dp)),
                )
            }
        }

        // Bottom meta row — rounds played / left + wall-clock end time.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Clamped at zero, so a played count above the number of rounds, such as the last
            // round after expiry, never shows a negative number left.
            val remainingRounds = Math.max(0, tournament.rounds.size - playedRounds)
            Text(
                "$playedRounds ${if (playedRounds == 1) "round" else "rounds"} played · $remainingRounds left",
                color = onDark,
                fontSize = 13.sp,
                letterSpacing = (-0.08).sp,
            )
            Spacer(Modifier.weight(1f))
            // Falls back from the last window's formatted endMin, to the tournament's endTime, to
            // a dash when neither exists.
            val endText = windows.lastOrNull()?.let { formatHhMm(it.endMin) }
                ?: tournament.tournament.endTime
                ?: "—"
            Text(
                "Ends $endText",
                color = onDark,
                fontSize = 13.sp,
                letterSpacing = (-0.08).sp,
            )
        }

        // Two evenly-sized controls.
        Row(
            Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The toggle's glyph and label follow the running state; when resuming is not
            // possible it offers "Play" instead of "Resume".
            val playing = running
            // Here canResume is true exactly when the round has started.
            val resumeArmed = canResume
            // True while the whole round is still ahead, for example 1200 or more seconds left of
            // a 20-minute round.
            val nothingElapsed = remainingSeconds >= totalSeconds
            // Example: started, paused, with 600 of 1200 seconds left, gives Resume; a round that
            // has not started, or a full clock, or a closed round gives Play.
            val offersPlay = !playing && (isClosed || !resumeArmed || nothingElapsed)
            val toggleText = when {
                playing -> "Pause"
                offersPlay -> "Play"
                else -> "Resume"
            }
            // Only two glyphs: pause while running, play for both Play and Resume.
            val toggleGlyph = if (playing) Glyph.PAUSE else Glyph.PLAY
            // Pause, Play and Resume all send the same saveToggledRound call. The label does not
            // change what the click does.
            TimerButton(
                Modifier.weight(1f),
                label = toggleText,
                glyph = toggleGlyph,
                background = Color(0x52FF5C3D),
                colour = Color(0xFFFF8264),
                enabled = controlsEnabled,
                onClick = { timerScope.launch { saveToggledRound(tournament, today, repo) } },
            )
            // End round asks for confirmation first.
            val endEnabled = controlsEnabled && resumeArmed && !isClosed
            // Enabled only for an organiser on a started, unclosed round. The click only raises
            // endConfirmState, and the dialog in RoundTimerSheet performs the save.
            TimerButton(
                Modifier.weight(1f),
                label = "End round",
                glyph = Glyph.STOP,
                background = T.tint,
                colour = Color.White,
                enabled = endEnabled,
                onClick = { endConfirmState.value = true },
            )
        }
    }
}

/**
 * A full-width warning row with the message taking the free width and a Retry text button at the
 * end that calls onRetry.
 */
@Composable private fun LiveErrorBanner(message: String, onRetry: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(bottom = 10.dp)
        .background(Tokens.AttendDim, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The cloud icon has no content description, so only the message and Retry carry meaning
        // for accessibility.
        Icon(Icons.Rounded.CloudOff, null, tint = Tokens.Attend, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(8.dp))
        Text(message, color = Tokens.Attend, fontSize = 12.sp, modifier = Modifier.weight(1f))
        GhostBtn("Retry", onRetry)
    }
}
/**
 * Shows an indeterminate spinner; it has no callback and stays until the caller stops composing
 * it.
 */
@Composable private fun ConnectingBanner() {
    Row(Modifier.fillMaxWidth().padding(bottom = 10.dp).background(Tokens.AccentDim, RoundedCornerShape(12.dp))
        .padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Link, null, tint = Tokens.Accent, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(8.dp))
        Text("Connecting live mode…", color = Tokens.Accent, fontSize = 12.sp)
        Spacer(Modifier.weight(1f)); CircularProgressIndicator(Modifier.size(14.dp), color = Tokens.Accent, strokeWidth = 2.dp)
    }
}
/**
 * Only the close icon is clickable and carries the "Dismiss" description; tapping the message
 * itself does nothing.
 */
@Composable private fun ErrorToast(message: String, onDismiss: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 18.dp).background(Tokens.Attend, RoundedCornerShape(14.dp))
        .padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.ErrorOutline, null, tint = Color.White, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(10.dp))
        Text(message, color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Icon(Icons.Rounded.Close, "Dismiss", tint = Color.White, modifier = Modifier.size(18.dp).clickable(onClick = onDismiss))
    }
}
/**
 * court is zero-based and shown plus one. A round of -1 marks a schedule that is not built yet,
 * and canScore switches the card between editable counters and read-only saved scores.
 */
@Composable private fun CourtCard(court: Int, match: Match?, state: TournamentState, canScore: Boolean, round: Int, repo: Repo) {
    val theme = LocalTheme.current
    val scope = rememberCoroutineScope()
    // animateContentSize smooths the height change between the idle message and the match body.
    Card(colors = CardDefaults.cardColors(containerColor = theme.surface), shape = RoundedCornerShape(18.dp), elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        modifier = Modifier.fillMaxWidth().animateContentSize()) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Court ${court + 1}", color = theme.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                Spacer(Modifier.weight(1f))
                // Any scheduled match shows the LIVE chip, whatever its score.
                if (match != null) {
                    Row(Modifier.background(Tokens.AccentDim, RoundedCornerShape(percent = 50)).padding(horizontal = 8.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(7.dp).background(Tokens.Attend, CircleShape)); Spacer(Modifier.width(5.dp))
                        Text("LIVE", color = Tokens.Accent, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    }
                } else Text("Idle", color = theme.muted.copy(alpha = 0.7f), fontSize = 12.sp)
            }
            when {
                match == null -> Box(Modifier.fillMaxWidth().padding(vertical = 20.dp), contentAlignment = Alignment.Center) {
                    // The -1 round selects the locked message; every other round with no match
                    // gets the empty-round message.
                    Text(if (round == -1) "Locked until the schedule is built." else "No match scheduled for this round.", color = theme.muted, fontSize = 13.sp)
                }
                else -> {
                    // Falls back to a Team built from the match's team value alone, so a team
                    // missing from the state still renders a row.
                    val ta = state.team(match.teamA) ?: Team(match.teamA); val tb = state.team(match.teamB) ?: Team(match.teamB)
                    val score = state.score(round, court)
                    // Keyed on match only, so edits survive recomposition and reset to the saved
                    // score when the match changes; a newly saved score for the same match does
                    // not reset them.
                    var scoreA by remember(match) { mutableIntStateOf(score?.scoreA ?: 0) }
                    var scoreB by remember(match) { mutableIntStateOf(score?.scoreB ?: 0) }
                    // Every round except -1 counts as goal-scored for pill colouring.
                    val goal = round != -1
                    Column(Modifier.padding(top = 10.dp)) {
                        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("${ta.icon}  ${ta.player1}", modifier = Modifier.weight(1f), color = theme.accent, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                            // When editable, the pill shows the local counter and each tap adds
                            // one up to GOAL; otherwise it shows the saved score, or a dash when
                            // there is none, and the tap does nothing.
                            if (canScore) ScorePill(scoreA, goal) { if (scoreA < GOAL) scoreA++ } else ScorePill(score?.scoreA, goal) {}
                        }
                        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("${tb.icon}  ${tb.player1}", modifier = Modifier.weight(1f), color = theme.pop, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                            if (canScore) ScorePill(scoreB, goal) { if (scoreB < GOAL) scoreB++ } else ScorePill(score?.scoreB, goal) {}
                        }
                        // Only changes the submit label: either side at exactly GOAL reads "Submit
                        // result".
                        val reachedGoal = scoreA == GOAL || scoreB == GOAL
                        // The hint shows only while both counters are zero; the button row's top
                        // padding shrinks to match.
                        if (canScore && scoreA == 0 && scoreB == 0) {
                            Text("±1 for small nudges · tap the score for exact",
                                color = theme.muted, fontSize = 11.5.sp, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
                        }
                        if (canScore) {
                            Row(Modifier.padding(top = if (scoreA == 0 && scoreB == 0) 6.dp else 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Team B's pair comes first and uses the pop fill, then team A's
                                // pair with the accent fill; each button disables itself at 0 or
                                // GOAL.
                                SoftBtn("−", onClick = { if (scoreB > 0) scoreB-- }, modifier = Modifier.weight(1f).height(40.dp),
                                    fill = theme.pop.copy(alpha = 0.12f), enabled = scoreB > 0)
                                SoftBtn("+", onClick = { if (scoreB < GOAL) scoreB++ }, modifier = Modifier.weight(1f).height(40.dp),
                                    fill = theme.pop.copy(alpha = 0.12f), enabled = scoreB < GOAL)
                                SoftBtn("−", onClick = { if (scoreA > 0) scoreA-- }, modifier = Modifier.weight(1f).height(40.dp),
                                    fill = theme.accent.copy(alpha = 0.14f), enabled = scoreA > 0)
                                SoftBtn("+", onClick = { if (scoreA < GOAL) scoreA++ }, modifier = Modifier.weight(1f).height(40.dp),
                                    fill = theme.accent.copy(alpha = 0.14f), enabled = scoreA < GOAL)
                            }
                            Spacer(Modifier.height(8.dp))
                            // Saves a Score built from the current counters. It is disabled when
                            // the two are equal, so a tie such as 0–0 or 3–3 cannot be submitted
                            // from the card.
                            PrimaryBtn(if (reachedGoal) "Submit result" else "Submit score", { scope.launch { repo.save(Score(round, court, match.teamA, match.teamB, scoreA, scoreB), state.tournament.id) } },
                                modifier = Modifier.fillMaxWidth().height(44.dp), enabled = scoreA != scoreB)
                        }
                    }
                }
            }
        }
    }
}

/** Save / Cancel control rail. */
@Composable private fun ScoreButtons(canSave: Boolean, onSave: () -> Unit, onCancel: () -> Unit, modifier: Modifier = Modifier) {
    // Two equal-width buttons; Cancel always accepts taps, while Save follows canSave.
    val theme = LocalTheme.current
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SoftBtn("Cancel", onCancel, Modifier.weight(1f).height(44.dp), fill = theme.surfaceAlt)
        PrimaryBtn("Save", onSave, Modifier.weight(1f).height(44.dp), enabled = canSave)
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable private fun ScorePill(value: Int?, goal: Boolean, onClick: () -> Unit) {
    val theme = LocalTheme.current
    Box(Modifier.width(68.dp).background(theme.surfaceAlt, RoundedCornerShape(10.dp))
        .combinedClickable(interactionSource = remember { MutableInteractionSource() },
            indication = LocalIndication.current, onClick = onClick)
        .padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        val v = value
        Text(v?.toString() ?: "–", fontSize = 17.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp,
            color = when {
                v == null -> theme.muted
                goal && v > 0 && v == value -> theme.accent
                else -> theme.text
            })
    }
}
/**
 * Disabling stops clicks but keeps the background and colours unchanged, so the disabled look
 * rests on the caller's choice of colours.
 */
@Composable private fun TimerButton(modifier: Modifier, label: String, glyph: Glyph, background: Color, colour: Color, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier.height(48.dp).background(background, RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
    ) {
        // The stop glyph is drawn at 14 instead of 16.
        GlyphIcon(glyph, Modifier, colour, size = if (glyph == Glyph.STOP) 14 else 16, stroke = 2f)
        Text(label, color = colour, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.4).sp)
    }
}
/**
 * The score sheet for one match, chosen by round number and court index; only organisers get a
 * Save action and editable counters.
 */
@Composable fun BoxScope.ScoreSheet(
    state: TournamentState, repo: Repo, roundNumber: Int, courtIdx: Int, isOrganiser: Boolean,
    navBarHeight: Dp, visibleState: MutableTransitionState<Boolean>, onClose: () -> Unit,
) {
    val sheetScope = rememberCoroutineScope()
    // Matches on roundNumber, not list position, and takes the first match for the court when
    // several share it.
    val match = state.rounds.firstOrNull { it.roundNumber == roundNumber }
        ?.matches?.firstOrNull { it.courtIdx == courtIdx }
    val score = state.score(roundNumber, courtIdx)

    // scores as plain ints, reset whenever the match changes
    val scoreA = remember(match) { mutableIntStateOf(score?.scoreA ?: 0) }
    val scoreB = remember(match) { mutableIntStateOf(score?.scoreB ?: 0) }

    // With no match, onClose is called during composition and nothing is drawn; this repeats on
    // each recomposition until the caller hides the sheet.
    if (match == null) { onClose(); return }
    // Either team may be null; the body falls back to the match's team names.
    val ta = state.team(match.teamA); val tb = state.team(match.teamB)
    // Cancel, the backdrop and a successful write all go through onClose; a null Save leaves the
    // header with no end action.
    SheetShell(onClose, "Cancel" to onClose, "Court ${courtIdx + 1} · Round $roundNumber",
        if (isOrganiser) "Save" to { saveScoreSheet(roundNumber, courtIdx, match, scoreA, scoreB, sheetScope, onClose, repo, state) } else null,
        bottomInset = navBarHeight, shown = visibleState,
    ) {
        // The organiser flag is passed as editable, which hides the steppers' effect and both
        // action buttons for everyone else.
        scoreSheetContent(ta, tb, roundNumber, courtIdx, match, scoreA, scoreB, state, repo, onClose, isOrganiser, sheetScope)
        if (!isOrganiser) Text("Advancing this round needs both scores locked in.",
            color = LocalTheme.current.muted, fontSize = 12.sp)
    }
}

/** A big score number with +/− controls. */
@Composable private fun ScorePad(value: Int, disabled: Boolean, onChange: (Int) -> Unit) {
    val theme = LocalTheme.current
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("$value", fontSize = 28.sp, fontWeight = FontWeight.Black, color = theme.accent)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            SoftBtn("−", { onChange((value - 1).coerceAtLeast(0)) }, enabled = !disabled && value > 0, modifier = Modifier.size(32.dp))
            SoftBtn("+", { onChange(value + 1) }, enabled = !disabled, modifier = Modifier.size(32.dp))
        }
    }
}

// Clears the court's score when none is given, otherwise stores it; failures are swallowed
// and the sheet is dismissed either way.
private fun writeScoreSheet(
    scope: CoroutineScope,
    repo: Repo,
    state: TournamentState,
    roundNumber: Int,
    courtIdx: Int,
    score: Score?,
    onDismiss: () -> Unit,
) {
    // The write runs inside runCatching, and onDismiss runs afterwards in the same coroutine, so
    // the sheet closes only once the repo call has returned or failed.
    scope.launch {
        runCatching {
            if (score == null) repo.clearScore(roundNumber, courtIdx, state.tournament.id)
            else repo.save(score, state.tournament.id)
        }
        onDismiss()
    }
}

// Builds the score from the two counters and writes it.
private fun saveScoreSheet(
    roundNumber: Int,
    courtIdx: Int,
    match: Match,
    teamAScore: MutableIntState,
    teamBScore: MutableIntState,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    repo: Repo,
    state: TournamentState,
) {
    // The counters are read at click time, so the saved Score holds whatever the steppers show at
    // that moment.
    writeScoreSheet(
        scope,
        repo,
        state,
        roundNumber,
        courtIdx,
        Score(roundNumber, courtIdx, match.teamA, match.teamB, teamAScore.intValue, teamBScore.intValue),
        onDismiss,
    )
}

/**
 * Score sheet body for one match, addressed by roundNumber and courtIdx; homeScore and awayScore
 * hold the entered games until a save.
 */
@Composable
private fun ColumnScope.scoreSheetContent(
    home: Team?,
    away: Team?,
    roundNumber: Int,
    courtIdx: Int,
    match: Match,
    homeScore: MutableIntState,
    awayScore: MutableIntState,
    tournamentState: TournamentState,
    repo: Repo,
    onDone: () -> Unit,
    editable: Boolean,
    scope: CoroutineScope,
) {
    // The heading is marked as the first in the body.
    GroupHeading("Games won", first = true)
    CardGroup {
        // this is the CardGroup's ColumnScope, passed on so gamesWonCard has the group's scope.
        gamesWonCard(home, match, editable, homeScore, away, awayScore, this)
    }

    // Footnote: summarises the current score, or names the winning team.
    Text(
        text = when {
            // Example: 2–1 names the home team's label as the winner; a null team gives an empty
            // name before "win the match".
            homeScoreValue(homeScore) == 0 && awayScoreValue(awayScore) == 0 ->
                "No games recorded yet. Scores sync to both clubs as soon as you save."
            homeScoreValue(homeScore) == awayScoreValue(awayScore) ->
                "Level at ${homeScoreValue(homeScore)}–${awayScoreValue(awayScore)}. Scores sync to both clubs as soon as you save."
            else -> "${if (homeScoreValue(homeScore) > awayScoreValue(awayScore)) home?.label ?: "" else away?.label ?: ""} win the match. Scores sync to both clubs as soon as you save."
        },
        color = T.dim, fontSize = 13.sp,
        modifier = Modifier.padding(start = 32.dp, top = 14.dp, end = 32.dp, bottom = 8.dp)
    )

    // Non-organisers see only the card and the footnote; both action buttons are left out.
    if (editable) {
        Box(modifier = Modifier.padding(start = 16.dp, top = 2.dp, end = 16.dp, bottom = 6.dp)) {
            // The same save path as the header's Save action: it builds the Score from both
            // counters, writes it, then dismisses.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.fillMaxWidth().height(50.dp)
                    .background(T.tint, RoundedCornerShape(14.dp))
                    .clickable { saveScoreSheet(roundNumber, courtIdx, match, homeScore, awayScore, scope, onDone, repo, tournamentState) }
            ) {
                Text("Save score", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.4).sp)
            }
        }
        // This path skips saveScoreSheet and hands writeScoreSheet null in place of the entered games, so
        // whatever homeScore and awayScore hold is ignored.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(50.dp)
                .clickable { writeScoreSheet(scope, repo, tournamentState, roundNumber, courtIdx, null, onDone) }
        ) {
            // Only this text marks the button; the box itself has no background.
            Text("Mark as not played", color = T.tint, fontSize = 17.sp, letterSpacing = (-0.4).sp)
        }
    }
    // Bottom breathing room below the actions.
    Spacer(Modifier.height(34.dp))
}

// The games-won card of the score sheet: one ScoreRow per side, split by a hairline.
// The team can be missing. The row then falls back to the match's team name and an empty club
// line.
@Composable
private fun gamesWonCard(teamA: Team?, match: Match, enabled: Boolean, a: MutableIntState, teamB: Team?, b: MutableIntState, group: ColumnScope) {
    // The winning highlight needs a strict lead, so a level score highlights neither row.
    ScoreRow(
        teamA?.label ?: match.teamA,
        teamA?.let { "${it.club} \u00b7 ${divisionLabel(it.division)}" } ?: "",
        a.intValue,
        a.intValue > b.intValue,
        enabled
    ) { a.intValue = (a.intValue + it).coerceAtLeast(0) }
    // A hairline separator between the two sides.
    Sep()
    ScoreRow(
        teamB?.label ?: match.teamB,
        teamB?.let { "${it.club} \u00b7 ${divisionLabel(it.division)}" } ?: "",
        b.intValue,
        b.intValue > a.intValue,
        enabled
    ) { b.intValue = (b.intValue + it).coerceAtLeast(0) }
}

/**
 * Plain reads of the holder; whether the result counts as home or away depends only on which
 * holder is passed in.
 */
private fun homeScoreValue(score: MutableIntState): Int = score.intValue

private fun awayScoreValue(score: MutableIntState): Int = score.intValue

// One side of the score card: team name, club line, current score and the −/+ stepper.
@Composable
private fun ScoreRow(name: String, sub: String, value: Int, winning: Boolean, enabled: Boolean, onBump: (Int) -> Unit) {
    // Layout is name block with weight, then the score, then the stepper, so long names wrap
    // before pushing the score aside.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                name,
                color = T.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.4).sp
            )
            // An empty club line is left out, so a row with no team has only the name.
            if (sub.isNotEmpty()) {
                Text(sub, color = T.dim, fontSize = 13.sp)
            }
        }
        // A minimum width of 34dp keeps the steppers aligned whether the score has one digit or
        // two.
        Text(
            value.toString(),
            modifier = Modifier.widthIn(min = 34.dp),
            color = if (winning) T.tint else T.ink,
            fontSize = 34.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.End
        )
        // The stepper pair shares one rounded background, split by a half-dp hairline.
        Row(
            Modifier.height(44.dp).background(T.bg, RoundedCornerShape(10.dp)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Sends -1 or +1 to onBump, so the clamping lives in the caller.
            StepButton("\u2212", enabled) { onBump(-1) }
            Box(Modifier.width(0.5.dp).fillMaxHeight().background(T.hair))
            StepButton("+", enabled) { onBump(1) }
        }
    }
}

/**
 * A sheet without BoxScope that draws its own dimmed backdrop; visible is fixed at true, and the
 * header layout depends on titleStart.
 */
@Composable
private fun SheetShell(
    bottomPadding: Dp, title: String, cancel: Pair<String, () -> Unit>?,
    primary: Pair<String, () -> Unit>?, titleStart: Boolean, onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The backdrop fills the parent and calls onDismiss on a tap with no ripple.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.42f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            ),
    ) {
    // The slide-in and fade are combined, as are the slide-out and fade-out, with different
    // durations for each.
    androidx.compose.animation.AnimatedVisibility(
        visible = true,
        modifier = Modifier.fillMaxSize(),
        enter = slideInVertically(tween(260, easing = FastOutSlowInEasing)) { it } +
            fadeIn(tween(200)),
        exit = slideOutVertically(tween(220, easing = FastOutSlowInEasing)) { it } +
            fadeOut(tween(180)),
    ) {
        // The empty clickable consumes taps on the sheet, so they do not reach the backdrop and
        // dismiss it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f)
                .wrapContentHeight(Alignment.Bottom)
                .background(T.bg, RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                )
                .padding(bottom = bottomPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // grab handle
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A 36 by 5dp rounded bar centred at the top.
                Box(
                    Modifier
                        .width(36.dp)
                        .height(5.dp)
                        .background(T.hair, RoundedCornerShape(3.dp)),
                )
            }
            // header: cancel | title | primary; the title is centred unless titleStart is set
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With titleStart set, the cancel action is left out entirely and the title starts
                // the row.
                if (!titleStart) {
                    SheetAction(cancel, false)
                    Spacer(Modifier.weight(1f))
                }
                Text(
                    title,
                    color = T.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.4).sp,
                )
                // Pushes the primary action to the end; a null primary leaves a 52dp blank slot.
                Spacer(Modifier.weight(1f))
                SheetAction(primary, true)
            }
            // The body scrolls inside the sheet, so content taller than the sheet stays reachable.
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) { content() }
        }
    }
    }
}

@Composable
private fun SheetAction(action: Pair<String, () -> Unit>?, bold: Boolean) {
    // A missing action keeps the header balanced with an empty slot.
    if (action == null) {
        // A blank of the same width as a typical action keeps the title visually centred when one
        // side is missing.
        Spacer(Modifier.width(52.dp))
        return
    }
    // Regular weight for cancel and semi-bold for the primary action, both in the tint colour.
    Text(
        action.first,
        modifier = Modifier.clickable(onClick = action.second),
        color = T.tint,
        fontSize = 17.sp,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        letterSpacing = (-0.4).sp,
    )
}

// Other names for the T palette's colours, as the sheets above use them.
private val T.Ink: Color get() = ink
/**
 * The rising sheet's background uses the same colour as cards.
 */
private val T.Paper: Color get() = card
private val T.SoftRule: Color get() = hair
private val T.inkMid: Color get() = dim
private val T.surface: Color get() = card
/**
 * surfaceAlt is the fill colour, used behind score pills and Cancel.
 */
private val T.surfaceAlt: Color get() = fill
private val T.muted: Color get() = dim
private val T.accent: Color get() = tint
/**
 * pop maps to ink, so team B's name and its buttons use the ink colour where team A uses the tint.
 */
private val T.pop: Color get() = ink
private val T.text: Color get() = ink
/**
 * A plain object, not a CompositionLocal, so LocalTheme.current always reads the same value and no
 * provider can change it.
 */
private object LocalTheme { val current = T }
/**
 * Both dim tokens map to the same fill colour, so the error and connecting banners share a
 * background and differ only in icon and text colour.
 */
private object Tokens {
    val Attend = T.danger
    val AttendDim = T.fill
    val Accent = T.tint
    val AccentDim = T.fill
}

// The court card's cap on either side's games.
private const val GOAL = 6

// A team's icon is its club's badge.
private val Team.icon: String get() = Club(club).badge

// The sheets' buttons in the T palette: a soft filled one, the tinted primary one and a bare label.
@Composable private fun SoftBtn(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, fill: Color = T.fill, enabled: Boolean = true) {
    // Disabling greys the label but keeps the fill, so the disabled state shows only in the text.
    Box(modifier.background(fill, RoundedCornerShape(10.dp)).clickable(enabled = enabled, onClick = onClick), contentAlignment = Alignment.Center) {
        Text(label, color = if (enabled) T.ink else T.mute, fontSize = 17.sp)
    }
}
/**
 * Disabling swaps the background to fill and the label to mute, unlike SoftBtn.
 */
@Composable private fun PrimaryBtn(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Box(modifier.background(if (enabled) T.tint else T.fill, RoundedCornerShape(10.dp)).clickable(enabled = enabled, onClick = onClick), contentAlignment = Alignment.Center) {
        Text(label, color = if (enabled) T.card else T.mute, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}
/**
 * Padding comes after clickable in the chain, so the tap area includes the padding around the
 * text.
 */
@Composable private fun GhostBtn(label: String, onClick: () -> Unit) {
    Text(label, color = T.tint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp))
}
