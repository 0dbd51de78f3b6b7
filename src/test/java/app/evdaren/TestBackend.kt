package app.evdaren

import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.evdaren.domain.hostKey
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend for tests and the start command: fresh Firebase state, and data written and read
 * through the Firestore / Auth stand-ins (stubs/) that the app itself uses.
 */
object TestBackend {
    /** Fresh Firebase statics, a new FirebaseApp, so an empty stand-in Firestore and signed-out Auth. */
    fun reset() {
        FirebaseApp.clearInstancesForTest()
        Class.forName("com.google.firebase.messaging.TopicsStore")
            .getDeclaredMethod("clearCaches").apply { isAccessible = true }.invoke(null)
        FirebaseMessaging::class.java
            .getDeclaredMethod("clearStoreForTest").apply { isAccessible = true }.invoke(null)
        FirebaseApp.initializeApp(ApplicationProvider.getApplicationContext<Context>())
        // The stand-ins key their state to the FirebaseApp instance: these are new and empty.
        FirebaseFirestore.getInstance()
        FirebaseAuth.getInstance().signOut()
    }

    /** Sets (replaces) the document at a slash path, e.g. "nll_tournaments/2026-12-16_hall/teams/adv_00". */
    fun put(path: String, data: Map<String, Any?>) {
        doc(path).set(data).result
    }

    /** The document at a slash path, as the app would read it back; null when missing. */
    fun get(path: String): Map<String, Any?>? = doc(path).get().result.data

    /** The documents of a collection (slash path) by id, e.g. docs("nll_tournaments/x/rounds"). */
    fun docs(collectionPath: String): Map<String, Map<String, Any?>> {
        val parts = collectionPath.split('/')
        val ref = if (parts.size == 1) FirebaseFirestore.getInstance().collection(parts[0])
        else doc(parts.dropLast(1).joinToString("/")).collection(parts.last())
        return ref.get().result.documents.associate { it.id to (it.data ?: emptyMap()) }
    }

    /** Puts the email on the nll_hosts roster as an organiser. */
    fun organiser(email: String, name: String = "") =
        put("nll_hosts/${hostKey(email)}", mapOf("email" to email, "name" to name, "role" to "organiser"))

    /** On the roster (if not yet) and signed in with Google through the stand-in Auth. */
    fun signInOrganiser(email: String) {
        if (get("nll_hosts/${hostKey(email)}") == null) organiser(email)
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken(email), null)).result
    }

    /** What Google's account picker hands back for that email; its ID token names the email. */
    fun googleAccount(email: String): GoogleSignInAccount = GoogleSignInAccount.zaa(
        "id-$email", idToken(email), email, email.substringBefore('@'), email.substringBefore('@'), "",
        null, Long.MAX_VALUE / 1000, "obfuscated-$email", HashSet<Scope>(),
    )

    /** A Google ID token as the Auth stand-in reads it: unsigned JWT shape, payload {"email", "sub"}. */
    fun idToken(email: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        fun part(json: JSONObject) = enc.encodeToString(json.toString().toByteArray(Charsets.UTF_8))
        return part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." +
            part(JSONObject().put("email", email).put("sub", "google-$email")) + ".unsigned"
    }

    /** Starts MainActivity as a user would. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Writes a seed file (stubs/seed.json): {"organisers": [{email, name}], "documents": {path: data}}.
     */
    fun seed(file: File) {
        val json = JSONObject(file.readText())
        val organisers = json.optJSONArray("organisers") ?: JSONArray()
        for (i in 0 until organisers.length()) {
            val o = organisers.getJSONObject(i)
            organiser(o.getString("email"), o.optString("name"))
        }
        val documents = json.optJSONObject("documents") ?: JSONObject()
        for (path in documents.keys()) {
            @Suppress("UNCHECKED_CAST")
            put(path, plain(documents.getJSONObject(path)) as Map<String, Any?>)
        }
    }

    private fun doc(path: String) = path.split('/').let { parts ->
        require(parts.size % 2 == 0) { "Not a document path: $path" }
        (2 until parts.size step 2).fold(FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1])) { ref, i ->
            ref.collection(parts[i]).document(parts[i + 1])
        }
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> List(value.length()) { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
