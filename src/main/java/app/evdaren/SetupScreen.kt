/*
 * Builds the organiser's setup form, and its read-only form for everyone else, from one
 * SetupDraft: every row reads draft.t, field typing goes through draft.edit tagged with a field
 * name, and adding, removing and toggling go through draft.commit. A LaunchedEffect hands each new
 * tournament from the state to the draft. Local state decides which overlay is open: a
 * SetupSheetView for a tournament row, a TeamsSheet for a division, an OrganisersSheet, or an
 * AlertDialog that confirms a danger action before runDangerAction runs it in the screen's
 * coroutine scope. Date and venue changes go through moveDate and moveVenue, which are handed
 * onMoved and onDismiss.
 */
package app.evdaren

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdaren.domain.CourtState
import app.evdaren.domain.Division
import app.evdaren.domain.TournamentState
import app.evdaren.domain.Viewer
import app.evdaren.domain.addClub
import app.evdaren.domain.addDivision
import app.evdaren.domain.cleanAbbr
import app.evdaren.domain.cleanCode
import app.evdaren.domain.clubCodeFor
import app.evdaren.domain.courtRow
import app.evdaren.domain.courtsForVenue
import app.evdaren.domain.dayLabel
import app.evdaren.domain.formatHhMm
import app.evdaren.domain.freeDivisions
import app.evdaren.domain.parseHhMm
import app.evdaren.domain.removeClub
import app.evdaren.domain.removeDivision
import app.evdaren.domain.renameDivision
import app.evdaren.domain.setClub
import app.evdaren.domain.toggleCourt
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

// The wheels' rows: times of day every quarter hour, round lengths, countdown lengths.
private val TIMES = (0 until 24 * 60 step 15).map { formatHhMm(it.toDouble()) }
/**
 * Lengths run 5, 10, up to 90, so a length m sits at wheel row m / 5 - 1; for example 45 min is
 * row 8.
 */
private val LENGTHS = (5..90 step 5).toList()
/**
 * Steps of 15 from 0 to Countdown.MAX, so seconds / 15 is the wheel row; for example 90 seconds is
 * row 6.
 */
private val COUNTDOWNS = (0..Countdown.MAX step 15).toList()

/**
 * The Setup tab: when and where, courts, clubs and their codes, divisions and their teams, the
 * organiser and the danger actions. Everything the organiser writes goes through [SetupDraft];
 * a draft ([isDraft]) is only written by Create. Players and spectators read it.
 */
