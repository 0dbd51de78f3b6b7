package app.evdaren

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdaren.domain.Match
import app.evdaren.domain.Team
import app.evdaren.domain.TournamentState
import kotlinx.coroutines.CoroutineScope

/**
 * Score sheet body for one match, addressed by stageIndex and matchIndex; homeScore and awayScore
 * hold the entered games until a save.
 */
@Composable
private fun ColumnScope.scoreSheetContent(
    home: Team?,
    away: Team?,
    stageIndex: Int,
    matchIndex: Int,
    match: Match,
    homeScore: MutableIntState,
    awayScore: MutableIntState,
    tournamentState: TournamentState,
    repo: Repo,
    onDone: () -> Unit,
    editable: Boolean,
    scope: CoroutineScope,
) {
    GroupHeading("Games won", first = true)
    CardGroup {
        // this is the CardGroup receiver, so the card lays out inside that group.
        gamesWonCard(home, match, editable, homeScore, away, awayScore, this)
    }

    // Footnote: summarises the current score, or names the winning team.
    Text(
        text = when {
            // The 0–0 case is checked before the level case, so an untouched sheet never reads
            // "Level at 0–0". In the winner branch a null team gives an empty label, leaving just
            // "win the match."
            homeScoreValue(homeScore) == 0 && awayScoreValue(awayScore) == 0 ->
                "No games recorded yet. Scores sync to both clubs as soon as you save."
            homeScoreValue(homeScore) == awayScoreValue(awayScore) ->
                "Level at ${homeScoreValue(homeScore)}–${awayScoreValue(awayScore)}. Scores sync to both clubs as soon as you save."
            else -> "${if (homeScoreValue(homeScore) > awayScoreValue(awayScore)) home?.label ?: "" else away?.label ?: ""} win the match. Scores sync to both clubs as soon as you save."
        },
        color = T.dim, fontSize = 13.sp,
        modifier = Modifier.padding(start = 32.dp, top = 14.dp, end = 32.dp, bottom = 8.dp)
    )

    // Both actions appear only when editable; otherwise the sheet shows just the games card and
    // footnote.
    if (editable) {
        Box(modifier = Modifier.padding(start = 16.dp, top = 2.dp, end = 16.dp, bottom = 6.dp)) {
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.fillMaxWidth().height(50.dp)
                    .background(T.tint, RoundedCornerShape(14.dp))
                    .clickable { saveAction(stageIndex, matchIndex, match, homeScore, awayScore, scope, onDone, repo, tournamentState) }
            ) {
                Text("Save score", color = androidx.compose.ui.graphics.Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.4).sp)
            }
        }
        // This path skips saveAction and hands saveScore null in place of the entered games, so
        // whatever homeScore and awayScore hold is ignored.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(50.dp)
                .clickable { saveScore(scope, onDone, repo, stageIndex, matchIndex, tournamentState, null) }
        ) {
            Text("Mark as not played", color = T.tint, fontSize = 17.sp, letterSpacing = (-0.4).sp)
        }
    }
    Spacer(Modifier.height(34.dp))
}
