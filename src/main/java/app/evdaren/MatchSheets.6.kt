package app.evdaren

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdaren.domain.Match
import app.evdaren.domain.Score
import app.evdaren.domain.TournamentState

/* ── score editor ──────────────────────────────────────────── */

@Composable
fun ScoreSheet(repo: Repo, round: Int, number: Int, match: Match, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val state by repo.tournament.collectAsState(initial = null as TournamentState?)
    // Nothing renders until the first tournament state arrives, because the flow starts at null.
    val s = state ?: return
    val existing = s.score(round, number)
    // Take the sides from the stored score when there is one, else from the match.
    val idA = existing?.teamAId ?: match.pairA
    val idB = existing?.teamBId ?: match.pairB
    val idxA = idA.pairIndex
    val idxB = idB.pairIndex

    // remember has no key, so the stepper keeps its first value and later repo updates do not
    // reset it while this sheet stays in composition.
    val a = remember { mutableIntStateOf(s.setsA(idxA)) }
    val b = remember { mutableIntStateOf(s.setsB(idxB)) }
    val enabled = s.userParticipating && s.amIInThisPair(number)

    val teams = s.teams
    // The team can be missing. The row then falls back to the match's team name and an empty club
    // line.
    val teamA = teams.find { it.id == idxA }
    val teamB = teams.find { it.id == idxB }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        MonoLabel("match ${match.label}")
        Spacer(Modifier.height(4.dp))
        Text(
            "Enter score",
            color = T.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.6).sp
        )
        Spacer(Modifier.height(2.dp))

        CardGroup(Modifier.fillMaxWidth()) {
            // A side is highlighted only when it is strictly ahead, so a tie highlights neither
            // side.
            ScoreRow(
                teamA?.label ?: match.teamA,
                teamA?.let { "${it.club} \u00b7 ${divisionLabel(it.division)}" } ?: "",
                a.intValue,
                a.intValue > b.intValue,
                enabled
            ) { a.intValue = (a.intValue + it).coerceAtLeast(0) }
            Sep()
            ScoreRow(
                teamB?.label ?: match.teamB,
                teamB?.let { "${it.club} \u00b7 ${divisionLabel(it.division)}" } ?: "",
                b.intValue,
                b.intValue > a.intValue,
                enabled
            ) { b.intValue = (b.intValue + it).coerceAtLeast(0) }
        }

        Spacer(Modifier.height(14.dp))
        // When the user is not in this pair the steppers are disabled and no save is offered, so
        // the sheet is read-only.
        if (enabled) {
            // This saves the current stepper values, not the stored score.
            PrimaryButton("Save score", { saveScore(scope, onDone, repo, round, number, s, Score(round, number, match.teamA, match.teamB, a.intValue, b.intValue)) }, submit = true)
        } else {
            Text(
                "view only — you’re not on duty for this pair",
                color = T.faint, fontSize = 12.sp, textAlign = TextAlign.Center
            )
        }
    }
}

// One side of the score card: team name, club line, current score and the −/+ stepper.
@Composable
private fun ScoreRow(name: String, sub: String, value: Int, winning: Boolean, enabled: Boolean, onBump: (Int) -> Unit) {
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
            // Skipping an empty club line keeps the name vertically centred instead of leaving a
            // blank row.
            if (sub.isNotEmpty()) {
                Text(sub, color = T.dim, fontSize = 13.sp)
            }
        }
        // The minimum width stops the score column narrowing for single-digit values.
        Text(
            value.toString(),
            modifier = Modifier.widthIn(min = 34.dp),
            color = if (winning) T.tint else T.ink,
            fontSize = 34.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.End
        )
        Row(
            Modifier.height(44.dp).background(T.bg, RoundedCornerShape(10.dp)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The buttons send only −1 or +1, and the caller does the clamping.
            StepButton("\u2212", enabled) { onBump(-1) }
            Box(Modifier.width(0.5.dp).fillMaxHeight().background(T.hair))
            StepButton("+", enabled) { onBump(1) }
        }
    }
}
