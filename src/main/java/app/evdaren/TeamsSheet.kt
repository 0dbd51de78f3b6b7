/*
 * Shows a division's teams in a modal bottom sheet, grouped by club, and lets an editor add,
 * delete, expand and edit them. The sheet keeps its own list of rows, seeded from the tournament
 * state. Each edit replaces that list at once and starts a save job in the repo, cancelling any
 * pending one. While a job is pending, team updates from the tournament are ignored so they cannot
 * overwrite local edits; afterwards they are taken over again. TeamRow draws one team inside a
 * swipe row, and tapping it opens fields for the two players.
 */
package app.evdaren

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdaren.domain.Club
import app.evdaren.domain.Division
import app.evdaren.domain.Team
import app.evdaren.domain.TournamentState
import app.evdaren.domain.isNamed
import app.evdaren.domain.newTeam
import app.evdaren.domain.withPlayer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeamsSheet(
    state: TournamentState,
    repo: Repo,
    division: Division,
    clubs: List<Club>,
    canEdit: Boolean,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Edits replace this local copy at once, so the list changes before the repo write finishes.
    var rows by remember { mutableStateOf(state.teamsIn(division)) }
    // Each of these holds at most one team id, so only one row can be expanded and only one swiped
    // open at a time.
    var expandedId by remember { mutableStateOf<String?>(null) }
    var swipedId by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf("") }
    // This is non-null while a write is waiting out its delay or still running.
    var saveJob by remember { mutableStateOf<Job?>(null) }

    // Take over the tournament's teams unless a local write is still pending.
    LaunchedEffect(state.teams) { if (saveJob == null) rows = state.teamsIn(division) }

    // This debounces writes by cancelling the previous job first. For example, three keystrokes
    // 200 ms apart with a 600 ms delay cancel the first two jobs during their delay, so only one
    // write happens, 600 ms after the last keystroke. An add or delete uses a delay of 0 and also
    // cancels a pending player write. Nothing is lost, because the new list is built from rows,
    // which already holds those player edits.
    fun save(next: List<Team>, delayMs: Long) {
        saveJob?.cancel()
        rows = next
        saveJob = scope.launch {
            if (delayMs > 0) delay(delayMs)
            // runCatching also catches cancellation, so the next lines rethrow it. That keeps a
            // cancelled job from showing a note or clearing saveJob.
            runCatching { repo.save(next, division, state.tournament.id) }
                .onFailure {
                    if (it is CancellationException) throw it
                    // A fixed text is used when the exception carries no message.
                    note = it.message ?: "Could not save the teams"
                }
            // Clearing the job lets the effect above take the tournament's teams again. A cancelled
            // job never gets here: the newer job that replaced it clears it.
            saveJob = null
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = T.bg,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This fixed spacer offsets the Close text on the right, so the two equal weights keep
            // the title near the middle.
            Spacer(Modifier.width(56.dp))
            Spacer(Modifier.weight(1f))
            Text("${division.label} teams", color = T.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Text("Close", color = T.tint, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(onClick = onDismiss))
        }
        Column(Modifier.verticalScroll(rememberScrollState())) {
            clubs.forEachIndexed { index, club ->
                GroupHeading(club.name, first = index == 0)
                CardGroup {
                    // Teams are matched to a club by trimmed name, so stray spaces do not hide a
                    // team. A team whose club matches no listed club is not shown.
                    val clubTeams = rows.filter { it.club.trim() == club.name.trim() }
                    // The number shown is the 1-based position within this club, not a stored
                    // value.
                    clubTeams.forEachIndexed { teamIndex, team ->
                        if (teamIndex > 0) Sep()
                        // A tap on a row that is swiped open only closes the swipe; otherwise it
                        // toggles expansion. A delete is saved at once, while player edits wait
                        // 600 ms.
                        TeamRow(
                            team = team,
                            number = teamIndex + 1,
                            canEdit = canEdit,
                            expanded = expandedId == team.id,
                            swipedOpen = swipedId == team.id,
                            onSwipe = { open -> swipedId = if (open) team.id else null },
                            onTap = {
                                if (swipedId != null) swipedId = null
                                else expandedId = if (expandedId == team.id) null else team.id
                            },
                            onDelete = {
                                swipedId = null
                                expandedId = null
                                save(rows.filterNot { it.id == team.id }, 0)
                            },
                            onPlayer = { player, value ->
                                save(rows.map { if (it.id == team.id) it.withPlayer(player, value) else it }, 600)
                            },
                        )
                    }
                    if (canEdit) {
                        if (clubTeams.isNotEmpty()) Sep()
                        AddRow("Add team", 16) {
                            // newTeam receives the count of all teams in the division, not just
                            // this club's. The new team is expanded so its player fields open
                            // right away.
                            val team = newTeam(club.name, division, rows.size)
                            save(rows + team, 0)
                            expandedId = team.id
                            swipedId = null
                        }
                    }
                }
            }
            // This hint is shown only when there are no clubs, because without a club there is no
            // Add team row.
            if (clubs.isEmpty()) Text(
                "Add a club in Setup before adding teams.",
                color = T.dim,
                fontSize = 15.sp,
                modifier = Modifier
                    .padding(horizontal = 32.dp)
                    .padding(top = 24.dp),
            )
            // The last save error stays visible below the list.
            if (note.isNotEmpty()) Footnote(note, 12)
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Holds no state of its own; expansion, swipe, deletion and player edits are all handed back to
 * TeamsSheet through the callbacks.
 */
@Composable
private fun TeamRow(
    team: Team,
    number: Int,
    canEdit: Boolean,
    expanded: Boolean,
    swipedOpen: Boolean,
    onSwipe: (Boolean) -> Unit,
    onTap: () -> Unit,
    onDelete: () -> Unit,
    onPlayer: (Int, String) -> Unit,
) {
    SwipeRow(canEdit, swipedOpen, onSwipe, onDelete) {
        Column {
            Row(
                Modifier
                    .fillMaxWidth()
                    .then(if (canEdit) Modifier.clickable(onClick = onTap) else Modifier)
                    .defaultMinSize(minHeight = 52.dp)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "$number",
                    color = T.mute,
                    fontSize = 15.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.width(16.dp),
                )
                // A team that is not named yet shows a placeholder in the muted colour.
                Text(
                    if (team.isNamed()) team.label else "New team",
                    color = if (team.isNamed()) T.ink else T.mute,
                    fontSize = 17.sp,
                    letterSpacing = (-0.4).sp,
                )
                Spacer(Modifier.weight(1f))
                if (canEdit) ChevronDown(flipped = expanded)
            }
            // This also checks canEdit, so a stale expandedId shows no fields to a viewer.
            AnimatedVisibility(expanded && canEdit) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Index 0 and 1 select the player that TeamsSheet passes to withPlayer.
                    FieldBox("First player", team.player1, { onPlayer(0, it) }, Modifier.weight(1f))
                    FieldBox("Second player", team.player2, { onPlayer(1, it) }, Modifier.weight(1f))
                }
            }
        }
    }
}