@Composable
fun SetupScreen(
    state: TournamentState,
    repo: Repo,
    viewer: Viewer,
    venues: Map<String, Venue>,
    onMoved: (String) -> Unit,
    countdown: Countdown,
    isDraft: Boolean,
    onCreated: (String) -> Unit,
    onBack: () -> Unit,
) {
    // One scope serves the draft and the danger actions; coroutines launched from it are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on isDraft alone, so the same draft outlives every new state, and only a switch
    // between draft and saved mode builds a fresh one from the current tournament.
    val draft = remember(isDraft) { SetupDraft(state.tournament, repo, scope, unsaved = isDraft) }
    // Restarts whenever the tournament object changes and feeds it to the draft, so updates from
    // outside reach draft.t.
    LaunchedEffect(state.tournament) { draft.sync(state.tournament) }
    // Rows read the draft rather than state.tournament, so a local edit shows at once.
    val t = draft.t
    // Only an organiser gets fields, switches and add rows; every other viewer gets plain text.
    val canEdit = viewer is Viewer.Organiser
    // A draft has no id for the screen to follow yet.
    val moved: (String) -> Unit = if (isDraft) { _ -> } else onMoved
    // The tournament row whose sheet is open, or null when none is.
    var sheet by remember { mutableStateOf<SetupSheet?>(null) }
    // The division whose teams sheet is open.
    var teamsOf by remember { mutableStateOf<Division?>(null) }
    // True while the organiser picker is open.
    var picking by remember { mutableStateOf(false) }
    // The danger action waiting for confirmation in the dialog.
    var asking by remember { mutableStateOf<DangerAction?>(null) }
    // Key of the one row whose swipe is open: "club" plus its index for clubs, the level for
    // divisions. Opening one row replaces the key, which closes any other.
    var swiped by remember { mutableStateOf<String?>(null) }

    // The action gets a copy of the state that carries the draft's tournament, so it sees edits
    // the state does not have yet. Only a completed REMOVE leaves the screen through onBack.
    fun run(action: DangerAction) {
        scope.launch {
            val done = runDangerAction(action, state.copy(tournament = draft.t), repo, draft)
            if (done && action == DangerAction.REMOVE) onBack()
        }
    }

    Column {
        GroupHeading("Tournament", first = true)
        CardGroup {
            // One row per SetupSheet entry, in enum order; the when below must cover every entry.
            SetupSheet.entries.forEachIndexed { i, s ->
                if (i > 0) Sep()
                // For VENUE, an id missing from venues shows the raw id, and a blank id shows
                // "None".
                val value = when (s) {
                    SetupSheet.DATE -> dayLabel(t.date)
                    SetupSheet.START -> t.startTime
                    SetupSheet.END -> t.endTime ?: "–"
                    SetupSheet.LENGTH -> "${t.roundMins} min"
                    SetupSheet.COUNTDOWN -> countdownLabel(countdown.seconds)
                    SetupSheet.VENUE -> venues[t.locationId]?.name ?: t.locationId.ifBlank { "None" }
                    // lineSequence always yields at least one line, even for empty rules, so
                    // first() does not throw; blank or empty rules show "None".
                    SetupSheet.RULES -> t.rules.lineSequence().first().ifBlank { "None" }
                }
                // The countdown is this phone's own; the rules can be read by everyone.
                val opens = canEdit || s == SetupSheet.COUNTDOWN || s == SetupSheet.RULES
                // Tapping only sets the sheet; the sheet itself is composed after the form.
                SetupRow(s.title, value, opens) { sheet = s }
            }
        }

        GroupHeading("Courts")
        CardGroup {
            // The position in courtRow is the court index passed to toggleCourt and shown as Court
            // i + 1.
            t.courtRow().forEachIndexed { i, mode ->
                if (i > 0) Sep()
                CourtRow(i, mode, canEdit) { draft.commit { it.toggleCourt(i) } }
            }
        }
        // The count comes from courtsInPlay, not from the rows drawn above.
        Footnote("${t.courtsInPlay.size} courts in play")

        GroupHeading("Clubs")
        CardGroup {
            t.clubs.forEachIndexed { i, club ->
                if (i > 0) Sep()
                SwipeRow(canEdit, swiped == "club$i", { open -> swiped = if (open) "club$i" else null }, {
                    // The swipe key is cleared before removal; otherwise "club$i" would open the
                    // club that moves into this index.
                    swiped = null
                    draft.commit { it.removeClub(i) }
                }) {
                    Row(
                        Modifier.fillMaxWidth().defaultMinSize(minHeight = 52.dp)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (canEdit) {
                            // Typing goes through edit with the field name, while add and remove
                            // go through commit.
                            FieldBox("Club name", club.name, { v ->
                                draft.edit("clubs") { it.setClub(i, it.clubs[i].copy(name = v)) }
                            }, Modifier.weight(1f))
                            // The placeholder shows the club's badge, or "Badge" when that is
                            // empty; typed text passes through cleanAbbr before it is stored.
                            TrailingField(club.badge.ifEmpty { "Badge" }, club.abbr, { v ->
                                draft.edit("clubs") { it.setClub(i, it.clubs[i].copy(abbr = cleanAbbr(v))) }
                            }, Modifier.width(72.dp))
                            // Typed codes pass through cleanCode before they are stored.
                            TrailingField("Code", club.code, { v ->
                                draft.edit("clubs") { it.setClub(i, it.clubs[i].copy(code = cleanCode(v))) }
                            }, Modifier.width(120.dp))
                        } else {
                            Text(club.name, color = T.ink, fontSize = 17.sp, letterSpacing = (-0.4).sp,
                                modifier = Modifier.weight(1f))
                            Text(club.badge, color = T.dim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.background(T.fill, RoundedCornerShape(6.dp))
                                    .padding(horizontal = 8.dp, vertical = 3.dp))
                            // clubCodeFor picks the code text for this viewer, so a reader may not
                            // see club.code as stored.
                            Text(clubCodeFor(club, viewer), color = T.dim, fontSize = 17.sp,
                                fontFamily = FontFamily.Monospace)
                        }
                    }
                }
            }
            if (canEdit) {
                if (t.clubs.isNotEmpty()) Sep()
                // A new club starts with an empty name, which is filled in through its field.
                AddRow("Add club", 16) { draft.commit { it.addClub("") } }
            }
        }

        GroupHeading("Divisions")
        CardGroup {
            t.divList.forEachIndexed { i, entry ->
                if (i > 0) Sep()
                // Null for an unknown level; such a row can still be renamed and removed, but it
                // gets no teams link.
                val division = Division.byLevel(entry.level)
                // The division level is the swipe key, so it stays valid while other divisions are
                // removed.
                SwipeRow(canEdit, swiped == entry.level, { open -> swiped = if (open) entry.level else null }, {
                    swiped = null
                    // Cleared first for the same reason as the club rows: keys must not outlive
                    // their row.
                    draft.commit { it.removeDivision(entry.level) }
                }) {
                    Row(
                        Modifier.fillMaxWidth().defaultMinSize(minHeight = 52.dp)
                            .padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The placeholder prefers the division's own label and falls back to the
                        // entry's label.
                        if (canEdit) FieldBox(division?.label ?: entry.label, entry.name.orEmpty(), { v ->
                            draft.edit("divisions") { it.renameDivision(entry.level, v) }
                        }, Modifier.weight(1f))
                        else Text(entry.label, color = T.ink, fontSize = 17.sp, letterSpacing = (-0.4).sp,
                            modifier = Modifier.weight(1f))
                        // Teams are written under the tournament's id, which a draft does not have yet.
                        if (division != null && !isDraft) Row(
                            Modifier.clickable { teamsOf = division }.padding(horizontal = 16.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The team count comes from the state, not from the draft.
                            Text("${state.teamsIn(division).size} teams", color = T.dim, fontSize = 17.sp)
                            Chevron()
                        } else Spacer(Modifier.width(16.dp))
                    }
                }
            }
            // The row hides once freeDivisions is empty, so addDivision is only called while a
            // division is still free.
            if (canEdit && t.freeDivisions().isNotEmpty()) {
                if (t.divList.isNotEmpty()) Sep()
                AddRow("Add division", 16) { draft.commit { it.addDivision() } }
            }
        }

        GroupHeading("Organiser")
        // A blank organiser shows "None"; the row opens the picker only for an organiser.
        CardGroup { SetupRow("Organiser", t.organiser.ifBlank { "None" }, canEdit) { picking = true } }
        // Error text from the draft shows in red under the organiser group whenever it is not
        // empty.
        if (draft.note.isNotEmpty()) Footnote(draft.note, 12, T.danger)

        if (isDraft) {
            // The button is disabled while the draft is busy, so a second tap cannot start a
            // second create.
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 22.dp).height(50.dp)
                    .background(T.tint, RoundedCornerShape(10.dp))
                    .clickable(enabled = !draft.busy) { scope.launch { createAndNotify(draft, onCreated) } },
                contentAlignment = Alignment.Center,
            ) {
                // The label shows the busy state while createAndNotify runs.
                Text(if (draft.busy) "Working…" else "Create tournament", color = T.card, fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold)
            }
        } else if (canEdit) {
            GroupHeading("Draw and data")
            CardGroup {
                // One row per DangerAction entry; destructive ones are coloured for deletion.
                DangerAction.entries.forEachIndexed { i, action ->
                    if (i > 0) Sep()
                    Text(
                        action.title,
                        color = if (action.destructive) T.delete else T.tint,
                        fontSize = 17.sp,
                        letterSpacing = (-0.4).sp,
                        modifier = Modifier.fillMaxWidth()
                            .clickable {
                                // Deleting, or replacing a draw that exists, is asked first.
                                if (action.destructive || state.rounds.isNotEmpty()) asking = action else run(action)
                            }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                    )
                }
            }
        }
    }

    // Each overlay's dismiss callback clears the state that opened it.
    sheet?.let { s ->
        SetupSheetView(s, draft, venues, countdown, canEdit, moved) { sheet = null }
    }
    // Teams are read and written through the state and repo, but the draft's clubs are passed in,
    // so clubs added here are offered at once.
    teamsOf?.let { d -> TeamsSheet(state, repo, d, t.clubs, canEdit) { teamsOf = null } }
    if (picking) {
        // The chosen name is committed to the draft; the second callback only closes the sheet.
        OrganisersSheet(true, repo, t.organiser, { name -> draft.commit { it.copy(organiser = name) } }, { picking = false })
    }
    asking?.let { action ->
        AlertDialog(
            onDismissRequest = { asking = null },
            title = { Text("${action.title}?") },
            text = { Text(action.message) },
            confirmButton = {
                TextButton({ asking = null; run(action) }) {
                    // The confirm button shows the title up to its first space; a one-word title
                    // is used whole.
                    Text(action.title.substringBefore(' '), color = if (action.destructive) T.danger else T.tint)
                }
            },
            dismissButton = { TextButton({ asking = null }) { Text("Cancel") } },
        )
    }
}

