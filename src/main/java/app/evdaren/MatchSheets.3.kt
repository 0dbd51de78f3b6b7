package app.evdaren

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.MutableTransitionState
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdaren.domain.Match
import app.evdaren.domain.TournamentState
import kotlinx.coroutines.launch

@Composable private fun LiveErrorBanner(message: String, onRetry: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(bottom = 10.dp)
        .background(Tokens.AttendDim, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.CloudOff, null, tint = Tokens.Attend, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(8.dp))
        // The weight lets the message take the free width, so Retry stays pinned to the right edge
        // and long text wraps.
        Text(message, color = Tokens.Attend, fontSize = 12.sp, modifier = Modifier.weight(1f))
        GhostBtn("Retry", onRetry)
    }
}
@Composable private fun ConnectingBanner() {
    Row(Modifier.fillMaxWidth().padding(bottom = 10.dp).background(Tokens.AccentDim, RoundedCornerShape(12.dp))
        .padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Link, null, tint = Tokens.Accent, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(8.dp))
        Text("Connecting live mode…", color = Tokens.Accent, fontSize = 12.sp)
        // The spacer pushes the spinner to the far end of the row.
        Spacer(Modifier.weight(1f)); CircularProgressIndicator(Modifier.size(14.dp), color = Tokens.Accent, strokeWidth = 2.dp)
    }
}
@Composable private fun ErrorToast(message: String, onDismiss: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 18.dp).background(Tokens.Attend, RoundedCornerShape(14.dp))
        .padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.ErrorOutline, null, tint = Color.White, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(10.dp))
        Text(message, color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // This is the only icon with a content description, because it is the one interactive
        // control. The others are decorative.
        Icon(Icons.Rounded.Close, "Dismiss", tint = Color.White, modifier = Modifier.size(18.dp).clickable(onClick = onDismiss))
    }
}
@Composable private fun CourtCard(court: Int, match: Match?, state: TournamentState, canScore: Boolean, round: Int, repo: Repo) {
    val theme = LocalTheme.current
    Card(colors = CardDefaults.cardColors(containerColor = theme.surface), shape = RoundedCornerShape(18.dp), elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        modifier = Modifier.fillMaxWidth().animateContentSize()) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Courts are zero-based, so court 0 is shown as "Court 1".
                Text("Court ${court + 1}", color = theme.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                Spacer(Modifier.weight(1f))
                if (match != null) {
                    // The LIVE pill shows whenever a match is assigned, whether or not any score
                    // exists.
                    Row(Modifier.background(Tokens.AccentDim, RoundedCornerShape(percent = 50)).padding(horizontal = 8.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(7.dp).background(Tokens.Attend, CircleShape)); Spacer(Modifier.width(5.dp))
                        Text("LIVE", color = Tokens.Accent, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    }
                } else Text("Idle", color = theme.muted.copy(alpha = 0.7f), fontSize = 12.sp)
            }
            when {
                match == null -> Box(Modifier.fillMaxWidth().padding(vertical = 20.dp), contentAlignment = Alignment.Center) {
                    // A round of -1 means the schedule has not been built yet. It also turns off
                    // goal highlighting below.
                    Text(if (round == -1) "Locked until the schedule is built." else "No match scheduled for this round.", color = theme.muted, fontSize = 13.sp)
                }
                else -> {
                    val ta = state.team(match.teamA); val tb = state.team(match.teamB)
                    val score = state.score(round, court)
                    // Keyed on the match, so the local scores reset to the stored result (or 0–0)
                    // whenever the court gets a different match. They are not re-read when the
                    // stored score changes for the same match.
                    var scoreA by remember(match) { mutableIntStateOf(score?.scoreA ?: 0) }
                    var scoreB by remember(match) { mutableIntStateOf(score?.scoreB ?: 0) }
                    // Goal highlighting is active only once a real round exists.
                    val goal = round != -1
                    Column(Modifier.padding(top = 10.dp)) {
                        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("${ta.icon}  ${ta.player1}", modifier = Modifier.weight(1f), color = theme.accent, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                            // Scorers see and bump their local, unsubmitted value, capped at GOAL.
                            // Everyone else sees the stored score, "–" when none exists, and their
                            // tap does nothing.
                            if (canScore) ScorePill(scoreA, goal) { if (scoreA < GOAL) scoreA++ } else ScorePill(score?.scoreA, goal) {}
                        }
                        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("${tb.icon}  ${tb.player1}", modifier = Modifier.weight(1f), color = theme.pop, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                            if (canScore) ScorePill(scoreB, goal) { if (scoreB < GOAL) scoreB++ } else ScorePill(score?.scoreB, goal) {}
                        }
                        // True when either side sits exactly on GOAL. Increments are capped there,
                        // so neither side can pass it.
                        val reachedGoal = scoreA == GOAL || scoreB == GOAL
                        // The hint appears only before any point is entered, at 0–0.
                        if (canScore && scoreA == 0 && scoreB == 0) {
                            Text("±1 for small nudges · tap the score for exact",
                                color = theme.muted, fontSize = 11.5.sp, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
                        }
                        if (canScore) {
                            // The top gap is tighter while the hint above is showing.
                            Row(Modifier.padding(top = if (scoreA == 0 && scoreB == 0) 6.dp else 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The first pair of buttons adjusts team B and the second pair
                                // adjusts team A, so the visual order is B then A.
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
                            // Submission is disabled while the scores are equal, so a tied result
                            // can never be sent. Reaching GOAL changes only the button label.
                            PrimaryBtn(if (reachedGoal) "Submit result" else "Submit score", { repo.submitScore(round, court, scoreA, scoreB) },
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
    val theme = LocalTheme.current
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SoftBtn("Cancel", onCancel, Modifier.weight(1f).height(44.dp), fill = theme.surfaceAlt)
        PrimaryBtn("Save", onSave, Modifier.weight(1f).height(44.dp), enabled = canSave)
    }
}

/**
 * combinedClickable needs this opt-in. Only the plain click is wired here.
 */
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
                // A positive score is tinted with the accent colour only when goal highlighting is
                // on. A null score stays muted.
                goal && v > 0 && v == value -> theme.accent
                else -> theme.text
            })
    }
}
@Composable private fun TimerButton(modifier: Modifier, label: String, glyph: Glyph, background: Color, colour: Color, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier.height(48.dp).background(background, RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
    ) {
        // The stop glyph is drawn 2 dp smaller than the other glyphs.
        GlyphIcon(glyph, null, colour, size = if (glyph == Glyph.STOP) 14 else 16, strokeWidth = 2f)
        Text(label, color = colour, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.4).sp)
    }
}
@Composable fun BoxScope.ScoreSheet(
    state: TournamentState, repo: Repo, roundNumber: Int, courtIdx: Int, editable: Boolean,
    bottomInset: Dp, shown: MutableTransitionState<Boolean>, onDismiss: () -> Unit,
) {
    val sheetScope = rememberCoroutineScope()
    // If several rounds share the number or several matches share the court, the first one wins.
    val match = state.rounds.firstOrNull { it.roundNumber == roundNumber }
        ?.matches?.firstOrNull { it.courtIdx == courtIdx }
    val score = state.score(roundNumber, courtIdx)

    // scores as plain ints, reset whenever the match changes
    var scoreA by remember(match) { mutableIntStateOf(score?.scoreA ?: 0) }
    var scoreB by remember(match) { mutableIntStateOf(score?.scoreB ?: 0) }

    // If the round or court has no match any more, the sheet closes itself during composition and
    // draws nothing.
    if (match == null) { onDismiss(); return }
    val ta = state.team(match.teamA); val tb = state.team(match.teamB)
    // The title uses the same one-based court number, for example courtIdx 2 becomes "Court 3 ·
    // Round …".
    SheetShell(onDismiss, "Cancel" to onDismiss, "Court ${courtIdx + 1} · Round $roundNumber",
        if (editable) "Save" to { sheetScope.launch { repo.submitScore(roundNumber, courtIdx, scoreA, scoreB) }; onDismiss() } else null,
        bottomInset = bottomInset, shown = shown,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(ta.icon, fontSize = 34.sp)
                Text(ta.player1, fontSize = 15.sp, color = LocalTheme.current.muted, fontWeight = FontWeight.SemiBold)
                // A read-only sheet shows the pads with both buttons disabled.
                ScorePad(scoreA, !editable) { scoreA = it }
            }
            Text("–", fontSize = 18.sp, color = LocalTheme.current.muted, fontWeight = FontWeight.Bold)
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(tb.icon, fontSize = 34.sp)
                Text(tb.player1, fontSize = 15.sp, color = LocalTheme.current.muted, fontWeight = FontWeight.SemiBold)
                ScorePad(scoreB, !editable) { scoreB = it }
            }
        }
        if (!editable) Text("Advancing this round needs both scores locked in.",
            color = LocalTheme.current.muted, fontSize = 12.sp)
    }
}

/** A big score number with +/− controls. */
@Composable private fun ScorePad(value: Int, disabled: Boolean, onChange: (Int) -> Unit) {
    val theme = LocalTheme.current
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("$value", fontSize = 28.sp, fontWeight = FontWeight.Black, color = theme.accent)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The clamp repeats the enabled check, so a stray tap at 0 still yields 0.
            SoftBtn("−", { onChange((value - 1).coerceAtLeast(0)) }, enabled = !disabled && value > 0, modifier = Modifier.size(32.dp))
            // Unlike the court card, this pad has no upper limit. Only the minus side is held at
            // 0.
            SoftBtn("+", { onChange(value + 1) }, enabled = !disabled, modifier = Modifier.size(32.dp))
        }
    }
}
