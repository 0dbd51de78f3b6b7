package app.evdaren

import android.content.Context
import android.content.Intent
import app.evdaren.domain.Division
import app.evdaren.domain.RoundTimer
import app.evdaren.domain.Score
import app.evdaren.domain.Team
import app.evdaren.domain.Tournament
import app.evdaren.domain.TournamentState
import app.evdaren.domain.asWrite
import app.evdaren.domain.generateDraw
import app.evdaren.domain.hostKey
import app.evdaren.domain.isOrganiserRole
import app.evdaren.domain.roundTimersDoc
import app.evdaren.domain.scoreDoc
import app.evdaren.domain.scoreDocId
import app.evdaren.domain.teamDoc
import app.evdaren.domain.tournamentDoc
import app.evdaren.domain.tournamentStateFrom
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.MemoryCacheSettings
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await

/** All Firestore I/O and the callable functions. Reads are parallel. */
class Repo(private val emulator: Boolean = false) {
    /** Thrown by [signInAsOrganiser] when the Google account isn't on the roster. */
    class NotAnOrganiser : Exception("That Google account is not an organiser.")

    /** What a redeemed code grants. */
    data class Session(
        val role: String,
        val club: String?,
        val trns: List<String>,
    )

    private val auth get() = FirebaseAuth.getInstance()
    private val db get() = FirebaseFirestore.getInstance()
    private val fns get() = FirebaseFunctions.getInstance("europe-west2")

    /**
     * Firestore rejects useEmulator and setFirestoreSettings once the instance has been used, so
     * this must run before any read or write.
     */
    init {
        if (emulator) pointAtEmulator()
    }

    /**
     * Redeem a code through the `redeemCode` callable and sign in with the custom
     * token it returns. A missing role falls back to "spectator".
     */
    suspend fun redeem(code: String): Session {
        // Drop any stale account before redeeming.
        auth.signOut()
        // The call goes to the europe-west2 region set on fns.
        val result = fns.getHttpsCallable("redeemCode").call(mapOf("code" to code)).await()
        val payload = result.data as Map<String, Any?>
        // Throws if the payload has no string token. The Session is built only after sign-in
        // succeeds.
        auth.signInWithCustomToken(payload["token"] as String).await()
        return Session(
            role = payload["role"] as? String ?: "spectator",
            club = payload["club"] as? String,
            trns = (payload["trns"] as? List<*>)?.filterIsInstance<String>().orEmpty(),
        )
    }