/** A small line under a group: a hint, or an error line. */
@Composable
fun Footnote(text: String, top: Int = 8, color: Color = T.dim) {
    // The padding matches the 32 dp inset used for other lines under groups.
    Text(text, color = color, fontSize = 13.sp,
        modifier = Modifier.padding(start = 32.dp, end = 32.dp, top = top.dp))
}

/** A label and its value; tappable (with a chevron) when [enabled]. */
@Composable
private fun SetupRow(label: String, value: String, enabled: Boolean, onClick: () -> Unit) {
    // Without enabled there is no clickable and no chevron, so the row is plain text.
    Row(
        Modifier.fillMaxWidth()
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .defaultMinSize(minHeight = 44.dp)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = T.ink, fontSize = 17.sp, letterSpacing = (-0.4).sp)
        // The value takes the remaining width and is cut to one line with an ellipsis, so long
        // rules or venue names cannot push the label aside.
        Text(value, color = T.dim, fontSize = 17.sp, letterSpacing = (-0.4).sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
        if (enabled) Chevron()
    }
}

/** One court: on (1), off (0), or closed by the venue (2), which no switch opens. */
@Composable
private fun CourtRow(index: Int, mode: Int, canEdit: Boolean, onToggle: () -> Unit) {
    // The whole row is the toggle target, and the Switch gets a null callback, so taps reach only
    // the row. An ABSENT court's row is disabled for every viewer.
    Row(
        Modifier.fillMaxWidth()
            .toggleable(mode == CourtState.IN_PLAY, enabled = canEdit && mode != CourtState.ABSENT, role = Role.Switch) { onToggle() }
            .defaultMinSize(minHeight = 52.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Court ${index + 1}", color = if (mode == CourtState.ABSENT) T.mute else T.ink, fontSize = 17.sp,
            letterSpacing = (-0.4).sp, modifier = Modifier.weight(1f))
        // A closed court shows a word instead of a switch, since no switch opens it.
        if (mode == CourtState.ABSENT) Text("Closed", color = T.mute, fontSize = 15.sp)
        else Switch(mode == CourtState.IN_PLAY, null, enabled = canEdit,
            colors = SwitchDefaults.colors(checkedTrackColor = T.tint, checkedThumbColor = T.card))
    }
}

