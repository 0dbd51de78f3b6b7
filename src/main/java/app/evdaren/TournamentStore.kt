/*
 * Mirrors one tournament from `nll_tournaments` using four Firestore snapshot listeners: one on
 * the document and one each on its teams, rounds and scores subcollections. Each callback replaces
 * its own cached slice and calls rebuild, which publishes a fresh TournamentState into state.
 * Nothing is published until the main document has delivered data. Any listener failure puts its
 * message into error. start switches tournaments, and stop removes every listener and resets state
 * to null.
 */
package app.evdaren

import app.evdaren.domain.TournamentState
import app.evdaren.domain.tournamentStateFrom
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Watches one `nll_tournaments` document + its subcollections and rebuilds a
 * [TournamentState] on every change.
 */
class TournamentStore {
    private val _state = MutableStateFlow<TournamentState?>(null)
    val state: StateFlow<TournamentState?> = _state.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val db = FirebaseFirestore.getInstance()
    private val registrations = mutableListOf<ListenerRegistration>()

    private var id: String = ""
    private var doc: Map<String, Any?> = emptyMap()
    private var teams: Map<String, Map<String, Any?>> = emptyMap()
    private var rounds: Map<String, Map<String, Any?>> = emptyMap()
    private var scores: Map<String, Map<String, Any?>> = emptyMap()
    private var seenDoc = false

    fun start(id: String) {
        // Calling start again with the current id keeps the existing listeners rather than
        // reopening them.
        if (id == this.id) return
        // Stopping first keeps listeners from a previous id from writing into the caches, and
        // publishes null until the new document arrives.
        stop()
        this.id = id
        val ref = db.collection("nll_tournaments").document(id)

        registrations += ref.addSnapshotListener { snap, e ->
            if (e != null) {
                _error.value = e.message
                return@addSnapshotListener
            }
            // A snapshot without data leaves the cached doc and the published state unchanged.
            snap?.data?.let { doc = it; seenDoc = true; rebuild() }
        }
        ref.collection("teams").listen { teams = it }
        ref.collection("rounds").listen { rounds = it }
        ref.collection("scores").listen { scores = it }
    }

    private fun CollectionReference.listen(
        apply: (Map<String, Map<String, Any?>>) -> Unit,
    ) {
        registrations += addSnapshotListener { snap, e ->
            if (e != null) {
                _error.value = e.message
                return@addSnapshotListener
            }
            // Entries are keyed by document id, and a document with null data maps to an empty
            // map.
            val map = (snap?.documents ?: emptyList()).associate {
                it.id to (it.data ?: emptyMap<String, Any?>())
            }
            apply(map)
            // Before the main doc has been seen, this only updates the cache, and rebuild returns
            // early.
            rebuild()
        }
    }

    private fun rebuild() {
        // Only materialize once the tournament doc exists.
        if (!seenDoc) return
        // Rounds are passed as a list, so their document ids are dropped; teams and scores keep
        // their id keys.
        _state.value = tournamentStateFrom(
            id = id,
            doc = doc,
            teams = teams,
            rounds = rounds.values.toList(),
            scores = scores,
        )
    }

    fun stop() {
        registrations.forEach { it.remove() }
        registrations.clear()
        // Resetting seenDoc means a later start shows nothing until its own document arrives.
        id = ""; doc = emptyMap(); teams = emptyMap(); rounds = emptyMap(); scores = emptyMap()
        seenDoc = false
        _state.value = null
    }
}