    /**
     * The sign-in intent for the Google account picker.
     *
     * The client signs out first, so the last account is not silently reused.
     */
    fun googleSignInIntent(context: Context): Intent {
        val request = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(context.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        val client = GoogleSignIn.getClient(context, request)
        // This clears the cached account so the picker is shown again.
        client.signOut()
        return client.signInIntent
    }

    /**
     * Sign in with a Google account, then check it against the host roster.
     * Returns the organiser's email. A non-organiser is signed back out and
     * gets [NotAnOrganiser].
     */
    suspend fun signInAsOrganiser(idToken: String): String {
        auth.signOut()   // never keep another account alive from an earlier attempt
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        val result = auth.signInWithCredential(credential).await()
        // An account without an email cannot be looked up on the roster.
        val email = result.user?.email ?: throw NotAnOrganiser()
        return checkRoster(email)
    }

    /**
     * Debug-only: sign in as a fixed test organiser and check it against the roster,
     * exactly like the Google path. The account is created on first use and reused
     * after. Returns the organiser's email. See [EMULATOR_ORGANISER].
     */
    suspend fun signInAsEmulatorOrganiser(): String {
        auth.signOut()
        val password = "emulator-only-password"
        // Create it; if that fails (e.g. it already exists), sign in instead. A
        // failure of the sign-in below is thrown to the caller.
        runCatching { auth.createUserWithEmailAndPassword(EMULATOR_ORGANISER, password).await() }
            .onFailure {
                auth.signInWithEmailAndPassword(EMULATOR_ORGANISER, password).await()
            }
        // The test account passes only if it is on the host roster, like any Google account.
        return checkRoster(EMULATOR_ORGANISER)
    }

    /**
     * A missing roster doc reaches isOrganiserRole as a null role. Signing out before the throw
     * keeps a rejected account from staying signed in.
     */
    private suspend fun checkRoster(email: String): String {
        val snapshot = db.collection("nll_hosts").document(hostKey(email)).get().await()
        if (!isOrganiserRole(snapshot.getString("role"))) {
            auth.signOut()
            throw NotAnOrganiser()
        }
        return email
    }

    fun signOut() = auth.signOut()

    /** Restore whatever session survives an app restart, with its claims. */
    suspend fun restoreSession(): Restored? {
        val user = auth.currentUser ?: return null
        // A token fetch failure counts as no claims and falls through to the roster check.
        // forceRefresh is false, so the cached token's claims are used.
        val claims: Map<String, Any?> = runCatching {
            user.getIdToken(/* forceRefresh = */ false).await().claims
        }.getOrNull() ?: emptyMap()

        val trns = (claims["trns"] as? List<*>)?.filterIsInstance<String>().orEmpty()
        // Only a non-empty trns claim marks a code session.
        if (trns.isNotEmpty()) {
            return Restored.Code(
                role = claims["mgRole"] as? String ?: "spectator",
                club = claims["club"] as? String,
                trns = trns,
            )
        }

        // No tournaments claim: re-verify the signed-in account against the host
        // roster. A failed lookup restores nothing.
        val email = user.email ?: return null
        // A failed lookup leaves the user signed in, so a later restore can try again. Only a
        // confirmed non-organiser role signs out.
        val snapshot = runCatching {
            db.collection("nll_hosts").document(hostKey(email)).get().await()
        }.getOrNull() ?: return null
        if (!isOrganiserRole(snapshot.getString("role"))) {
            auth.signOut()
            return null
        }
        return Restored.Organiser(email)
    }

    sealed interface Restored {
        data class Code(val role: String, val club: String?, val trns: List<String>) : Restored
        data class Organiser(val email: String) : Restored
    }

    /** An organiser on the shared roster. */
    data class Organiser(
        val email: String,
        val name: String,
        val role: String?,
        val isMe: Boolean,
    ) {
        val displayName: String get() = name.ifBlank { email.substringBefore('@') }
    }

    // ---- Shared roster --------------------------------------------------------
    // Listing and changes both go through the `organisers` callable.

    suspend fun organisers(action: String = "list", email: String? = null, name: String? = null): List<Organiser> {
        // Null arguments are left out of the payload rather than sent as null.
        val payload = buildMap<String, Any> {
            put("action", action)
            if (email != null) put("email", email)
            if (name != null) put("name", name)
        }
        val data = fns.getHttpsCallable("organisers").call(payload).await().data
        @Suppress("UNCHECKED_CAST")
        val list = (data as? Map<String, Any?>)?.get("organisers") as? List<*>
        // Entries that aren't maps are dropped. Missing fields become "" or false.
        return list.orEmpty().mapNotNull { raw ->
            val m = raw as? Map<String, Any?> ?: return@mapNotNull null
            Organiser(
                email = m["email"] as? String ?: "",
                name = m["name"] as? String ?: "",
                role = m["role"] as? String,
                isMe = m["me"] as? Boolean ?: false,
            )
        }
    }

    // ---- Reads ----------------------------------------------------------------

    /** Fetch the whole tournament in one parallel burst. */
    suspend fun load(id: String): TournamentState = coroutineScope {
        val ref = db.collection("nll_tournaments").document(id)
        // These run concurrently inside coroutineScope. If one fails, the others are cancelled and
        // its exception reaches the caller.
        val doc = async { ref.get().await() }
        val teams = async { ref.collection("teams").get().await() }
        val rounds = async { ref.collection("rounds").get().await() }
        val scores = async { ref.collection("scores").get().await() }
        // A missing tournament doc or an empty subcollection becomes an empty map or empty list,
        // never null.
        tournamentStateFrom(
            id = id,
            doc = doc.await().data ?: emptyMap(),
            teams = teams.await().documents.associate { it.id to (it.data ?: emptyMap()) },
            rounds = rounds.await().documents.map { it.data ?: emptyMap() },
            scores = scores.await().documents.associate { it.id to (it.data ?: emptyMap()) },
        )
    }

    // ---- Writes ---------------------------------------------------------------
    // All awaited, so a failure reaches the caller.

    suspend fun save(score: Score, id: String) {
        // Merge leaves fields that scoreDoc doesn't write untouched.
        db.collection("nll_tournaments").document(id).collection("scores")
            .document(scoreDocId(score))
            .set(scoreDoc(score), SetOptions.merge())
            .await()
    }

    /**
     * The empty strings only fill the constructor. The address matches save() only while
     * scoreDocId depends on round and court alone.
     */
    suspend fun clearScore(roundNumber: Int, courtIdx: Int, id: String) {
        db.collection("nll_tournaments").document(id).collection("scores")
            .document(scoreDocId(Score(roundNumber, courtIdx, "", "")))
            .delete()
            .await()
    }

    suspend fun save(timers: Map<Int, RoundTimer>, id: String) {
        db.collection("nll_tournaments").document(id)
            .set(mapOf("roundTimers" to roundTimersDoc(timers)), SetOptions.merge())
            .await()
    }

    // ---- Organiser writes -----------------------------------------------------
    // Direct Firestore writes.

    suspend fun save(tournament: Tournament) {
        db.collection("nll_tournaments").document(tournament.id)
            .set(tournamentDoc(tournament), SetOptions.merge())
            .await()
    }

    /**
     * Bulk upsert of one division's teams as `<prefix>_NN`, numbered from 00.
     * Team docs of that division beyond the new list are deleted in the same batch.
     */
    suspend fun save(list: List<Team>, division: Division, id: String) {
        val teamsRef = db.collection("nll_tournaments").document(id).collection("teams")
        // Read outside the batch. Only ids with this division's prefix are candidates for
        // deletion.
        val existing = teamsRef.get().await().documents
            .map { it.id }
            .filter { it.startsWith("${division.prefix}_") }

        val batch = db.batch()
        val kept = mutableSetOf<String>()
        list.forEachIndexed { index, team ->
            val docId = "${division.prefix}_${index.toString().padStart(2, '0')}"
            kept.add(docId)
            batch.set(teamsRef.document(docId), teamDoc(team), SetOptions.merge())
        }
        // Example: the old list had 5 teams and the new one has 3, so _03 and _04 are deleted.
        for (docId in existing) if (docId !in kept) batch.delete(teamsRef.document(docId))
        batch.commit().await()
    }

    /**
     * (Re)write the draw and return the new end time.
     *
     * Delete-then-set. The existing rounds are deleted in the same batch rather
     * than merged over, so no round of an older, longer draw survives.
     */
    suspend fun generateDraw(state: TournamentState): String {
        // Called on state on purpose: an unqualified call would resolve to this member and recurse
        // instead of reaching the domain draw.
        val doc = state.generateDraw().asWrite()
        val ref = db.collection("nll_tournaments").document(state.tournament.id)
        val rounds = ref.collection("rounds")

        val batch = db.batch()
        // Deletes are queued before sets, so a round id reused by the new draw is rewritten and
        // only the surplus ids disappear, all in one commit.
        for (old in rounds.get().await().documents) batch.delete(old.reference)
        for ((roundId, data) in doc.rounds) batch.set(rounds.document(roundId), data)
        // Clear the timers and overrides that ran for the old draw.
        batch.set(
            ref,
            mapOf(
                "roundTimers" to emptyMap<String, Any?>(),
                "roundStartOverrides" to emptyMap<String, Any?>(),
                "endTime" to doc.endTime,
            ),
            SetOptions.merge(),
        )
        batch.commit().await()
        return doc.endTime
    }

    /** Delete every score in the tournament. Throws on failure. */
    suspend fun wipeScores(id: String) {
        val scores = db.collection("nll_tournaments").document(id).collection("scores")
        val batch = db.batch()
        for (doc in scores.get().await().documents) batch.delete(doc.reference)
        batch.commit().await()
    }

    /** Delete a whole tournament (its teams, rounds and scores). */
    suspend fun remove(id: String) {
        val ref = db.collection("nll_tournaments").document(id)
        // Firestore never deletes subcollections with their parent, so each is cleared explicitly.
        // Each commits before the next, and the parent goes last, so a failure partway leaves the
        // tournament doc for a retry.
        for (sub in SUBCOLLECTIONS) {
            val batch = db.batch()
            for (doc in ref.collection(sub).get().await().documents) batch.delete(doc.reference)
            batch.commit().await()
        }
        ref.delete().await()
    }

    /**
     * Rename = copy to the new id, then delete the old one. NOT atomic across
     * documents — the old copy is only removed at the end, so a failure partway
     * leaves both copies rather than neither.
     */
    suspend fun move(tournament: Tournament, from: String) {
        // Without this, remove(from) at the end would delete the document just written.
        if (tournament.id == from) return
        val oldRef = db.collection("nll_tournaments").document(from)
        val newRef = db.collection("nll_tournaments").document(tournament.id)
        // The tournament doc is written before any subcollection is copied.
        newRef.set(tournamentDoc(tournament), SetOptions.merge()).await()
        for (sub in SUBCOLLECTIONS) {
            val docs = oldRef.collection(sub).get().await().documents
            if (docs.isEmpty()) continue
            val batch = db.batch()
            // Document ids are kept, so team and score ids still line up after the copy.
            for (doc in docs) batch.set(newRef.collection(sub).document(doc.id), doc.data ?: emptyMap<String, Any?>())
            batch.commit().await()
        }
        remove(from)
    }

    // ---- Emulator -------------------------------------------------------------
    // One-way: once pointed at the emulator, the process stays there.

    private fun pointAtEmulator() {
        // The flag lives in the companion because the Firebase instances are process-wide, so a
        // second emulator Repo must not re-point them.
        if (pointed) return
        pointed = true
        // These ports are the Firebase emulator defaults for auth, functions and Firestore.
        auth.useEmulator(EMULATOR_HOST, 9099)
        fns.useEmulator(EMULATOR_HOST, 5001)
        db.useEmulator(EMULATOR_HOST, 8080)
        // In-memory cache only, so nothing cached survives a restart.
        db.setFirestoreSettings(
            FirebaseFirestoreSettings.Builder()
                .setLocalCacheSettings(MemoryCacheSettings.newBuilder().build())
                .build(),
        )
    }

    companion object {
        private var pointed = false
        private const val EMULATOR_HOST = "10.0.2.2"  // loopback back to the host machine
        /** Fixed test organiser account used by [signInAsEmulatorOrganiser]. */
        const val EMULATOR_ORGANISER = "organiser@evdaren.test"

        /**
         * remove and move both walk this list in this order.
         */
        private val SUBCOLLECTIONS = listOf("teams", "rounds", "scores")
    }
}
