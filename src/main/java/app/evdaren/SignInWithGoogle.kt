package app.evdaren

import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

import app.evdaren.domain.Viewer

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException

/**
 * Completes Google sign-in from the activity's result: takes the identity
 * token Google hands back and signs in as the organiser with it.
 *
 * Any failure, from Google or from the sign-in itself, goes to [fail].
 */
internal suspend fun signInWithGoogle(
    result: ActivityResult,
    repo: Repo,
    store: TournamentsStore,
    viewer: MutableState<Viewer?>,
    signedIn: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    fail: (Throwable) -> Unit,
) {
    val outcome = runCatching {
        val account = GoogleSignIn
            .getSignedInAccountFromIntent(result.data)
            .getResult(ApiException::class.java)
        val idToken = account.idToken
            ?: error("Google did not return an identity.")
        repo.signInAsOrganiser(idToken)
    }
    // Viewer is set before the store starts and signedIn flips. busy is reset here only; failures
    // leave it to [fail].
    outcome.onSuccess { organiser ->
        viewer.value = Viewer.Organiser(organiser)
        store.start(null)
        signedIn.value = true
        busy.value = false
    }
    outcome.exceptionOrNull()?.let { fail(it) }
}
