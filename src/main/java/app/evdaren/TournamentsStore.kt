/*
 * Keeps a list of tournament states plus a venue map, built from Firestore snapshot listeners.
 * Tournament documents are cached in docs, from either the listed ids or the whole collection.
 * Every change runs rebuild. rebuild finds the documents whose date field equals today, adjusts
 * the per-tournament rounds listeners to match, and publishes the sorted states. Rounds listeners
 * feed roundsToday and call rebuild too. start always begins with stop, so each call replaces
 * every listener.
 */
package app.evdaren

import app.evdaren.domain.TournamentState
import app.evdaren.domain.tournamentStateFrom
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * NLL tournament docs (id starts with `YYYY-MM-DD_`, field date) + their
 * today's rounds keyed by tournament id.
 *
 * The round listeners watch only the tournaments dated today, so discovery
 * stays bounded as sessions accumulate.
 */
class TournamentsStore {
    private val _states = MutableStateFlow<List<TournamentState>>(emptyList())
    val states: StateFlow<List<TournamentState>> = _states.asStateFlow()

    /** venueId (Firestore doc id) -> Venue, from nll_locations. */
    private val _venues = MutableStateFlow<Map<String, Venue>>(emptyMap())
    val venues: StateFlow<Map<String, Venue>> = _venues.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val db = FirebaseFirestore.getInstance()
    private val registrations = mutableListOf<ListenerRegistration>()
    private val docs = hashMapOf<String, Map<String, Any?>>()
    private val roundsToday = hashMapOf<String, List<Map<String, Any?>>>()
    private val roundListeners = hashMapOf<String, ListenerRegistration>()

    /**
     * @param ids null = every NLL tournament whose id starts with a date; a list =
     * just those docs. Today's-rounds listeners always apply.
     */
    fun start(ids: List<String>?) {
        // Restarting here also reopens the venues listener, so only one is open after repeated
        // starts.
        stop()
        listenToVenues()
        if (ids != null) {
            for (id in ids) {
                registrations += db.collection("nll_tournaments").document(id)
                    .addSnapshotListener { snap, e ->
                        if (e != null) {
                            _error.value = e.message
                            return@addSnapshotListener
                        }
                        val data = snap?.data
                        // A missing or deleted document is removed from the cache, so it drops out
                        // of states.
                        if (data != null) docs[id] = data else docs.remove(id)
                        rebuild()
                    }
            }
        } else {
            registrations += db.collection("nll_tournaments").addSnapshotListener { snap, e ->
                if (e != null) {
                    _error.value = e.message
                    return@addSnapshotListener
                }
                // Each collection snapshot replaces the cache wholesale, and ids without the date
                // prefix are skipped.
                docs.clear()
                (snap?.documents ?: emptyList())
                    .filter { ID_PATTERN.containsMatchIn(it.id) }
                    .forEach { docs[it.id] = it.data ?: emptyMap() }
                rebuild()
            }
        }
    }

    /** Keep a rounds listener open for each today-tournament and nothing else. */
    private fun watchRoundsFor(ids: Set<String>) {
        // This closes the listener and drops the cached rounds for each tournament that is no
        // longer dated today.
        for (gone in (roundListeners.keys - ids).toList()) {
            roundListeners.remove(gone)?.remove()
            roundsToday.remove(gone)
        }
        // Only unwatched ids get a listener, so the repeated rebuilds triggered by rounds
        // snapshots open no duplicates.
        for (id in ids.filterNot(roundListeners::containsKey)) {
            roundListeners[id] = db.collection("nll_tournaments").document(id)
                .collection("rounds")
                .addSnapshotListener { snap, e ->
                    if (e != null) {
                        _error.value = e.message
                        return@addSnapshotListener
                    }
                    // Each snapshot replaces that tournament's whole rounds list.
                    roundsToday[id] = (snap?.documents ?: emptyList())
                        .map { it.data ?: emptyMap() }
                    rebuild()
                }
        }
    }

    /** States for every doc, sorted by date; only today's tournaments carry rounds. */
    private fun rebuild() {
        // Today is read at each rebuild, so the watched set only changes when some listener fires.
        val today = SystemClock.todayIso()
        // The match is exact equality of the date field with todayIso(). A doc dated another day
        // gets no rounds listener and an empty rounds list.
        val todayIds = docs.filterValues { it["date"] == today }.keys.toSet()
        watchRoundsFor(todayIds)
        // Teams and scores are always empty here, and only rounds come through for today's
        // tournaments.
        _states.value = docs.map { (id, raw) ->
            tournamentStateFrom(
                id = id,
                doc = raw,
                teams = emptyMap(),
                rounds = roundsToday[id] ?: emptyList(),
                scores = emptyMap(),
            )
        }.sortedBy { it.tournament.date }
    }

    private fun listenToVenues() {
        registrations += db.collection("nll_locations").addSnapshotListener { snap, _ ->
            _venues.value = (snap?.documents ?: emptyList()).associate {
                it.id to Venue.from(it.data ?: emptyMap())
            }
        }
    }

    /**
     * Only states is reset here, while venues and error keep their last values.
     */
    fun stop() {
        registrations.forEach { it.remove() }
        registrations.clear()
        roundListeners.values.forEach { it.remove() }
        roundListeners.clear()
        roundsToday.clear()
        docs.clear()
        _states.value = emptyList()
    }

    private companion object {
        /**
         * The pattern is anchored only at the start, so anything may follow the underscore.
         */
        val ID_PATTERN = Regex("""^\d{4}-\d{2}-\d{2}_""") // id starts with `YYYY-MM-DD_`
    }
}