/**
 * Midnight UTC, the form DatePicker's selected millis use; a date that does not parse yields null,
 * and the picker starts with nothing selected.
 */
private fun isoToMillis(iso: String): Long? =
    runCatching { LocalDate.parse(iso).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull()

/**
 * Read in UTC, so the picked day is not shifted by the phone's time zone.
 */
private fun millisToIso(ms: Long): String = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate().toString()

/** The sheet [sheet] opens: the date, a wheel, the venues or the rules. Date and venue move the
 *  tournament (and close on success); the wheels and the rules edit as they change. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SetupSheetView(
    sheet: SetupSheet,
    draft: SetupDraft,
    venues: Map<String, Venue>,
    countdown: Countdown,
    canEdit: Boolean,
    onMoved: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val t = draft.t
    // The draft's date only sets the picker's start; a later change to t.date does not reset the
    // picker while the sheet is open.
    val dateState = rememberDatePickerState(initialSelectedDateMillis = isoToMillis(t.date))
    // Only the date sheet acts on Done, and only when the picked day differs; other sheets just
    // close, as their edits were applied as they changed. On a date move, closing is left to
    // moveDate, which gets onDismiss.
    fun done() {
        val picked = dateState.selectedDateMillis?.let(::millisToIso)
        if (sheet == SetupSheet.DATE && picked != null && picked != t.date) {
            scope.launch { moveDate(draft, picked, onMoved, onDismiss) }
        } else onDismiss()
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = T.bg,
    ) {
        Row(
            Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This spacer matches roughly the width of Done, so the title sits near the centre.
            Spacer(Modifier.width(48.dp))
            Spacer(Modifier.weight(1f))
            Text(sheet.title, color = T.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // Done is disabled while the draft is busy, so a move cannot start twice.
            Text("Done", Modifier.clickable(enabled = !draft.busy) { done() }, color = T.tint, fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold)
        }
        when (sheet) {
            SetupSheet.DATE -> DatePicker(dateState, showModeToggle = false,
                colors = DatePickerDefaults.colors(containerColor = T.bg))
            // TIMES has 96 quarter hours, and parseHhMm gives minutes, the unit formatHhMm takes
            // when TIMES is built. So 09:30 is 570 minutes, and 570 / 15 = 38 is its row; times
            // between quarters fall to the row below.
            SetupSheet.START -> WheelPicker(TIMES, (parseHhMm(t.startTime) / 15).toInt()) { i ->
                draft.edit("startTime") { it.copy(startTime = TIMES[i]) }
            }
            // Without an end time, the wheel starts at the start time.
            SetupSheet.END -> WheelPicker(TIMES, (parseHhMm(t.endTime ?: t.startTime) / 15).toInt()) { i ->
                draft.edit("endTime") { it.copy(endTime = TIMES[i]) }
            }
            SetupSheet.LENGTH -> WheelPicker(LENGTHS.map { "$it min" }, t.roundMins / 5 - 1) { i ->
                draft.edit("roundMins") { it.copy(roundMins = LENGTHS[i]) }
            }
            // The countdown is set on Countdown straight away and never passes through the draft.
            SetupSheet.COUNTDOWN -> WheelPicker(COUNTDOWNS.map(::countdownLabel), countdown.seconds / 15) { i ->
                countdown.set(COUNTDOWNS[i])
            }
            SetupSheet.VENUE -> CardGroup {
                // Venues are sorted by name. The current venue and every row while busy cannot be
                // tapped, so a move to the same venue never starts.
                venues.entries.sortedBy { it.value.name }.forEachIndexed { i, (id, venue) ->
                    if (i > 0) Sep()
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable(enabled = !draft.busy && id != t.locationId) {
                                scope.launch {
                                    // courtsForVenue fits the tournament's current court states to
                                    // the new venue's courts before the move.
                                    moveVenue(draft, id, courtsForVenue(venue.courts, t.courts), onMoved, onDismiss)
                                }
                            }
                            .defaultMinSize(minHeight = 52.dp)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(venue.name, color = if (id == t.locationId) T.tint else T.ink, fontSize = 17.sp)
                            // The count shown is the venue's playable figure.
                            Text("${venue.playable} courts", color = T.dim, fontSize = 13.sp)
                        }
                        if (id == t.locationId) GlyphIcon(Glyph.CHECK, color = T.tint, size = 15, stroke = 2.2f)
                    }
                }
            }
            SetupSheet.RULES -> Box(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).heightIn(min = 200.dp)
                    .background(T.card, RoundedCornerShape(10.dp)).padding(16.dp),
            ) {
                // The placeholder shares the Box with the field and sits under it, so it is seen
                // only while the rules are empty.
                if (t.rules.isEmpty()) Text("No rules yet.", color = T.mute, fontSize = 17.sp)
                // Read-only for non-organisers, so everyone can still read and scroll the full
                // rules.
                BasicTextField(
                    t.rules,
                    { v -> draft.edit("rules") { it.copy(rules = v) } },
                    Modifier.fillMaxWidth(),
                    readOnly = !canEdit,
                    textStyle = Body.copy(color = T.ink),
                )
            }
        }
        // The draft's note also shows inside the sheet, so a failed move is reported where the
        // user is looking.
        if (draft.note.isNotEmpty()) Footnote(draft.note, 12, T.danger)
        // The bottom gap keeps the last content clear of the sheet's lower edge.
        Spacer(Modifier.height(32.dp))
    }
}
