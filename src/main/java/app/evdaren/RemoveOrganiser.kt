/*
 * Removes one organiser by email through the repository, shows the returned list on success,
 * passes any failure to report, and clears busy afterwards.
 */
package app.evdaren

import androidx.compose.runtime.MutableState

internal suspend fun removeOrganiser(
    repo: Repo,
    person: Repo.Organiser,
    rowsState: MutableState<List<Repo.Organiser>?>,
    noteState: MutableState<String>,
    failedState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    report: (Throwable) -> Unit,
) {
    runCatching {
        repo.organisers("remove", person.email)
    }.onSuccess {
        rowsState.value = it
        noteState.value = ""
        failedState.value = false
    }.onFailure {
        report(it)
    }
    busyState.value = false
}
