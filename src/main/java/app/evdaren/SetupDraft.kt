package app.evdaren

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.evdaren.domain.Tournament
import app.evdaren.domain.tournamentId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Everything the organiser writes on a tournament goes through here.
 *
 * The organiser edits a local draft; writes are debounced per field, and a failed save is
 * reported instead of silently lost.
 */
class SetupDraft(
    initial: Tournament,
    private val repo: Repo,
    private val scope: CoroutineScope,
    /** A draft has no id yet, so there is nowhere to write to and nothing to sync. */
    val unsaved: Boolean = false,
) {
    var t: Tournament by mutableStateOf(initial)
        private set

    /** The screen's own error line. */
    var note: String by mutableStateOf("")
        internal set

    /** Set while a one-off write ([create], [move]) is running. */
    var busy: Boolean by mutableStateOf(false)
        private set

    private val pending = mutableMapOf<String, Job>()

    /**
     * Follow the cloud — but never over a write the organiser made that has not landed.
     */
    fun sync(incoming: Tournament) {
        // A pending write means a local edit has not landed yet; taking incoming now would revert
        // it.
        if (unsaved || pending.isNotEmpty()) return
        // Assign only on change, so an identical snapshot triggers no state update.
        if (incoming != t) t = incoming
    }

    /** Create the tournament. Returns its id, or null when the form is not ready or the save failed. */
    suspend fun create(): String? {
        if (t.date.isBlank() || t.locationId.isBlank()) {
            note = "Pick a date and a venue first."
            return null
        }
        busy = true
        val id = tournamentId(t.date, t.locationId)
        try {
            // Saved under the new id first; the draft takes that id only after the save succeeds.
            repo.save(t.copy(id = id))
            t = t.copy(id = id)
            note = ""
        } catch (e: Exception) {
            note = e.message ?: "Could not create the tournament"
            return null
        } finally {
            busy = false
        }
        return id
    }

    /** Edit the draft now; write it quietly, as the organiser pauses to think. */
    fun edit(key: String, change: (Tournament) -> Tournament) {
        t = change(t)
        // Edits with the same key restart one 500 ms timer, so quick typing sends only the last
        // value.
        write(key, t, delayMs = 500)
    }

    /** An explicit action: write now, exactly as tapped. */
    fun commit(change: (Tournament) -> Tournament) {
        t = change(t)
        // All commits share one key, so a newer commit cancels one still running.
        write("commit", t, delayMs = 0)
    }

    private fun write(key: String, next: Tournament, delayMs: Long) {
        if (unsaved) return
        // Drop the earlier write for this key only; writes under other keys keep their own timers.
        pending.remove(key)?.cancel()
        pending[key] = scope.launch {
            if (delayMs > 0) delay(delayMs)
            try {
                repo.save(next)
                note = ""
            } catch (e: CancellationException) {
                // Cancelled by a newer write under this key: that one now owns the entry.
                throw e
            } catch (e: Throwable) {
                note = e.message ?: "Could not save"
            }
            pending.remove(key)
        }
    }

    /** A new date or venue changes the tournament's id. */
    suspend fun move(next: Tournament): String? {
        val id = tournamentId(next.date, next.locationId)
        if (unsaved) {
            t = next.copy(id = id)
            return id
        }
        busy = true
        return try {
            // Passes the old id so the repo can move from it; on failure t keeps its old id.
            repo.move(next.copy(id = id), t.id)
            t = next.copy(id = id)
            note = ""
            id
        } catch (e: Exception) {
            note = e.message ?: "Could not move the tournament"
            null
        } finally {
            busy = false
        }
    }

    fun report(message: String) { note = message }

    fun report(error: Throwable) { note = error.message ?: "Something went wrong" }
}
