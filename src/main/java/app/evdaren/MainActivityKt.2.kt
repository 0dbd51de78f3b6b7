package app.evdaren

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.evdaren.domain.AppSection
import app.evdaren.domain.Tournament
import app.evdaren.domain.TournamentState
import app.evdaren.domain.Viewer

// Small state readers and setters used by the root screen, plus a perspective
// interpolation helper and a sneaky-throw utility.

private fun readVenues(state: State<Map<String, Venue>>): Map<String, Venue> = state.value

private fun setText(state: MutableState<String>, s: String) { state.value = s }

private fun setTournament(state: MutableState<Tournament?>, tournament: Tournament?) {
    state.value = tournament
}

private fun setResult(
    state: MutableState<Pair<TournamentState, String>?>,
    result: Pair<TournamentState, String>?,
) { state.value = result }

/**
 * Internal rather than private like the other setters, so code elsewhere in this module can also
 * set the viewer.
 */
internal fun setViewer(state: MutableState<Viewer?>, viewer: Viewer?) { state.value = viewer }

private fun setEntry(state: MutableState<String>, entry: String) { state.value = entry }

private fun setLabel(state: MutableState<String>, s: String) { state.value = s }

private fun setSection(state: MutableState<AppSection>, section: AppSection) {
    state.value = section
}

/**
 * Perspective interpolation: moves from `near` toward `bottom` by the ratio of
 * `y`'s distance from `far` to its distance from `horizon`.
 */
private fun interpolateReceding(y: Float, horizon: Float, bottom: Float, near: Float, far: Float): Float =
    near + (bottom - near) * ((y - far) / (y - horizon))

/**
 * T is erased at runtime, so this cast is never checked and cannot fail; the same throwable is
 * thrown unchanged, and the suppression only silences the compile-time warning.
 */
@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(thrown: Throwable): Nothing = throw thrown as T
