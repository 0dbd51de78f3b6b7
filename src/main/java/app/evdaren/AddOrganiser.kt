/*
 * Asks the repository to add one organiser, with the email trimmed and lowercased and the name
 * trimmed. On success it shows the returned list and clears the form and error state; on failure
 * it passes the error to report.
 */
package app.evdaren

import androidx.compose.runtime.MutableState

internal suspend fun addOrganiser(
    repo: Repo,
    emailState: MutableState<String>,
    nameState: MutableState<String>,
    rowsState: MutableState<List<Repo.Organiser>?>,
    noteState: MutableState<String>,
    failedState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    report: (Throwable) -> Unit,
) {
    runCatching {
        repo.organisers(
            "add",
            emailState.value.trim().lowercase(),
            nameState.value.trim(),
        )
    }.onSuccess {
        rowsState.value = it
        nameState.value = ""
        emailState.value = ""
        noteState.value = ""
        failedState.value = false
    }.onFailure {
        report(it)
    }
    // Reached after success and failure alike.
    busyState.value = false
}
