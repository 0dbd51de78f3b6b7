package app.evdaren

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdaren.domain.Division
import app.evdaren.domain.Match
import app.evdaren.domain.RoundStatus
import app.evdaren.domain.RoundWindow
import app.evdaren.domain.TournamentState
import app.evdaren.domain.byeTeam
import app.evdaren.domain.divisionsShown
import app.evdaren.domain.playableIndex
import app.evdaren.domain.roundStatus
import app.evdaren.domain.roundWindows

/**
 * The Draw tab: every round under its own heading, with its clock window and status, then its
 * matches court by court and any division's bye team. A tap on a match opens its score sheet.
 */
@Composable
fun DrawScreen(
    tournament: TournamentState,
    ticker: Int,
    isOrganiser: Boolean,
    onScore: (Int, Int) -> Unit,
) {
    if (tournament.rounds.isEmpty()) {
        NoDraw()
        return
    }
    val today = SystemClock.todayIso()
    // Keyed on the ticker, so times and statuses follow the shared round clock.
    val windows = remember(tournament, ticker) { tournament.roundWindows(SystemClock, today) }
    val statuses = remember(tournament, ticker) {
        tournament.rounds.indices.map { tournament.roundStatus(it, SystemClock, today) }
    }
    val playable = remember(tournament, ticker) { tournament.playableIndex(SystemClock, today) }
    val divisions = tournament.divisionsShown().mapNotNull { e -> Division.byLevel(e.level)?.let { it to e.label } }

    tournament.rounds.forEachIndexed { index, round ->
        GroupHeading("Round ${round.roundNumber}", first = index == 0)
        CardGroup {
            RoundLine(windows.getOrNull(index), statuses[index])
            round.matches.sortedBy { it.courtIdx }.forEach { m ->
                Sep()
                // An organiser can score the rounds up to the one scoring routes to.
                MatchRow(tournament, round.roundNumber, m, isOrganiser && index <= playable, onScore)
            }
            divisions.forEach { (division, label) ->
                val bye = tournament.byeTeam(index, division) ?: return@forEach
                Sep()
                Row(
                    Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 44.dp)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("Bye", color = T.dim, fontSize = 13.sp, modifier = Modifier.width(56.dp))
                    TeamLine(tournament.badge(bye.id), bye.label, null, false, Modifier.weight(1f))
                    Text(label, color = T.dim, fontSize = 13.sp)
                }
            }
        }
    }
}

/** A round's clock window as "HH:MM – HH:MM", with its status on the right. */
@Composable
private fun RoundLine(window: RoundWindow?, status: RoundStatus) {
    Row(
        Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 44.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            window?.span ?: "",
            color = T.ink, style = Mono, fontSize = 15.sp, modifier = Modifier.weight(1f),
        )
        Text(
            statusLabel(status),
            color = when (status) {
                RoundStatus.LIVE -> T.tint
                RoundStatus.NEXT -> T.ink
                else -> T.dim
            },
            fontSize = 15.sp,
            fontWeight = if (status == RoundStatus.LIVE) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

private fun statusLabel(status: RoundStatus) = when (status) {
    RoundStatus.PLAYED -> "Played"
    RoundStatus.LIVE -> "Live"
    RoundStatus.NEXT -> "Next"
    RoundStatus.UPCOMING -> "Upcoming"
}

/** Shown on Draw and Live while the tournament has no rounds. */
@Composable
fun NoDraw() {
    Text(
        "No draw yet.",
        color = T.dim, fontSize = 15.sp,
        modifier = Modifier.padding(horizontal = 32.dp).padding(top = 24.dp),
    )
}

/**
 * One match: its court, both teams with their club badges, and the games won once the match is
 * played. The chevron shows where the viewer may score; anyone may tap to see the sheet.
 */
@Composable
fun MatchRow(
    tournament: TournamentState,
    roundNumber: Int,
    match: Match,
    scorable: Boolean,
    onScore: (Int, Int) -> Unit,
) {
    val score = if (tournament.isPlayed(roundNumber, match.courtIdx)) tournament.score(roundNumber, match.courtIdx) else null
    val a = score?.scoreA ?: 0
    val b = score?.scoreB ?: 0
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onScore(roundNumber, match.courtIdx) }
            .defaultMinSize(minHeight = 60.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Courts are zero-based, so court 0 is shown as "Court 1".
        Text("Court ${match.courtIdx + 1}", color = T.dim, fontSize = 13.sp, modifier = Modifier.width(56.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            TeamLine(tournament.badge(match.teamA), tournament.team(match.teamA)?.label ?: match.teamA, score?.let { a }, a > b)
            TeamLine(tournament.badge(match.teamB), tournament.team(match.teamB)?.label ?: match.teamB, score?.let { b }, b > a)
        }
        Chevron(visible = scorable)
    }
}

/** A team's club badge and label, and its games won when there is a played score. */
@Composable
fun TeamLine(badge: String, label: String, games: Int?, winning: Boolean, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (badge.isNotEmpty()) {
            Text(
                badge,
                color = T.dim, style = Mono, fontSize = 11.sp,
                modifier = Modifier.background(T.fill, RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 1.dp),
            )
        }
        Text(label, color = T.ink, style = Body, modifier = Modifier.weight(1f))
        if (games != null) {
            Text(
                "$games",
                color = if (winning) T.tint else T.ink, style = Mono,
                fontWeight = if (winning) FontWeight.SemiBold else FontWeight.Normal,
                textAlign = TextAlign.End, modifier = Modifier.widthIn(min = 28.dp),
            )
        }
    }
}
