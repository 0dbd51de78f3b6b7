/*
 * Shows the tournament's organiser roster in a full-height bottom sheet, with a name-and-email
 * form under it for adding one. The roster loads once when the sheet enters composition. While
 * assigning, tapping a row passes its display name to onPick and closes the sheet. Otherwise,
 * swiping a row other than the user's own arms a Remove action, and a dialog must confirm it. Each
 * piece of state is a remembered MutableState, and the holders themselves go to addOrganiser and
 * removeOrganiser, so those suspending calls read and set the live state. A shared busy flag
 * disables the Add button while a call is in flight.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** One sheet, two behaviours: while assigning it picks the organiser name; otherwise it
 *  manages who can get in. A bare email works: they sign in with Google using that address. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrganisersSheet(
    /** While assigning, rows pick. Otherwise rows exist to be removed. */
    assigning: Boolean,
    repo: Repo,
    /** The organiser name currently set; its row gets a check while assigning. */
    current: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Click handlers are not suspend functions, so the add and remove calls run as coroutines
    // launched from this composition-bound scope.
    val scope = rememberCoroutineScope()
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Null means the first load has not finished: the header reads "Loading…" and orEmpty()
    // renders no rows. A failed load stores an empty list, so null never comes back once loading
    // ends.
    val rowsState = remember { mutableStateOf<List<Repo.Organiser>?>(null) }
    var rows by rowsState
    // Each value here keeps both its holder and a delegated var. The var serves reads and writes
    // in this function, and the holder is what the helper calls receive.
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // An empty error string shows the sign-in hint instead. isError picks the danger colour for
    // whatever line is shown.
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val isErrorState = remember { mutableStateOf(false) }
    var isError by isErrorState
    // While this is non-null the AlertDialog at the end of the function is shown for that row.
    var confirmRemove by remember { mutableStateOf<Repo.Organiser?>(null) }
    // The email whose Remove button is armed, or null. Tapping another row (or starting
    // another swipe) disarms it.
    var confirming by remember { mutableStateOf<String?>(null) }

    // Falls back to generic text when the throwable carries no message.
    fun report(e: Throwable) {
        error = e.message ?: "Something went wrong"; isError = true
    }

    // Keyed on Unit, so the load runs once per entry into composition, not on every recomposition.
    // On failure, outside assigning, the header reads "0 organisers" and the error line turns red.
    LaunchedEffect(Unit) {
        runCatching { repo.organisers() }
            .onSuccess { rows = it }
            .onFailure { rows = emptyList(); report(it) }
    }

    fun addRow() {
        // busy is set before the coroutine starts, so the next recomposition greys the Add button
        // and stops it taking taps while the call is pending.
        busy = true
        scope.launch {
            // Inputs are cleared only on success. On failure the typed name and email
            // stay, so the user can retry.
            // The list becomes the roster the call returns.
            addOrganiser(repo, emailState, nameState, rowsState, errorState, isErrorState, busyState, ::report)
        }
    }

    // Only the email is checked. A blank name with email "a@b" still enables Add.
    val canAdd = email.isNotBlank() && !busy
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state, containerColor = T.bg) {
        Row(
            Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Balances the Done label so the title sits centred.
            Spacer(Modifier.width(48.dp))
            // The two weighted spacers split the leftover width equally, so the title sits between
            // the 48dp spacer and Done.
            Spacer(Modifier.weight(1f))
            Text("Organisers", color = T.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Text("Done", Modifier.clickable(onClick = onDismiss), color = T.tint, fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold)
        }
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Text(
                when {
                    // Branch order matters: loading wins over the assigning prompt, which wins
                    // over the count. Counts read "0 organisers", "1 organiser", "3 organisers".
                    rows == null -> "Loading…"
                    assigning -> "Who is running this tournament?"
                    rows.orEmpty().size == 1 -> "1 organiser"
                    else -> "${rows.orEmpty().size} organisers"
                },
                color = T.dim, fontSize = 13.sp,
                modifier = Modifier.padding(start = 32.dp, end = 32.dp, top = 12.dp, bottom = 6.dp),
            )
            CardGroup {
                rows.orEmpty().forEachIndexed { index, row ->
                    if (index > 0) Sep()
                    // The match is by display name, so two rows sharing a name would both show the
                    // check.
                    val isCurrent = assigning && row.displayName == current
                    // The signed-in user's own row can never be removed. This flag does not depend
                    // on assigning.
                    val removable = !row.isMe
                    // Arming stores this row's email in confirming, so arming one row disarms any
                    // other. The remove callback disarms and hands the row to the confirmation
                    // dialog.
                    SwipeRow(
                        removable,
                        confirming == row.email,
                        { on -> confirming = if (on) row.email else null },
                        { confirming = null; confirmRemove = row },
                    ) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // A tap while any row is armed only disarms, and never picks.
                                    // Outside assigning, with nothing armed, a tap does nothing.
                                    when {
                                        confirming != null -> confirming = null
                                        // Picking also closes the sheet.
                                        assigning -> { onPick(row.displayName); onDismiss() }
                                    }
                                }
                                .defaultMinSize(minHeight = 56.dp)
                                .padding(horizontal = 16.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(row.displayName, color = if (isCurrent) T.tint else T.ink, fontSize = 17.sp)
                                Text(row.email, color = T.dim, fontSize = 13.sp)
                            }
                            // The "You" badge is hidden while assigning, where rows are for
                            // picking.
                            if (row.isMe && !assigning) {
                                Text("You", color = T.dim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.background(T.fill, RoundedCornerShape(6.dp))
                                        .padding(horizontal = 8.dp, vertical = 3.dp))
                            }
                            if (isCurrent) GlyphIcon(Glyph.CHECK, Modifier, T.tint, 15, 2.2f)
                        }
                    }
                }
            }
            GroupHeading("Add an organiser")
            CardGroup {
                LabelledField("Name", "Jane Smith", name) { name = it }
                Sep()
                LabelledField("Email", "jane@example.com", email) { email = it }
            }
            // Filled and tappable only while an address is entered and nothing is in flight.
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 16.dp).height(50.dp)
                    .background(if (canAdd) T.tint else T.fill, RoundedCornerShape(10.dp))
                    .clickable(enabled = canAdd) { addRow() },
                contentAlignment = Alignment.Center,
            ) {
                // busy is also set by removal, so the label reads "Working…" during a removal too.
                Text(
                    if (busy) "Working…" else "Add organiser",
                    color = if (canAdd) T.card else T.mute,
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // Any error message takes the place of the sign-in hint until error is empty again.
            val line = error.ifEmpty {
                "They sign in with Google using that address."
            }
            Text(line, color = if (isError) T.danger else T.dim, fontSize = 13.sp,
                modifier = Modifier.padding(start = 32.dp, end = 32.dp, top = 8.dp))
            Spacer(Modifier.height(32.dp))
        }
    }

    // Both Cancel and an outside dismiss clear confirmRemove, which closes the dialog without
    // touching the roster.
    confirmRemove?.let { row ->
        AlertDialog(
            onDismissRequest = { confirmRemove = null },
            title = { Text("Remove ${row.displayName}?") },
            text = { Text("They will lose access to this tournament.") },
            confirmButton = { TextButton({
                // Clearing first closes the dialog right away, and busy blocks Add until
                // removeOrganiser finishes.
                confirmRemove = null
                busy = true
                scope.launch {
                    removeOrganiser(repo, row, rowsState, errorState, isErrorState, busyState, ::report)
                }
            }) { Text("Remove") } },
            dismissButton = { TextButton({ confirmRemove = null }) { Text("Cancel") } },
        )
    }
}

/** A label on the left and a right-aligned text field; the placeholder shows while the value is empty. */
@Composable
private fun LabelledField(label: String, placeholder: String, value: String, onChange: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp).padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The fixed 64dp label width lines up the Name and Email inputs.
        Text(label, color = T.ink, fontSize = 17.sp, modifier = Modifier.width(64.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            // The placeholder is drawn under the field in the same end-aligned Box. Any typed
            // character, including a space, hides it.
            if (value.isEmpty()) Text(placeholder, color = T.mute, fontSize = 17.sp,
                textAlign = TextAlign.End, modifier = Modifier.fillMaxWidth())
            // singleLine keeps the field on one line, so Enter adds no line break. The Body style
            // is copied with only colour and alignment changed.
            BasicTextField(value, onChange, Modifier.fillMaxWidth(),
                textStyle = Body.copy(color = T.ink, textAlign = TextAlign.End), singleLine = true)
        }
    }
}
