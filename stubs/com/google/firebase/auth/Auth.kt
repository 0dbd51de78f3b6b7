// Stand-in for the Firebase library firebase-auth (not served by any registry): a plain sign-in
// service in memory with the members the app calls. It keeps the current user; a custom token
// (the one the `redeemCode` callable stand-in issues) signs in carrying its claims; a Google
// credential signs in as the email its ID token names; email/password accounts are created and
// checked here. Tokens are unsigned JWT-shaped strings `header.payload.sig` whose base64url JSON
// payload holds {"uid", "claims"} (custom token) or {"email", "sub"?} (Google ID token).
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** One sign-in state per FirebaseApp instance, so a fresh app (tests) starts signed out. */
class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    private val passwords = HashMap<String, String>()

    fun signOut() {
        currentUser = null
    }

    fun signInWithCustomToken(token: String): Task<AuthResult> = signIn {
        val payload = payloadOf(token)
        val uid = payload.optString("uid").ifEmpty { throw Exception("The custom token format is incorrect.") }
        @Suppress("UNCHECKED_CAST")
        val claims = (plain(payload.optJSONObject("claims") ?: JSONObject()) as Map<String, Any>)
        FirebaseUser(uid, null, claims)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = signIn {
        val payload = payloadOf((credential as GoogleAuthCredential).idToken.orEmpty())
        val email = payload.optString("email").ifEmpty { null }
        userFor(payload.optString("sub").ifEmpty { "google:${email.orEmpty()}" }, email)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = signIn {
        if (email in passwords) throw Exception("The email address is already in use by another account.")
        passwords[email] = password
        userFor("password:$email", email)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = signIn {
        val known = passwords[email] ?: throw Exception("There is no user record corresponding to this identifier.")
        if (known != password) throw Exception("The password is invalid or the user does not have a password.")
        userFor("password:$email", email)
    }

    fun useEmulator(host: String, port: Int) {
        emulator = "$host:$port"   // nothing to connect to: sign-in happens in memory
    }

    private var emulator: String? = null

    private fun userFor(uid: String, email: String?) =
        FirebaseUser(uid, email, if (email != null) mapOf("email" to email) else emptyMap())

    /** A failed sign-in leaves the current user as it was. */
    private fun signIn(user: () -> FirebaseUser): Task<AuthResult> = try {
        val signedIn = user()
        currentUser = signedIn
        Tasks.forResult(AuthResult(signedIn))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    companion object {
        private var app: FirebaseApp? = null
        private var instance: FirebaseAuth? = null

        @JvmStatic
        fun getInstance(): FirebaseAuth = synchronized(this) {
            val current = FirebaseApp.getInstance()
            if (instance == null || app !== current) {
                app = current
                instance = FirebaseAuth()
            }
            instance!!
        }

        private fun payloadOf(token: String): JSONObject {
            val parts = token.split('.')
            if (parts.size != 3) throw Exception("The supplied auth credential is malformed.")
            return try {
                JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
            } catch (e: Exception) {
                throw Exception("The supplied auth credential is malformed.", e)
            }
        }

        private fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> List(value.length()) { plain(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }
    }
}

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    private val claims: Map<String, Any>,
) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(claims))
}

class GetTokenResult internal constructor(val claims: Map<String, Any>)

class AuthResult internal constructor(val user: FirebaseUser?)

abstract class AuthCredential internal constructor()

internal class GoogleAuthCredential(val idToken: String?) : AuthCredential()

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken)
}
