package app.evdaren

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdaren.domain.RoundWindow
import app.evdaren.domain.TournamentState
import app.evdaren.domain.formatHhMm
import kotlinx.coroutines.CoroutineScope

private val OnDark = Color(0x99EBEBF5)
private val TrackDark = Color(0x2EEBEBF5)
private val SegPlayed = Color(0x59EBEBF5)
private val SegToCome = Color(0x29EBEBF5)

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
    isStale: Boolean,
    playedRounds: Int,
    currentRound: Int,
    windows: List<RoundWindow>,
    canResume: Boolean,
    controlsEnabled: Boolean,
    timerScope: CoroutineScope,
    roundId: String,
    repo: Repo,
    endConfirmState: MutableState<Boolean>,
) {
    val onDark = OnDark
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
            Text(
                "Round $roundNumber of ${tournament.rounds.size}",
                color = onDark,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.08).sp,
            )
            Spacer(Modifier.weight(1f))
            // LIVE/PAUSED chip reflects the running state of the timer.
            val liveColor = if (running) T.tint else onDark
            val liveLabel = if (running) "Live" else "Paused"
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
            // The tint applies for the whole time while closed, but only in the last windowSeconds
            // of a running round. remainingSeconds >= 0 keeps an overrun out of it. With
            // windowSeconds 60, 45 s left tints and 75 s left does not.
            val showTick = isClosed || (running && windowSeconds > 0 &&
                remainingSeconds >= 0 && remainingSeconds <= windowSeconds)
            // 1Hz pulse: full opacity during the first half of each second, dimmed
            // during the second. Only used while stale or closed.
            val pulseTransition = rememberInfiniteTransition(label = "clock")
            // The easing is a step, so alpha jumps between 1 and 0.28 with no fade in between.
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
            val minutes = remainingSeconds / 60
            val seconds = remainingSeconds % 60
            // Seconds are zero-padded to two digits, so 125 s reads "2:05".
            val clockString = "%d:%02d".format(minutes, seconds)
            val readoutColor = if (showTick) T.tint else Color.White
            Text(
                clockString,
                modifier = Modifier.alpha(if (!isStale && !isClosed) 1f else pulseAlpha),
                color = readoutColor,
                fontSize = 64.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = (-2.4).sp,
                lineHeight = 67.sp,
            )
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
        // Clamped to 0..1 so an overrun (negative remainingSeconds) holds the fill at 100%, and a
        // value above totalSeconds shows an empty bar. max(1, …) avoids dividing by zero when
        // totalMinutes is 0. With 10 minutes (600 s) and 150 s left, the fill is (600 − 150) / 600
        // = 0.75.
        val elapsedFraction = ((totalSeconds - remainingSeconds).toFloat() / Math.max(1, totalSeconds)).coerceIn(0f, 1f)
        Box(
            Modifier
                .padding(top = 14.dp, bottom = 16.dp)
                .fillMaxWidth()
                .height(4.dp)
                .background(TrackDark, RoundedCornerShape(2.dp)),
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .drawWithContent {
                        val clipWidth = size.width * elapsedFraction
                        val clipHeight = size.height
                        val canvas = drawContext.canvas
                        val canvasSize = drawContext.size
                        // Clip the content to the elapsed width.
                        canvas.save()
                        try {
                            // Intersecting with the elapsed rectangle limits the gradient painted
                            // by the later background to the left clipWidth pixels. At 0.75 on a
                            // 200 px bar, only 150 px are drawn.
                            drawContext.transform.clipRect(0f, 0f, clipWidth, clipHeight, ClipOp.Intersect)
                            drawContent()
                        } finally {
                            // Restore runs in finally so the clip cannot outlive this draw even if
                            // drawContent throws. It is paired one-to-one with the save above.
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
            for (i in tournament.rounds.indices) {
                // Played is checked before current, so a currentRound below playedRounds paints as
                // played. With 5 rounds, 2 played and current 2, the segments read played, played,
                // tint, dim, dim.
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
            // max keeps the count at 0 rather than negative if playedRounds exceeds the number of
            // rounds.
            val remainingRounds = Math.max(0, tournament.rounds.size - playedRounds)
            Text(
                "$playedRounds ${if (playedRounds == 1) "round" else "rounds"} played · $remainingRounds left",
                color = onDark,
                fontSize = 13.sp,
                letterSpacing = (-0.08).sp,
            )
            Spacer(Modifier.weight(1f))
            // The end time prefers the last scheduled window, then the tournament's own endTime,
            // and finally a dash when neither exists.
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
            val resumeArmed = canResume
            // remainingSeconds >= totalSeconds means no time has run in this round.
            val endOfWindow = remainingSeconds >= totalSeconds
            // "Play" replaces "Resume" when the round is closed, cannot resume, or nothing has
            // elapsed yet. With a 600 s round and 600 s remaining, a paused timer reads "Play".
            val isPlayOverrun = !playing && (isClosed || !resumeArmed || endOfWindow)
            val toggleText = when {
                playing -> "Pause"
                isPlayOverrun -> "Play"
                else -> "Resume"
            }
            // Play and Resume share one glyph, so only the label tells them apart.
            val toggleGlyph = if (playing) Glyph.PAUSE else Glyph.PLAY
            // Pause, Play and Resume all send the same roundRepoAction call. The label does not
            // change what the click does.
            TimerButton(
                Modifier.weight(1f),
                label = toggleText,
                glyph = toggleGlyph,
                background = Color(0x52FF5C3D),
                contentColor = Color(0xFFFF8264),
                enabled = controlsEnabled,
                onClick = { roundRepoAction(timerScope, tournament, roundId, repo) },
            )
            // End round asks for confirmation first.
            val endEnabled = controlsEnabled && resumeArmed && !isClosed
            TimerButton(
                Modifier.weight(1f),
                label = "End round",
                glyph = Glyph.STOP,
                background = T.tint,
                contentColor = Color.White,
                enabled = endEnabled,
                onClick = { endConfirmState.value = true },
            )
        }
    }
}
