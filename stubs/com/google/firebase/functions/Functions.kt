// Stand-in for the Firebase library firebase-functions (not served by any registry): the two
// callables the app uses, done for real over the Firestore and Auth stand-ins in this process.
// `redeemCode` {code} finds the tournaments whose access code (role "spectator") or one of whose
// club codes (role "player", with that club) is the code, and answers {token, role, club?, trns}
// with a custom token the Auth stand-in signs in with, carrying the claims {mgRole, club, trns}.
// `organisers` {action: list|add|remove, email?, name?} keeps the nll_hosts roster for a
// signed-in organiser and answers {organisers: [{email, name, role, me}]}.
// Each call hands back a finished play-services Task; a refused call is a failed one.
package com.google.firebase.functions

import app.evdaren.domain.hostKey
import app.evdaren.domain.isOrganiserRole
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

class FirebaseFunctions private constructor(private val region: String) {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    fun useEmulator(host: String, port: Int) {
        emulator = "$host:$port"   // nothing to connect to: the callables run in this process
    }

    private var emulator: String? = null

    companion object {
        @JvmStatic
        fun getInstance(region: String) = FirebaseFunctions(region)
    }
}

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(data: Any?): Task<HttpsCallableResult> = try {
        val args = data as? Map<*, *> ?: emptyMap<Any?, Any?>()
        Tasks.forResult(
            HttpsCallableResult(
                when (name) {
                    "redeemCode" -> redeemCode(args)
                    "organisers" -> organisers(args)
                    else -> throw FirebaseFunctionsException("Function $name not found.")
                },
            ),
        )
    } catch (e: FirebaseFunctionsException) {
        Tasks.forException(e)
    }

    private val db get() = FirebaseFirestore.getInstance()

    private fun redeemCode(args: Map<*, *>): Map<String, Any?> {
        val code = args["code"] as? String ?: ""
        val tournaments = db.collection("nll_tournaments").get().result.documents
        // A club code makes a player of that club; an access code a spectator.
        val asClub = tournaments.mapNotNull { doc ->
            val clubs = doc.data?.get("clubs") as? List<*> ?: emptyList<Any?>()
            clubs.filterIsInstance<Map<*, *>>().firstOrNull { code.isNotEmpty() && it["code"] == code }
                ?.let { doc.id to (it["name"] as? String ?: "") }
        }
        val asAccess = tournaments.filter { code.isNotEmpty() && it.getString("accessCode") == code }.map { it.id }
        val (role, club, trns) = when {
            asClub.isNotEmpty() -> Triple("player", asClub.first().second, asClub.filter { it.second == asClub.first().second }.map { it.first })
            asAccess.isNotEmpty() -> Triple("spectator", null, asAccess)
            else -> throw FirebaseFunctionsException("That code doesn't match any tournament.")
        }
        val claims = buildMap<String, Any?> {
            put("mgRole", role)
            if (club != null) put("club", club)
            put("trns", trns)
        }
        return buildMap {
            put("token", customToken("code-${UUID.randomUUID()}", claims))
            put("role", role)
            if (club != null) put("club", club)
            put("trns", trns)
        }
    }

    private fun organisers(args: Map<*, *>): Map<String, Any?> {
        val hosts = db.collection("nll_hosts")
        val me = FirebaseAuth.getInstance().currentUser?.email
            ?: throw FirebaseFunctionsException("Sign in as an organiser first.")
        if (!isOrganiserRole(hosts.document(hostKey(me)).get().result.getString("role"))) {
            throw FirebaseFunctionsException("Only organisers can manage organisers.")
        }
        val email = (args["email"] as? String)?.trim()?.lowercase().orEmpty()
        when (args["action"] ?: "list") {
            "list" -> Unit
            "add" -> {
                if (email.isEmpty()) throw FirebaseFunctionsException("An email address is needed.")
                val name = (args["name"] as? String)?.trim().orEmpty()
                hosts.document(hostKey(email)).set(mapOf("email" to email, "name" to name, "role" to "organiser"))
            }
            "remove" -> {
                if (email.isEmpty()) throw FirebaseFunctionsException("An email address is needed.")
                hosts.document(hostKey(email)).delete()
            }
            else -> throw FirebaseFunctionsException("Unknown action.")
        }
        val roster = hosts.get().result.documents.map { doc ->
            val address = doc.getString("email") ?: ""
            mapOf(
                "email" to address,
                "name" to (doc.getString("name") ?: ""),
                "role" to doc.getString("role"),
                "me" to address.equals(me, ignoreCase = true),
            )
        }
        return mapOf("organisers" to roster)
    }

    /** The unsigned JWT-shaped custom token the Auth stand-in reads: {"uid", "claims"}. */
    private fun customToken(uid: String, claims: Map<String, Any?>): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        fun part(json: JSONObject) = enc.encodeToString(json.toString().toByteArray(Charsets.UTF_8))
        val payload = JSONObject().put("uid", uid).put("claims", JSONObject(claims))
        return part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + part(payload) + ".unsigned"
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException(message: String) : Exception(message)
