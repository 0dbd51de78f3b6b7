/*
 * Reads all documents in the "rounds" subcollection under the given document, suspending until
 * done; failures throw.
 */
package app.evdaren

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.tasks.await

internal suspend fun loadRounds(ref: DocumentReference): QuerySnapshot =
    ref.collection("rounds").get().await()
