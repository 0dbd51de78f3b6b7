package app.evdaren

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import app.evdaren.domain.Team
import app.evdaren.domain.TournamentState
import app.evdaren.domain.teamsForClub

// ---- Team picker -----------------------------------------------------------

@Composable
private fun TeamPicker(
    state: TournamentState,
    clubName: String,
    onTeamChosen: (Team) -> Unit,
) {
    // The background comes before safeDrawingPadding, so it fills behind the system bars while the
    // content stays inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(T.bg)
            .safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().height(52.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("Which team are you?", color = T.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }

        // The title bar sits outside this scroll and stays fixed; the heading, rows and footnote
        // scroll together.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            GroupHeading(clubName, firstGroup = true)
            CardGroup {
                val teams = teamsForClub(state, clubName)
                // Separators go only between rows, never above the first; an empty team list
                // leaves the group empty.
                teams.forEachIndexed { i, team ->
                    if (i > 0) Sep()
                    // Keying on both the callback and the team keeps the same click lambda across
                    // recompositions, so the clickable modifier is not rebuilt each time; a new
                    // callback or team gives a new lambda.
                    val onClick = remember(onTeamChosen, team) { { onTeamChosen(team) } }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onClick)
                            .defaultMinSize(minHeight = 52.dp)
                            .padding(horizontal = 16.dp, vertical = 11.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A division value that byDocValue does not recognise shows an em dash, so
                        // the badge keeps its place and the labels stay aligned.
                        val level = Division.byDocValue(team.division)?.level?.uppercase() ?: "—"
                        Text(
                            level,
                            modifier = Modifier
                                .background(T.bg, RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = T.dim,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.44.sp,
                            textAlign = TextAlign.Center,
                        )
                        Text(team.label, color = T.ink, fontSize = 17.sp, letterSpacing = (-0.4).sp)
                        // The weighted spacer takes the leftover width and pushes the chevron to
                        // the trailing edge.
                        Spacer(Modifier.weight(1f))
                        Chevron()
                    }
                }
            }
            Text(
                "Only used to highlight your matches. You can change it by signing in again.",
                modifier = Modifier.padding(horizontal = 32.dp).padding(top = 14.dp),
                color = T.dim,
                fontSize = 13.sp,
            )
        }
    }
}
