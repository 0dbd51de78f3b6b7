/*
 * Reads all documents in the "teams" subcollection under the given document, suspending until
 * done; failures throw.
 */
package app.evdaren

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.tasks.await

internal suspend fun loadTeams(ref: DocumentReference): QuerySnapshot =
    ref.collection("teams").get().await()
